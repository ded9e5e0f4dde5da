// Stand-in for the com.allure.thirdlogin library (sign-in and share platforms), written for this project.
package com.allure.thirdlogin;

/**
 * Platforms for sign-in and sharing.
 */
public enum PlatformType
{
    WEIXIN,
    QQ
}

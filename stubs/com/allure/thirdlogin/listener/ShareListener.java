// Stand-in for the com.allure.thirdlogin library (share listener), written for this project.
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

/**
 * Told the outcome of a share.
 */
public interface ShareListener
{
    void onComplete(PlatformType platform_type);

    void onError(PlatformType platform_type, String error);

    void onCancel(PlatformType platform_type);
}

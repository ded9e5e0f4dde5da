// Stand-in for the com.allure.thirdlogin library (sign-in listener), written for this project.
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

import java.util.Map;

/**
 * Told the outcome of a sign-in.
 */
public interface AuthListener
{
    void onComplete(PlatformType platform_type, Map<String, String> data);

    void onError(PlatformType platform_type, String error);

    void onCancel(PlatformType platform_type);
}

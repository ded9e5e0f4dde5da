// Stand-in for the com.allure.thirdpay library (WeChat pay), written for this project; there is no pay service behind it.
package com.allure.thirdpay.weixin;

import android.app.Activity;

/**
 * WeChat pay. The project only sets it up with the app id; no payment is ever made through this
 * stand-in, so nothing counts as paid.
 */
public class WXPay
{
    private static String sAppId;

    public static void init(Activity activity, String appId)
    {
        sAppId = appId;
    }
}

// Stand-in for the com.allure.thirdlogin library (sign-in and share entry point), written for this project; there is no platform service behind it.
package com.allure.thirdlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareMedia;

/**
 * Sign-in and sharing through a platform app. No platform service is reachable here, so every
 * request ends, on the main thread, with onError: "app id not set" when the platform has no app
 * id, otherwise "platform not available".
 */
public class SocialApi
{
    private static SocialApi sInstance;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private SocialApi()
    {
    }

    public static synchronized SocialApi get(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new SocialApi();
        }
        return sInstance;
    }

    private static String error(PlatformType type)
    {
        String appId = PlatformConfig.sAppIds.get(type);
        return appId == null || appId.isEmpty() ? "app id not set" : "platform not available";
    }

    public void doOauthVerify(Activity activity, final PlatformType type, final AuthListener listener)
    {
        final String error = error(type);
        mMain.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onError(type, error);
            }
        });
    }

    public void doShare(Activity activity, final PlatformType type, ShareMedia media, final ShareListener listener)
    {
        final String error = error(type);
        mMain.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onError(type, error);
            }
        });
    }
}

// Stand-in for the OPPO push SDK (com.heytap.mcssdk), written for this project; there is no push service behind it.
package com.heytap.mcssdk;

import android.content.Context;

import com.heytap.mcssdk.callback.PushCallback;

/**
 * Push manager, one per process. No push service is installed on this device, so push is
 * reported unsupported and registering does nothing.
 */
public class PushManager
{
    private static PushManager sInstance;

    private PushManager()
    {
    }

    public static synchronized PushManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    public static boolean isSupportPush(Context context)
    {
        return false;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback)
    {
    }

    public void requestNotificationPermission()
    {
    }
}

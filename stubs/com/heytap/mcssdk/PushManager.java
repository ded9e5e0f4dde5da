// Stand-in for the OPPO push SDK (com.heytap.mcssdk), written for this project: it plays the push service on
// this device, with no push server behind it.
package com.heytap.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.heytap.mcssdk.callback.PushCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Push manager, one per process. register makes the registration id from the app's package, its
 * AppKey and AppSecret and hands it to the callback on the main thread (code 0), or code -1 and
 * no id when either is empty.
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

    /**
     * Always true here, unlike the SDK, which answers false on devices without the OPPO push
     * service.
     */
    public static boolean isSupportPush(Context context)
    {
        return true;
    }

    public void register(Context context, String appKey, String appSecret, final PushCallback callback)
    {
        final boolean ok = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
        final String id = ok ? id(context.getPackageName() + ":" + appKey + ":" + appSecret) : "";
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onRegister(ok ? 0 : -1, id);
            }
        });
    }

    /**
     * Empty here; the SDK asks for notification permission.
     */
    public void requestNotificationPermission()
    {
    }

    static String id(String input)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.substring(0, 32);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}

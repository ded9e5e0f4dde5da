// Stand-in for the vivo push SDK (com.vivo.push), written for this project: it plays the push service on this
// device, with no push server behind it.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Push client, one per process. initialize makes the registration id from the app's package;
 * turnOnPush then reports state 0 (on) to its listener on the main thread, or 101 (not
 * initialised) before initialize.
 */
public class PushClient
{
    private static PushClient sInstance;
    private final Context mContext;
    private String mRegId;

    private PushClient(Context context)
    {
        mContext = context;
    }

    public static synchronized PushClient getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PushClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public void initialize()
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(mContext.getPackageName().getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            mRegId = sb.substring(0, 23);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The registration id, null before initialize. */
    public String getRegId()
    {
        return mRegId;
    }

    public void turnOnPush(final IPushActionListener listener)
    {
        final int state = mRegId != null ? 0 : 101;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onStateChanged(state);
            }
        });
    }
}

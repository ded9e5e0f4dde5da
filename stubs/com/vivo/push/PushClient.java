// Stand-in for the vivo push SDK (com.vivo.push), written for this project; there is no push service behind it.
package com.vivo.push;

import android.content.Context;

/**
 * Push client, one per process. No push service is reachable, so initialising and turning push
 * on do nothing and no state change is ever reported.
 */
public class PushClient
{
    private static PushClient sInstance;

    private PushClient()
    {
    }

    public static synchronized PushClient getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PushClient();
        }
        return sInstance;
    }

    public void initialize()
    {
    }

    public void turnOnPush(IPushActionListener listener)
    {
    }
}

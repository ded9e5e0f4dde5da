// Stand-in for the com.lzy.okgo library (HttpUtils helper), written for this project.
package com.lzy.okgo.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers around HTTP work; only running code on the main thread is used.
 */
public class HttpUtils
{
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /** Runs the task now when called on the main thread, otherwise posts it there. */
    public static void runOnUiThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            sMain.post(runnable);
        }
    }
}

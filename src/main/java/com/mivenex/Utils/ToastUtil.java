package com.mivenex.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short messages as toasts.
 */
public class ToastUtil
{
    /**
     * Bound to the main looper, so posted toasts are shown on the main thread.
     */
    private static final Handler _main = new Handler(Looper.getMainLooper());

    /**
     * Needs no Context: the toast is shown from the application on the main thread, so it may be
     * called from any thread (BLE callbacks call it directly).
     */
    public static void makeText(final String text, final int gravity)
    {
        _main.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Always a short toast, and the gravity is always applied, unlike the overload
                // below.
                Toast toast = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * duration is Toast.LENGTH_SHORT or LENGTH_LONG; a gravity of -1 keeps the default position.
     */
    public static void makeText(Context ctx, String text, int duration, int gravity)
    {
        // Runs on the caller's thread, so call it from the main thread.
        Toast toast = Toast.makeText(ctx, text, duration);
        if (gravity != -1)
            toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}

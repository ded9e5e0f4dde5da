/*
 * Shows toasts through one shared static Toast. Each display overload cancels any toast still
 * showing before creating the next one, so rapid calls show only the latest message instead of
 * queuing them. The int overloads take a string resource id.
 */
package com.ixreno.control.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Holds only the most recent toast; null after cancelToast.
     */
    private static Toast mToast;

    public static void showMessage(Context context, String msg) {
        showMessage(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, int msg) {
        showMessage(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showMessageLong(Context context, String msg) {
        showMessage(context, msg, Toast.LENGTH_LONG);
    }

    public static void showMessageLong(Context context, int msg) {
        showMessage(context, msg, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, String msg, int duration) {
        // Cancelling first removes the previous toast before the new one is created and shown.
        cancelToast();
        mToast = Toast.makeText(context, msg, duration);
        mToast.show();
    }

    public static void showMessage(Context context, int msg, int duration) {
        cancelToast();
        mToast = Toast.makeText(context, msg, duration);
        mToast.show();
    }

    private static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }




}

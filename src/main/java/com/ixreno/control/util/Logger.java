/*
 * Wraps android.util.Log so that each message starts with the calling file, line and method, read
 * from the current stack. Each public level method checks the IS_PRINT_LOG switch and passes the
 * message through logFormat. It logs under the default tag or under a tag the caller supplies.
 */
package com.ixreno.control.util;

import android.util.Log;

public class Logger {

    /**
     * Compile-time switch checked by every method; false silences all output.
     */
    private static final boolean IS_PRINT_LOG = true;
    private static final String TAG = "Logger";

    private static String logFormat(String msg) {

        // Index 4 assumes a fixed depth: the frames of the stack walk itself on Android, then
        // logFormat, then the public wrapper, then the real caller. Each public method must call
        // logFormat directly, or the reported location points at the wrong frame.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        StringBuilder sb = new StringBuilder();
        // Produces e.g. "(Foo.java:42)#onClick:msg".
        sb.append("(")
                .append(stackTraceElement.getFileName())
                .append(":")
                .append(stackTraceElement.getLineNumber())
                .append(")#")
                .append(stackTraceElement.getMethodName())
                .append(":")
                .append(msg);
        return sb.toString();
    }

    public static void v(String msg) {
        if (IS_PRINT_LOG) {
            Log.v(TAG, logFormat(msg));
        }

    }

    public static void v(String tag, String msg) {
        if (IS_PRINT_LOG) {
            Log.v(tag, logFormat(msg));
        }

    }

    public static void d(String msg) {
        if (IS_PRINT_LOG) {
            Log.d(TAG, logFormat(msg));
        }

    }

    public static void d(String tag, String msg) {
        if (IS_PRINT_LOG) {
            Log.d(tag, logFormat(msg));
        }
    }

    public static void i(String msg) {
        if (IS_PRINT_LOG) {
            Log.i(TAG, logFormat(msg));
        }

    }

    public static void i(String tag, String msg) {
        if (IS_PRINT_LOG) {
            Log.i(tag, logFormat(msg));
        }
    }

    public static void e(String msg) {
        if (IS_PRINT_LOG) {
            Log.e(TAG, logFormat(msg));
        }

    }

    public static void e(String tag, String msg) {
        if (IS_PRINT_LOG) {
            Log.e(tag, logFormat(msg));
        }
    }

    public static void w(String msg) {
        if (IS_PRINT_LOG) {
            Log.w(TAG, logFormat(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (IS_PRINT_LOG) {
            Log.w(tag, logFormat(msg));
        }
    }


}

package com.mivenex.Utils;

import android.content.Context;

/**
 * Resolves a configured image name that starts with '@' ("@loading" or "@drawable/loading") to a
 * packaged drawable resource id.
 */
public class ResUtil
{
    /**
     * Returns 0 when the app has no drawable of that name.
     */
    public static int getDraw(String name)
    {
        Context ctx = MyApplication.getInstance();
        // Only a leading '@' is stripped. getIdentifier accepts both "loading" and
        // "drawable/loading", with "drawable" as the default type.
        String res = name.startsWith("@") ? name.substring(1) : name;
        return ctx.getResources().getIdentifier(res, "drawable", ctx.getPackageName());
    }
}

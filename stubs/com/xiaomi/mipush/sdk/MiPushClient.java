// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project; there is no push service behind it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Push client. No push service is reachable, so registering and setting an alias send nothing
 * and no registration result ever arrives.
 */
public class MiPushClient
{
    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appId, String appKey)
    {
    }

    public static void setAlias(Context context, String alias, String category)
    {
    }
}

// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project: it plays the push
// service on this device. There is no push server behind it; a message arrives only when the launcher or a
// test calls deliver.
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Push client. registerPush makes the registration id from the app's package, AppID and AppKey
 * (refused when either is empty) and hands the result to the app's receiver as the push service
 * does: a broadcast that PushMessageReceiver decodes into onReceiveRegisterResult.
 */
public class MiPushClient
{
    public static final String COMMAND_REGISTER = "register";

    static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_COMMAND = "key_command";
    static final String EXTRA_MESSAGE = "key_message";

    private static String sRegId;
    private static int sNotifyId;

    public static void registerPush(Context context, String appId, String appKey)
    {
        MiPushCommandMessage result;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty())
        {
            result = new MiPushCommandMessage(COMMAND_REGISTER, null, ErrorCode.ERROR_AUTHERICATION_ERROR,
                    "AppID or AppKey missing");
        }
        else
        {
            sRegId = id(context.getPackageName() + ":" + appId + ":" + appKey);
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(sRegId), ErrorCode.SUCCESS, null);
        }
        context.sendBroadcast(new Intent(RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(EXTRA_COMMAND, result));
    }

    /** The registration id of this device, null before a successful registerPush. */
    public static String getRegId(Context context)
    {
        return sRegId;
    }

    /**
     * This stub ignores the alias and category; the Xiaomi client registers the alias with the
     * push service so pushes can be addressed to it.
     */
    public static void setAlias(Context context, String alias, String category)
    {
    }

    /**
     * The push service's side: a notification message for this device. Once registered, it is
     * shown as the service shows notification messages (a system notification with its title and
     * description) and handed to the app's receiver (onNotificationMessageArrived).
     */
    public static void deliver(Context context, String title, String description)
    {
        if (sRegId == null)
            return;
        MiPushMessage message = new MiPushMessage(String.valueOf(++sNotifyId), title, description);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("mipush", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(sNotifyId, new Notification.Builder(context, "mipush")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(description)
                .build());
        context.sendBroadcast(new Intent(MESSAGE_ARRIVED).setPackage(context.getPackageName())
                .putExtra(EXTRA_MESSAGE, message));
    }

    static String id(String input)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.substring(0, 44);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project; there is no push service behind it.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of push messages and command results. Without a push service no message is ever
 * decoded from a broadcast, so the callbacks are only called by subclasses or tests.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message)
    {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message)
    {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message)
    {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message)
    {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message)
    {
    }
}

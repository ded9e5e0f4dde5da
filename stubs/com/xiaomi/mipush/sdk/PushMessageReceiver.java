// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), written for this project; the push service is the
// stand-in MiPushClient.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of push messages and command results: onReceive decodes the broadcasts that
 * MiPushClient sends into the callbacks below.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Object command = intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND);
        Object message = intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
        if (command instanceof MiPushCommandMessage)
        {
            MiPushCommandMessage result = (MiPushCommandMessage) command;
            if (MiPushClient.COMMAND_REGISTER.equals(result.getCommand()))
                onReceiveRegisterResult(context, result);
            onCommandResult(context, result);
        }
        else if (message instanceof MiPushMessage)
        {
            if (MiPushClient.MESSAGE_ARRIVED.equals(intent.getAction()))
                onNotificationMessageArrived(context, (MiPushMessage) message);
            else
                onReceivePassThroughMessage(context, (MiPushMessage) message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message)
    {
    }

    /**
     * Never called in this stub; the Xiaomi SDK calls it when a notification message is tapped.
     */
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

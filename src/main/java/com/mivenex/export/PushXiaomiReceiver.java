/*
 * Receives Xiaomi push callbacks; only the registration result is acted on, while the message,
 * click, arrival and command callbacks do nothing.
 */
package com.mivenex.export;

import android.content.Context;
import android.util.Log;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushXiaomiReceiver extends PushMessageReceiver {

    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;

    @Override
    public  void  onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void  onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    @Override
    public void  onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // First command argument, the registration id on success, or null when there are none.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // On success the id is stored as the push token with channel xiaomi and update flag 1,
            // ActionDevicePushReg runs with one empty TreeNode as both parameters, and the alias
            // is set to Distribute.distribute(); a failure is only logged.
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                mRegId = cmdArg1;
                UtilsVar.setPushToken(cmdArg1);
                UtilsVar.setPushChnl("xiaomi");
                UtilsVar.setPushUpdate("1");
                com.mivenex.Utils.TreeNode para = new TreeNode();
                com.mivenex.Cmd.ActionDevicePushReg.instance().execute(null, para, para, 0, 0);
                MiPushClient.setAlias(context, Distribute.distribute(), null);
                Log.e("push", "xiaomi get token " + mRegId);
            } else {
                Log.e("push", "xiaomi get token failed");
            }
        } else {
            message.getReason();
        }
    }

}

/*
 * Registers the device for push notifications with the server once a user is logged in. execute
 * reserves its own slot, then builds a payload with the user id, push channel, push token and time
 * zone. It sends this payload as command 102101, and the finish and exception callbacks release
 * the slot.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

//推送注册
public class ActionDevicePushReg implements IAction, IAction.Delegate {
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ActionDevicePushReg instance() {
        if (gsActionPushReg == null) gsActionPushReg = new ActionDevicePushReg();
        return gsActionPushReg;
    }

    public static ActionDevicePushReg gsActionPushReg = null;

    @Override
    public String type() {
        return "";
    }

    @Override
    public void finish(TreeNode context, TreeNode cfg) {

    }

    TreeNode _cfg;
    int _vid;
    int _slot;

    @Override
    public int execute(TreeNode context, TreeNode cfg, TreeNode data, int slot, int fid) {
        String uid = UtilsField.getPushReg();
        _cfg = cfg;
        // Ignores the slot passed in and reserves a new one bound to this delegate. That slot is
        // later freed by finishExecute or exceptinExecute.
        _slot = CmdHelper.getSlot(this, false);
        _vid = fid;
        UtilsField.getPushInfo();
        try {
            // Not logged in: returns without sending, and releases the slot.
            if (UtilsField.uid().isEmpty()) {
                Log.e("dbgAction", "ActionPushReg not login" + UtilsVar.pushToken());
                CmdHelper.delSlot(_slot);
                return 0;
            }
            Log.e("dbgAction", "ActionPushReg login" + UtilsVar.pushToken());
            // A missing payload, or one without a pushid, is replaced by a new empty node before
            // the fields are filled.
            if (data == null || data.get("pushid").isEmpty())
                data = new TreeNode();

            data.set("luid", UtilsField.uid());
            data.set("pushchnl", UtilsVar.pushChnl());
            data.set("pushid", UtilsVar.pushToken());
            data.set("timezone", DateTime.timezone()+"");
            Log.e("dbguid : %s", uid);
            Command.sendTcp("102101", cfg, data, 1, _slot);
        } catch (NullPointerException ex) {
        }

        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode data) {

    }

    /**
     * Frees the slot reserved in execute once the request completes.
     */
    @Override
    public void finishExecute(int code, TreeNode data) {
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void exceptinExecute(int code, TreeNode data) {
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void endExecute(int code, TreeNode data) {

    }
}

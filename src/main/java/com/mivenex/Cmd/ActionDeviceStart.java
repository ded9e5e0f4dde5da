/*
 * Starts the current device, or sets its start mode, and waits for the device to report that mode.
 * With action "set", the mode is written to lloc.eng and an update is sent at once. Otherwise
 * execute only shows two loading texts and leaves the slot open. exceptinExecute then compares
 * getStAcc with the mode: it answers 0 on a match, asks the user once through a confirm dialog on
 * a miss, and answers -1 on a later miss. The dialog handlers run on the main looper and share
 * _cfg, _slot and _wait with the callbacks.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionDeviceStart implements IAction, IAction.Delegate {
    /**
     * Stays 0 until the confirm dialog has been shown or the user chose to keep waiting. After
     * that, a further mismatch fails the slot.
     */
    int _wait;
    TreeNode _cfg;
    int _vid;
    int _slot;

    @Override
    public String type() {
        return "";
    }

    @Override
    public void finish(TreeNode context, TreeNode cfg) {

    }

    @Override
    public int execute(TreeNode context, TreeNode cfg, TreeNode view, int slot, int fid) {
        String act = cfg.get("action");
        int mode = cfg.getInt("mode");

        _cfg = cfg;
        _slot = slot;
        _vid = fid;
        TreeNode dev = UtilsField.curdev();
        if (act.equals("set")) {
            if (dev != null) {
                TreeNode lloc = dev.node("lloc");
                String val = lloc.get("eng");
                // The update is sent either way; a different mode is first written into lloc.eng.
                if (val.equals("" + mode)) {
                    UtilsField.sendUpdate(0, dev);
                } else {
                    lloc.set("eng", "" + mode);
                    UtilsField.sendUpdate(0, dev);
                }
            }
            CmdHelper.sendMessage(slot, 0, null);
            return 0;
        }
        if (dev != null) {
            dev.has("lloc");
        }
        _wait = 0;
        ControllerHelper.addLoadingText("lang.tips.share_hand");
        ControllerHelper.addLoadingText("lang.tips.wait_start");
        return 0;
    }

    @Override
    public void finishExecute(int code, TreeNode data) {
        CmdHelper.sendMessage(_slot, 0, null);
    }

    @Override
    public void exceptinExecute(int code, TreeNode data) {
        // Acts only while CmdHelper still holds the slot.
        if (CmdHelper.hasSlot(_slot)) {
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                int mode = _cfg.getInt("mode");
                if (UtilsField.getStAcc(dev.node("lloc")) == mode) {
                    CmdHelper.sendMessage(_slot, 0, null);
                    return;
                } else dev.set("start_wait", "0");
            }
            if (_wait == 0) {
                _wait = 1;
                // The confirm dialog is posted to the top activity's UI thread.
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsDialog.showConfirm("lang.device.alert.303120_wait", okHandler, cancelHandler);
                    }
                });
            } else {
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    }

    @Override
    public void beginExecute(int code, TreeNode data) {

    }

    @Override
    public void endExecute(int code, TreeNode data) {

    }

    //用户选择确定
    Handler okHandler = new Handler(Looper.getMainLooper()) {

        // Rechecks the device state. If it still differs, waiting is marked as already granted and
        // the loading texts are shown again, so the next mismatch in exceptinExecute fails the
        // slot with -1.
        @Override
        public void handleMessage(Message msg) {
            int mode = _cfg.getInt("mode");
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                if (UtilsField.getStAcc(dev.node("lloc")) == mode) {
                    dev.set("start_wait", "0");
                    CmdHelper.sendMessage(_slot, 0, null);
                    return;
                }
            }
            _wait = 1;
            ControllerHelper.addLoadingText("lang.tips.share_hand");
            ControllerHelper.addLoadingText("lang.tips.wait_start");
        }
    };


    /**
     * Cancelling the dialog fails the slot with -1.
     */
    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };
}

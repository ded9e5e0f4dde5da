/*
 * Checks through UtilsField.bphone() whether a phone number is bound. If one is, the slot gets 0
 * at once; if none is, the slot gets an end message and a confirm configured by the command is
 * shown. The confirm's answer arrives in h1 or h2, which run the sub-command button0 or button1
 * with this object as delegate. finishExecute and exceptinExecute then pass that sub-command's
 * outcome on to the saved _slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

// type       : fldcmp
// description: 检查是否绑定手机号，未绑定时弹出确认框
public class ActionMngChkPhone implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;
    TreeNode _widget;

    @Override
    public int execute(TreeNode widget, TreeNode cmd, TreeNode data, int slot, int vid) {
        // Saved because the handlers and delegate callbacks run after execute has returned.
        _cfg = cmd;
        _slot = slot;
        _vid = vid;
        _widget = widget;

        if ( UtilsField.bphone().isEmpty() ) {
            // The end message goes out before the confirm is shown; the later result reaches _slot
            // through the handlers.
            CmdHelper.sendEndMessage(_slot, 0, null);
            UtilsDialog.showConfirmConfig(cmd, h1, h2);
        } else {
            CmdHelper.sendMessage(_slot, 0, null);
        }
        return 0;
    }

    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {
                // A declined prompt is passed on as -1 without running any button command.
                CmdHelper.sendMessage(_slot, -1, null);
                return;
            }
            if (_cfg.has("button0")) {
                // Runs button0 against the saved widget and vid, using the command's
                // session_trans, with this object receiving the outcome.
                CmdHelper.execute(_widget,                                             // 传入操作的控件/参数
                        _cfg.node("button0"), // 执行命令
                        _vid,                                                  // 数据项指引
                        (IAction.Delegate)ActionMngChkPhone.this,                         // 事件处理器
                        false,
                        _cfg.get("session_trans"));
            } else {
                // When the key is absent, the command simply finishes with 0.
                CmdHelper.sendMessage(_slot, 0, null);
            }
        }
    };

    Handler h2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) {
                CmdHelper.sendMessage(_slot, -1, null);
                return;
            }
            // Same as h1, but it runs button1.
            if (_cfg.has("button1")) {
                CmdHelper.execute(_widget,                                             // 传入操作的控件/参数
                        _cfg.node("button1"), // 执行命令
                        _vid,                                                  // 数据项指引
                        (IAction.Delegate)ActionMngChkPhone.this,                         // 事件处理器
                        false,
                        _cfg.get("session_trans"));
            } else {
                CmdHelper.sendMessage(_slot, 0, null);
            }
        }
    };

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public void beginExecute(int slot, TreeNode data) {
    }

    @Override
    public void finishExecute(int slot, TreeNode data) {
        // The sub-command's slot argument is sent as the code for this command's _slot;
        // exceptinExecute forwards in the same way.
        CmdHelper.sendMessage(_slot, slot, data);
    }

    @Override
    public void exceptinExecute(int slot, TreeNode data) {
        CmdHelper.sendMessage(_slot, slot, data);
    }

    @Override
    public void endExecute(int slot, TreeNode data) {

    }
    @Override
    public void finish(TreeNode widget, TreeNode cmd) {

    }
}

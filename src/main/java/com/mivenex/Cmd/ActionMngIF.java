/*
 * Runs one branch of the command as a sub-command: "case0" when no phone is bound and "case1"
 * otherwise. onAction looks up the branch and runs it with this object as delegate, and
 * finishExecute and exceptinExecute report the branch's outcome to the saved _slot. h1 and h2 feed
 * a message's arg1 into onAction, so a choice n selects "case" + n.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

// type       : if
// description: 按是否绑定手机号执行 case0 / case1
public class ActionMngIF implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;
    TreeNode _widget;

    @Override
    public int execute(TreeNode widget, TreeNode cmd, TreeNode data, int slot, int vid) {
        // Kept in fields because onAction and the handlers may run after execute returns.
        _cfg        = cmd;
        _slot       = slot;
        _vid        = vid;
        _widget     = widget;

        if ( UtilsField.bphone().isEmpty() ) {
            onAction(0);
        } else {
            onAction(1);
        }
        return 0;
    }

    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int itemid = msg.arg1;
            onAction(itemid);
        }
    };
    Handler h2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int itemid = msg.arg1;
            onAction(itemid);
        }
    };

    /**
     * An itemid of -1 sends -1 without running a branch. Otherwise the key is built from the
     * number, so itemid 2 looks up "case2", and a missing key finishes the command with 0.
     */
    public void onAction(int itemid) {
        if (itemid == -1) {
            CmdHelper.sendMessage(_slot, -1, null);
            return;
        }
        String key = "case" + itemid;
        if (_cfg.has(key)) {
            CmdHelper.execute(_widget,                                             // 传入操作的控件/参数
                    _cfg.node(key), // 执行命令
                    _vid,                                                  // 数据项指引
                    (IAction.Delegate)this,                         // 事件处理器
                    false,
                    _cfg.get("session_trans"));
        } else {
            CmdHelper.sendMessage(_slot, 0, null);
        }
    }

    @Override
    public String type() {
        return "if";
    }

    @Override
    public void beginExecute(int slot, TreeNode data) {
    }

    @Override
    public void finishExecute(int slot, TreeNode data) {
        // The branch's slot argument is passed on as the code for this command's _slot.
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

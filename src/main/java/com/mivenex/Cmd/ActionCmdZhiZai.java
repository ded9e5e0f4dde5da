/*
 * Sends a configured custom command code over TCP. It passes the view data, the mode read from the
 * configuration and the caller's slot to Command.sendTcp. The configuration, slot and field id are
 * kept in fields for the delegate callbacks. Only the exception callback answers, relaying its
 * code and data to the saved slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

//自定义指令
public class ActionCmdZhiZai implements IAction, IAction.Delegate {
    static Callback.Alert alertCallback = new Callback.Alert() {
        @Override
        public void execute(int result) {

        }
    };
    long _wait;
    protected int _slot;
    int _vid;
    Handler handler;
    Runnable runnable;

    protected TreeNode _cfg;

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public void finish(TreeNode context, TreeNode cfg) {
    }

    @Override
    public int execute(TreeNode context, TreeNode cfg, TreeNode view, int slot, int fid) {
        _cfg = cfg;
        _slot = slot;
        _vid = fid;
        String code = cfg.get("code");
        int mode = UtilsField.getCmdMode(cfg);
        Command.sendTcp(code, cfg, view, mode, slot);
        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode data) {

    }

    @Override
    public void finishExecute(int code, TreeNode data) {
    }

    /**
     * Depends on _slot having been set by execute.
     */
    @Override
    public void exceptinExecute(int code, TreeNode data) {
        CmdHelper.sendMessage(_slot, code, data);
    }

    @Override
    public void endExecute(int code, TreeNode data) {

    }
}

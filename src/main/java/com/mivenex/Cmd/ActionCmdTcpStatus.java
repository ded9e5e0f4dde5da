/*
 * Sends a status query command over TCP, taking the command code and mode from its configuration
 * node. The configuration and slot are kept in fields so that the exception callback can reply
 * later. When no code is configured, nothing is sent: the slot is answered with -1 and only a
 * connection check runs.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.Callback;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

//状态查询
public class ActionCmdTcpStatus implements IAction, IAction.Delegate {
    static Callback.Alert alertCallback = new Callback.Alert() {
        @Override
        public void execute(int result) {

        }
    };
    protected int _slot;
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
        String code = cfg.get("code");
        int mode = UtilsField.getCmdMode(cfg);
        _cfg = cfg;
        // An empty code means there is no query to send. The slot gets -1 right away, and
        // SendTcpStatus checks the connection, stamped with the current time in milliseconds.
        if (code.isEmpty()) {
            CmdHelper.sendMessage(_slot, -1, null);
            SendTcpStatus.checkConnect(System.currentTimeMillis());
            return 0;
        }

        Command.sendTcpStatus(code, cfg, view, mode, slot);
        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode data) {

    }

    @Override
    public void finishExecute(int code, TreeNode data) {
    }

    /**
     * Relays the error code and payload to the slot saved by execute, so execute must have run
     * first.
     */
    @Override
    public void exceptinExecute(int code, TreeNode data) {
        CmdHelper.sendMessage(_slot, code, data);
    }

    @Override
    public void endExecute(int code, TreeNode data) {

    }
}

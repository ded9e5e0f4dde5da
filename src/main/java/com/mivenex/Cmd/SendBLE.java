package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ble.BLESend;

/**
 * Bluetooth sender (Command mode 1): hands the request to the BLE driver of the current device
 * only, without a TCP fallback. The drivers answer the slot themselves.
 */
public class SendBLE extends SendJson
{
    @Override
    public int send(String trcd, TreeNode cfg, TreeNode param, int mode, int slot)
    {
        CmdRequest req = request(trcd, cfg, param, mode, slot);

        // The sender keeps the request and the BLE flag before the driver call, so both are
        // already set if the driver answers right away.
        _req = req;
        _blesend = true;
        // This sender always returns 0. A failure reaches the caller through the slot, which the
        // driver answers.
        BLESend.sendCmd(req);
        return 0;
    }

    /**
     * Keeps mode, cfg and slot, reports the begin to the caller and builds the request (copies of
     * cfg and param, the server timeout, the reply handler).
     */
    protected CmdRequest request(String trcd, TreeNode cfg, TreeNode param, int mode, int slot)
    {
        CmdRequest req = new CmdRequest();
        _mode = mode;
        _cfg  = cfg;
        _slot = slot;

        // beginExecute gets the caller's param before the request is built.
        if (_call != null)
            _call.beginExecute(0, param);

        req._keys = new TreeNode();
        req._cfg  = new TreeNode();
        if (cfg != null)
            req._cfg.copy(cfg);
        req._keys.copy(param);
        req._timeout = Server.getTimeout();
        // This is an absolute deadline. For example, a 30000 ms timeout taken at time T expires at
        // T + 30000.
        req._expire  = System.currentTimeMillis() + req._timeout;
        req._slot    = slot;
        req._mode    = mode;
        req._trcd    = trcd;
        req._h       = hCall;
        return req;
    }
}

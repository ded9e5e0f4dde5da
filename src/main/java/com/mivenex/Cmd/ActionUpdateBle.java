/*
 * Fetches a list of commands from the server and sends them one at a time to a Bluetooth LE
 * device, confirming each write before sending the next. Each command is a 4-character address
 * followed by a 32-character value. execute checks the BLE link and sends a TCP request. Its reply
 * reaches hCall, which splits body.context into the static _cmds, with the static cursor _spos
 * pointing at the next command. sendBle sends the command at _spos through BLESend, and each BLE
 * reply returns to hCall with arg2 set to 999 or -999, where it is checked, progress is shown and
 * the next command goes out.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

public class ActionUpdateBle implements IAction, IAction.Delegate, ICommand {
    CmdRequest _req = new CmdRequest();
    protected int _slot;
    protected int _vid;
    protected IViewCreator _proc;
    protected TreeNode _cfg;
    /**
     * Static, so the cursor and the command list are shared by every instance; the TCP reply
     * branch resets _spos to 0 before a new run starts.
     */
    static int _spos = 0;
    protected static String[] _cmds;
    protected TreeNode recv;
    public ActionUpdateBle() {

    }

    @Override
    public String type() {
        return "fldcmp";
    }

    public void setDelegate(IAction.Delegate d) {
    }

    /**
     * Counts consecutive BLE failures; it is static, and any BLE reply with arg2 999 resets it to
     * 0.
     */
    static int _retry = 0;
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (recv == null)
                recv = new TreeNode();
            else
                recv.clear();
            try {
                // A BLE reply with arg2 -999 is resent silently up to 3 times, so the 4th failure
                // in a row opens the retry dialog instead.
                if (msg.arg2 == -999) {
                    ++_retry;
                    if (_retry <= 3)
                        sendBle();
                    else
                        UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                }
                else if (msg.arg2 == 999) {
                    // The reply is parsed into recv, which is the same object as _req._trecv
                    // (assigned in the TCP branch), so the body read below is this reply's body.
                    CmdRequest req = (CmdRequest) msg.obj;
                    _retry = 0;
                    if ((req._rsp.length() > 0) && (TreeJson.parse(recv, req._rsp))) {
                        if ((_proc != null) && (_cmds != null)) {
                            TreeNode xx = new TreeNode();
                            // Progress is computed before _spos advances, e.g. 4 commands with
                            // _spos 1 shows 25.0; it reaches 100.0 only on the reply that follows
                            // the last command.
                            xx.set("process", String.format("%.1f", 100.0f * _spos / _cmds.length));
                            _proc.updateField(xx);
                        }

                        // While commands remain, the device must echo back the address and value
                        // just sent; only a match advances _spos and sends the next, and a
                        // mismatch asks the user to retry the same command.
                        if (_spos < _cmds.length) {
                            TreeNode proc = _req._trecv.node("body");
                            if ((proc.get("addr").equals(_cmds[_spos].substring(0, 4)))
                                &&proc.get("value").equals(_cmds[_spos].substring(4))) {
                                ++_spos;
                                sendBle();
                            }
                            else
                                UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                        }
                        else {
                            // Reached when _spos equals the count: the last sendBle went out with
                            // empty keys, and its reply ends the run by passing the last parsed
                            // body to the slot with ret -1.
                            CmdHelper.sendMessage(_slot, -1, _req._trecv);
                        }
                    }
                    else
                        UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                }
                else if (msg.arg1 == 0) {
                    // TCP reply from execute: keeps the returned request and points its _trecv at
                    // recv so later BLE replies can be read through _req.
                    CmdRequest req = (CmdRequest) msg.obj;
                    _req = req;
                    _req._trecv = recv;
                    if (req._rsp.length() > 0) {
                        if (TreeJson.parse(recv, req._rsp)) {
                            recv.set("req_rsp", "1");
                            // Treated as failure only when ret_code is not 000000 and status is
                            // not S; either one alone counts as success.
                            if (!recv.get("sys_head.ret_code").equals("000000") && !recv.get("sys_head.status").equals("S")) {
                                CmdHelper.sendMessage(req._slot, 0, recv);
                            }
                            else {
                                TreeNode body = recv.node("body");
                                _spos = 0;
                                // Every comma-separated entry must be exactly 36 characters, or
                                // the whole list is rejected with EC0150 before anything is sent;
                                // an empty context splits into one empty entry and fails that
                                // check.
                                _cmds = body.get("context").split(",");
                                if (_cmds.length > 0) {
                                    for (int i = 0; i < _cmds.length; ++i) {
                                        if (_cmds[i].length() != 36) {
                                            UtilsField.setRetCode(recv, "EC0150");
                                            CmdHelper.sendMessage(_slot, 0, recv);
                                            return;
                                        }
                                    }

                                    if (_cmds.length > 0)
                                        sendBle();
                                }
                                else {
                                    UtilsField.setRetCode(recv, "EC0150");
                                    CmdHelper.sendMessage(_slot, 0, recv);
                                }
                            }
                        }
                        else {
                            recv.clear();
                            UtilsField.setRetCode(recv, "EC0150");
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    }
                    else
                        UtilsDialog.showAlert("lang.common.alert.invalidResponse", null);

                }
            } catch (Exception e) {
                // Any exception reports ret -1 with no payload to the slot.
                e.printStackTrace();
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    };

    /**
     * Both dialog handlers call onAlert, which does nothing here, when the answer carries arg1 -1.
     */
    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1)
                onAlert();
        }
    };

    /**
     * Any other answer resends the command at the current _spos without resetting _retry.
     */
    Handler retryHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1)
                onAlert();
            else
                sendBle();
        }
    };

    public int send(String trcd, TreeNode cfg, TreeNode keys, int slot, int vid) {
        return 0;
    }

    /**
     * Builds the BLE request on the shared _req with cfg.blecode as its code; operator, addr and
     * value are set only while _spos is in range, so past the last command the request carries no
     * keys.
     */
    public void sendBle() {
        _req._keys.clear();
        _req._trcd = _cfg.get("blecode");
        if (_spos < _cmds.length) {
            _req._keys.set("operator", "1");
            _req._keys.set("addr", _cmds[_spos].substring(0, 4));
            _req._keys.set("value", _cmds[_spos].substring(4));
        }
        // Hides the waiting indicator once the first command has been confirmed, that is, when the
        // second BLE request goes out.
        if (_spos == 1) {
            MainActivity._mainAct.hideWaiting();
            MainActivity.topActivity().hideWaiting();
        }
        BLESend.sendCmd(_req);
    }

    public void onRequestCompleted(int ret, String msg) {

    }

    public void onAlert() {
    }

    /**
     * This method and exceptinExecute both forward the result to the slot and then free it.
     */
    @Override
    public void finishExecute(int ret, TreeNode result)
    {
        CmdHelper.sendMessage(_slot, ret, result);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void exceptinExecute(int ret, TreeNode result)	{
        CmdHelper.sendMessage(_slot, ret, result);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void beginExecute(int ret, TreeNode result) {
    }

    @Override
    public void endExecute(int ret, TreeNode result) {
    }

    @Override
    public void finish(TreeNode payload, TreeNode keys) { }

    /**
     * A usable BLE link is required; without one the slot gets EC0173 with ret 0, and execute
     * returns -1 before any field is set.
     */
    public int execute(TreeNode root, TreeNode cfg, TreeNode keys, int slot, int vid) {
        String code = cfg.get("code");

        CmdRequest req = _req;
        if (!BLESend.isValid()) {
            recv = new TreeNode();
            MediaUtil.onError("EC0173");
            UtilsField.setRetCode(recv, "EC0173");
            CmdHelper.sendMessage(slot, 0, recv);
            return -1;
        }

        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        // May be null, in which case hCall skips progress updates.
        _proc = ViewHelper.getCreator(vid, "process");

        // Codes shorter than 6 characters abort with -1 after hiding the waiting indicator, and
        // nothing is sent.
        if (code.length() < 6) {
            MainActivity._mainAct.hideWaiting();
            MainActivity.topActivity().hideWaiting();
            return -1;
        }

        req._keys = new TreeNode();
        req._cfg = new TreeNode();
        if (cfg != null)
            req._cfg.copy(cfg);
        req._keys.copy(keys);
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = slot;
        req._mode = 0;
        req._trcd = code;
        req._ret = 999;
        // Replies arrive on the main thread through hCall.
        req._h = hCall;
        req._req = CmdBuilder.getTcp(code, req._keys);

        ConnTcp.putRequest(_req);

        return 0;
    }
}

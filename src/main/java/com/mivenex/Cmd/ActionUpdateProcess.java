/*
 * Starts a server-side transaction, then polls a query transaction every 2 seconds and shows the
 * reported percentage in a process field until it reaches 100. execute sends cfg.code with the
 * caller's keys, keeps those keys in _map and the query code cfg.qrycode in _trcd, and schedules
 * pollTask. pollTask calls queryProc, which sends _trcd with _map. hCall handles every reply on
 * the main thread, whether to the start request or to a poll; it updates progress, reports to the
 * slot on failure or completion, and otherwise schedules the next poll.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionUpdateProcess implements IAction, IAction.Delegate, ICommand {
    protected static String[] _cmds;
    CmdRequest _req = new CmdRequest();
    protected int _slot;
    protected int _vid;
    protected IViewCreator _proc;
    protected TreeNode _cfg;
    protected TreeNode _map = new TreeNode();
    protected String _trcd;
    /**
     * Static, so it is shared by every instance and reset only by execute.
     */
    static int _retry = 0;
    protected TreeNode recv;
    public ActionUpdateProcess() {

    }

    @Override
    public String type() {
        return "fldcmp";
    }

    public void setDelegate(IAction.Delegate d) {
    }

    /**
     * Its handleMessage does nothing; it serves only to post pollTask on the main looper.
     */
    Handler pollHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        }
    };

    Runnable pollTask = new Runnable(){
        public void run() {
            queryProc();
        }
    };

    /**
     * Reuses the object in _req, which after the first reply is the CmdRequest handed back in
     * msg.obj, and refills it with the saved config, the _map keys and the query code.
     */
    public void queryProc() {
        CmdRequest req = _req;
        req._keys = new TreeNode();
        req._cfg = new TreeNode();
        if (_cfg != null)
            req._cfg.copy(_cfg);
        req._keys.copy(_map);
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = _slot;
        req._mode = 0;
        req._trcd = _trcd;
        req._ret = 999;
        req._h = hCall;
        req._req = CmdBuilder.getTcp(_trcd, req._keys);

        ConnTcp.putRequest(_req);
    }

    public int send(String trcd, TreeNode cfg, TreeNode keys, int slot, int vid) {
        return 0;
    }

    public int execute(TreeNode root, TreeNode cfg, TreeNode keys, int slot, int vid) {
        String code = cfg.get("code");

        CmdRequest req = _req;
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        _retry = 0;
        // Keys are kept in _map so every poll sends the same keys as the start request.
        _map.copy(keys);
        _trcd = _cfg.get("qrycode");
        _proc = ViewHelper.getCreator(vid, "process");
        // Progress starts at 0 before the start request goes out.
        if (_proc != null) {
            TreeNode xx = new TreeNode();
            xx.set("process", "0");
            _proc.updateField(xx);
        }

        // Codes shorter than 6 characters return -1 after hiding the waiting indicator, so neither
        // the request nor polling starts.
        if (code.length() < 6) {
            MainActivity._mainAct.hideWaiting();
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
        req._h = hCall;
        req._req = CmdBuilder.getTcp(code, req._keys);

        ConnTcp.putRequest(_req);

        // The first poll is scheduled here regardless of the start reply; hCall schedules the
        // later ones.
        pollHandler.postDelayed(pollTask, 2000);
        return 0;
    }

    public void onRequestCompleted(int ret, String msg) {

    }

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

    public Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String txcode = "";
            if (recv == null)
                recv = new TreeNode();
            else
                recv.clear();
            try {
                if (msg.arg1 == 0) {
                    CmdRequest req = (CmdRequest) msg.obj;
                    _req = req;
                    _req._trecv = recv;
                    if (req._rsp.length() > 0) {
                        if (TreeJson.parse(recv, req._rsp)) {
                            recv.set("req_rsp", "1");
                            // A reply whose sys_head.code differs from _trcd schedules no further
                            // poll; an unparsed reply leaves txcode empty and does schedule one.
                            txcode = recv.get("sys_head.code");
                            // Failure, meaning ret_code is not 000000 and status is not S, reports
                            // the reply and stops polling, because the return skips the
                            // rescheduling below.
                            if (!recv.get("sys_head.ret_code").equals("000000") && !recv.get("sys_head.status").equals("S")) {
                                CmdHelper.sendMessage(_slot, 0, recv);
                                return;
                            }
                            TreeNode body = recv.node("body");
                            // A missing process field leaves the progress view unchanged and
                            // polling continues.
                            if (!body.get("process").isEmpty()) {
                                if (_proc != null) {
                                    TreeNode xx = new TreeNode();
                                    xx.set("process", body.get("process"));
                                    _proc.updateField(xx);
                                }
                                // Exactly 100 ends polling and passes the full reply to the slot;
                                // any other value, such as 99, keeps polling.
                                if (body.get("process").equals("100")) {
                                    CmdHelper.sendMessage(_slot, 0, recv);
                                    return;
                                }
                            }
                        }
                        else
                            ++_retry;
                    }
                }
                else
                    ++_retry;
            } catch (Exception e) {
                // Reports ret -1 but does not return, so the polling check below still runs.
                e.printStackTrace();
                CmdHelper.sendMessage(_slot, -1, null);
            }
            // keep polling until the retry limit is reached or another transaction answered
            if (_retry < 10 && (txcode.isEmpty() || (!txcode.isEmpty() && txcode.equals(_trcd))))
                pollHandler.postDelayed(pollTask, 2000);
        }
    };

}

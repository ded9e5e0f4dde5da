/*
 * Handles the replies to JSON commands. A subclass fills a CmdRequest whose reply handler is
 * hCall. hCall parses the reply into the shared recv tree, branches on sys_head.ret_code, and then
 * does one of three things: answers the caller's slot through CmdHelper.sendMessage, re-queues the
 * request on ConnTcp, or shows a dialog. Each dialog's handler (h1, h2, hLogin, hExpire, hAlert,
 * l1, b1) carries the user's choice back. When the config sets waitstatus, setCheck polls the
 * current device. The success branch then leaves the answer to that poll. Each send overwrites
 * _req, _cfg and _slot, and the handlers read them.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public abstract class SendJson implements ICommand
{
    /**
     * Receives finishExecute with recv when onRequestCompleted runs; the subclass also calls
     * beginExecute on it before sending.
     */
    protected IAction.Delegate _call;
    CmdRequest _req;
    /**
     * _slot identifies the caller for CmdHelper.sendMessage and delSlot; _mode is kept from send.
     */
    int _vid, _mode, _slot;
    TreeNode _cfg;
    /**
     * Set to 1 when a start command (303120, 303121, 303122) enters the status wait. A later error
     * reply or poll timeout then resets the device's start_wait flag to "0".
     */
    int  startwait = 0;
    /**
     * True when the command also went out over BLE; a TE0001 reply is then not forwarded to the
     * caller.
     */
    boolean _blesend = false;
    /**
     * _wait is the absolute deadline in ms for the status poll, and -1 stops it; _tcheck is the
     * device's lloc.sdt when polling began.
     */
    long   _wait, _tcheck;
    /**
     * Reused for every reply and cleared first; it is also attached to the request as _trecv and
     * handed to the delegate.
     */
    TreeNode recv = new TreeNode();
    Handler checkHandler;
    Runnable checkRunnable;

    /**
     * msg.arg1 == 0 carries the finished CmdRequest with its _rsp text; a positive or negative
     * arg1 carries an error-code string in msg.obj. Branches that return early skip the poll
     * cancellation at the end.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if(recv == null)
                recv = new TreeNode();
            else
                recv.clear();
            try
            {
                // A request whose BLE parameter is already "suc" ignores this reply; the return
                // also leaves any running poll alive.
                if(_req._bleparm != null && _req._bleparm.equals("suc"))
                {
                    return;
                }

                if (msg.arg1 == 0)
                {
                    String rc, pdt;
                    CmdRequest  req = (CmdRequest)msg.obj;
                    // The returned request replaces _req, so h1's retry and the poll work on the
                    // request that actually came back.
                    _req = req;
                    _req._trecv = recv;

                    if(req._rsp.length() > 0) {
                        // Text that does not parse is reported as EC0150 in an emptied tree rather
                        // than partially parsed data.
                        if(!TreeJson.parse(recv, req._rsp)){
                            recv.clear();
                            UtilsField.setRetCode(recv, "EC0150");
                            CmdHelper.sendMessage(_slot, 0, recv);
                        } else {
                            recv.set("req_rsp", "1");
                            rc = recv.get("sys_head.ret_code");
                            MediaUtil.onError(rc);
                            Log.i("lzhgs" + "TxnRecv()", rc);

                            // For a 100010 reply with SCDM06, this applies only while Server's
                            // current domain differs from the backup value. It fills the body with
                            // a fixed server set and switches rc to DOMAIN, so the next branch
                            // applies it.
                            if (req._trcd.contains("100010") && rc.equals("SCDM06") && !Server.getDomain().equals("www.backup.example")) {
                                TreeNode bd = req._trecv.node("body");
                                bd.set("domain", "primary.example");
                                bd.set("domain2", "www.backup.example");
                                bd.set("domain3", "www.third.example");
                                bd.set("ip", "203.0.113.10");
                                bd.set("portcmd", "3050");
                                bd.set("portst", "3010");
                                rc = "DOMAIN";
                            }

                            // On a redirect, Server is re-initialised from the body, the request
                            // is re-pointed with redirect=1, and it is queued again. The return
                            // keeps the slot and any poll open for the second reply.
                            if (rc.equals("DOMAIN")) {
                                Server.init(req._trecv.node("body"));
                                req._keys.set("redirect", "1");
                                req._ip = Server.getIp();
                                req._domain = Server.getDomain();
                                req._domain2 = Server.getDomain2();
                                req._domain3 = Server.getDomain3();
                                req._port = Server.getPortCmd();
                                req._timeout = Server.getTimeout();
                                ConnTcp.putRequest(_req);
                                return;
                            } else if(rc.compareTo("SE1001") == 0 || rc.compareTo("SE1002") == 0 || rc.compareTo("SE2251") == 0 || rc.compareTo("SE0002") == 0 || rc.compareTo("SE0003") == 0) {
                                CmdHelper.delSlot(_slot);
                                if(ConfigActivity.topActivity() != null && ConfigActivity.topActivity().isLocked()){
                                    hLogin.sendEmptyMessage(0);
                                } else {
                                    if(!UtilsField.bleMode() && !UtilsField.uid().isEmpty() && UtilsField.login() > 0) {
                                        UtilsField.clear();
                                        SpUtil.getInstance().setLogin(UtilsField.runtime());
                                        UtilsField.setLogin2(-1);
                                        BluetoothControl.disconnect();
                                        UtilsDialog.showAlert("lang.usr.alert.relogin", hLogin);
                                    }
                                    return;
                                }
                            } else if(rc.equalsIgnoreCase("TH0001")) {
                                UtilsDialog.hideWaiting();
                                if(UtilsApp.gsSwap().get("third.chnl").equals("qq")){
                                    CmdHelper.delSlot(req._slot);
                                    SendAction.bindqq();
                                } else if(UtilsApp.gsSwap().get("third.chnl").equals("wx")){
                                    CmdHelper.delSlot(req._slot);
                                    SendAction.bindwx();
                                } else {
                                    CmdHelper.sendMessage(req._slot, 0, recv);
                                }
                            } else if(rc.equalsIgnoreCase("SC0014")){
                                UtilsDialog.hideWaiting();
                                TreeNode dlg = Lang.node("lang.usr.alert.user_lock");
                                String sz = recv.get("sys_head.ret_msg");
                                UtilsField.getRetMsg(recv);
                                UtilsDialog.showConfirm(dlg, rc, sz, dlg.get("button1"), dlg.get("button2"), l1, h2);
                            } else if(rc.equals("TE0015") || rc.equals("SE0011")) {
                                UtilsVar.setDevReload("1");
                                pdt = recv.get("body.expire_date");
                                if(!pdt.isEmpty() && UtilsField.curdev() != null)
                                    UtilsField.curdev().set("expire_date", pdt);
                                if (recv.get("sys_head.code").startsWith("3031"))
                                    UtilsDialog.showAlert(recv.get("sys_head.ret_code"), recv.get("sys_head.ret_msg"), Lang.get("lang.common.keys.ok"), hExpire);
                                else
                                    CmdHelper.sendMessage(req._slot, 0, recv);
                            } else if(rc.equalsIgnoreCase("ACTION")) {
                                // ACTION replies are consumed here and the caller gets no message.
                                CmdTransfer.checkResp(recv);
                                UtilsDialog.hideWaiting();
                            } else if(rc.substring(0, 2).equals("CR")) {
                                TreeNode dlg = Lang.node("lang.usr.alert.retry_force");
                                UtilsDialog.showConfirm(dlg, rc, UtilsField.getRetMsg(recv), dlg.get("button1"), dlg.get("button2"), h1, h2);
                            } else if(rc.equals("TE0001")){
                                if(!_blesend)
                                    CmdHelper.sendMessage(req._slot, 0, recv);
                            } else if (rc.equals("000000") || recv.get("sys_head.status").equals("S")) {
                                CmdTransfer.checkResp(recv);
                                ControllerHelper.onNotify(_cfg, recv);
                                MediaUtil.onCommand(_req._trcd);

                                // A non-empty cache name in the config selects the
                                // transaction-cache node that receives a copy of the reply body.
                                if(!_cfg.get("cache").isEmpty())
                                    UtilsApp.gsTxnCache().node(_cfg.get("cache")).copy(recv.node("body"));

                                if(_req._trcd.equals("303125"))
                                    Command._sttime = 0;
                                // This tests the static Command._trcd, not this request's code.
                                // When that starts with 3031, a forced device status query follows
                                // 3 s later.
                                if(_req._trcd != null && _req._trcd.length() > 5 && Command._trcd.length() > 5 && Command._trcd.substring(0, 4).equals("3031"))
                                    delayQueryStatus();

                                // skip > 0 means the sender already answered the caller, so
                                // nothing is sent here.
                                if (_cfg.getInt("skip") <= 0) {
                                    if (_cfg.getInt("waitstatus") <= 0) {
                                        CmdHelper.sendMessage(req._slot, 0, recv);
                                    } else {
                                        // A non-null checkHandler means setCheck started polling.
                                        // The return skips the cleanup, so the poll stays alive
                                        // and later reports the result itself.
                                        if(checkHandler != null) {
                                            if(_req._trcd.equals("303120") || _req._trcd.equals("303121") || _req._trcd.equals("303122")) {
                                                TreeNode dev = UtilsField.curdev();
                                                if(dev != null) {
                                                    dev.set("start_wait", "1");
                                                    startwait = 1;
                                                }
                                            }
                                            if(!UtilsApp.gsAppCfg().get("widget.loading.text").equals("hide"))
                                                ToastUtil.makeText(Lang.get("lang.tips.wait_execute"), Gravity.CENTER);
                                            return;
                                        } else {
                                            CmdHelper.sendMessage(req._slot, 0, recv);
                                        }
                                    }
                                }
                            } else {
                                // Other codes go to the caller unless skip is set. 303599 only
                                // notifies the controller, and for 303 commands the device's
                                // last_wcmd is cleared first.
                                if(_cfg.getInt("skip") <= 0){
                                    if(_req != null && _req._trcd != null && _req._trcd.equals("303599")) {
                                        ControllerHelper.onNotify(_cfg, recv);
                                    } else {
                                        TreeNode dev = UtilsField.curdev();
                                        if(dev != null && req._trcd.startsWith("303"))
                                            dev.set("last_wcmd", "");
                                        CmdHelper.sendMessage(req._slot, 0, recv);
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty reply shows an alert, and closing it through hAlert answers the
                        // caller with -1.
                        UtilsDialog.showAlert("lang.common.alert.invalidResponse", hAlert);
                    }
                } else if (msg.arg1 > 0) {
                    // A transport error ends any start wait, so the device's start_wait returns to
                    // "0".
                    if (startwait == 1) {
                        TreeNode dev = UtilsField.curdev();
                        if (dev != null)
                            dev.set("start_wait", "0");
                    }
                    recv.clear();
                    String rc = (String) msg.obj;
                    if (rc.equals("EC0120")) {
                        // EC0120 and unlisted codes reach the caller only when the config has no
                        // skip value at all; EC0121 and EC0122 just hide the waiting indicator.
                        if (_cfg.get("skip").isEmpty()) {
                            UtilsField.setRetCode(recv, (String) msg.obj);
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    } else if (rc.equals("EC0121") || rc.equals("EC0122")) {
                        UtilsDialog.hideWaiting();
                    } else {
                        if (_cfg.get("skip").isEmpty()) {
                            UtilsField.setRetCode(recv, (String) msg.obj);
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    }
                } else {
                    recv.clear();
                    String rc = (String)msg.obj;
                    if(rc.equals("EC0121") || rc.equals("EC0122")) {
                        UtilsDialog.hideWaiting();
                    } else {
                        recv.clear();
                        UtilsField.setRetCode(recv, (String) msg.obj);
                        CmdHelper.sendMessage(_slot, 0, recv);
                    }
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                // Any exception in the branches above is answered with -1 and a null body.
                CmdHelper.sendMessage(_slot, -1, null);
            }
            // Cancels the pending poll; _wait = -1 also makes a run already queued return at once.
            if(checkHandler != null && checkRunnable != null) {
                checkHandler.removeCallbacks(checkRunnable);
                checkRunnable = null;
            }
            _wait = -1;
        }
    };

    /**
     * Posts a forced device status query 3000 ms later on the main looper; nothing keeps the
     * handler, so it cannot be cancelled.
     */
    public void delayQueryStatus()
    {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    SendAction.queryDevStForce();
                }
            }, 3000);
    }

    public Handler hExpire = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.callAction("actions.usr.payonline", -1, "");
        }
    };

    public Handler hLogin = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            SendAction.login();
        }
    };

    public Handler hAlert = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * arg1 == -1 cancels with -1. Otherwise the stored keys are copied, force_retry=1 is added,
     * the TCP payload is rebuilt, and the same request (slot and handlers kept) is queued again.
     */
    public Handler h1 = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) { CmdHelper.sendMessage(_slot, -1, null); return; }
            TreeNode t = new TreeNode();
            t.copy(_req._keys);
            t.set("force_retry", "1");
            _req._req = CmdBuilder.getTcp(_req._trcd, t);
            ConnTcp.putRequest(_req);
        }
    };

    public Handler h2 = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            CmdHelper.delSlot(_slot);
            UtilsDialog.hideWaiting();
        }
    };

    public static Handler l1 = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            SendAction.resetLoignPhone();
        }
    };

    /**
     * arg1 == -1 cancels with -1; any other choice checks BLE permission and asks to enable BLE.
     */
    public Handler b1 = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1) { CmdHelper.sendMessage(_slot, -1, null); return; }
            BluetoothControl.checkBlePermission();
            BluetoothControl.enableBLE(MyApplication.getInstance().getApplicationContext());
            UtilsDialog.hideWaiting();
        }
    };

    public void setDelegate(IAction.Delegate call) { _call = call; }

    /**
     * msg is ignored; the delegate always receives the shared recv tree.
     */
    public void onRequestCompleted(int slot, final String msg) {
        if(_call != null) _call.finishExecute(slot, recv);
    }

    /**
     * checkHandler is non-null whenever checkRunnable is, because setCheck sets and clears them
     * together.
     */
    void clearCheck() {
        if(checkRunnable != null) {
            checkHandler.removeCallbacks(checkRunnable);
            checkRunnable = null;
        }
    }

    // Polls the current device every second until the configured field reaches
    // the expected value or the request expires.
    void setCheck() {
        // Without waitstatus > 0 no poll is set up, and hCall answers success replies directly.
        // The deadline is the request's _expire.
        if(_cfg == null || _cfg.getInt("waitstatus") <= 0)
            return;
        _wait = _req._expire;
        checkHandler = new Handler(Looper.getMainLooper());
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                if(_wait < 0)
                    return;
                TreeNode dev = UtilsField.curdev();
                if(dev != null) {
                    // The device's lloc.sdt must be newer than at poll start, so a field that
                    // already held the expected value does not end the wait. Example: started at
                    // 1000, an update stamped 1005 with the match ends the wait.
                    if(dev.getLong("lloc.sdt") > _tcheck && !_cfg.get("value").isEmpty() && !_cfg.get("field").isEmpty() && dev.get(_cfg.get("field")).equals(_cfg.get("value"))) {
                        Log.i("lzhcheck", dev.get(_cfg.get("field")) + " " + _cfg.get("value"));
                        _wait = -1;
                        // A match answers 0 with a null body, then drops the slot.
                        CmdHelper.sendMessage(_req._slot, 0, null);
                        CmdHelper.delSlot(_req._slot);
                        UtilsDialog.hideWaiting();
                        return;
                    }
                    // Past the deadline the caller gets -1 and nothing is rescheduled. If there is
                    // no current device, the run stops without answering.
                    if (System.currentTimeMillis() > _wait) {
                        if (startwait == 1)
                            dev.set("start_wait", "0");
                        ToastUtil.makeText(Lang.get("lang.tips.res_unknown"), Gravity.CENTER);
                        CmdHelper.sendMessage(_req._slot, -1, null);
                    } else {
                        checkHandler.postDelayed(checkRunnable, 1000);
                    }
                }
            }
        };

        TreeNode dev = UtilsField.curdev();
        // checkHandler was just created, so a missing device alone nulls both fields; hCall then
        // answers success without waiting.
        if(dev != null && checkHandler != null) {
            _tcheck = dev.getLong("lloc.sdt");
            checkHandler.postDelayed(checkRunnable, 1000);
        } else {
            checkHandler = null;
            checkRunnable = null;
        }
    }

    @Override
    public String type() {
        return "cmdjson";
    }
}

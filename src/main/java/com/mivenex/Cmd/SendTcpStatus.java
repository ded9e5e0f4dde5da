/*
 * Requests status pushes for every device that has a tid and applies the status data and
 * notifications that come back. runUpdateStateDo builds a listen list and calls send on the UI
 * thread; send fills a CmdRequest with an endpoint taken from the Server defaults, from the
 * current device's server-auth fields or from the runtime srvauth node, and gives it to both the
 * TCP and the MQTT status connection, with hCall as its handler. Replies go from hCall to onMsg.
 * Pushed messages come in through the two addMsg overloads, which queue status per tid and deliver
 * it later through hMsg. Status then passes through onStatus and onStatusRsp into the device tree
 * and on to checkStatus, which compares it with static last-seen fields and plays notification
 * codes through MediaUtil. A failed reply that carries the current session key logs the user out
 * and starts a new login.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * runUpdateStateDo sends through the single static instance _send. The static fields below hold
 * the connection, the session key of the last request and the last-seen state that checkStatus
 * compares against.
 */
public class SendTcpStatus implements ICommand {
    /**
     * Shared parse target for onMsg, which clears it before each reply. onRequestCompleted hands
     * the same node to the delegate, so the delegate sees whatever reply was parsed last.
     */
    static TreeNode tree = new TreeNode();
    /**
     * Every send queues into this TCP status connection. isConnect and checkConnect ask it whether
     * the link is still up.
     */
    static ConnTcpStatus _conn = new ConnTcpStatus();
    /**
     * The instance used for pushes started by runUpdateStateDo; its hCall handler receives the
     * replies.
     */
    static SendTcpStatus _send = new SendTcpStatus();
    /**
     * Tid of the device whose state checkStatus holds as its baseline. An empty value makes the
     * next online status become a new baseline, and no change is announced for it.
     */
    static String _tid = "";
    /**
     * Session key in use when the last push request was issued. checkConnect compares it with the
     * current key to decide whether to send the request again.
     */
    static String _ssk = "";
    static int _test = 0;

    /**
     * Ignores the delegate. _call is not assigned anywhere in this class, so the begin and finish
     * calls depend on it being set some other way.
     */
    @Override
    public void setDelegate(IAction.Delegate call) {
    }

    /**
     * In BLE mode the link always counts as connected. Otherwise the answer comes from the TCP
     * connection's own check.
     */
    public static boolean isConnect() {
        if (UtilsField.bleMode()) return true;
        if (_conn == null) return false;
        return _conn.checkConnect();
    }

    @Override
    public String type() {
        return "cmdtcp";
    }

    /**
     * Receives beginExecute in send and finishExecute in onRequestCompleted when it is non-null.
     */
    protected IAction.Delegate _call;
    /**
     * _slot, _mode and _cfg keep the arguments of the most recent send on this instance.
     */
    int _slot;
    int _mode;
    TreeNode _cfg;
    /**
     * Created on the first send, before any request carrying hCall is queued. hCall holds it
     * around onMsg and would fail on null if a message arrived before any send.
     */
    static Lock _lock;

    /**
     * Only runs when not in BLE mode. If logged in with an unchanged session key and a live
     * connection, nothing happens. If the key changed or the link dropped, the push request is
     * issued again. If logged out, the connection is closed.
     */
    public static void checkConnect(long msg) {
        if (UtilsField.bleMode()) return;
        if (UtilsField.login() > 0) {
            if (UtilsField.ssk().equals(_ssk) && _conn != null) {
                if (!_conn.checkConnect()){
                    runUpdateStateDo();
                }
            } else {
                runUpdateStateDo();
            }
        } else {
            _conn.close();
        }
    }

    /**
     * Builds a request whose listen node has one child per device tid, each set to "1", and sends
     * it only if at least one device has a tid. Example: device children with tids "T1" and ""
     * produce listen.T1 = "1" and a single send.
     */
    public static void runUpdateStateDo() {
        // A local tree, separate from the static tree that onMsg reuses, so an incoming reply
        // cannot clear the outgoing parameters.
        TreeNode tree = new TreeNode();
        TreeNode devs = UtilsField.devices();
        if (UtilsField.bleMode()) return;
        if (devs == null) return;
        TreeNode d = tree.node("listen");
        // the status push is only requested when at least one device has a tid
        boolean isupdate = false;
        // The loop key is the child name. The tid written into listen is read from the child's own
        // "tid" field. Both sdt branches write the same value, so every device with a tid is
        // listed.
        for (String tid : devs.enumerator(-1)) {
            TreeNode node = devs.node(tid);
            if (!node.get("tid").isEmpty()) {
                if (node.get("lloc.sdt").isEmpty()) {
                    d.set(node.get("tid"), "1");
                } else {
                    d.set(node.get("tid"), "1");
                }
                isupdate = true;
            }
        }
        if (isupdate) {
            // Recorded before the UI-thread check. If no activity exists, no request goes out, yet
            // checkConnect will still treat this key as already requested.
            _ssk = UtilsField.ssk();
            // The action config node gets code 202110 before it is passed as cfg. addMsg treats
            // 202110 as a status-type code.
            TreeNode ac = UtilsApp.gsAppCfg().node("actions.device.devstpush");
            ac.set("code", "202110");

            if (MainActivity._mainAct != null) {
                try {
                    // runOnUiThread runs the send right away when already on the UI thread and
                    // otherwise posts it. This keeps send and its shared fields on one thread.
                    MainActivity._mainAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _send.send("202110", ac, tree, -1, -1);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The id must have at least three characters, because substring(0, 3) throws otherwise. The
     * endpoint is chosen in this order: the current device's own server-auth route for ids
     * starting with "303", then the runtime srvauth route, then the Server defaults. The method
     * always returns 0 once the request is queued.
     */
    @Override
    public int send(String id, TreeNode cfg, TreeNode param, int mode, int slot) {
        boolean issrv = false;
        CmdRequest data = new CmdRequest();
        TreeNode curdev = UtilsField.curdev();
        // The delegate is told before routing is worked out, so it sees the call even when later
        // steps throw.
        if (_call != null)
            _call.beginExecute(0, param);
        if (_lock == null)
            _lock = new ReentrantLock();
        // The payload is built from the command id and parameters. Everything set after this only
        // affects where the request goes and how long it may wait.
        data._req = CmdBuilder.getTcp(id, param);
        // Defaults: the global server addresses, status port 2 and the global timeout. The
        // branches below may replace them.
        data._ip = Server.getIp();
        data._domain = Server.getDomain();
        data._domain2 = Server.getDomain2();
        data._domain3 = Server.getDomain3();
        data._port = Server.getPortStatus2();
        data._timeout = Server.getTimeout();
        data._slot = slot;
        data._mode = mode;
        // last_wcmd is recorded for every "303" command, even when the device-specific route is
        // not taken. checkStatus later matches state changes against it.
        if (id.substring(0, 3).equals("303") && curdev != null) {
            curdev.set("last_wcmd", id);
            // The device route needs all of these: srvauth "1", an authkey longer than 12
            // characters, a non-empty domain and ip, and a positive portcmd.
            if (curdev.get("srvauth").equals("1") && curdev.get("authkey").length() > 12
                    && !curdev.get("domain").isEmpty() && !curdev.get("ip").isEmpty() && curdev.getInt("portcmd") > 0) {
                data._ip = curdev.get("ip");
                data._domain = curdev.get("domain");
                data._domain2 = curdev.get("domain2");
                data._domain3 = curdev.get("domain3");
                // The port changes only when the device's portst2 is positive. Otherwise the
                // default status port stays.
                if (curdev.getInt("portst2") > 0) {
                    data._port = curdev.getInt("portst2");
                } else if (curdev.getInt("portst2") > 0) {
                    data._port = curdev.getInt("portst2");
                }
                // Prevents the global srvauth block below from replacing the device-specific
                // route.
                issrv = true;
            }
        }
        // The runtime srvauth route applies to any command when the device route was not used.
        if (!issrv && UtilsField.runtime().get("srvauth.enable").equals("1")) {
            TreeNode srvauth = UtilsField.runtime().node("srvauth");
            data._ip = srvauth.get("ip");
            data._domain = srvauth.get("domain");
            data._domain2 = srvauth.get("domain2");
            data._domain3 = srvauth.get("domain3");
            // Port fallback: srvauth portst2, then the current device's portst2, then the default
            // from Server.
            if (srvauth.getInt("portst2") > 0) {
                data._port = srvauth.getInt("portst2");
            } else if (curdev != null && curdev.getInt("portst2") > 0) {
                data._port = curdev.getInt("portst2");
            }
            // "303" commands use ctrltimeout clamped to 6000..50000. All others use mngtimeout
            // clamped to 10000..50000. Example: a missing ctrltimeout reads as 0 and becomes 6000;
            // mngtimeout 80000 becomes 50000.
            if (id.substring(0, 3).equals("303")) {
                data._timeout = srvauth.getInt("ctrltimeout");
                if (data._timeout > 50000) {
                    data._timeout = 50000;
                }
                if (data._timeout < 6000) {
                    data._timeout = 6000;
                }
            } else {
                data._timeout = srvauth.getInt("mngtimeout");
                if (data._timeout > 50000) {
                    data._timeout = 50000;
                }
                if (data._timeout < 10000) {
                    data._timeout = 10000;
                }
            }
        }
        _mode = mode;
        _cfg = cfg;
        _slot = slot;
        // Replies are delivered to this instance's hCall on the main looper.
        data._h = hCall;
        // The same CmdRequest object goes to both the TCP and the MQTT status connection. Each
        // answer posted to hCall is handled the same way.
        _conn.putRequest(data);
        ConnMQTTStatus.getInstance().putRequest(data);
        return 0;
    }

    @Override
    public void onRequestCompleted(int ret, String err) {
        if (_call != null)
            _call.finishExecute(ret, tree);
    }

    /**
     * Guards _stlst, which is written from addMsg and drained on the main looper by hMsg.
     */
    static private Lock _msglock = new ReentrantLock();
    /**
     * Holds at most one pending status per tid. A newer push for the same tid replaces the older
     * one before it is delivered.
     */
    static private Map<String, CmdRequest> _stlst = new TreeMap<String, CmdRequest>();

    /**
     * Parses a pushed reply into a fresh request. When ret_code is "000000", status-type codes
     * (empty, 203100, 202110) that carry gsmol are queued for delayed delivery and then passed to
     * CmdTransfer.checkResp. Other codes are routed as notifications. Any other ret_code can
     * trigger a logout. Parse failures and exceptions are swallowed.
     */
    public static void addMsg(CmdRequest data) {
        String code = "100140";
        try {
            CmdRequest req = new CmdRequest();
            req._trecv = new TreeNode();
            if (TreeJson.parse(req._trecv, data._rsp)) {
                req._trecv.set("req_rsp", "1");
                // The code comes from sys_head.code. onMsg reads sys_head.txncode instead.
                code = req._trecv.get("sys_head.code");
                String retc = req._trecv.get("sys_head.ret_code");
                if (!code.equals("100140")) {
                    code = code;
                } else {
                    code = "100140";
                }
                if (retc.equals("000000")) {
                    if (code.isEmpty() || code.equals("203100") || code.equals("202110")) {
                        if (!req._trecv.get("body.gsmol").isEmpty()) {
                            _msglock.lock();
                            // Only the tid travels in the Message. Example: two pushes for T1
                            // within 80 ms queue two messages; the first applies the newer status
                            // and removes it, and the second finds nothing and logs "del".
                            _stlst.put(req._trecv.get("body.tid"), req);
                            _msglock.unlock();
                            Message msg = new Message();
                            msg.obj = req._trecv.get("body.tid");
                            msg.arg1 = 0;
                            Log.i("tcpstmsg", "send " + req._trecv.get("body.tid"));
                            // The handler runs on the main looper, so onStatus and the device-tree
                            // updates happen on the UI thread 80 ms later.
                            hMsg.sendMessageDelayed(msg, 80);
                        }
                        // Runs for every successful status-type reply, whether or not gsmol was
                        // present.
                        CmdTransfer.checkResp(req._trecv);
                    } else {
                        CmdTransfer.checkNotify(req._trecv);
                        ControllerHelper.onNotify(UtilsApp.gsSwap(), req._trecv);
                    }
                } else {
                    // A failed reply logs out only when its body.ssk is non-empty and equals the
                    // current session key. Failures tied to an older session are ignored.
                    TreeNode root = req._trecv;
                    String ssk = root.get("body.ssk");
                    String ssk2 = UtilsField.ssk();
                    if (!ssk.isEmpty() && ssk.equals(ssk2)) {
                        MainActivity._mainAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On the UI thread: clear the fields, set the login state to -1,
                                // persist it, drop the Bluetooth link, then start a new login.
                                UtilsField.clear();
                                UtilsField.setLogin2(-1);
                                SpUtil.getInstance().setLogin(UtilsField.runtime());
                                BluetoothControl.disconnect();
                                SendAction.login();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same parsing, notification routing and logout handling as the CmdRequest overload. For
     * status-type codes it queues no status; it only plays body.noti_code.
     */
    public static void addMsg(String res) {

        String code = "100140";
        try {
            CmdRequest req = new CmdRequest();
            req._trecv = new TreeNode();
            if (TreeJson.parse(req._trecv, res)) {
                req._trecv.set("req_rsp", "1");
                code = req._trecv.get("sys_head.code");
                String retc = req._trecv.get("sys_head.ret_code");
                if (!code.equals("100140")) {
                    code = code;
                } else {
                    code = "100140";
                }
                // Read once before branching. It is used only by the noti_code handling.
                TreeNode body = req._trecv.node("body");
                if (retc.equals("000000")) {
                    if (code.isEmpty() || code.equals("203100") || code.equals("202110")) {
                        String noti_code = body.get("noti_code");
                        // An empty noti_code plays nothing. Codes starting with "TE" go to
                        // MediaUtil.onError, all others to onSuccess.
                        if (!noti_code.isEmpty()) {
                            Log.e("noti_code",body.get("noti_code"));
                            noti_code = body.get("noti_code");
                            if (noti_code.startsWith("TE")) {
                                MediaUtil.onError(noti_code);
                            }else {
                                MediaUtil.onSuccess(body.get("noti_code"));
                            }
                        }
                    } else {
                        CmdTransfer.checkNotify(req._trecv);
                        ControllerHelper.onNotify(UtilsApp.gsSwap(), req._trecv);
                    }
                } else {
                    TreeNode root = req._trecv;
                    String ssk = root.get("body.ssk");
                    String ssk2 = UtilsField.ssk();
                    if (!ssk.isEmpty() && ssk.equals(ssk2)) {
                        MainActivity._mainAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UtilsField.clear();
                                UtilsField.setLogin2(-1);
                                SpUtil.getInstance().setLogin(UtilsField.runtime());
                                BluetoothControl.disconnect();
                                SendAction.login();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes and removes the pending status for the tid under _msglock, then calls onStatus after
     * the lock is released, so the lock is not held while the device tree is updated.
     */
    public static Handler hMsg = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                String tid = (String) msg.obj;
                _msglock.lock();
                CmdRequest data = _stlst.get(tid);
                _stlst.remove(tid);
                _msglock.unlock();
                if (data != null) {
                    onStatus(data._trecv);
                    Log.i("tcpstmsg", "upd " + tid);
                } else {
                    Log.i("tcpstmsg", "del " + tid);
                }
            }
        }
    };

    /**
     * Handles replies to this instance's requests on the main looper. Only arg1 == 0 messages
     * whose CmdRequest has a non-empty _rsp reach onMsg, and _lock is held for the whole call.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _lock.lock();
            if (msg.arg1 == 0) {
                CmdRequest data = (CmdRequest) msg.obj;
                if (data._rsp.length() > 0) {
                    onMsg(data);
                }
            }
            _lock.unlock();
        }
    };

    /**
     * Handles only empty or 203100 txncodes; all other replies are dropped. A "000000" reply with
     * gsmol is applied at once, with no delay or coalescing. Any other reply, including a success
     * without gsmol, goes to the session-key logout check.
     */
    public static void onMsg(CmdRequest data) {
        if (data._rsp.length() > 0) {
            Log.e("lzhlog", "SendTcpStatus");
            // Required because tree is reused; keys from the previous reply would otherwise
            // survive into this one.
            tree.clear();
            if (TreeJson.parse(tree, data._rsp)) {
                tree.set("req_rsp", "1");
                String txn = tree.get("sys_head.txncode");
                String state = tree.get("sys_head.ret_code");
                if (txn.isEmpty() || txn.equals("203100")) {

                    if (state.compareTo("000000") == 0 && !tree.get("body.gsmol").isEmpty()) {
                        onStatus(tree);
                    } else {
                        TreeNode root = tree;
                        String ssk = root.get("body.ssk");
                        String ssk2 = UtilsField.ssk();
                        if (!ssk.isEmpty() && ssk.equals(ssk2)) {
                            MainActivity._mainAct.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UtilsField.clear();
                                    UtilsField.setLogin2(-1);
                                    SpUtil.getInstance().setLogin(UtilsField.runtime());
                                    BluetoothControl.disconnect();
                                    SendAction.login();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a selected current device and a body.tid. The body is passed on, and it may describe a
     * device other than the current one.
     */
    public static void onStatus(TreeNode data) {
        if (UtilsField.curdev() != null && !data.get("body.tid").isEmpty()) {
            onStatusRsp(data.node("body"));
        }
    }

    /**
     * Looks up the device named by tid; unknown or empty tids are ignored. There are three paths:
     * a valid BLE link to the current device merges selected fields and skips checkStatus; an OBD
     * connection keeps local o_ keys, speed and mileage; otherwise the status is parsed and
     * applied as is. The last two end in checkStatus.
     */
    public static void onStatusRsp(TreeNode data) {
        TreeNode curdev = null;
        String tid = data.get("tid");
        if (tid.isEmpty()) {
            return;
        }
        curdev = UtilsField.getDevice(tid);
        if (curdev == null) {
            return;
        }
        // Applies only when the status is for the current device. Other devices fall through to
        // the branches below, even while BLE is valid.
        if (BLESend.isValid() && data.get("tid").equals(UtilsField.tid())) {
            String vst = curdev.get("lloc.vst");
            // Positions 4..5 of the stored vst are replaced by the received ones, and only when
            // both strings are 16 characters. Example: stored "ABCDEFGHIJKLMNOP", received
            // "abcdefghijklmnop", result "ABCDefGHIJKLMNOP".
            if (vst.length() == 16 && data.get("vst").length() == 16) {
                // only characters 4..5 of vst are taken from the received status
                vst = vst.substring(0, 4) + data.get("vst").substring(4, 6) + vst.substring(6);
                curdev.set("lloc.vst", vst);
            }
            curdev.set("lloc.gsmol", data.get("gsmol"));
            curdev.set("lloc.gpsol", data.get("gpsol"));
            curdev.set("lloc.sdt", data.get("sdt"));
            curdev.set("lloc.tdt", data.get("tdt"));
            curdev.set("lloc.lat", data.get("lat"));
            curdev.set("lloc.lng", data.get("lng"));
            curdev.set("lloc.dir", data.get("dir"));
            curdev.set("lloc.speed", data.get("speed"));
            curdev.set("lloc.temp", data.get("temp"));
            curdev.set("lloc.mileage", data.get("mileage"));
            curdev.set("lloc.volt", data.get("volt"));
            curdev.set("lloc.temp", data.get("temp"));
            curdev.set("lloc.gpsol", data.get("gpsol"));
            // This path refreshes listeners without calling checkStatus, so no change announcement
            // or baseline update happens here.
            UtilsField.sendUpdate(0, null);
        } else if (BLESend.isObdConn()) {
            // Keys longer than three characters that start with "o_" are copied from the stored
            // lloc into the incoming data. The data written back then carries the device's current
            // o_ values instead of the server's.
            TreeNode loc1 = curdev.node("lloc");
            for (String key : loc1.enumerator(-1)) {
                if (key.length() > 3 && key.substring(0, 2).equals("o_")) {
                    data.set(key, loc1.get(key));
                }
            }
            String vst = curdev.get("lloc.vst");
            // Positions 4..5 of the stored vst become "20". Example: "ABCDEFGH…" becomes
            // "ABCD20GH…". Only the device node is changed; the incoming data keeps its own vst.
            if (vst.length() == 16 && data.get("vst").length() == 16) {
                vst = vst.substring(0, 4) + "20" + vst.substring(6);
                curdev.set("lloc.vst", vst);
            }
            // The incoming speed and mileage are replaced by the locally stored values.
            data.set("speed", loc1.get("speed"));
            data.set("mileage", loc1.get("mileage"));

            UtilsField.parseStatus(data);
            UtilsField.updateDevStatus(data);
            // The device and its lloc are read again after updateDevStatus before they go to
            // checkStatus.
            TreeNode dev = UtilsField.getDevice(data.get("tid"));
            TreeNode loc = dev.node("lloc");
            checkStatus(dev, loc);
            Log.i("lzhstatus ", UtilsField.getTid(loc));
        } else {
            UtilsField.parseStatus(data);
            UtilsField.updateDevStatus(data);
            TreeNode dev = UtilsField.getDevice(data.get("tid"));
            TreeNode loc = dev.node("lloc");
            checkStatus(dev, loc);
            Log.i("lzhstatus ", UtilsField.getTid(loc));
        }
    }

    /**
     * Applies a status received over Bluetooth to the current device. The data's tid must be
     * non-empty but is not compared with the current device here; checkStatus then skips
     * announcements when it does not match UtilsField.tid().
     */
    public static void onStatusBt(TreeNode data) {
        TreeNode curdev = UtilsField.curdev();
        if (curdev == null || data == null) return;

        if (data.get("tid").isEmpty()) return;

        TreeNode loc = curdev.node("lloc");
        UtilsField.updateDevStatus(data);
        Log.i("lzhstatus ", UtilsField.getTid(data));
        // Wall-clock milliseconds of this Bluetooth status.
        _btvst = System.currentTimeMillis();

        // The received fields are copied into lloc, then bdt is stamped with the current time and
        // btst with "1". checkStatus uses btst to accept the status even when its sdt is not
        // newer.
        loc.copy(data);
        loc = curdev.node("lloc");
        loc.set("bdt", "" + System.currentTimeMillis());
        loc.set("btst", "1");
        checkStatus(curdev, loc);
    }

    // compares the status with the last one seen for the current device and announces changes
    public static void checkStatus(TreeNode dev, TreeNode loc) {
        // The dev and loc arguments are only aliased here. All last-seen state lives in the static
        // fields at the end of the class.
        TreeNode curdev = dev;
        TreeNode cl = loc;

        // Status for any device other than the selected one returns early and leaves the baseline
        // unchanged.
        if (!cl.get("tid").equals(UtilsField.tid())) {
            return;
        }
        // While OBD is connected nothing is announced and the baseline is not updated.
        if (BLESend.isObdConn()) {
            return;
        }

        // When neither gsmol nor btol is "1", the baseline is dropped, so the next online status
        // is taken silently.
        if (!cl.get("gsmol").equals("1") && !dev.get("btol").equals("1")) {
            _tid = "";
            return;
        }
        // set when the change was already announced for the pending command
        boolean noti = false;
        // dtype decides the AS branch. lfcmd is the last command recorded by send, or emptied
        // after an earlier match.
        String dtype = curdev.get("dtype");
        String lfcmd = curdev.get("last_wcmd");
        // The first status for a device, or the first after going offline, only becomes the
        // baseline: no comparison, _csdt reset to 0, and execution continues to the baseline
        // update below.
        if (!_tid.equals(cl.get("tid"))) {
            _tid = cl.get("tid");
            _lck = cl.get("lockst");
            _eng = cl.get("eng");
            _trk = cl.get("trunk");
            _dor = cl.get("dorst");
            _wnd = cl.get("wndst");
            _carst = cl.get("carst");
            _csdt = 0;
            _sdt = 0;
            _cact = "";
            _sdt = cl.getLong("sdt");
        } else {
            // Stale status (sdt not newer than _sdt) is dropped entirely. The exception is a
            // Bluetooth-online device with a Bluetooth status; it is processed, and the device's
            // btst is reset to "0". Example: _sdt 1000 with incoming sdt 1000 returns.
            if (dev.get("btol").equals("1") && cl.get("btst").equals("1")) {
                dev.set("btst", "0");
            } else if (_sdt >= cl.getLong("sdt")) {
                return;
            }
            _sdt = cl.getLong("sdt");
            // For AS device types only carst is compared, and last_wcmd is not checked. From carst
            // 3, 4 or 5 to 1 or 2 the code is 303125. From any other value, 2 gives 303110, 1
            // gives 303115 and anything else 303120. Example: "4" to "2" plays 303125.
            if (dtype.startsWith("AS")) {
                if (!_carst.equals(cl.get("carst"))) {
                    if (_carst.equals("3") || _carst.equals("4") || _carst.equals("5")) {
                        if (cl.get("carst").equals("2")) {
                            curdev.set("noti_code", "303125");
                            MediaUtil.onSuccess("303125");
                            UtilsDialog.hideWaiting();
                        } else if (cl.get("carst").equals("1")) {
                            curdev.set("noti_code", "303125");
                            MediaUtil.onSuccess("303125");
                            UtilsDialog.hideWaiting();
                        }
                    } else {
                        if (cl.get("carst").equals("2")) {
                            curdev.set("noti_code", "303110");
                            MediaUtil.onSuccess("303110");
                            UtilsDialog.hideWaiting();
                        } else if (cl.get("carst").equals("1")) {
                            curdev.set("noti_code", "303115");
                            MediaUtil.onSuccess("303115");
                            UtilsDialog.hideWaiting();
                        } else {
                            curdev.set("noti_code", "303120");
                            MediaUtil.onSuccess("303120");
                            UtilsDialog.hideWaiting();
                        }
                    }
                    // Nested inside the carst check, so on AS devices a wndst change is announced
                    // only in a status where carst also changed.
                    if (!_wnd.equals(cl.get("wndst"))) {
                        if (cl.get("wndst").equals("1")) {
                            curdev.set("noti_code", "303133");
                            MediaUtil.onSuccess("303133");
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                        } else {
                            curdev.set("noti_code", "303132");
                            MediaUtil.onSuccess("303132");
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                        }

                        curdev.set("noti_sdt", cl.get("sdt"));
                        curdev.get("noti_clr", "0");
                    }
                }
            } else if (!UtilsApp.gsAppCfg().get("application.sys.showallstatus").equals("1")) {
                // only changes caused by the last sent command are announced
                if (!_lck.equals(cl.get("lockst"))) {
                    // noti_code is set on every lock change, but sound and dialog only follow when
                    // last_wcmd belongs to the matching group. Example: lockst 0 to 1 with
                    // last_wcmd "303112" plays 303112 and clears last_wcmd; with "303120" nothing
                    // plays.
                    if (cl.get("lockst").equals("1")) {
                        curdev.set("noti_code", "303110");
                        if (lfcmd.equals("303110") || lfcmd.equals("303112") || lfcmd.equals("303113")) {
                            MediaUtil.onSuccess(lfcmd);
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                    } else {
                        curdev.set("noti_code", "303115");
                        if (lfcmd.equals("303115") || lfcmd.equals("303117") || lfcmd.equals("303118")) {
                            MediaUtil.onSuccess(lfcmd);
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                } else {
                    // When lockst is unchanged, a swap trigger whose event matches the current
                    // lockst (303110 for "1", 303115 otherwise) is marked "end" and sent.
                    TreeNode tg = UtilsApp.gsSwap().node("trigger");
                    if (cl.get("lockst").equals("1")) {
                        if (tg.get("event").equals("303110")) {
                            tg.set("action", "end");
                            ControllerHelper.sendTrigger(tg);
                        }
                    } else if (tg.get("event").equals("303115")) {
                        tg.set("action", "end");
                        ControllerHelper.sendTrigger(tg);
                    }
                }
                if (!_eng.equals(cl.get("eng"))) {
                    // Engine on always resets start_wait to "0", even when last_wcmd does not
                    // match and nothing is played.
                    if (cl.get("eng").equals("1")) {
                        curdev.set("noti_code", "303120");
                        if (lfcmd.equals("303120")) {
                            MediaUtil.onSuccess("303120");
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                        curdev.set("start_wait", "0");
                    } else {
                        curdev.set("noti_code", "303125");
                        if (lfcmd.equals("303125")) {
                            MediaUtil.onSuccess("303125");
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                } else {
                    // Same trigger closing as for lockst, using 303120 when eng is "1" and 303125
                    // otherwise.
                    TreeNode tg = UtilsApp.gsSwap().node("trigger");
                    if (cl.get("eng").equals("1")) {
                        if (tg.get("event").equals("303120")) {
                            tg.set("action", "end");
                            ControllerHelper.sendTrigger(tg);
                        }
                    } else if (tg.get("event").equals("303125")) {
                        tg.set("action", "end");
                        ControllerHelper.sendTrigger(tg);
                    }
                }
                // In this branch a trunk change only plays when last_wcmd matches exactly; an
                // unchanged trunk closes no trigger.
                if (!_trk.equals(cl.get("trunk"))) {
                    if (cl.get("trunk").equals("1")) {
                        curdev.set("noti_code", "303130");
                        if (lfcmd.equals("303130")) {
                            MediaUtil.onSuccess("303130");
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                    } else {
                        curdev.set("noti_code", "303131");
                        if (lfcmd.equals("303131")) {
                            MediaUtil.onSuccess("303131");
                            UtilsDialog.hideWaiting();
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                }
                // Unlike the other fields here, noti_code for wndst is set only when last_wcmd
                // matches.
                if (!_wnd.equals(cl.get("wndst"))) {
                    if (cl.get("wndst").equals("1")) {
                        if (lfcmd.equals("303133")) {
                            curdev.set("noti_code", "303133");
                            UtilsDialog.hideWaiting();
                            MediaUtil.onSuccess("303133");
                            curdev.set("last_wcmd", "");
                            noti = true;
                        }
                    } else if (lfcmd.equals("303132")) {
                        curdev.set("noti_code", "303132");
                        UtilsDialog.hideWaiting();
                        MediaUtil.onSuccess("303132");
                        curdev.set("last_wcmd", "");
                        noti = true;
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                }
            } else {
                if (!_lck.equals(cl.get("lockst"))) {
                    // With showallstatus "1", every change is played whatever last_wcmd is, and
                    // noti stays false, so a cact can still be played below.
                    if (cl.get("lockst").equals("1")) {
                        curdev.set("noti_code", "303110");

                        MediaUtil.onSuccess("303110");
                        UtilsDialog.hideWaiting();
                    } else {
                        curdev.set("noti_code", "303115");
                        MediaUtil.onSuccess("303115");
                        UtilsDialog.hideWaiting();
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                } else {
                    TreeNode tg = UtilsApp.gsSwap().node("trigger");
                    if (cl.get("lockst").equals("1")) {
                        if (tg.get("event").equals("303110")) {
                            tg.set("action", "end");
                            ControllerHelper.sendTrigger(tg);
                        }
                    } else if (tg.get("event").equals("303115")) {
                        tg.set("action", "end");
                        ControllerHelper.sendTrigger(tg);
                    }
                }
                if (!_eng.equals(cl.get("eng"))) {
                    if (cl.get("eng").equals("1")) {
                        curdev.set("noti_code", "303120");

                        MediaUtil.onSuccess("303120");
                        curdev.set("start_wait", "0");
                        UtilsDialog.hideWaiting();
                    } else {
                        curdev.set("noti_code", "303125");
                        MediaUtil.onSuccess("303125");
                        UtilsDialog.hideWaiting();
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                } else {
                    TreeNode tg = UtilsApp.gsSwap().node("trigger");
                    if (cl.get("eng").equals("1")) {
                        if (tg.get("event").equals("303120")) {
                            tg.set("action", "end");
                            ControllerHelper.sendTrigger(tg);
                        }
                    } else if (tg.get("event").equals("303125")) {
                        tg.set("action", "end");
                        ControllerHelper.sendTrigger(tg);
                    }
                }


                // In this branch an unchanged trunk also closes a matching 303130 or 303131
                // trigger.
                if (!_trk.equals(cl.get("trunk"))) {
                    if (cl.get("trunk").equals("1")) {
                        curdev.set("noti_code", "303130");

                        MediaUtil.onSuccess("303130");
                        curdev.set("start_wait", "0");
                        UtilsDialog.hideWaiting();
                    } else {
                        curdev.set("noti_code", "303131");
                        MediaUtil.onSuccess("303131");
                        UtilsDialog.hideWaiting();
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");
                } else {
                    TreeNode tg = UtilsApp.gsSwap().node("trigger");
                    if (cl.get("trunk").equals("1")) {
                        if (tg.get("event").equals("303130")) {
                            tg.set("action", "end");
                            ControllerHelper.sendTrigger(tg);
                        }
                    } else if (tg.get("event").equals("303131")) {
                        tg.set("action", "end");
                        ControllerHelper.sendTrigger(tg);
                    }
                }


                // A wndst change is the only change in this branch that clears last_wcmd.
                if (!_wnd.equals(cl.get("wndst"))) {

                    if (cl.get("wndst").equals("1")) {
                        curdev.set("noti_code", "303133");
                        MediaUtil.onSuccess("303133");
                        UtilsDialog.hideWaiting();
                        curdev.set("last_wcmd", "");
                    } else {
                        curdev.set("noti_code", "303132");
                        MediaUtil.onSuccess("303132");
                        UtilsDialog.hideWaiting();
                        curdev.set("last_wcmd", "");
                    }
                    curdev.set("noti_sdt", cl.get("sdt"));
                    curdev.get("noti_clr", "0");

                }

            }
        }

        // The baseline is refreshed after every status that got this far, including a new
        // baseline, so the next call compares against this status.
        _lck = cl.get("lockst");
        _eng = cl.get("eng");
        _trk = cl.get("trunk");
        _dor = cl.get("dorst");
        _wnd = cl.get("wndst");
        _carst = cl.get("carst");

        // A status without csdt leaves _csdt and _cact as they were. cact is played only when csdt
        // has grown past a non-zero known value and no change was played in this call. Example:
        // _csdt 500, csdt 600, noti false plays cact; with _csdt 0 the value is only stored.
        if (cl.has("csdt")) {
            long csdt = cl.getLong("csdt");
            if (_csdt > 0 && csdt > _csdt && !noti) {
                MediaUtil.onSuccess(cl.get("cact"));
            }
            _cact = cl.get("cact");
            _csdt = csdt;
        }

    }

    /**
     * Last cact and csdt seen by checkStatus for the baseline device.
     */
    static String _cact = "";
    static long _csdt = 0;
    /**
     * Last-seen values of lockst, eng, trunk, dorst, wndst and carst, refreshed at the end of
     * checkStatus.
     */
    static String _lck;
    static String _eng;
    static String _trk;
    static String _dor;
    static String _wnd;
    static String _carst;
    /**
     * sdt of the last status checkStatus accepted. Status with an sdt not newer than this is
     * ignored unless it arrived by Bluetooth.
     */
    static long _sdt = 0;
    /**
     * Set in onStatusBt to the wall-clock milliseconds of the latest Bluetooth status.
     */
    static long _btvst = 0;
}

/*
 * Turns command requests into text commands for a Bluetooth device and turns the device's replies
 * back into status updates. sendCmd maps a transaction code to a command string through
 * getCmd(String, TreeNode) and hands it to BluetoothControl. onRecvice collects incoming text in
 * buf and cuts it into fixed-length frames. onMessage sends each frame on, and parserStatus uses
 * status frames to answer the pending _req and forward the new vehicle state. The static btmode
 * decides whether sending is allowed, and checkThread fails a pending request once its deadline
 * has passed.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleWC01 extends IBleCmd {

    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();

    /**
     * Static, so every instance shares it; this class only assigns MODE_UNKNOWN or MODE_VALID to
     * it.
     */
    static int btmode;
    static String btfirm = "";
    static String btrand = "";
    static String btrandkey = "";
    static String enbtfirm = "";
    static String enbtrand = "";
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    static int gsSequence = 0;

    String _uuid = "";
    int _weakup;
    public static boolean btencode = true;
    private int _validseq = 0;

    /**
     * A request is refused unless btmode is valid and the link reports connected; refusal sends an
     * empty message to _hb when a handler exists, and the lock is not taken on those paths.
     */
    public void sendCmd(CmdRequest cmd) {
        checkThread();

        if (btmode != MODE_VALID) {
            if (cmd._hb != null) cmd._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }
        if(!BluetoothControl.isConnected()){
            if (cmd._hb != null) cmd._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }
        _cmdlock.lock();

        _stime = System.currentTimeMillis();
        // Deadline of 5000 ms after sending; runThread fails the request once the current time
        // passes it.
        _thtime = _stime + 5000;

        _req = cmd;
        _req._seq = "";
        // With the default password, trcd "303110" gives "123456" + "0302" = "1234560302".
        String cmdnew = getCmd(cmd._trcd, cmd._keys);
        // An unknown trcd gives an empty string; the caller is told through its handler or,
        // without one, through code EC0179 on its slot, and the lock is released before returning.
        if (cmdnew.isEmpty()) {
            _req = null;
            if (cmd._hb != null) cmd._hb.sendEmptyMessage(0);
            else {
                TreeNode root = new TreeNode();
                root.clear();
                UtilsField.setRetCode(root, "EC0179");
                CmdHelper.sendMessage(cmd._slot, 0, root);
            }
            _cmdlock.unlock();
            return;
        }
        BluetoothControl.sendCfg(cmdnew);
        _cmdlock.unlock();
    }

    /**
     * Going offline resets the mode and cancels any timer before updating status; going online
     * first runs the timeout check, then marks the link valid.
     */
    public void setConnect(boolean onLine) {
        if (!onLine) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }

        checkThread();
        btmode = MODE_VALID;
        UtilsField.setBtOnline(UtilsField.tid(), true);
    }

    /**
     * Lengths count characters: "DD"/"AD" frames are 6 long and "AA" frames 8. For example,
     * "XXDD0302YY" drops "XX", consumes "DD0302" and keeps "YY" until more text arrives; the
     * method always returns false.
     */
    public boolean onRecvice(String cmd) {
        buf = buf + cmd;
        while (buf.length() >= 6) {

            // skip bytes until a known frame header is found
            while (buf.length() >= 6) {
                if (buf.substring(0, 2).equals("DD") || buf.substring(0, 2).equals("AD")) {
                    mlen = 6;
                    break;
                }
                if (buf.substring(0, 2).equals("AA")) {
                    mlen = 8;
                    break;
                }
                buf = buf.substring(2);
            }

            // wait for the rest of an incomplete frame
            if (mlen <= 0 || buf.length() < mlen) break;

            // getResponse removes exactly mlen characters, so the next pass has to find a fresh
            // header.
            onMessage();
            mlen = 0;
        }
        return false;
    }

    final String gsFill = "00000000000000000000000000000000";
    int mlen = 0;
    String buf;

    /**
     * Acts only while a request is pending; the first four message characters choose the state,
     * written into a copy of the current device's "lloc" node. An unrecognised code returns early
     * and leaves _req pending.
     */
    public void parserStatus(BtMsg bm) {
        TreeNode root = UtilsField.curdev();
        TreeNode sub = new TreeNode();
        // Taken as a local so the reply still reaches the original slot after _req is cleared.
        CmdRequest req = _req;
        if (root == null || bm.msg.length() < 4) return;

        sub.copy(root.node("lloc"));
        if (req != null) {
            if (bm.msg.substring(0, 4).equals("0302")) {
                sub.set("lockst", "1");
                sub.set("vcl_ant", "1");
            } else if (bm.msg.substring(0, 4).equals("0301")) {
                sub.set("lockst", "0");
                sub.set("vcl_ant", "0");
            } else if (bm.msg.substring(0, 4).equals("0402")) {//熄火
                sub.set("acc", "0");
                sub.set("eng", "0");

            } else if (bm.msg.substring(0, 4).equals("0401")) {//启动
                sub.set("acc", "1");
                sub.set("eng", "1");
            } else {
                return;
            }
            _req = null;

            TreeNode up = new TreeNode();
            up.clear();
            UtilsField.setRetCode(up, "000000");
            // The requester receives success code "000000" before the updated copy is forwarded.
            CmdHelper.sendMessage(req._slot, 0, up);
            SendTcpStatus.onStatusBt(sub);
        }
    }

    public void onMessage() {
        BtMsg bm = new BtMsg();
        TreeNode up = new TreeNode();

        if (!getResponse(bm) || bm.trcd == null || bm.type == null) return;

        if (bm.type.equals("AD") || bm.type.equals("DD")) {
            parserStatus(bm);
            return;
        }

        // Marks the link valid only when the message starts with "01".
        if (bm.type.equals("EE")) {
            if (bm.msg.length() < 2 || !bm.msg.substring(0, 2).equals("01")) return;

            btmode = MODE_VALID;
            UtilsField.updateBtSt();
            return;
        }
    }

    public boolean getResponse(BtMsg bm) {
        if (buf.length() >= mlen) {
            String msg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(msg, bm);
        }
        return false;
    }

    /**
     * "DD0302" gives type "DD" (also used as trcd) and msg "0302"; anything shorter than 6
     * characters is rejected.
     */
    public boolean parseMsg(String cmd, BtMsg bm) {
        if (cmd.length() < 6) return false;

        bm.type = cmd.substring(0, 2);
        bm.msg = cmd.substring(2);
        bm.trcd = bm.type;
        return true;
    }

    private Timer _timer;
    private long _stimer;

    public void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    long _thtime;

    public void checkThread() {
        runThread();
    }

    /**
     * Fails the pending request with EC0177 once the current time passes _thtime, or passes its
     * own _expire minus 3. Any exception only hides the waiting dialog.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis();
        BluetoothControl.isConnected();
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                    return;
                }
                if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                    return;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
            return;
        }
    }

    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    public String getValid() {
        return cmdValid();
    }

    public void sendFirm(String firm) {
    }

    public void initFrimUpdate(OnBleMsg listener, int update) {
    }

    public void sendFirmInfo(String info) {
    }

    public void sendFirmCheck(String flen) {
    }

    public void sendFirmUpdate(String pack) {
    }

    /**
     * The encode flag is not used; the result is just cmd followed by data.
     */
    public String getCmd(String cmd, String data, boolean encode){
        return cmd + data;
    }

    public String cmdTimer(){
        return getCmd("34", "", btencode);
    }
 public String cmdValid(){
        return getCmd("33", _paswd, btencode);
    }

 public String  cmdBeacon(String coors){
     return getCmd("39", coors, btencode);
    }

    String _paswd = "123456";
    char _spaswd;
    String _setpaswd;

    int getkey() {
        return 0;
    }

    public void sendValid() {
    }

    /**
     * Several transaction codes share one opcode: 303110, 303112 and 303113 send 0302, while
     * 303115, 303117 and 303118 send 0301. Each result starts with the password.
     */
    public String getCmd(String trcd, TreeNode keys) {

        if (trcd.equals("303120"))
            return getCmd(_paswd, "0401", btencode);//车辆启动
        if (trcd.equals("303125"))
            return getCmd(_paswd, "0402", btencode);//熄火
        if (trcd.equals("303110"))
            return getCmd(_paswd, "0302", btencode);
        if (trcd.equals("303115"))
            return getCmd(_paswd, "0301", btencode);
        if (trcd.equals("303117") || trcd.equals("303118"))
            return getCmd(_paswd, "0301", btencode);
        if (trcd.equals("303112") || trcd.equals("303113"))
            return getCmd(_paswd, "0302", btencode);
        return "";
    }

    public int bleUnLock() {
        return 0;
    }

    public int bleLock() {
        return 0;
    }

    int _clrlock, _init;
    CmdRequest _req;
    long _stime;

    public int bleShake() {
        return 0;
    }
}

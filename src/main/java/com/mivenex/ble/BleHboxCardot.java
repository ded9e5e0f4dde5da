/*
 * Drives a Bluetooth device through hex-string frames that start with byte 28 and end with byte
 * 29, allowing one request in flight at a time. sendCmd records the request in _req and builds its
 * frame through the getCmd overloads, which leave the frame in _lscmd. onTimer then transmits that
 * frame, polls device status and times the request out. Incoming text collects in buf;
 * onDataRecvice cuts it into frames using the length byte and mlen, and onMessage either routes
 * C1/C2/C3 status frames to parserStatus or completes the pending request. gsSequence numbers
 * every outgoing frame.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxCardot extends IBleHBox {
    public BleHboxCardot() {
        // Same code that getBaud returns.
        _baud = "34";
    }

    /**
     * Time of the latest onTimer tick, measured against _stime and _thtime.
     */
    private long _stimer;
    @Override
    public synchronized int sendCmd(CmdRequest req) {
        // 设备无响应或者指令响应之前，不允许进行下一条指令
        if (_req != null) {
            TreeNode failure = new TreeNode();
            String failureCode = "TE2081";
            MediaUtil.onError(failureCode);
            UtilsField.setRetCode(failure, failureCode);
            // The rejection goes only to the new request's slot; the pending _req is left as it
            // is.
            CmdHelper.sendMessage(req._slot, 0, failure);
            return -1;
        }

        // In this class _req is cleared only by onMessage, an onTimer timeout, the empty-frame
        // case below, or the delayed callback in sendCmd(String, boolean).
        _req = req;
        req._seq = "";

        // Nothing is written to the link here; onTimer sends the frame left in _lscmd once more
        // than 900 ms have passed since _stime.
        String pkecmd = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        // Hard deadline of 12 seconds, checked by onTimer.
        _thtime = _stime + 12 * 1000;
        // An unknown trcd produces an empty frame; it is answered at once and _req is cleared.
        if (pkecmd.isEmpty()) {
            UtilsMsg.response(req._slot, req._mode, "EC0179");
            _req = null;
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onDataRecvice(String msg) {
        buf += msg;
        while (true) {
            // A header needs four hex characters: the start byte and the length byte.
            if (buf.length() < 4) break;
            String hdr = buf.substring(0, 2);
            if (hdr.equals("28")) {
                // The length byte L gives a frame of L + 4 bytes; for example "2803..." gives mlen
                // 3*2+8 = 14 characters.
                mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2 + 4 * 2;
            }
            else {
                // Any byte other than 28 is dropped one byte at a time until a start byte lines
                // up.
                buf = buf.substring(2);
            }
            if (mlen <= 0) continue;
            if (buf.length() < mlen) break;

            // onMessage consumes mlen characters through getResponse and resets mlen to 0, so the
            // next pass reads a fresh header.
            onMessage();
        }
        return false;
    }

    public void parserStatus(IBleCmd.BtMsg bt) {
        TreeNode tcu = UtilsField.curdev();
        TreeNode status = new TreeNode();

        if (tcu == null) return;
        if (bt.msg.length() < 1) return;
        char[] b = Hex.hex2char(bt.msg);
        // Every flag not set below keeps the value copied from the device's lloc node.
        status.copy(tcu.node("lloc"));
        if (bt.type.equals("C1")) {
            int sta = (int)b[0];
            // For example, b[0] = 0x0C sets acc, eng and lockst to 1, while 0x04 sets only acc and
            // eng.
            if ((b[0] & 0x04) > 0) {
                status.set("acc", "1");
                status.set("eng", "1");
            }
            else {
                status.set("acc", "0");
                status.set("eng", "0");
            }
            if ((b[0] & 0x08) > 0) {
                status.set("lockst", "1");
            }
            else {
                status.set("lockst", "0");
            }

            SendTcpStatus.onStatusBt(status);
            UtilsField.updateBtSt();
        }
        else if (bt.type.equals("C2")) {
            // 出错状态
            if ((b[0] & 0x01) > 0) {
                // Each set bit shows its own tip, so one byte can raise several tips.
                UtilsTips.showTips(Lang.get("lang.device.tooltip.301601"), "images/icon_warn.png");
            }
            if ((b[0] & 0x02) > 0) {
                UtilsTips.showTips(Lang.get("lang.device.tooltip.301601"), "images/icon_warn.png");
            }
            if ((b[0] & 0x04) > 0) {
                UtilsTips.showTips(Lang.get("lang.device.tooltip.301609"), "images/icon_warn.png");
            }
            if ((b[0] & 0x08) > 0) {
                UtilsTips.showTips(Lang.get("lang.device.tooltip.30160X"), "images/icon_warn.png");
            }
            if ((b[0] & 0x10) > 0) {
                UtilsTips.showTips(Lang.get("lang.device.tooltip.301603"), "images/icon_warn.png");
            }
            if ((b[0] & 0x20) > 0) {
                UtilsTips.showTips(Lang.get("lang.device.tooltip.301511"), "images/icon_warn.png");
            }
        }
        else if (bt.type.equals("C3")) {
        }
    }

    public void onMessage() {
        CmdRequest req = _req;
        IBleCmd.BtMsg bt = new IBleCmd.BtMsg();
        TreeNode response = new TreeNode();

        if (!getResponse(bt)) return;
        if (bt.trcd == null || bt.type == null) return;
        // 蓝牙状态更新
        if (bt.type.equals("C1") && bt.trsq.equals("28")) {
            parserStatus(bt);
            return;
        }
        if (bt.type.equals("C2") && bt.trsq.equals("28")) {
            parserStatus(bt);
            return;
        }
        if (bt.type.equals("C3") && bt.trsq.equals("28")) {
            parserStatus(bt);
            return;
        }
        // Status frames return above without touching the request; any other frame completes it,
        // whatever its type, and its sequence is not compared.
        if (req == null) return;

        String failureCode;
        if (req._trcd.equals("303117")) {
            // 303117 and 303112 each record the time they were completed in BLESend.
            BLESend._tmunlock = System.currentTimeMillis();
            pkecmd = "";
        }
        else if (req._trcd.equals("303112")) {
            BLESend._tmlock = System.currentTimeMillis();
            pkecmd = "";
        }
        response.clear();
        failureCode = "000000";
        UtilsField.setRetCode(response, failureCode);
        CmdHelper.sendMessage(req._slot, 0, response);
        MediaUtil.onCommand(req._trcd);
        _req = null;
        UtilsDialog.hideWaiting();
        // Sends a status query right after completion.
        timerQuery();
        ActionBleSync.addResponse(req._trcd);
    }

    public boolean getResponse(IBleCmd.BtMsg bt) {
        String line;

        if (buf.length() < mlen) return false;
        line = buf.substring(0, mlen);
        buf = buf.substring(mlen);
        // Resetting mlen makes onDataRecvice parse the next header instead of reusing this length.
        mlen = 0;
        return parseMsg(line, bt);
    }

    public boolean parseMsg(String pack, IBleCmd.BtMsg bt) {
        // Frames built from a length byte of 0 (8 characters) are rejected here.
        if (pack.length() < 10) return false;
        if (!chkRsp(pack)) return false;

        try {
            bt.pack = pack;
            bt.type = pack.substring(2, 4);
            bt.trsq = pack.substring(0, 2);
            if (bt.trsq.equals("28")) {
                bt.type = pack.substring(4, 6);
                bt.trcd = bt.type;
                // msg leaves out the sequence, checksum and end bytes; "2803C10C0529" plus a
                // checksum byte yields msg "0C".
                bt.msg = pack.substring(6, pack.length() - 6);
            }
            else {
                bt.trcd = bt.type;
                bt.msg = pack.substring(4);
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
        // Exceptions are only printed, so the result is true and bt keeps the fields set before
        // the failure.
        return true;
    }

    @Override
    public void onTimer() {
        _timerseq++;
        _stimer = System.currentTimeMillis();
        String cmd = _lscmd;
        try {
            if (_req != null) {
                // _lscmd is cleared before sending, so each frame goes out at most once by this
                // path.
                if ((_stimer - _stime) > 900 && !_lscmd.isEmpty()) {
                    _lscmd = "";
                    BluetoothControl.sendCfg(cmd);
                }
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
                else if (_stimer > (_req._expire - 12)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
                // timerQuery leaves its query frame in _lscmd and renumbers _req._seq, so while a
                // request is pending the next tick sends that query again.
                if ((_stimer - _stime) > 1200) timerQuery();

            }
            else if ((_timerseq % 5) == 0){
                // With nothing pending, status is polled on every fifth tick.
                timerQuery();
            }
        }
        catch (Exception e) {
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

    public String getCmd(String trcd, String key, boolean noenc) {
        UtilsField.btkey(null);
        gsSequence ++;
        // The sequence runs from 0 to 0xFF and then wraps to 0.
        if (gsSequence > 0xFF) gsSequence = 0;
        if (_req != null) {
            _req._seq = String.format("%02X", gsSequence);
        }

        // With the one-byte trcd 31 that every call here passes, the length byte counts the trcd,
        // key and sequence bytes, for example 03 for key 01.
        String head = String.format("28%02X%s%s%02X", key.length() / 2 + 2, trcd, key, gsSequence);
        char[] tmp = Hex.hex2char(head);
        char checkSum = 0;
        for (char b : tmp) {
            checkSum ^= b;
        }
        // XOR over all head bytes: "2803310105" gives 28^03^31^01^05 = 1E, so the frame is
        // "28033101051E29".
        String cmd = head + String.format("%02X29", checkSum % 256);
        LogManager.i("send", cmd);
        // Keeping the frame in _lscmd is what lets onTimer send it later.
        _lscmd = cmd;
        _retry = 0;
        return cmd;
    }

    public boolean chkRsp(String pack) {
        // Accepts every frame, so parseMsg relies only on its length check.
        return true;
    }

    public void sendCmd(String cmd, boolean delay) {
        final CmdRequest req = _req;
        _stime = System.currentTimeMillis();
        // Setting _lscmd lets onTimer send this frame once more after 900 ms while a request is
        // pending.
        _lscmd = cmd;
        BluetoothControl.sendCfg(cmd);
        if (delay) {
            try {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_req != null) {
                            TreeNode response = new TreeNode();
                            response.clear();
                            String code = "000000";
                            UtilsField.setRetCode(response, code);
                            // Success is reported for the request captured when this method was
                            // called, 600 ms later, and only if some request is still pending.
                            CmdHelper.sendMessage(req._slot, 0, response);
                            MediaUtil.onCommand(req._trcd);
                            _req = null;
                        }
                        UtilsDialog.hideWaiting();
                    }
                }, 600);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public String getBaud() {
        return "34";
    }

    // 查询状态
    public void timerQuery() {
        String cmd;

        // Key 01 under device command 31 asks for status; the reply arrives as a C1 frame.
        cmd = getCmd("31", "01", false);
        BluetoothControl.sendCfgCheck(cmd);
    }

    public String getCmd(String trcd, TreeNode bodys) {
        TreeNode tcu = UtilsField.curdev();
        CmdRequest req = _req;
        String cmd = "";
        _trcd = trcd;
        _t_ctl = System.currentTimeMillis();

        // Each request code maps to a key byte under command 31; two pairs share keys (80 for
        // 303110/303112, 40 for 303115/303117), and an unlisted code leaves cmd empty, which
        // sendCmd answers with EC0179.
        if (trcd.equals("303130")) {
            cmd = getCmd("31", "20", false);
        }
        else if (trcd.equals("303131")) {
            cmd = getCmd("31", "20", false);
        }
        else if (trcd.equals("303125")) {
            cmd = getCmd("31", "04", false);
        }
        else if (trcd.equals("303120")) {
            cmd = getCmd("31", "08", false);
        }
        else if (trcd.equals("303101")) {
            cmd = getCmd("31", "10", false);
        }
        else if (trcd.equals("303110")) {
            cmd = getCmd("31", "80", false);
        }
        else if (trcd.equals("303115")) {
            cmd = getCmd("31", "40", false);
        }
        else if (trcd.equals("303112")) {
            cmd = getCmd("31", "80", false);
        }
        else if (trcd.equals("303117")) {
            cmd = getCmd("31", "40", false);
        }
        // Only a built frame with a pending request is registered with ActionBleSync.
        if (!cmd.isEmpty() && req != null) ActionBleSync.addCtrl(req);
        return cmd;
    }

    @Override
    public int blePKEUnLock() {
        return 0;
    }
    @Override
    public int blePKELock() {
        return 0;
    }// 蓝牙连接状态
    @Override
    public void setConnect(boolean b) {
    }

}

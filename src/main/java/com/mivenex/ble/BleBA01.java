/*
 * Drives a Bluetooth garage-lock board. sendCmd accepts a CmdRequest once the link is
 * authenticated (btmode 7), and getCmd turns its transaction code into timed control frames sent
 * through BluetoothControl, with delays read from device config. Incoming hex text is collected by
 * onDataRecvice, framed on E7A1 into 18-character packets, split by parseMsg and handled by
 * onMessage. onMessage completes the pending _req when its status byte reads 00, or switches
 * btmode after an authentication reply. runThread, entered through checkThread on each sendCmd,
 * calls sendValid before btmode 7; afterwards it reads RSSI, sends four setup frames and expires
 * the pending _req, which all these paths share with the receive buffer.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

public class BleBA01 extends BleAT {
    /**
     * Only cancelled and cleared by clear in this class.
     */
    private Timer _timer;
    /**
     * Clock of the current runThread pass in milliseconds, compared with _thtime and the request's
     * _expire.
     */
    private long _stimer;
    /**
     * Last 14-character payload of an A1 reply; getCmd checks its first byte to choose how 303130
     * is sent.
     */
    private String _lastst = "";
    /**
     * Index of the next setup frame in runThread, 0 to 3; from 4 on nothing more is sent until
     * setValid resets it.
     */
    private int _setinit = 0;
    /**
     * Counts connected runThread passes, so authentication goes out on every fourth pass and RSSI
     * is read on every second.
     */
    private int _validseq = 0;
    String lscmd = "";

    @Override
    public void sendCmd(CmdRequest req) {
        // Runs before _req is replaced, so an expired previous request is dropped first.
        checkThread();
        if (btmode == 7 && BluetoothControl.isConnected()) {
            // Emptied so the frame builder stamps this request with the sequence number it
            // actually uses.
            req._seq = "";
            ActionBleSync.addCtrl(req);
            _req = req;
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            // runThread drops the request 5 seconds after this point if no reply has completed it.
            _thtime = _stime + 5 * 1000L;
            // Most codes send their frames inside getCmd and return an empty string; only a
            // non-empty frame goes out through sendCfg here.
            if (cmd.isEmpty()) return;
            BluetoothControl.sendCfg(cmd);
            return;
        } else {
            // Not authenticated or not connected: the caller's handler gets message 0 with ret
            // code EC0175, and no request stays pending.
            if (req._hb != null) {
                TreeNode rsp = new TreeNode();
                rsp.clear();
                UtilsField.setRetCode(rsp, "EC0175");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = rsp.toJson();
                req._hb.sendMessage(msg);
            }
        }
        _req = null;
    }

    @Override
    public boolean onDataRecvice(String data) {
        // Returns true only when this exact acknowledgement chunk completes a pending request; any
        // other data is buffered and parsed, and false is returned.
        CmdRequest req = _req;
        TreeNode rsp = new TreeNode();
        // Counts as success for whatever request is pending, without checking its code.
        if (data.equals("2B4F4B") && req != null) {
            rsp.clear();
            req._bleparm = "suc";
            UtilsField.setRetCode(rsp, "000000");
            CmdHelper.sendMessage(req._slot, 0, rsp);
            MediaUtil.onCommand(req._trcd);
            _req = null;
            UtilsDialog.hideWaiting();
            return true;
        }
        buf += data;
        // Each pass either aligns buf to the first E7A1 header and expects 18 hex characters (9
        // bytes), or drops one byte of leading noise. Example: buf of "00" + "E7A1" + 14 chars is
        // cut to start at E7A1, holds 18 chars, and onMessage consumes them.
        while (buf.length() >= 4) {
            if (buf.contains("E7A1")) {
                buf = buf.substring(buf.indexOf("E7A1"));
                mlen = 18;
            } else {
                buf = buf.substring(2);
            }
            if (mlen <= 0) continue;
            // A partial packet stays in buf until more data arrives.
            if (buf.length() < mlen) break;
            onMessage();
        }
        return false;
    }

    public void parserStatus(IBleCmd.BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        new TreeNode();
        Hex.hex2char(msg.msg);
        if (dev != null && msg.msg.length() < 10) {
        }
    }

    @Override
    public void onMessage() {
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
        TreeNode rsp = new TreeNode();
        boolean ret = getResponse(msg);
        if (!ret) return;
        if (msg.trcd == null || msg.type == null) return;
        if (msg.type.equals("A1")) {    // 响应
            // A full payload is kept for the 303130 decision in getCmd.
            if (msg.msg.length() == 14) _lastst = msg.msg;
            if (_req != null) {
                String cc = _req._trcd;
                // _hbs is signalled for any A1 reply while a request is pending, even when the
                // status check below fails.
                if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                // Each lock code checks a different payload byte for 00: 303110 chars 6-8, 303115
                // chars 8-10, 303130 chars 2-4. Any other code or value leaves _req pending until
                // runThread times it out.
                if (cc.equals("303110") && msg.msg.substring(6,8).equals("00")) {
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else if (cc.equals("303115") && msg.msg.substring(8,10).equals("00")) {
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                } else if (cc.equals("303130") && msg.msg.substring(2,4).equals("00")) {
                    _req._bleparm = "suc";
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, rsp);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        } else if (msg.type.equals("33")) { // 验证
            // First payload byte 01 clears the stored password and drops btmode to 2, so runThread
            // keeps sending authentication.
            if (msg.msg.substring(0,2).equals("01")) {
                UtilsBt.setPaswd("");  // 密码错误
                _paswd = "";
                btmode = 2;
            } else {
                // Sequence byte plus payload become btrand, which getCmd uses as the encryption
                // key once btmode is 7.
                btrand = msg.trsq + msg.msg;
                btmode = 7;
                UtilsField.updateBtSt();
                _recheck = 0;
            }
        }
    }

    @Override
    public boolean getResponse(IBleCmd.BtMsg msg) {
        // Cuts exactly mlen characters off the front of buf and resets mlen, so onDataRecvice must
        // find the next header before another cut.
        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, msg);
        }
        return false;
    }

    @Override
    public boolean parseMsg(String pack, IBleCmd.BtMsg msg) {
        // Splits a packet into sequence (chars 0-2), type (2-4, also used as trcd) and payload;
        // with E7A1 framing the type is A1. chkRsp accepts every packet, so any packet of 4 or
        // more characters returns true.
        if (pack.length() < 4) return false;
        if (chkRsp(pack)) {
            try {
                msg.pack = pack;
                msg.type = pack.substring(2,4);
                msg.trsq = pack.substring(0,2);
                msg.trcd = msg.type;
                msg.msg = pack.substring(4);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean chkRsp(String msg) {
        return true;
    }

    @Override
    public void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private void runThread() {
        // Nothing is done while disconnected.
        if (!BluetoothControl.isConnected()) return;
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (btmode < 7) {
            if (_validseq % 4 == 0) sendValid();   // 验证要控制频次
        }
        if (btmode == 7) {
            if (_validseq % 2 == 0) BluetoothControl.onReadRemoteRssi();
            // Setup frames go out one per pass, each only after a 500 ms gap since
            // BluetoothControl.tmsend.
            if (_stimer - BluetoothControl.tmsend > 500) {
                switch (_setinit) {
                    case 0:
                        BluetoothControl.sendCfg("EEAB001E01F900FFFF");
                        _setinit++;
                        break;
                    case 1:
                        BluetoothControl.sendCfg("EE9B001E01F901FFFF");
                        _setinit++;
                        break;
                    case 2:
                        BluetoothControl.sendCfg("EECB005001F901FFFF");
                        _setinit++;
                        break;
                    case 3:
                        BluetoothControl.sendCfg("EECB005001F900FFFF");
                        _setinit++;
                        break;
                }
            }
            // 超时控制
            try {
                if (_req != null) {
                    // _thtime is 5 seconds after the last sendCmd; the request is also dropped
                    // once the clock passes _expire minus 3. In both cases the dialog is hidden
                    // and the caller gets no reply.
                    if (_stimer > _thtime) {
                        UtilsDialog.hideWaiting();
                        _req = null;
                    } else if (_stimer > _req._expire - 3) {
                        UtilsDialog.hideWaiting();
                        _req = null;
                    }
                }
            } catch (Exception e) {
                UtilsDialog.hideWaiting();
                e.printStackTrace();
            }
        }
    }

    public String getCmd(String code, String data, boolean btencode) {
        // Frame is FF, mode, code, body and checksum. Mode is 00 unencoded, 11 encoded before
        // authentication and 12 after. The body is the sequence byte plus data padded with zeros
        // and cut to 30 hex chars, 16 bytes in all, so longer data is truncated.
        String cmd = "";
        int crc = 0;
        UtilsField.btkey(null);
        gsSequence++;
        // Example: 255 becomes 256 and is reset to 0, so the sequence always fits two hex digits.
        if (gsSequence > 255) gsSequence = 0;
        String params = String.format("%02X%s", gsSequence, (data + "000000000000000000000000000000").substring(0,30));
        // Stamps the pending request with the sequence of its first frame only.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }
        // 校验和按实际发送的命令头计算
        cmd = String.format("FF%s%s%02X%s", btencode ? (btmode < 7 ? "11" : "12") : "00", code, gsSequence, (data + "000000000000000000000000000000").substring(0,30));
        char[] chs = Hex.hex2char(cmd);
        // The checksum sums Hex.hex2char over the plaintext frame modulo 256, so with encoding on
        // it covers the bytes before encryption. Example: a sum of 312 gives 56, appended as 38.
        for (char c : chs) crc += c;
        crc = crc % 256;
        if (btencode) {
            // Key is BluetoothControl.getMask before authentication and btrand after; it is stored
            // with SpUtil just before AESEbcHelper.encrypt is called on the body.
            String key = btmode < 7 ? BluetoothControl.getMask() : btrand;
            SpUtil.getInstance().setBtKey(key);
            String fmt = AESEbcHelper.encrypt(params);
            // The sequence byte travels only inside the encrypted body here.
            cmd = String.format("FF%s%s%s", btmode < 7 ? "11" : "12", code, fmt);
        } else {
            cmd = String.format("FF%s%s%s", "00", code, params);
        }
        return cmd + String.format("%02X", crc);
    }

    // 心跳
    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    // 身份验证
    public String cmdValid() {
        // Code 33 carries the stored password as data.
        return getCmd("33", _paswd, btencode);
    }

    // 广播命令
    public String cmdBeacon(String enb) {
        return getCmd("39", enb, btencode);
    }

    @Override
    public boolean isValid() {
        return btmode == 7;
    }

    @Override
    public boolean isConnect() {
        // Any btmode except 0 counts as connected, including mode 2 after a rejected password.
        return btmode != 0;
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    public int sendLock(String open, String close, final String lock, float opent, float locktm) {
        // Sends open now, lock after the power delay, then close and hides the dialog at opent
        // seconds plus the delay plus 500 ms. The delay is key_powdey in tenths of a second, 0
        // treated as 1. Example: key_powdey 0 and opent 0.5 give lock at 100 ms and close at 1100
        // ms.
        int lknotime = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (lknotime == 0) lknotime= 1;
        lknotime = lknotime * 100;
        BluetoothControl.sendCtrl(open);
        // 命令
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(lock);
            }
        }, lknotime);
        // 升降完毕
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(close);
                UtilsDialog.hideWaiting();
            }
        }, (int) (opent * 1000 + lknotime + 500));
        return 0;
    }

    public int sendOne(String cmd, String stop, String send, float tm, float stmtm) {
        // Sends cmd now and send after the power delay. A non-empty stop follows at twice the
        // delay plus tm seconds plus 300 ms, e.g. 200 + 500 + 300 = 1000 ms; with an empty stop,
        // nothing here hides the waiting dialog.
        int lknotime = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (lknotime == 0) lknotime= 1;
        lknotime = lknotime * 100;
        BluetoothControl.sendCtrl(cmd);
        // 命令
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(send);
                if (stop != null && !stop.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, lknotime);
        // 升降完毕
        if (stop != null && !stop.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(stop);
                    UtilsDialog.hideWaiting();
                }
            }, (int) (lknotime * 2 + tm * 1000 + 300));
        }
        return 0;
    }

    public int sendTwo(final String cmd, final String stop, final String send, float tm, float stmtm) {
        // Sends cmd now, send after the power delay, and send again after tm plus stmtm seconds
        // more. A non-empty stop comes one delay plus 300 ms later. Example: delay 100 ms, tm 2.2,
        // stmtm 0.3 give the repeat at 2600 ms and stop at 3000 ms.
        int lknotime = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (lknotime == 0) lknotime= 1;
        lknotime = lknotime * 100;
        BluetoothControl.sendCtrl(cmd);
        // 命令
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(send);
            }
        }, lknotime);
        // 升降完毕
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(send);
                if (stop != null && !stop.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, (int)((tm + stmtm) * 1000) + lknotime);
        if (stop != null && !stop.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(stop);
                    UtilsDialog.hideWaiting();
                }
            }, (int)((tm + stmtm) * 1000 + lknotime * 2 + 300));
        }
        return 0;
    }

    @Override
    public void setValid() {
        // Restarts the four setup frames in runThread.
        _setinit = 0;
    }

    public int send(String fix, String code, String key, int tm) {
        // Run time comes from config key in tenths of a second, tm when 0 or negative; the stop
        // gap comes from 303000, 0.3 s when 0. Values above 0x80 go through sendTwo with 0x80
        // removed. Example: 150 gives 22, frame EED201F8010016 and 2.2 s.
        int send = DataHelper.getcfgInt("config.devcfg." + key, 0);
        int stop = DataHelper.getcfgInt("config.devcfg.303000", 0);
        if (send < 0.001) send = tm;
        float stm = (float)stop / 10;
        if (stm < 0.001) stm = 0.3f;
        if (send > 0x80) {
            int val = send - 0x80;
            String cmd = String.format("EED201%s01%04X", code, val);
            return sendTwo(fix, "", cmd, (float)val / 10f, stm);
        } else {
            String cmd = String.format("EED201%s01%04X", code, send);
            float stmf = (float)send / 10;
            // key_303110 with a plain value uses sendLock with E7F1000000 as close; other keys use
            // sendOne without a stop frame.
            if (key.equals("key_303110")) {
                return sendLock(fix, "E7F1000000", cmd, stmf, stm);
            } else {
                return sendOne(fix, "", cmd, stmf, stm);
            }
        }
    }

    public int send(String fix, String nourl, String code, String key, int tm) {
        // Same timing rules as the four-argument send, but builds E7, code, 00 and a four-digit
        // time and passes nourl as the stop frame. Example: code FA with 80 gives E7FA000050 and
        // 8.0 s.
        int send = DataHelper.getcfgInt("config.devcfg." + key, 0);
        int stop = DataHelper.getcfgInt("config.devcfg.303000", 0);
        if (send < 0.001) send = tm;
        float stm = (float)stop / 10;
        if (stm < 0.001) stm = 0.3f;
        if (send > 0x80) {
            int val = send - 0x80;
            String cmd = String.format("E7%s00%04X", code, val);
            return sendTwo(fix, nourl, cmd, (float)val / 10f, stm);
        } else {
            String cmd = String.format("E7%s00%04X", code, send);
            float stmf = (float)send / 10;
            if (key.equals("key_303110")) {
                return sendLock(fix, "E7F1000000", cmd, stmf, stm);
            } else {
                return sendOne(fix, nourl, cmd, stmf, stm);
            }
        }
    }

    @Override
    public String getCmd(String trcd, TreeNode req) {
        // Lock codes all send EED201F9010000 first. Most branches send directly and return an
        // empty string.
        UtilsField.curdev();
        if (trcd.equals("303130")) {
            // Known status whose first byte is not 01 selects E7 frame F2 with stop E7F1000000;
            // otherwise EED201 frame FA without stop.
            if (_lastst.length() == 14) {
                if (!_lastst.substring(0,2).equals("01")) {
                    send("EED201F9010000", "E7F1000000", "F2", "key_303130", 80);
                } else {
                    send("EED201F9010000", "FA", "key_303130", 80);
                }
            } else {
                send("EED201F9010000", "FA", "key_303130", 80);
            }
        } else if (trcd.equals("303101")) {  // 车库锁板子重启
            app_send_reset("c53fa37b998a");
        } else if (trcd.equals("303110") || trcd.equals("303112") || trcd.equals("303113")) {
            // 车库锁（升）
            String rev1 = DataHelper.getcfg("config.setting.rev1", "0");
            // rev1 of 1 uses key_303132 timing (default 8.0 s); otherwise key_303110 (default 0.5
            // s, through sendLock when at most 0x80).
            if (rev1.equals("1")) {
                send("EED201F9010000", "F8", "key_303132", 80);
            } else {
                send("EED201F9010000", "F8", "key_303110", 5);
            }
        } else if (trcd.equals("303115") || trcd.equals("303117") || trcd.equals("303118")) {
            // 车库锁（降）
            if (trcd.equals("303117")) {
                // Also records the unlock time; the frames match 303115 and 303118.
                BLESend._tmunlock = System.currentTimeMillis();
                send("EED201F9010000", "FB", "key_303115", 5);
            } else {
                send("EED201F9010000", "FB", "key_303115", 5);
            }
        } else if (trcd.equals("303132")) {
            send("EED201F9010000", "F8", "key_303132", 80);
        } else if (trcd.equals("303133")) {
            send("EED201F9010000", "FB", "key_303133", 80);
        } else if (trcd.equals("303409")) {
            BluetoothControl.sendCtrl("EED201F9010000");
            // F4 is posted at 30 ms and F5 at 50 ms, so F4 goes out first; success is reported at
            // once without waiting for a reply.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F5", 12));
                }
            }, 50);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F4", 12));
                }
            }, 30);
            UtilsDialog.hideWaiting();
            if (_req != null) {
                TreeNode rsp = new TreeNode();
                rsp.clear();
                UtilsField.setRetCode(rsp, "000000");
                CmdHelper.sendMessage(_req._slot, 0, rsp);
            }
        } else if (trcd.equals("303335")) { // 设置名称
            // The name's bytes in the default charset are sent as hex after C333.
            String enb = String.format("%s", Hex.bytesToHex(req.get("name").getBytes()));
            BluetoothControl.sendCtrl("C333" + enb);
        } else if (trcd.equals("303330")) {
            String oldkey = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            // On mismatch with the stored BLE password the error action runs and nothing is sent.
            if (!UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(req.get("paswd")))) {  // 原密码校验
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");  // 密码错误
                return "";
            }
            _setpaswd = UtilsBt.getPaswd(req.get("new_pwd"));
            // The only branch returning a frame: code 30 with the OF mode value and the new
            // password, which sendCmd sends through sendCfg.
            return getCmd("30", oldkey + _setpaswd, btencode);
        }
        return "";
    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        // Acts only when authenticated and a device is selected; returns 1 when a command was
        // issued, else 0. The request uses slot -1 and expires after the server timeout.
        TreeNode dev = UtilsField.curdev();
        if (isValid() && dev != null) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._tmsend = System.currentTimeMillis();
            req._slot = -1;
            req._mode = 1;
            // Stored state 1 sends 303118 and sets 0; anything else sends 303113 and sets 1. The
            // flip happens when the command is issued, not when the device replies.
            if (dev.get("lloc.lockst").equals("1")) {   // 判断车库状态
                req._trcd = "303118";
                dev.set("lloc.lockst", "0");
            } else {
                req._trcd = "303113";
                dev.set("lloc.lockst", "1");
            }
            sendCmd(req);
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            return 1;
        }
        return 0;
    }
}

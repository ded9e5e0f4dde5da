/*
 * Sends control commands to a Bluetooth device and turns its reply packets into results for the
 * request that is waiting. sendCmd stores the pending request in _req, and getCmd(trcd, keys)
 * picks a timed series of control strings that are posted on the main looper and sent through
 * BluetoothControl.sendCtrl. Incoming hex text builds up in buf through onDataRecvice, is cut into
 * 18-character packets by getResponse and parseMsg, and onMessage checks status bytes against the
 * pending request code to report success and clear _req. The shared btmode is 7 once
 * authenticated: runThread, called on each send, keeps sending authentication until then, reads
 * RSSI afterwards, and drops _req on timeout. getCmd(trcd, data, mixk) builds framed config
 * commands, optionally AES-encrypted, with a rolling sequence number and a checksum.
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

public class BleAT01 extends BleAT {
    private Timer _timer;	        //后台处理线程
    private String _lastst = "";       //上次状态数据，用以判断开锁是单保险还是双保险
    /**
     * Counts runThread calls; its modulo checks use this count to pace authentication and RSSI
     * reads.
     */
    private int _validseq = 0;
    String lscmd = "";

    @Override
    public void sendCmd(CmdRequest req) {
        // runThread runs first, so each send also checks whether the previous request has timed
        // out and may drop it before _req is replaced.
        checkThread();
        if (btmode == 7 && BluetoothControl.isConnected()) {
            // Cleared so that getCmd(trcd, data, mixk), which writes the sequence number only into
            // an empty _seq, records the fresh sequence for this request.
            req._seq = "";              //清空序列号
            ActionBleSync.addCtrl(req);
            _req = req;
            // getCmd(trcd, keys) sends most control strings itself through delayed handlers and
            // returns text only for a password change; an empty result means nothing more goes out
            // here.
            String sbc = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            // Caps the wait at five seconds from now; runThread drops the request once the clock
            // passes this.
            _thtime = _stime + 5000;
            if (!sbc.isEmpty()) {
                BluetoothControl.sendCfg(sbc);
            }
        } else {
            // Without an authenticated connection, the caller's handler gets what=0 with retcode
            // EC0175 as JSON, and _req is cleared so no later reply is matched to it.
            if (req._hb != null) {
                TreeNode frsp = new TreeNode();
                frsp.clear();
                UtilsField.setRetCode(frsp, "EC0175");  //请打开蓝牙连接设备
                Message msg2 = new Message();
                msg2.what = 0;
                msg2.obj = frsp.toJson();
                req._hb.sendMessage(msg2);
            }
            _req = null;
        }
    }

    @Override
    public boolean onDataRecvice(String data) {  //返回false=不继续处理
        // buf keeps partial packets between calls, so a packet split across two notifications is
        // joined here.
        buf = buf + data;
        // Each pass either locks onto an "E7A1" header (an 18-char packet) or drops two
        // characters, one hex byte, and rescans; e.g. "00E7A1..." loses "00" on the first pass and
        // matches on the second.
        while (buf.length() >= 4) {
            if (buf.startsWith("E7A1")) {
                mlen = 18;
            } else {
                buf = buf.substring(2);      //去掉前两个字符
            }
            if (mlen <= 0) {
                continue;        //未找到包头，继续丢弃
            }
            // A header with fewer than 18 chars behind it stops the loop; the text stays in buf
            // and mlen stays 18 until more data arrives.
            if (buf.length() < mlen) {
                break;
            }
            onMessage();
        }
        // Returns false in every case, which per the method's own comment tells the caller not to
        // continue processing.
        return false;
    }

    /**
     * 状态解析
     */
    public void parserStatus(IBleCmd.BtMsg msg) {
        final TreeNode dev = UtilsField.curdev();
        TreeNode info = new TreeNode();

        Hex.hex2char(msg.msg);

        if (dev != null && msg.msg.length() < 10) return;        //数据长度错误

    }

    @Override
    public void onMessage() {
        IBleCmd.BtMsg sec = new IBleCmd.BtMsg();
        TreeNode frsp = new TreeNode();

        // _req is read once into req, so the checks below keep using the same request even though
        // this method sets _req to null on success.
        CmdRequest req = _req;
        if (getResponse(sec)) {        //处理收到的信息
            if (sec.trcd == null || sec.type == null) return;
            // Packets taken from onDataRecvice start with "E7A1", so parseMsg yields type "A1" and
            // a 14-char msg, which is kept as the last status for the single/double choice in
            // getCmd.
            if (sec.type.equals("A1")) {
                if (sec.msg.length() == 14) {
                    _lastst = sec.msg;
                }
                if (req != null) {
                    String trcd = req._trcd;
                    // _hbs is notified on every status packet while a request waits, whether or
                    // not the status means success.
                    if (req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    // Each code checks its own status byte: 303110 reads msg chars 6-8, 303115
                    // chars 8-10, 303130 chars 2-4, and "00" counts as success. Any other code or
                    // byte leaves _req in place until runThread times it out.
                    if (trcd.equals("303110") && sec.msg.substring(6, 8).equals("00")) {
                        req._bleparm = "suc";    //标记可删除
                        frsp.clear();
                        UtilsField.setRetCode(frsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, frsp);
                        MediaUtil.onCommand(req._trcd);        //中控指令
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (trcd.equals("303115") && sec.msg.substring(8, 10).equals("00")) {
                        req._bleparm = "suc";    //标记可删除
                        frsp.clear();
                        UtilsField.setRetCode(frsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, frsp);
                        MediaUtil.onCommand(req._trcd);        //中控指令
                        _req = null;
                    } else if (trcd.equals("303130") && sec.msg.substring(2, 4).equals("00")) {
                        req._bleparm = "suc";    //标记可删除
                        frsp.clear();
                        UtilsField.setRetCode(frsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, frsp);
                        MediaUtil.onCommand(req._trcd);        //中控指令
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            } else if (sec.type.equals("33")) {        //认证
                if (sec.msg.substring(0, 2).equals("01")) {
                    UtilsBt.setPaswd("");
                    _paswd = "";
                    btmode = 2;
                } else {
                    btrand = sec.trsq + sec.msg;
                    btmode = 7;
                    UtilsField.updateBtSt();
                    _recheck = 0;
                }
            }
        }
    }

    @Override
    public boolean getResponse(IBleCmd.BtMsg sec) {        //分析是否有消息数据包，有的话取出来返回true
        boolean ret = false;
        // With mlen 0 the test still passes and an empty string is cut; parseMsg rejects it by
        // length, so nothing is consumed.
        if (buf.length() >= mlen) {
            String rc = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            // Resetting mlen makes the next loop pass in onDataRecvice look for a new header.
            mlen = 0;
            ret = parseMsg(rc, sec);
        }

        return ret;
    }

    @Override
    public boolean parseMsg(String rsp, IBleCmd.BtMsg sec) {        //解析报文
        if (rsp.length() < 4) return false;        //设置了长度判断分隔，不该小于4
        boolean ret = false;
        if (chkRsp(rsp)) {
            try {
                sec.pack = rsp;
                // Layout: first byte (two hex chars) is trsq, second is type, also used as trcd,
                // the rest is msg; e.g. "E7A1" plus 14 chars gives trsq "E7", type "A1" and a
                // 14-char msg.
                sec.type = rsp.substring(2, 4);
                sec.trsq = rsp.substring(0, 2);
                sec.trcd = sec.type;
                sec.msg = rsp.substring(4);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // True whenever chkRsp passes, even if an exception was caught and only some fields
            // were set.
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean chkRsp(String rsp) {
        return true;            //不校验，直接认为数据正确
    }

    /**
     * 清除
     *
     */
    @Override
    public void clear() {
        // The null check makes repeated calls harmless.
        if (_timer != null) {        //有的话，先清除
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * 线程检查处理
     *
     */
    @Override
    public void checkThread() {
        runThread();
    }

    //后台巡检
    private long _stimer;
    /**
     * Runs once per checkThread call, i.e. on every sendCmd; it paces authentication and RSSI
     * polling and ends requests that waited too long.
     */
    private void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        //未认证时定期发送认证命令，认证后定期读取信号强度
        if (BluetoothControl.isConnected()) {
            // While not authenticated, authentication is sent on every fourth call (_validseq 4,
            // 8, 12...); once btmode is 7, RSSI is read on every second call instead.
            if (btmode < 7 && _validseq % 4 == 0) {
                sendValid();
            }

            if (btmode == 7 && _validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        //处理超时设置
        try {
            if (_req != null) {        //请求未删除，检查超时时间
                // Two limits: _thtime, five seconds after sendCmd, and the request's own _expire
                // less 3 ms. Either one clears _req and the dialog; no error is sent to the
                // request's slot here.
                if (_stimer > _thtime) {        //超过最大等待时间删除
                    UtilsDialog.hideWaiting();
                    _req = null;
                } else if (_stimer > _req._expire - 3 ) {    //超过过期时间，删除，当做超时
                    UtilsDialog.hideWaiting();
                    _req = null;
                }
            }
        } catch (Exception e) {
            // Any exception still hides the dialog so it is not left open.
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

    /**
     * 得到报文指令
     *
     *
     * @param trcd 命令
     * @param data 字符数据
     * @param mixk 是否加密
     */
    public String getCmd(String trcd, String data, boolean mixk) {
        String sbc = "";
        char bdat[];
        int checkcode = 0;

        UtilsField.btkey(null);

        // Counts up and wraps: from 0xFF it becomes 0x100 and is reset to 0x00, so it always fits
        // two hex digits.
        gsSequence++;                //当前流水号
        if (gsSequence > 0xFF) {
            gsSequence = 0x00;
        }

        // Pads with zeros and cuts to exactly 30 chars (15 bytes): "1234" becomes "1234" plus 26
        // zeros; longer data is truncated.
        String sdat = data + "000000000000000000000000000000";
        sdat = sdat.substring(0, 30);

        // Only the first frame built for a request records its sequence; sendCmd empties _seq
        // beforehand.
        if (null != _req && _req._seq.isEmpty()) {            //直接保存使用的流水号
            _req._seq = String.format("%02X", gsSequence);
        }

        // Prefix FF00 means plain, FF11 encrypted before authentication, FF12 encrypted after;
        // then trcd, sequence and data. For encrypted frames this plain form only feeds the
        // checksum and is replaced below.
        sbc = mixk ? (btmode < 7 ? String.format("FF11%s%02X%s", trcd, gsSequence, sdat) : String.format("FF12%s%02X%s", trcd, gsSequence, sdat)) : String.format("FF00%s%02X%s", trcd, gsSequence, sdat);
        bdat = Hex.hex2char(sbc);            //校验累加低字节
        checkcode = 0;
        // Sums the chars from Hex.hex2char and keeps the low byte; a sum of 0x1A3 gives 0xA3.
        // Because it is taken over the plain frame, encrypted frames carry the checksum of their
        // unencrypted content.
        for (char obj : bdat) {            //数据累加
            checkcode += obj;
        }
        checkcode = checkcode % 256;

        //得到最后的字符串
        if (mixk) {        //加密流水号和数据
            // Only sequence and data are encrypted; prefix and trcd stay readable.
            String xd = String.format("%02X%s", gsSequence, sdat);
            // Before authentication the key is BluetoothControl.getMask(), afterwards btrand from
            // the authentication reply; it is saved through SpUtil before encrypt, which receives
            // only the data.
            String key = btmode < 7 ? BluetoothControl.getMask() : btrand;
            SpUtil.getInstance().setBtKey(key);
            String xs = AESEbcHelper.encrypt(xd);
            sbc = btmode < 7 ? String.format("FF11%s%s", trcd, xs) : String.format("FF12%s%s", trcd, xs);
        } else {
            sbc = String.format("FF00%s%02X%s", trcd, gsSequence, sdat);
        }

        sbc += String.format("%02X", checkcode);

        return sbc;
    }

    public String cmdTimer() {
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {
        // The stored password becomes the data, padded or cut to 30 chars by getCmd.
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String uuid) {
        return getCmd("39", uuid, btencode);
    }

    @Override
    public boolean isValid() {
        boolean ret = false;
        if (btmode == 7) {            //认证后为7
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean isConnect() {
        boolean ret = false;
        if (btmode != 0) {            //设备类型不等于0，认为接通
            ret = true;
        }
        return ret;
    }

    @Override
    public String getValid() {
        // Only builds the authentication frame; sending is left to the caller.
        return cmdValid();
    }

    /**
     * 发送设置命令
     */
    @Override
    public void setValid() {
        // A config value above 0 selects the key-removal check string; 0, the default when unset,
        // selects the default authentication string.
        int graycamera = DataHelper.getcfgInt("config.setting.blediscon", 0);
        if (graycamera > 0) {
            BluetoothControl.sendCtrl("EEC901F101000004B0");        //拔钥匙检测蓝牙连接
        } else {
            BluetoothControl.sendCtrl("EEC901F30000000000");    //默认认证命令
        }
    }

    /**
     * 发送后续调用
     *
     * @param sbc1 设置命令
     * @param sbc0 断电命令
     * @param cmd  控制命令
     * @param dly1 等待时间(秒)
     */
    public int sendLock(String sbc1, String sbc0, String cmd, float dly1, float dly2) {
        int f_dly1 = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);        //可以配置给后续调用延时
        // Config key_powdey is in 100 ms steps with 0 treated as 1: 0 gives 100 ms, 3 gives 300
        // ms.
        int dly11 = (f_dly1 == 0 ? 1 : f_dly1) * 100 ;        //ms单位

        // sbc1 goes now, cmd after dly11, then sbc0 and hiding the dialog at dly1*1000 + dly11 +
        // 500; dly11 100 and dly1 0.5 give 100 ms and 1100 ms. The method returns 0 before the
        // delayed steps run.
        BluetoothControl.sendCtrl(sbc1);                //取电
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {    //延时后发送控制命令
            public void run() {
                BluetoothControl.sendCtrl(cmd);            //控制

            }
        }, dly11);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {        //指令时间到，发送断电
            public void run() {
                BluetoothControl.sendCtrl(sbc0);            //断电
                UtilsDialog.hideWaiting();
            }
        }, (int)(dly1 * 1000 + dly11 + 500));

        return 0;
    }

    /**
     * 发送后续调用
     *
     * @param sbc1 设置命令
     * @param sbc0 断电命令
     * @param cmd  控制命令
     * @param dly1 等待时间(秒)
     */
    public int sendOne(String sbc1, String sbc0, String cmd, float dly1, float dly2) {
        int f_dly1 = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);        //可以配置给后续调用延时
        int dly11 = (f_dly1 == 0 ? 1 : f_dly1) * 100 ;        //ms单位

        BluetoothControl.sendCtrl(sbc1);                    //取电
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {    //延时后发送控制命令
            public void run() {
                BluetoothControl.sendCtrl(cmd);                //控制命令
                // With no power-off string the dialog is closed right after the command; otherwise
                // this method leaves it open until the power-off step.
                if (sbc0 != null && !sbc0.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, dly11);
        // Power-off time is dly11*2 + dly1*1000 + 300: dly11 100 and dly1 8.0 give 8500 ms.
        if (sbc0 != null && !sbc0.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {        //指令时间到，发送断电
                public void run() {
                    BluetoothControl.sendCtrl(sbc0);            //断电
                    UtilsDialog.hideWaiting();
                }
            }, (int) (dly11 * 2 + dly1 * 1000 + 300));
        }

        return 0;
    }

    /**
     * 发送后续调用
     *
     * @param sbc1 设置命令
     * @param sbc0 断电命令
     * @param cmd  控制命令
     * @param dly1 等待时间(秒)
     * @param dly2 等待时间(秒)
     */
    public int sendTwo(String sbc1, String sbc0, String cmd, float dly1, float dly2) {
        int f_dly1 = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);        //可以配置给后续调用延时
        int dly11 = (f_dly1 == 0 ? 1 : f_dly1) * 100 ;        //ms单位

        BluetoothControl.sendCtrl(sbc1);            //取电
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {    //延时后发送控制命令
            public void run() {
                BluetoothControl.sendCtrl(cmd);        //控制
            }
        }, dly11);
        // The command is sent a second time at dly11 + (dly1+dly2)*1000; dly11 100, dly1 0.5, dly2
        // 0.3 give 100 ms and 900 ms, and power-off then lands at 200+800+300 = 1300 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {    //再次发送控制命令
            public void run() {
                BluetoothControl.sendCtrl(cmd);        //控制
                if (sbc0 != null && !sbc0.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, (int) (dly11 + (dly1 + dly2) * 1000));
        if (sbc0 != null && !sbc0.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {        //指令时间到，发送断电
                public void run() {
                    BluetoothControl.sendCtrl(sbc0);        //断电
                    UtilsDialog.hideWaiting();
                }
            }, (int) (dly11 * 2 + (dly1 + dly2) * 1000 + 300));
        }

        return 0;
    }

    /**
     * 发送后续调用
     *
     * @param sbc1 设置命令
     * @param code 控制码
     * @param key  延迟时间的键
     * @param def  默认持续时间
     */
    public int send(String sbc1, String code, String key, int def) {
        // The configured duration is in tenths of a second (base = data/10 s); zero or negative
        // falls back to def.
        int data = DataHelper.getcfgInt("config.devcfg." + key, 0);        //开锁持续时间
        float dly1 = DataHelper.getcfgInt("config.devcfg.303000", 0);    //延时关闭控制
        if (data < 0.001) data = def; //未设置给延时

        // Also in tenths; unset gives 0.3 s. Only sendTwo uses it, as the gap before the repeated
        // command.
        dly1 = dly1 / 10;
        if (dly1 < 0.001) {
            dly1 = 0.3f;
        }

        // Values above 128 select the double send with 128 subtracted: 133 gives 5, cmd
        // "E7F4000005" for code F4, base 0.5 s.
        if (data > 128) {
            data = data - 128;
            float base = (float) data / 10;
            return sendTwo(sbc1, "", String.format("E7%s00%04X", code, data), base, dly1);
        } else {
            // Otherwise e.g. 80 gives "E7F2000050" with base 8.0 s.
            String cmd = String.format("E7%s00%04X", code, data);
            float base = (float) data / 10;
            // Only key_303110 goes through sendLock with a fixed power-off string; others use
            // sendOne with no power-off in this overload.
            if (key.equals("key_303110")) {
                return sendLock(sbc1, "E7F1000000", cmd , base, dly1);    //添加锁的检测控制
            } else {
                return sendOne(sbc1, "", cmd, base, dly1);
            }
        }
    }

    /**
     * 发送后续调用
     *
     * @param sbc1 设置命令
     * @param sbc0 断电控制
     * @param code 控制码
     * @param key  延迟时间的键
     * @param def  默认持续时间
     */
    public int send(String sbc1, String sbc0, String code, String key, int def) {
        // Same as the four-argument send except that sbc0 reaches sendTwo and sendOne, so they
        // send it and hide the dialog; sendLock still uses its fixed string.
        int data = DataHelper.getcfgInt("config.devcfg." + key, 0);        //锁开启持续时间
        float dly1 = DataHelper.getcfgInt("config.devcfg.303000", 0);    //关闭延时
        if (data < 0.001) data = def; //未设置给延时
        dly1 = dly1 / 10;
        if (dly1 < 0.001) {
            dly1 = 0.3f;
        }

        if (data > 128) {
            data = data - 128;
            float base = (float) data / 10;
            return sendTwo(sbc1, sbc0, String.format("E7%s00%04X", code, data), base, dly1);
        } else {
            String cmd = String.format("E7%s00%04X", code, data);
            float base = (float) data / 10;
            if (key.equals("key_303110")) {
                return sendLock(sbc1, "E7F1000000", cmd, base, dly1);    //添加锁的检测控制
            } else {
                return sendOne(sbc1, sbc0, cmd, base, dly1);
            }
        }
    }

    /**
     * 外部接口获取到指令
     */
    @Override
    public String getCmd(String trcd, TreeNode keys) {
        // Most codes start timed sends here and leave sbc empty; only a 303330 with the right old
        // password returns a frame, which sendCmd sends through sendCfg.
        String sbc = "";
        final TreeNode mydev = UtilsField.curdev();

        if (trcd.equals("303130")) {
            // With a saved 14-char status whose first byte is "01" (single, per its comment), or
            // with no such status yet, no power-off is sent; any other first byte adds
            // "E7F1000000" as power-off.
            if (_lastst.length() == 14) {            //先开锁

                if (_lastst.substring(0, 2).equals("01")) {        //单保险
                    send("E7F1010000", "F2", "key_303130", 80);
                } else {
                    send("E7F1010000", "E7F1000000", "F2", "key_303130", 80);
                }

            } else {
                send("E7F1010000", "F2", "key_303130", 80);
            }
        } else if (trcd.equals("303101")) {            //远程重启
            app_send_reset("c53fa37b998a");
        } else if (trcd.equals("303110") || trcd.equals("303112") || trcd.equals("303113")) {    //锁处理
            // rev1 = "1" makes these codes act like 303132 (key_303132, default 80, i.e. 8 s);
            // otherwise key_303110 with default 5 (0.5 s) runs through sendLock.
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                send("E7F1010000", "F4", "key_303132", 80);        //和303132一样处理
            } else {
                send("E7F1010000", "F4", "key_303110", 5);
            }
        } else if (trcd.equals("303115") || trcd.equals("303117") || trcd.equals("303118")) { //解锁处理
            // Both branches send the same thing; 303117 also records the unlock time in
            // BLESend._tmunlock.
            if (trcd.equals("303117")) {
                BLESend._tmunlock = System.currentTimeMillis();    //记录解锁时间
                send("E7F1010000", "F5", "key_303115", 5);
            } else {
                send("E7F1010000", "F5", "key_303115", 5);
            }
        } else if (trcd.equals("303132")) {
            send("E7F1010000", "F4", "key_303132", 80);
        } else if (trcd.equals("303133")) {
            send("E7F1010000", "F5", "key_303133", 80);
        } else if (trcd.equals("303409")) {
            BluetoothControl.sendCtrl("E7F1010000");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F5", 12));
                }
            }, 50);
            // Posted at 30 ms against 50 ms for F5, so F4 goes out first; both carry 12 as "000C".
            // The dialog is hidden and success reported at once, without waiting for the device.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F4", 12));
                }
            }, 30);
            UtilsDialog.hideWaiting();

            if (_req != null) {
                TreeNode frsp = new TreeNode();
                frsp.clear();
                UtilsField.setRetCode(frsp, "000000");
                CmdHelper.sendMessage(_req._slot, 0, frsp);
            }
        } else if (trcd.equals("303335")) {                        //改名
            // The name's bytes in the default charset are hex-encoded by Hex.bytesToHex and sent
            // after "C333"; keys must contain "name".
            String name = Hex.bytesToHex(keys.get("name").getBytes());
            BluetoothControl.sendCtrl("C333" + name);
        } else if (trcd.equals("303330")) {    //修改密码

            String pwcmd = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            // The old password goes through the same UtilsBt.getPaswd conversion before
            // comparison; a mismatch hides the dialog, runs the 303323_opwd action and leaves sbc
            // empty.
            if (!UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(keys.get("paswd")))) {    //密码不对
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
            } else {
                // The frame uses code "30" with the configured mode prefix plus the new password
                // as data, cut to 30 chars by getCmd.
                _setpaswd = UtilsBt.getPaswd(keys.get("new_pwd"));
                sbc = getCmd("30", pwcmd + _setpaswd, btencode);
            }
        }

        return sbc;
    }

    /**
     * 手摇事件,303113/303118
     * @return 1=已发送，0=未发送
     */
    @Override
    public int bleShake() {
        int ret = 0;
        final TreeNode mydev = UtilsField.curdev();
        // Only when authenticated and a current device exists; otherwise it returns 0 and sends
        // nothing.
        if (isValid() && mydev != null) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();

            req._ip      = Server.getIp();
            req._domain  = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port    = Server.getPortCmd();
            req._timeout = Server.getTimeout();

            // The request also ends five seconds after sending through the _thtime limit that
            // sendCmd sets.
            req._expire  = System.currentTimeMillis() + req._timeout;
            req._tmsend  = System.currentTimeMillis();
            req._slot = -1;
            req._mode=1;

            // Each shake toggles lloc.lockst: "1" sends 303118 and stores "0"; anything else sends
            // 303113 and stores "1". The new state is stored before sending, whatever the device
            // replies.
            if (mydev.get("lloc.lockst").equals("1")) {
                req._trcd = "303118";
                mydev.set("lloc.lockst", "0");
            } else {
                req._trcd = "303113";
                mydev.set("lloc.lockst", "1");
            }

            sendCmd(req);            //直接发送
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            ret = 1;
        }
        return ret;
    }

    @Override
    public int bleLock() {
        // Returns 0 and sends nothing.
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }
}

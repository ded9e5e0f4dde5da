/*
 * Drives one BLE link to a vehicle device. It builds hex command frames and sends them through
 * BluetoothControl, then reassembles 40-character reply frames and routes each reply to the single
 * pending request or to the multi-packet swap request. Repeated calls to checkThread move the
 * handshake from MODE_UNKNOWN through MODE_GET_RAND to MODE_VALID, send distance frames and expire
 * stale requests. Each outgoing frame is "FF", a flag byte, a two-hex type, a sequence byte, a
 * 30-hex padded payload and a checksum. The flag byte is 00 for plain frames, 11 for frames
 * encrypted with the device key and 12 for frames encrypted with the session value btrand. The
 * mode, btrand, the receive buffer and the _req and _swapreq slots are shared across calls;
 * matching replies null the request slots.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * One instance holds the state of one session, so handshake stage, buffers and pending requests
 * belong to that link only.
 */
public class BleYZ01 extends IBleCmd {
    /**
     * The code compares modes with "<", so their numeric order matters: anything below MODE_VALID
     * counts as "handshake not finished".
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID    = 3;
    /**
     * Counts validation frames sent by sendValid. It is static, so every instance adds to the same
     * counter.
     */
    static int gsi;


    /**
     * Starts with an empty session value, no packets queued and packet sequence 1; the handshake
     * stage keeps its MODE_UNKNOWN initializer until setConnect(true).
     */
    public BleYZ01() {
        mlen = 0;
        btrand = "";
        _lscode = "";
        _cmds = new ArrayList<String>();
        _cmdrsp = new TreeMap<String, String>();
        _packseq = 1;
        _lock = new ReentrantLock();
        _validseq = 0;
    }

/*##################################################################################################################*/
    int btmode = MODE_UNKNOWN;
    public static final int TST_STATUS1		= 1;
    public static final int TST_STATUS2		= 2;
    /**
     * TST_AUTO_LEFT and TST_VCL_LOK hold the same value, 0x20.
     */
    public static final char TST_AUTO_LEFT  =  ' ';		//0x20
    public static final char TST_VCL_LOK 		 =  ' ';		//0x20
    public static final char TST_VCL_ENG 		 =  16;		//0x10

    /**
     * When true, validation, beacon, 3A/3B/3C/3E/3F and AA55 commands are encrypted, and incoming
     * FF11/FF12 frames are decrypted in parseMsg.
     */
    public boolean btencode = true;
    /**
     * Frame sequence byte, kept in 0..255 by getCmd. The same value is stamped on the pending
     * request so that replies can be matched to it.
     */
    int gsSequence = 0;
    /**
     * 32 zeros appended to every payload so that cutting the result to 30 characters always yields
     * exactly 15 bytes, however short the input is.
     */
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Length of the frame being assembled, in hex characters. It is 0 while onRecvice is still
     * looking for a header and 40 once one is found.
     */
    int mlen = 0; //BLE数据组包
    long _stime;//当前时间
    /**
     * Time of the latest tick; runThread measures all of its timeouts against this value.
     */
    private long _stimer;//保存上一轮命令的时间
    /**
     * Set to the time setConnect(true) was called.
     */
    long _contime;
    String buf;
    //添加蓝牙通讯标识
    String btrand = "";
    /**
     * Reset at the start of every platform-code translation in getCmd(String, TreeNode).
     */
    String _lscode = "";

    /**
     * Deadline 2000 ms after a regular command is sent. Once it passes, the tick notifies _hb and
     * drops the request.
     */
    long _thtime;

    String _paswd;
    /**
     * The three beacon fields keep the last lock, unlock and shake frames that were built.
     */
    String _blelockcmd;   //存储处理蓝牙beacon命令
    String _bleunlockcmd;   //存储处理蓝牙beacon命令
    String _bleshakecmd;   //存储处理蓝牙beacon命令
    /**
     * The single in-flight regular request. Replies are matched against its _seq, _trcd or
     * _bleparm and null it once handled.
     */
    CmdRequest _req;
    /**
     * Pending E0 multi-packet exchange. It is tracked apart from _req, with its own expiry, so
     * both kinds can be outstanding at once.
     */
    CmdRequest _swapreq;

    /**
     * Packets of the current swap exchange, as built by getCmdSwap.
     */
    List<String> _cmds = new ArrayList<String>();
    /**
     * Reply fragments keyed by the two-hex packet index. Because the map is a TreeMap, iterating
     * its keys returns the fragments in packet order ("01", "02", ...), which is how the full
     * reply is rebuilt.
     */
    Map<String, String> _cmdrsp = new TreeMap<String, String>();
    /**
     * Sequence byte placed in every E0 packet.
     */
    long _packseq = 1;
/*##################################################################################################################*/
    private Timer _timer;
    /**
     * Guards the timer cancel in clear.
     */
    private Lock _lock = new ReentrantLock();
    /**
     * Tick counter; its remainders pick which ticks send validation (every 4th) and read RSSI
     * (every 2nd).
     */
    private int _validseq;

    /**
     * Each call is one tick of the session housekeeping.
     */
    public void checkThread() { runThread(); }

    /**
     * Synchronized on the instance, the same monitor as sendCmd and onRecvice, so a tick never
     * runs alongside sending or receiving. _req is read into a local so branches that null the
     * field can keep using the request.
     */
    private synchronized void runThread() {
        CmdRequest req = _req;

        // Example: ticks 4, 8 and 12 may send a validation frame, while ticks 2, 4 and 6 request
        // RSSI.
        _validseq ++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // Keeps re-sending validation while the mode is below MODE_VALID or no full
            // 32-character session value has arrived yet.
            if (btmode < MODE_VALID || btrand.length() != 32) {
                if ((_validseq % 4) == 0) sendValid();  //发送1类命令
            }

            if ((_validseq % 2) == 0) BluetoothControl.onReadRemoteRssi();	//读取信号强度
        }
        // Sends a distance frame once more than a second has passed since the last send. sendDis
        // itself only acts in MODE_VALID.
        if (_stimer - BluetoothControl.tmsend > 1000) {
            sendDis();	//发送2类命令
        }

        try {
            if (_swapreq != null) {
                // The swap deadline is the send time plus 2500 ms per packet. When it passes, the
                // handler gets arg2 = -999 and the fragment maps are emptied, so late fragments
                // cannot count toward the next swap.
                if (_stimer - _swapreq._expire > 0L) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = -999;
                    msg.obj = _swapreq;
                    _swapreq._h.sendMessage(msg);

                    _swapreq = null;
                    _cmds.clear();
                    _cmdrsp.clear();
                }
            }

            if (req != null) {
                // Beacon codes are retried instead of failing. Example: a request sent at t=0 is
                // re-sent once at a tick after 1000 ms, which sets _ret to 11 so that window does
                // not resend again. It is re-sent and dropped at a tick after 2000 ms.
                if (req._trcd != null && (req._trcd.equals("303119") || req._trcd.equals("303112") || req._trcd.equals("303117"))) {
                    if (_stimer - req._tmsend > 2000L) {
                        BluetoothControl.sendCfg(req._blecmd);
                        _req = null;
                    } else if (_stimer - req._tmsend > 1000L && req._ret != 11) {
                        req._ret = 11;

                        BluetoothControl.sendCfg(req._blecmd);
                    }
                } else {
                    // All other requests are dropped once the 2000 ms _thtime deadline passes,
                    // notifying _hb if it is set.
                    if (_stimer > _thtime) {
                        if (req._hb != null) {
                            req._hb.sendEmptyMessage(0);
                        }

                        _req = null;
                    } else {
                        // _expire is in milliseconds, so this branch fires 3 ms before expiry; it
                        // reports EC0177 to the request's slot and mode.
                        if (_stimer > req._expire - 3) {
                            UtilsDialog.hideWaiting();
                            UtilsMsg.response(req._slot, req._mode, "EC0177");
                            _req = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }
    /**
     * 发送2类 命令
     */
    private void sendDis() {
        // Distance frames go out only after the handshake, as unencrypted type 34.
        if (btmode == MODE_VALID) {
            String cmd = cmdTimer();
            BluetoothControl.sendCfg(cmd);
        }
    }

    /**
     * 发送1类 命令
     */
    public void sendValid() {
        // In GET_RAND or SET_RAND the validation frame is simply re-sent. In MODE_UNKNOWN it is
        // sent only once connState() reports 2, which also moves the mode to GET_RAND. In
        // MODE_VALID nothing is sent.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);

            gsi++;
        } else if (btmode != MODE_VALID) {
            int ret = BluetoothControl.connState();
            if (ret == 2) {
                btmode = MODE_GET_RAND;

                String cmd = cmdValid();
                BluetoothControl.sendCfg(cmd);

                gsi++;
            }
        }
    }

    /**
     * 蓝牙连接状态变化
     */
    public void setConnect(boolean ret) {
        // On disconnect the mode returns to MODE_UNKNOWN and the timer is cancelled. btrand is
        // kept, but the mode check alone forces a fresh handshake.
        if(!ret) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            _contime = System.currentTimeMillis();
            // Starting in GET_RAND lets the tick send validation without waiting for connState.
            // The tick is run at once, but validation only goes out on a tick whose counter is a
            // multiple of 4.
            btmode = MODE_GET_RAND;
            checkThread();

            UtilsField.updateBtSt();
        }
    }

    /**
     * Appends the received chunk, drops one byte (two hex characters) at a time until the buffer
     * starts with FF00, FF05, FF11 or FF12, then fixes the frame length at 40 characters. It
     * returns true only when a whole frame was handed to onMessage. Example: "12FF12…" loses "12"
     * and then stops at "FF12".
     */
    public synchronized boolean onRecvice(String str) {
        buf = buf + str;
        LogManager.i("EXTRA_DATA recv", str);
        if (buf.length() > 2) {
            if (mlen == 0) {
                // If fewer than 6 characters remain before a header is found, they stay in buf and
                // the search resumes on the next chunk.
                while (buf.length() >= 6) {
                    if (buf.substring(0, 4).equals("FF00") || buf.substring(0, 4).equals("FF05") || buf.substring(0, 4).equals("FF11") || buf.substring(0, 4).equals("FF12")) {
                        break;
                    }
                    buf = buf.substring(2);
                }
                if (buf.length() >= 6) {
                    mlen = 40;
                }
            }
            if (mlen > 0) {
                // A partial frame waits for more data. mlen stays 40, so later calls skip the
                // header search.
                if (buf.length() >= mlen) {
                    onMessage();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 0x69 上报状态
     */
    public void parserStatus69(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        TreeNode node = new TreeNode();

        char[] bs = Hex.hex2char(msg.msg);
        // Needs a current device and at least 10 payload characters. Results are written into a
        // fresh node filled from the device's "lloc" node and then published.
        if (dev == null || msg.msg.length() < 10) return;
        LogManager.i("EXTRA_DATA st69", msg.msg);
        node.copy(dev.node("lloc"));
        try {
            byte b = (byte)bs[0];
            if ((bs[0] & 0x02) > 0) {
                String s = node.get("vst");
                // A missing or all-zero previous vst falls back to a default, so its tail (from
                // index 10) can be reused.
                if (s.length() != 16 || s.equals("0000000000000000")) s = "0000001000000000";

                // vst is rebuilt from payload characters 2–8, then the bytes at 10–12 and 8–10 in
                // swapped order, then the old tail, 16 characters in all. Example: payload
                // "02AABBCCDDEE…" gives "AABBCC" + "EE" + "DD" + tail.
                node.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + s.substring(10));
                // For voltage, fuel and temperature, both FF and 00 mean "no reading". For speed
                // only FF does, because 0 is a valid speed.
                if (!msg.msg.substring(12, 14).equals("FF") && !msg.msg.substring(12, 14).equals("00")) {
                    node.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                    node.set("fmvolt", UtilsField.getStVoltStr(node));
                }
                if (!msg.msg.substring(14, 16).equals("FF")) node.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
                if (!msg.msg.substring(16, 18).equals("FF") && !msg.msg.substring(16, 18).equals("00")) node.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
                if (!msg.msg.substring(26, 28).equals("FF") && !msg.msg.substring(26, 28).equals("00")) {
                    node.set("temp", "" + Integer.parseInt(msg.msg.substring(26, 28), 16));
                    node.set("fmtmp", UtilsField.getStTempStr(node));
                }

                UtilsField.sendUpdate(0, null);
                UtilsField.parseVstStatus(node);
                SendTcpStatus.onStatusBt(node);
            } else if ((bs[0] & 0x08) > 0 && msg.msg.substring(2, 4).equals("82") && msg.msg.length() >= 30) {
                String s = msg.msg.substring(4, 4 + 26);
                //值
                String retu = node.get("airclean");
                // The two 12-bit values at 14–17 and 17–20 are widened to four hex digits and
                // byte-swapped. Example: "123" becomes "0123" and then "2301", so tv is 28
                // characters long.
                int data1 = Integer.parseInt(s.substring(14, 17), 16);
                int data2 = Integer.parseInt(s.substring(17, 20), 16);
                String kq1 = String.format("%04X", data1);
                String kq2 = String.format("%04X", data2);
                String tv = s.substring(0, 14) + kq1.substring(2, 4)+ kq1.substring(0, 2) + kq2.substring(2, 4)+ kq2.substring(0, 2) + s.substring(20, 26);
                //温度
                int tmp = Integer.parseInt(tv.substring(10, 12), 16) - 40;
                node.set("temp", "" + tmp);
                node.set("fmtmp", UtilsField.getStTempStr(node));
                node.set("airclean", Base64Encoder.encode(Hex.hexToBytes(tv)));
                SendTcpStatus.onStatusBt(node);
            }
        } catch (Exception e) {
        }
    }

   /**
     * 蓝牙返回信息
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode rsp = new TreeNode();
        CmdRequest req = _req;

        if (!getResponse(msg)) return; //判断状态
        // parseMsg returns true even when field extraction failed, which leaves these fields null;
        // this check discards such frames.
        if (msg.trcd == null || msg.type == null) return;

        if (msg.type.equals("69")) {			// <    0x69 上报状态
            parserStatus69(msg);
        }
        else if (msg.type.equals("33")) {		// <    0x33 认证响应
            // The session value is the sequence byte plus the 30-character payload, 32 characters
            // in all, which is exactly the length runThread checks for.
            btrand = msg.trsq + msg.msg;
            btmode = MODE_VALID;		// 连接 - 协商 - 握手完成
            UtilsField.updateBtSt();
        }
        else if (msg.type.equals("34")) {		// <    0x34
            // Only the FFFF-prefixed form (the reply to the 303463 query) is handled. The byte
            // after it is the RSSI value, stored on the device and passed to the beacon helper.
            if (req != null && msg.msg.length() >= 6 && msg.msg.substring(0, 4).equals("FFFF")) {
                TreeNode dev = UtilsField.curdev();
                if (dev != null) {
                    dev.set("rssi_get", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
                }
                UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(msg.msg.substring(4, 6), 16));
                UtilsDialog.hideWaiting();
                _req = null;
            }
        } else if (msg.type.equals("10") || msg.type.equals("11")) {	// <    0x10 / 0x11 BEACON参数
            // A BLE parameter reply. First byte "00" means read data follows, with six bytes in
            // the same order that the 303461 write packs them.
            UtilsDialog.hideWaiting();

            String cmd = msg.msg.substring(0, 2);
            try {
                if(cmd.equals("00") == true && msg.msg.length() >= 14) {
                    rsp.set("body.btpke", msg.msg.substring(2, 4).equals("00")?"0":"1");
                    rsp.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
                    rsp.set("body.rssi_unlock", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                    rsp.set("body.rssi_lock", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
                    rsp.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
                    rsp.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                }
            } catch (Exception e) {
            }

            // The first payload byte is also reported to ActionBleSync as the response code.
            if (req != null) {
                rsp.set("req_rsp", "1");
                UtilsField.setRetCode(rsp, "000000");

                CmdHelper.sendMessage(req._slot, 0, rsp);
                ActionBleSync.addResponse(req._trcd, cmd);
                _req = null;
            }
        }
        else if (msg.type.equals("14")) {		// <    0x14
            // Reply to a key-parameter write (type 14), matched by the sequence byte stamped by
            // getCmd.
            if (req != null && req._seq.equals(msg.trsq)) {
                if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                req._bleparm = "suc";
                rsp.clear();

                UtilsField.setRetCode(rsp, "000000");

                CmdHelper.sendMessage(req._slot, 0, rsp);
                MediaUtil.onCommand(req._trcd);
                _req = null;
                UtilsDialog.hideWaiting();
            }
        }
        else if (msg.type.equals("15")) {		// <    0x15 按键参数
            // Key-parameter read reply. Eleven bytes from offset 4 are in the same order as the
            // 303337 write. The result goes to req._h as JSON in _rsp with arg2 = 999, not through
            // CmdHelper.
            if (req != null && msg.msg.length() >= 26) {
                req._bleparm = "suc";
                rsp.clear();
                rsp.set("body.key_powdey", msg.msg.substring(4, 6));
                rsp.set("body.key_powoff", msg.msg.substring(6, 8));
                rsp.set("body.key_303000", msg.msg.substring(8, 10));
                rsp.set("body.key_303110", msg.msg.substring(10, 12));
                rsp.set("body.key_303115", msg.msg.substring(12, 14));
                rsp.set("body.key_303130", msg.msg.substring(14, 16));
                rsp.set("body.key_303131", msg.msg.substring(16, 18));
                rsp.set("body.key_303132", msg.msg.substring(18, 20));
                rsp.set("body.key_303133", msg.msg.substring(20, 22));
                rsp.set("body.key_303120", msg.msg.substring(22, 24));
                rsp.set("body.key_303125", msg.msg.substring(24, 26));
                MediaUtil.onCommand(req._trcd);
                _req = null;
                UtilsDialog.hideWaiting();

                if (req._h != null) {
                    UtilsField.setRetCode(rsp, "000000");

                    Message msg2 = new Message();
                    msg2.what = 0;
                    msg2.arg1 = 0;
                    msg2.arg2 = 999;
                    msg2.obj = req;
                    req._rsp = rsp.toJson();
                    req._h.sendMessage(msg2);
                }
            }
        }
        else if (msg.type.equals("3F")) {		// <    0x3F 空调返回状态
            // Air-conditioning status is stored Base64-encoded directly on the device's "lloc"
            // node; it does not complete any request.
            TreeNode dev = UtilsField.curdev();
            TreeNode node = new TreeNode();

            if (dev == null) return;
            byte[] mb = Hex.getBytes(Hex.decodeHex(msg.msg.toCharArray()));

            node = dev.node("lloc");
            try {
                node.set("aircond", Base64Encoder.encode(mb));
                UtilsField.sendUpdate(0, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (msg.type.equals("3B")) {		// <    0x3B 空气净化
            // Matched by _bleparm instead of sequence: every air-clean code stores its own
            // platform code there, and those codes contain "3032".
            if (req != null) {
                if (req._bleparm.contains("3032")) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                    req._bleparm = "suc";
                    rsp.clear();

                    UtilsField.setRetCode(rsp, "000000");

                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    UtilsDialog.hideWaiting();

                    _req = null;
                }
            }
        }
        else if (msg.type.equals("3A")) {		// <    0x3A
            if (req != null) {
                if (req._seq == null && msg.trcd.equals("12") == true) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                    req._bleparm = "suc";
                    rsp.clear();

                    UtilsField.setRetCode(rsp, "000000");

                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    MediaUtil.onCommand(req._trcd);

                    _req = null;
                    UtilsDialog.hideWaiting();
                } else {
                    // Completes the request when the frame's sequence byte equals the one getCmd
                    // stamped on it.
                    if (req._seq.equals(msg.trsq)) {
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                        req._bleparm = "suc";
                        rsp.clear();

                        UtilsField.setRetCode(rsp, "000000");

                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            }
        } else if (msg.type.equals("3C")) {							// <    0x3C
            // The status byte at 2–4 and the value at 4–6 choose the result. 01 succeeds unless
            // the value is FF (TE0211), FF gives TE0213, 02 succeeds, F2 gives TE0212, and 04
            // gives TE0212 with body.st. Any other status sends nothing, but the request is still
            // cleared.
            if (req != null) {
                if (req._seq.equals(msg.trsq)) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                    req._bleparm = "suc";
                    rsp.clear();
                    String st = msg.msg.substring(2, 4);
                    String value = msg.msg.substring(4, 6);
                    if (st.equals("01")) {
                        if(value.equals("FF") == true) {
                            rsp.set("body.idx", value);
                            UtilsField.setRetCode(rsp, "TE0211");
                            CmdHelper.sendMessage(req._slot, 0, rsp);
                            MediaUtil.onCommand(req._trcd);
                        } else {
                            rsp.set("body.idx", value);
                            UtilsField.setRetCode(rsp, "000000");
                            CmdHelper.sendMessage(req._slot, 0, rsp);
                            MediaUtil.onCommand(req._trcd);
                        }
                    } else if(st.equals("FF")) {
                        UtilsField.setRetCode(rsp, "TE0213");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        MediaUtil.onCommand(req._trcd);
                    } else if(st.equals("02")) {
                        rsp.set("body.idx", value);
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        MediaUtil.onCommand(req._trcd);
                    } else if(st.equals("F2")) {
                        rsp.set("body.idx", value);
                        UtilsField.setRetCode(rsp, "TE0212");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        MediaUtil.onCommand(req._trcd);
                    } else if(st.equals("04")) {
                        rsp.set("body.st", value);
                        UtilsField.setRetCode(rsp, "TE0212");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        MediaUtil.onCommand(req._trcd);
                    }
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        }
        else if (msg.type.equals("39")) {							// <	  0x39 BEACON 发送成功
            //如果是开锁
            if (req != null) {
                // Beacon acknowledgement: records the unlock or lock time in BLESend and reports
                // the code to ActionBleSync. Clearing pkecmd stops a second ack from being counted
                // twice.
                if (req._trcd.equals("303117")) {
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd  = "";
                    ActionBleSync.addResponse("303117");
                } else if(req._trcd.equals("303112")) {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                    ActionBleSync.addResponse("303112");
                } else if(req._trcd.equals("303119")) {
                    pkecmd = "";
                    ActionBleSync.addResponse("303119");
                }
                _req = null;
            } else {
                // With no pending request, the code falls back to pkecmd, which was set when the
                // beacon frame was built.
                if (pkecmd.equals("303117")) {
                    BLESend._tmunlock = System.currentTimeMillis();
                    pkecmd  = "";
                    ActionBleSync.addResponse("303117");
                } else if(pkecmd.equals("303112")) {
                    BLESend._tmlock = System.currentTimeMillis();
                    pkecmd = "";
                    ActionBleSync.addResponse("303112");
                } else if(pkecmd.equals("303119")) {
                    pkecmd = "";
                    ActionBleSync.addResponse("303119");
                }
            }
        } else if (msg.type.equals("E0")) {
            // E0 fragments only matter while a swap is pending. Payload layout: total packets at
            // 0–2, packet index at 2–4, data byte count at 4–6, data from 6.
            if (_swapreq == null) return;
            try {
                //第一包跳过两字节包头
                if(msg.msg.substring(2,4).equals("01")) {
                    // The first packet's data begins two bytes later, past its header. Example:
                    // count 0x0A gives end 26, so the data is substring(10, 26), 8 bytes.
                    _cmdrsp.put(msg.msg.substring(2,4), msg.msg.substring(10, Integer.parseInt(msg.msg.substring(4,6), 16) * 2 + 6));
                } else {
                    _cmdrsp.put(msg.msg.substring(2,4), msg.msg.substring(6, Integer.parseInt(msg.msg.substring(4,6), 16) * 2 + 6));
                }

                int nLen = Integer.parseInt(msg.msg.substring(0,2), 16);

                // Duplicate indexes overwrite their entry, so a repeated packet does not make the
                // count reach the total early.
                if (_cmdrsp.size() == nLen) {
                    String dat = "";
                    Iterator<String> iter = _cmdrsp.keySet().iterator();
                    while (iter.hasNext()) {
                        dat += _cmdrsp.get(iter.next());
                    }

                    if (_swapreq._trcd.equals("303420")) {
                        String value = (String)_swapreq._keys.get("value");
                        rsp.clear();

                        // Address is dat[2..6) and value is the rest. Shorter data only shows a
                        // toast; the reply still carries code 000000.
                        if (dat.length() >= 38)
                        {
                            rsp.set("body.addr", dat.substring(2, 6));
                            rsp.set("body.value", dat.substring(6));
                        }
                        else
                        {
                            ToastUtil.makeText("无效数据长度", 17);
                        }

                        // With _h the request itself goes back with arg2 = 999. Otherwise _hb gets
                        // JSON with EC0180. Either way the swap state is cleared.
                        if (_swapreq._h != null) {
                            UtilsField.setRetCode(rsp, "000000");

                            Message msg2 = new Message();
                            msg2.what = 0;
                            msg2.arg1 = 0;
                            msg2.arg2 = 999;
                            msg2.obj = _swapreq;
                            _swapreq._rsp = rsp.toJson();

                            _swapreq._h.sendMessage(msg2);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                        } else {
                            UtilsField.setRetCode(rsp , "EC0180");

                            Message msg2 = new Message();
                            msg2.what = 0;
                            msg2.obj = rsp.toJson();
                            _swapreq._hb.sendMessage(msg2);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                        }
                    }
                    else if (_swapreq._trcd.equals("303402"))
                    {
                        // A firmware reply must start with byte 76; the remaining hex is turned
                        // into text.
                        if (dat.length() >= 6 && dat.substring(0, 2).equals("76")) {
                            rsp.set("body.firmware", Hex.hexStringToString(dat.substring(2)).toString());
                        } else {
                            ToastUtil.makeText("invalid ", 17);
                        }

                        if (_swapreq._h != null) {
                            UtilsField.setRetCode(rsp, "000000");

                            Message msg2 = new Message();
                            msg2.what = 0;
                            msg2.arg1 = 0;
                            msg2.obj = _swapreq;
                            _swapreq._rsp = rsp.toJson();

                            _swapreq._h.sendMessage(msg2);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                        } else {
                            UtilsField.setRetCode(rsp , "EC0180");

                            Message msg2 = new Message();
                            msg2.what = 0;
                            msg2.obj = rsp.toJson();
                            _swapreq._hb.sendMessage(msg2);
                            _swapreq = null;
                            _cmds.clear();
                            _cmdrsp.clear();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {														// < 其它类型
            if (req != null)
            {
                if (req._seq == null && msg.trcd.equals("12") == true) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                    req._bleparm = "suc";
                    rsp.clear();

                    UtilsField.setRetCode(rsp, "000000");

                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else {
                    if (req._seq.equals(msg.trsq)) {
                        if (req._hbs != null) req._hbs.sendEmptyMessage(0);

                        req._bleparm = "suc";
                        rsp.clear();

                        UtilsField.setRetCode(rsp, "000000");

                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            }
        }
    }

    /**
     * Cuts exactly mlen characters off buf and resets mlen, so the next onRecvice call searches
     * for a header again.
     */
    public boolean getResponse(BtMsg msg) {
        if (buf.length() >= mlen) {
            String s = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(s, msg);
        }
        return false;
    }

    /**
     * Decodes one frame into msg. "FF050200" is a handshake signal that moves the mode to
     * MODE_SET_RAND and is not dispatched.
     */
    public boolean parseMsg(String s, BtMsg msg) {
        if (s.length() < 6) return false;
        if (s.substring(0, 8).equals("FF050200")) {
            btmode = MODE_SET_RAND;
            return false;
        }

        // chkRsp accepts every frame, so each one with a header reaches decoding.
        boolean ret = chkRsp(s);
        if (ret) {
            try {
                msg.pack = s;
                if(btencode)
                {
                    String sText = s.substring(2, 4);
                    // FF11 bodies are decrypted with the device key and FF12 bodies with btrand.
                    // The body between the 6-character header and the 2-character checksum must be
                    // whole 16-byte AES blocks. A 40-character frame has exactly one.
                    if(sText.equals("11") == true) {
                        String ds = s.substring(6, s.length() - 2);
                        if((ds.length() % 32) != 0) return false;
                        String btkey = UtilsField.btkey(null);
                        SpUtil.getInstance().setBtKey(btkey);
                        String md5 = AESEbcHelper.decrypt(ds);
                        // The decrypted text replaces the body, so the sequence byte then sits at
                        // 6–8 just as in a plain frame.
                        s = s.substring(0, 6) + md5 + s.substring(s.length() - 2);
                    } else if(sText.equals("12") == true) {
                        String ds = s.substring(6, s.length() - 2);
                        if((ds.length() % 32) != 0) return false;

                        SpUtil.getInstance().setBtKey(btrand);
                        String md5 = AESEbcHelper.decrypt(ds);
                        s = s.substring(0, 6) + md5 + s.substring(s.length() - 2);
                    }
                }

                // The type also serves as trcd, so every branch in onMessage that compares trcd is
                // comparing the frame type.
                msg.type = s.substring(4, 6);
                msg.trsq = s.substring(6, 8);
                msg.msg = s.substring(8, s.length() - 2);
                msg.trcd = msg.type;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Cancels and forgets the timer under _lock.
     */
    public void clear() {
        _lock.lock();

        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }

        _lock.unlock();
    }

    public boolean chkRsp(String s) {
        return true;
    }

    /**
     * 生成命令及校验码
     */
    public String getCmd(String type, String msg, boolean encode) {
        String fact = UtilsField.btkey(null);

        gsSequence++;
        if (gsSequence > 0xff) gsSequence = 0;
        String s = msg + gsFill;
        s = s.substring(0, 0 + 30);

        // The first frame built for a request stamps its sequence, and replies are later matched
        // against that stamp.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }

        String cmd;
        if(encode) {
            if(btmode < MODE_VALID)
            {
                cmd = String.format("FF11%s%02X%s", type, gsSequence, s);
            } else {
                cmd = String.format("FF12%s%02X%s", type, gsSequence, s);
            }
        } else {
            cmd = String.format("FF00%s%02X%s", type, gsSequence, s);
        }

        LogManager.i("Send", cmd);
        char[] bs = Hex.hex2char(cmd);
        int csum = 0;
        for (char b : bs) {
            csum += b;
        }
        csum %= 0x100;

        // Encrypted frames carry sequence plus payload (32 characters, one AES block). The key is
        // the device key before the handshake and btrand after. It is stored in SpUtil just before
        // encrypt is called.
        if(encode) {
            String text = String.format("%02X%s", gsSequence, s);
            String key = btmode < MODE_VALID ? UtilsField.btkey(null) : btrand;
            SpUtil.getInstance().setBtKey(key);
            String md5 = AESEbcHelper.encrypt(text);
            if (btmode < MODE_VALID) {
                cmd = String.format("FF11%s%s", type, md5);
            } else {
                cmd = String.format("FF12%s%s", type, md5);
            }
        } else {
            cmd = String.format("FF00%s%02X%s", type, gsSequence, s);
        }

        cmd += String.format("%02X", csum);
        return cmd;
    }

    /**
     * 获得认证命令
     */
    public String getValid() {
        return cmdValid();
    }

    /**
     * 发送beacon距离
     */
    public String cmdTimer() {
        // The beacon distance is formatted as one hex byte and sent unencrypted as type 34.
        int dis = UtilsApp.gsIbeacon().getDis();
        String data = String.format("%02X", dis);
        return getCmd("34", data, false);
    }

    /**
     * 发送beacon命令
     */
    public String cmdBeacon(String data) {
        return getCmd("39", data, btencode);
    }

    /**
     * Validation frame of type 33 carrying the fixed _paswd payload.
     */
    public String cmdValid() {
        _paswd = "303030303030";
        return getCmd("33", _paswd, btencode);
    }

    /**
     * 组装AA55数据包并发送
     * @param msg 数据
     */
    public String cmdMake(String msg) {
        String cmd = "AA55";
        cmd += String.format("%02X", msg.length() / 2 + 2);
        cmd += msg;
        char[] bs = Hex.hex2char(cmd);
        int csum = 0;
        for (int i = 2; i < bs.length; i++) {
            csum += bs[i];
        }
        csum %= 0x100;
        cmd += String.format("%02X", csum);
        return getCmd("35", cmd, btencode);
    }

    /**
     * 车辆启动
     * @return 命令
     */
    public String cmdStart(TreeNode nd, String st) {
        String se = "1E";
        TreeNode dev = UtilsField.curdev();

        try {
            String sv;
            if (nd.getInt("303413") > 0) {
                sv = String.format("%02X", nd.getInt("303413"));
            } else if (dev == null) {
                sv = "1E";
            } else {
                sv = DataHelper.getcfg("config.devcfg.303413");
                try {
                    sv = String.format("%02X", Integer.parseInt(sv));
                } catch (Exception e) {
                    // 配置值无法解析时原样使用
                    return getCmd("3A", st + sv, btencode);
                }
            }
            if (!sv.equals("00")) se = sv;
            se += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        } catch (Exception e) {
        }
        return getCmd("3A", st + se, btencode);
    }

    /**
     * 车辆锁车命令
     * @param st 状态
     * @return 命令
     */
    public String cmdLock(String st) {
        // The lock, stop and panic builders all send type 3A; the eight-character state string
        // selects the action.
        return getCmd("3A", st, btencode);
    }

    /**
     * 停止引擎和其它设备
     */
    public String cmdStop(String st) {
        return getCmd("3A", st, btencode);
    }

    /**
     * 车辆紧急报警
     */
    public String cmdPainc() {
        return getCmd("3A", "00000100", btencode);
    }

    /**
     * 空气净化控制
     * @param st 状态
     * @return 命令
     */
    public String cmdAirclean(String st) {
        // Air-clean commands are type 3B with sub-type 82 in front.
        return getCmd("3B", "82" + st, btencode);
    }

    public boolean isValid() { return (btmode == MODE_VALID); }

    public boolean isConnect() { return (btmode != MODE_UNKNOWN); }

    /**
     * 平台命令编号转蓝牙命令
     */
    public String getCmd(String trcd, TreeNode nReq) {
        long sec = System.currentTimeMillis() / 1000L;

        _lscode = "";
        if (trcd.equals("303130")) return cmdLock("08000000");
        if (trcd.equals("303131")) return cmdLock("00080000");
        if (trcd.equals("303124")) return cmdStop("00002000");
        if (trcd.equals("303125")) return cmdStop("00020000");
        if (trcd.equals("303126")) return cmdStop("00030000");
        if (trcd.equals("303127")) return cmdStop("00070000");
        if (trcd.equals("303120")) return cmdStart(nReq, "020000");
        if (trcd.equals("303121")) return cmdStart(nReq, "030000");
        if (trcd.equals("303122")) return cmdStart(nReq, "070000");

        if (trcd.equals("303101")) return cmdPainc();                       //紧急报警
        if (trcd.equals("303103")) return cmdLock("00004000");
        if (trcd.equals("303110")) return cmdLock("00010000");
        if (trcd.equals("303111")) return cmdLock("00050000");
        if (trcd.equals("303115")) return cmdLock("01000000");
        if (trcd.equals("303116")) return cmdLock("05000000");
        if (trcd.equals("303132")) return cmdLock("00040000");
        if (trcd.equals("303133")) return cmdLock("04000000");

        // 3E frames: 02 plus the two data fields for 303432, 01 alone for 303433. sendCmd drops
        // these requests right after sending.
        if (trcd.equals("303432")) {
            _req._bleparm = "303432";
            String s = "02" + nReq.get("data0") + nReq.get("data1");
            return getCmd("3E", s, btencode);
        }
        if (trcd.equals("303433")) {
            _req._bleparm = "303433";
            String s = "01";
            return getCmd("3E", s, btencode);
        }

        // Beacon frames also record pkecmd, so a 0x39 ack that arrives with no pending request can
        // still be attributed.
        if (trcd.equals("303112") || trcd.equals("303113")) {
            _blelockcmd = cmdBeacon("00010000");
            pkecmd  = "303112";
            return _blelockcmd;
        }
        if (trcd.equals("303117") || trcd.equals("303118")) {
            _bleunlockcmd = cmdBeacon("01000000");
            pkecmd = "303117";
            return _bleunlockcmd;
        }
        if (trcd.equals("303119")) {										//beacon
            _bleshakecmd = cmdBeacon("80000000");
            pkecmd = "303119";
            return _bleshakecmd;
        }
        // 3C frames: 93, then 01 or 02, then the index as one byte; the reply is read in the 0x3C
        // branch.
        if (trcd.equals("303167")) {
            _req._bleparm = "303167";
            String s = "93" + "01" + String.format("%02X", nReq.getInt("idx"));
            return getCmd("3C", s, btencode);
        }
        if (trcd.equals("303168")) {
            _req._bleparm = "303168";
            String s = "93" + "02" + String.format("%02X", nReq.getInt("idx"));
            return getCmd("3C", s, btencode);
        }
        // Every air-clean payload is an operation byte, twelve hex characters of arguments and
        // then the current time formatted "ymdhis", so the time always starts at the same offset.
        if (trcd.equals("303210")) {
            _req._bleparm = "303210";
            String s;
            s = "01";
            s += String.format("%04X", nReq.getInt("delay"));
            s += "00000000";
            s += DateTime.format(sec , "ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303211")) {
            _req._bleparm = "303211";
            String s = "09";
            s += "000000";
            s += "000000";
            s += DateTime.format(sec , "ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303212")) {
            _req._bleparm = "303212";
            String s;
            s = "02";
            s += "000000";
            s += "000000";
            s += DateTime.format(sec , "ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303213")) {
            _req._bleparm = "303213";
            String s = "0A";
            s += "000000";
            s += "000000";
            s += DateTime.format(sec , "ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303214")) {
            _req._bleparm = "303214";
            String s = "03";
            s += "000000";
            s += "000000";
            s += DateTime.format(sec , "ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303215")) {
            _req._bleparm = "303215";
            String s = "0B";
            s += "000000";
            s += "000000";
            s += DateTime.format(sec, "ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303220")) {
            _req._bleparm = "303220";
            String s = "01";
            s += "0F01";
            s += "00000000";
            s += DateTime.format(sec ,"ymdhis", 0);
            return cmdAirclean(s);
        }
        if (trcd.equals("303222")) {
            _req._bleparm = "303222";
            String s = "04";
            s += "000000";
            s += "000000";
            s += DateTime.format(sec , "ymdhis", 0);
            return cmdAirclean(s);
        }
        // The mode maps 09→08, 08→07 and 07→06; any other mode sends 05.
        if (trcd.equals("303223")) {
            _req._bleparm = "303223";
            String s;

            String mode = nReq.get("mode");
            if(mode.equals("09"))
            {
                s = "08";
                s += "000000";
                s += "000000";
                s += DateTime.format(sec , "ymdhis", 0);
                return cmdAirclean(s);
            } else if(mode.equals("08"))
            {
                s = "07";
                s += "000000";
                s += "000000";
                s += DateTime.format(sec , "ymdhis", 0);
                return cmdAirclean(s);
            }
            else if(mode.equals("07"))
            {
                s = "06";
                s += "000000";
                s += "000000";
                s += DateTime.format(sec , "ymdhis", 0);
                return cmdAirclean(s);
            }
            else
            {
                s = "05";
                s += "000000";
                s += "000000";
                s += DateTime.format(sec , "ymdhis", 0);
                return cmdAirclean(s);
            }
        }
        // Operator "1" writes eleven key bytes as plain type 14; anything else reads them with
        // type 15. Both payloads begin with "1000".
        if (trcd.equals("303337")) {										//按键参数设置/读取
            if (nReq.get("operator").equals("1")) {
                String data = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                        nReq.getInt("key_powdey"),
                        nReq.getInt("key_powoff"),
                        nReq.getInt("key_303000"),
                        nReq.getInt("key_303110"),
                        nReq.getInt("key_303115"),
                        nReq.getInt("key_303130"),
                        nReq.getInt("key_303131"),
                        nReq.getInt("key_303132"),
                        nReq.getInt("key_303133"),
                        nReq.getInt("key_303120"),
                        nReq.getInt("key_303125"));

                return getCmd("14", "10" + "00" + data, false);
            } else {
                return getCmd("15", "10" + "00", false);
            }
        }
        // Nothing is sent, so the request stays pending until the tick drops it at _thtime.
        if (trcd.equals("303399")) {
            _req._bleparm = "303399";
            return "";
        }
        if (trcd.equals("303221")) {
            _req._bleparm = "303221";
            String s;
            s = "10";
            s += "0000";
            s += String.format("%04X%04X", nReq.getInt("upload1"), nReq.getInt("upload2"));         //需要上传的参数
            s += DateTime.format(sec, "ymdhis", 0);
            return cmdAirclean(s);
        }
        // Queries the device with 3F only when the terminal is not bound. Otherwise, or if the
        // check throws, it reports success at once, clears _req and returns "-" instead of a
        // frame.
        if (trcd.equals("303457")) {
            try {
                if (!UtilsApp.gsBtCtrl().isBound (UtilsField.tid())) {
                    return getCmd("3F", "010000", btencode);
                }
            } catch (Exception e) {
            }

            TreeNode nd = new TreeNode();
            nd.clear();
            UtilsField.setRetCode(nd, "000000");
            CmdHelper.sendMessage(_req._slot, 0, nd);
            MediaUtil.onCommand(_req._trcd);

            _req = null;
            UtilsDialog.hideWaiting();
            return "-";
        }
        // RSSI query; the 0x34 branch reads the answer.
        if (trcd.equals("303463")) {
            return getCmd("34", "FFFF", false);
        }
        // Operator "1" writes six BLE parameters with type 11; anything else reads them with type
        // 10. The 0x10/0x11 branch parses the result.
        if (trcd.equals("303461")) {										//ble参数设置/读取
            if (nReq.get("operator").equals("1")) {
                String data = String.format("%02X%02X%02X%02X%02X%02X",
                        nReq.getInt("btpke"),
                        nReq.getInt("btpkerate"),
                        nReq.getInt("rssi_unlock"),
                        nReq.getInt("rssi_lock"),
                        nReq.getInt("key_303130"),
                        nReq.getInt("key_powdey"));

                return getCmd("11", data, false);
            } else {
                return getCmd("10", "00", false);
            }
        }

        return "";
    }

    /**
     * Marks the car as locked without sending a frame. This needs PKE on, an unlock count ahead of
     * the lock count, and more than 4000 ms since the last unlock. Returns 0 only when the
     * counters were updated.
     */
    public int sendBleLockSet() {
        if(UtilsField.isBlePke() == false) return -1;
        if (BLESend._unlocked <= BLESend._locked) return -1;

        if (BLESend._timeunlock > 0 && (System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
            BLESend._locked = BLESend._unlocked;
            BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();
            return 0;
        }

        return -1;
    }

    /**
     * Sends a 303112 lock when PKE is on, the session is valid and 4000 ms have passed since the
     * last unlock. Equal counters also need _tmlock to be zero and 900 ms since the last lock.
     * Example: unlocked 3, locked 2, last unlock 5 s ago → lock sent, locked becomes 3.
     */
    public int sendBleLock() {
        if(UtilsField.isBlePke() == false || isValid() == false) return -1;
        if (BLESend._unlocked == BLESend._locked) {
            if(BLESend._tmlock != 0) return -1;
            if((System.currentTimeMillis() - BLESend._timelock) < 900) return -1;
        }
        else if (BLESend._unlocked < BLESend._locked) {
            return -1;
        }

        if (BLESend._timeunlock > 0 && (System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
            CmdRequest nn = new CmdRequest();
            nn._keys = new TreeNode();
            nn._ip = "";
            nn._domain = "";
            nn._domain2 = "";
            nn._domain3 = "";
            nn._port = Server.getPortCmd();

            nn._timeout = Server.getTimeout();
            nn._expire = System.currentTimeMillis() + nn._timeout;
            nn._slot = -1;
            nn._mode = 1;
            nn._trcd = "303112";

            sendCmd(nn);
            BLESend._locked = BLESend._unlocked;
            BLESend._tmlock = 0;
            BLESend._timelock = System.currentTimeMillis();
            return 0;
        }

        return -1;
    }

    /**
     * While an unlock is unanswered (counters differ), it re-sends only in the window from 2200 to
     * 4000 ms after the last unlock. After 4000 ms it stamps _tmunlock and stops trying. With
     * equal counters it sends only when _unlocked is 0. _unlocked becomes _locked + 1.
     */
    public int sendBleUnlock() {
        if(UtilsField.isBlePke() == false || isValid() == false) return -1;
        if (BLESend._unlocked != BLESend._locked) {
            if (BLESend._tmunlock != 0) return -1;
            if ((System.currentTimeMillis() - BLESend._timeunlock) < 2200) return -1;
            if ((System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
                BLESend._tmunlock = System.currentTimeMillis();
                return -1;
            }
        }
        else if (BLESend._unlocked > 0) return -1;

        CmdRequest nn = new CmdRequest();
        nn._keys = new TreeNode();
        nn._ip = "";
        nn._domain = "";
        nn._domain2 = "";
        nn._domain3 = "";
        nn._port = Server.getPortCmd();

        nn._timeout = Server.getTimeout();
        nn._expire = System.currentTimeMillis() + nn._timeout;
        nn._slot = -1;
        nn._mode = 1;
        nn._trcd = "303117";

        sendCmd(nn);
        BLESend._unlocked = BLESend._locked + 1;
        BLESend._tmunlock = 0;
        BLESend._timeunlock = System.currentTimeMillis();

        return 0;
    }

    /**
     * These three actions do nothing in this protocol and report 0.
     */
    public int bleLock() { return 0; }

    public int bleUnLock() { return 0; }

    public int bleShake() { return 0; }

    /**
     * Firmware update entry points have no behaviour in this protocol.
     */
    public void initFrimUpdate(OnBleMsg m, int dwHead) { }

    public void sendFirmCheck(String url) { }

    public void sendFirmInfo(String url){ }

    public void sendFirm(String url) { }

    public void sendFirmUpdate(String url) { }

    /**
     * Entry point for every outgoing request. It runs a tick first, then rejects, starts a swap
     * exchange, or sends one regular frame and tracks it as _req.
     */
    public synchronized void sendCmd(CmdRequest nReq) {
        checkThread();

        // Before the handshake or without a link, _hb gets EC0175 and the request is not tracked.
        if(btmode < MODE_VALID || !BluetoothControl.isConnected()) {
            if (nReq._hb != null) {
                TreeNode nd = new TreeNode();
                nd.clear();
                UtilsField.setRetCode(nd, "EC0175");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = nd.toJson();
                nReq._hb.sendMessage(msg);
                nReq._hb.sendEmptyMessage(0);
            }

            _req = null;
            return;
        }

        // Swap codes become E0 packets. Each packet adds 2500 ms to the deadline, and all packets
        // are concatenated into a single sendCfg call.
        if (nReq._trcd.equals("303420") || nReq._trcd.equals("303402")) {
            _cmds.clear();
            _cmdrsp.clear();
            _cmds = getCmdSwap(nReq._trcd, nReq._keys);

            String blecmd = "";
            _swapreq = nReq;
            _swapreq._expire = System.currentTimeMillis();

            for (int i = 0; i < _cmds.size(); i++) {
                _swapreq._expire += 2500L;
                String packet = _cmds.get(i);
                blecmd += packet;
            }

            BluetoothControl.sendCfg(blecmd);
            return;
        }

        _req = nReq;
        // An empty _seq lets getCmd stamp the sequence of the frame about to be built.
        _req._seq = "";
        String cmd = getCmd(nReq._trcd, nReq._keys);
        if (_req != null) _req._blecmd = cmd;
        _stime = System.currentTimeMillis();
        // The 2000 ms deadline is what runThread uses to drop requests that get no reply.
        _thtime = _stime + 2000;
        if (!cmd.isEmpty()) {
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            BluetoothControl.sendCfg(cmd);

            ControllerHelper.addLoadingText("lang.tips.response");

            // 3E commands expect no reply, so they are released right after sending.
            if (nReq._trcd.equals("303433") || nReq._trcd.equals("303432")) {
                _req = null;
            }
            ActionBleSync.addCtrl(nReq);
        }
    }

    /**
     * For 303420 it builds an EF frame: EF, a length byte, then 57 with address and value for a
     * write, or 52 with the address for a read. The frame is split into 24-character chunks.
     * Example: 40 characters gives nPkt = 1 + 1 = 2, with chunks of 24 and 16. 303402 sends the
     * single frame EF013F. Other codes return an empty list.
     */
    public List<String> getCmdSwap(String trcd, TreeNode nReq) {
        List<String> cmds = new ArrayList<String>();

        if (trcd.equals("303420")) {
            String text = nReq.get("addr") + nReq.get("value");
            String data = "";

            if (nReq.get("operator").equals("1")) {
                data = String.format("EF%02X57", text.length() / 2 + 1) + text;
            } else {
                data = String.format("EF%02X52", nReq.get("addr").length() / 2 + 1) + nReq.get("addr");
            }

            int nLen = data.length();
            int nPkt = nLen / 24 + (nLen % 24 > 0 ? 1 : 0);
            int i = 1;

            while (!data.isEmpty()) {
                String dataPacket = "";
                if (data.length() > 24) {
                    dataPacket = data.substring(0, 24);
                    data = data.substring(24);
                } else {
                    dataPacket = data;
                    data = "";
                }

                cmds.add(getCmds("E0", _packseq, nPkt, i++, dataPacket, false));
            }
        } else if (trcd.equals("303402")) {
            String data = String.format("EF%02X3F", 0x01);
            cmds.add(getCmds("E0", _packseq, 1, 1, data, false));
        }

        return cmds;
    }

    /**
     * Builds one E0 packet: total, index and chunk byte count, then the chunk, padded to 30
     * characters. A full 24-character chunk plus the 6-character header fills it exactly. The
     * checksum covers the plain frame and is appended after encryption when encode is true.
     */
    private String getCmds(String type, long seq, int np, int pkts, String data, boolean encode)
    {
        UtilsField.btkey(null);

        String dataPacket = String.format("%02X%02X%02X", np, pkts, data.length() / 2) + data + gsFill;
        dataPacket = dataPacket.substring(0, 0 + 30);

        // Stamps the sequence only on a pending swap request that has none yet.
        if (_swapreq != null && (_swapreq._seq == null || _swapreq._seq.isEmpty())) {
            _swapreq._seq = String.format("%02X", seq);
        }

        String text;
        if(encode) {
            text = String.format("FF12%s%02X%s", type, seq, dataPacket);
        } else {
            text = String.format("FF00%s%02X%s", type, seq, dataPacket);
        }
        LogManager.i("EXTRA_DATA BLE Send", text);
        char[] bs = Hex.hex2char(text);
        int csum = 0;
        for (char b : bs) {
            csum += b;
        }
        csum %= 0x100;

        if(encode) {
            String plaintext = String.format("%02X%s", seq, dataPacket);

            String key = btrand;
            SpUtil.getInstance().setBtKey(key);
            String md5 = AESEbcHelper.encrypt(plaintext);
            if (btmode < MODE_VALID) {
                text = String.format("FF11%s%s", type, md5);
            } else {
                text = String.format("FF12%s%s", type, md5);
            }
        } else {
            text = String.format("FF00%s%02X%s", type, seq, dataPacket);
        }

        text += String.format("%02X", csum);
        return text;
    }
}

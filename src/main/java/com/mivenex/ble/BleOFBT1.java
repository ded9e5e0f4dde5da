/*
 * Drives one family of Bluetooth LE devices: it builds hex command frames, sends them through
 * BluetoothControl, rebuilds incoming notifications into 40-character frames and routes each
 * decoded reply to the pending request or the status parser. A connection starts in MODE_GET_RAND,
 * and the periodic runThread tick keeps calling sendValid until a type "33" reply stores btrand
 * and switches btmode to MODE_VALID. sendCmd accepts requests only after that point. Frames are
 * AES-encrypted with the connection mask before validation and with btrand after it, and replies
 * are matched to the single pending _req by sequence number. Mode, random key and sequence counter
 * are static, so all instances share them.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * The frame layout used both ways is "FF", an encoding marker ("00" plain, "11" mask-encrypted,
 * "12" btrand-encrypted, "66" tid-encrypted), a two-digit type, a sequence byte, the payload and a
 * trailing check byte.
 */
public class BleOFBT1 extends IBleCmd {
    /**
     * Guards _req, which sendCmd sets and the onMessage branches read and clear.
     */
    private Lock _cmdlock = new ReentrantLock();
    /**
     * Taken only around sequence matching in the default reply branch of onMessage, always while
     * _cmdlock is already held.
     */
    private Lock _seqlock = new ReentrantLock();
    /**
     * btmode moves UNKNOWN on disconnect, GET_RAND on connect, SET_RAND when the device rejects
     * the password, and VALID after a type "33" reply.
     */
    final static int  MODE_UNKNOWN = 0;
    final static int  MODE_GET_RAND = 1;
    final static int  MODE_SET_RAND = 2;
    final static int  MODE_VALID = 3;
    String            _paswd;
    String            _setpaswd;
    String            _spaswd;
    CmdRequest        _req;
    String            _uuid;
    private Timer     _timer;
    private long      _stimer;
    String            buf;
    int               mlen = 0;
    int               _clrlock = 0;
    /**
     * When true, every frame from getCmd is encrypted except the explicitly plain "10" command.
     */
    public static boolean   btencode = true;
    /**
     * Shared by sendValid, which uses tryLock so overlapping ticks skip the attempt, and by clear.
     */
    private Lock      _lock = new ReentrantLock();
    /**
     * Counts only the ticks spent waiting for validation, so runThread tries validation on every
     * fourth such tick.
     */
    private int       _validseq = 0;
    static String     btfirm = "";
    static String     btrand = "";
    static String     btrandkey = "";
    static String     enbtfirm = "";
    static String     enbtrand = "";
    static int        btmode = 0;
    long              _stime;
    long              _thtime;

    /**
     * Sends a request only when the link is validated and connected; otherwise the request's _hb
     * handler is signalled and the request is dropped without sending.
     */
    public void sendCmd(CmdRequest req) {
        checkThread();
        if ((btmode != BleOFBT1.MODE_VALID) || !BluetoothControl.isConnected()) {
            if (req._hb != null) req._hb.sendEmptyMessage(0);
            _req = null;
            return;
        }
        _cmdlock.lock();
        try {
        _req = req;
        // Clearing _seq lets getCmd stamp it with the new sequence number, and onMessage later
        // compares that number to the reply's trsq.
        req._seq = "";
        String cmd = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();
        // Gives the request a fixed 5000 ms deadline from the send time; runThread checks it.
        _thtime = _stime + 5000L;
        // An empty string means getCmd has no mapping for the transaction code, so the caller gets
        // EC0179 and nothing is sent.
        if (cmd.isEmpty()) {
            TreeNode node = new TreeNode();
            UtilsField.setRetCode(node,"EC0179");
            CmdHelper.sendMessage(req._slot,0,node);
        } else {
            BluetoothControl.sendCfg(cmd);
        }
        } finally {
            _cmdlock.unlock();
        }
    }

    /**
     * Builds _paswd from the configured mode, and returns 0 in every case. Mode "01" uses "01"
     * plus the stored password. Mode "02" uses "02" plus the first 28 characters of the app key,
     * 30 characters in all. Mode "03" uses "03" plus 14 password characters plus the client MAC.
     * With any other mode, or when the needed value is empty, _paswd keeps its previous value.
     */
    int getkey()
    {
        String akey   = UtilsField.btkey();
        TreeNode cmdcfg = UtilsApp.gsAppCfg();
        // The client MAC is also kept in _uuid.
        _uuid = UtilsUUID.getClientBtMac();
        String mode = cmdcfg.get("application.btble.OF.mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()){
            if (!UtilsBt.getBlePaswd().isEmpty())
                _paswd = "01" + UtilsBt.getBlePaswd();
            else
                _paswd = "";
        }
        else if (mode.equals("02") && !akey.isEmpty())
            _paswd = "02" + akey.substring(0,28);
        else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty())
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        return 0;
    }

    /**
     * Runs only while btmode is GET_RAND or SET_RAND. It sends a type "33" frame with the best
     * credential it has, or asks the user for one.
     */
    public void sendValid() {
        if (btmode < BleOFBT1.MODE_VALID && btmode != BleOFBT1.MODE_UNKNOWN && _lock.tryLock()) {
            if (_paswd == null) {
                getkey();
            }
            // An empty _paswd is sent as the bare mode string. _paswd is then reset to null, so
            // the next attempt derives it again with getkey. onMessage recognises this case by
            // comparing _spaswd with the mode.
            if (_paswd != null) {
                if (_paswd.isEmpty()) {
                    TreeNode cmdcfg = UtilsApp.gsAppCfg();
                    String paswd = cmdcfg.get("application.btble.OF.mode");
                    BluetoothControl.sendCfg(getCmd("33", paswd, btencode));
                    _spaswd = paswd;
                    _paswd = null;
                } else {
                    BluetoothControl.sendCfg(getCmd("33", _spaswd=_paswd, btencode));
                }
            } else if (_clrlock == 0 && UtilsBt.getBlePaswd().isEmpty()) {
                _clrlock = 1;
                sendGetPaswd();
            }
            _lock.unlock();
        }
        checkThread();
    }

    /**
     * Shows a blocking password dialog on the UI thread of the top activity. Both buttons reset
     * _clrlock, so a later tick can prompt again.
     */
    public void sendGetPaswd() {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());

                builder.setTitle("密码错误,请重新输入连接密码" )
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling drops the link and clears both the stored password
                                // and _paswd.
                                BluetoothControl.disconnect();
                                UtilsBt.setPaswd("");
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = inputServer.getText().toString();
                        // Input shorter than 4 characters is rejected with an alert and is neither
                        // stored nor sent.
                        if (password.length() < 4) {
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(password);
                            getkey();
                            BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                        }
                        _clrlock = 0;
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * On connect, the mode is set first, so the checkThread tick and the later sendValid calls see
     * MODE_GET_RAND. getkey then prepares _paswd.
     */
    public void setConnect(boolean connect)
    {
        if (!connect) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = BleOFBT1.MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    /**
     * Accepts every frame; no check byte is verified on receive.
     */
    public boolean chkRsp(String msg){
        return true;
    }

    /**
     * Appends the hex chunk to buf, slides to the next frame header and dispatches once a full
     * 40-character frame is buffered. It returns true only when a frame was taken for processing.
     */
    public boolean onRecvice(String msg){
        if (mlen > 0 && (buf.substring(0, 2).equals("FF")) && (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12"))) {
            buf += msg;
        } else {
            buf += msg;
        }
        // drop leading data until a frame header is found
        while (buf.length() >= 6) {
            // A header is "FF" followed by "00", "11" or "12". Other data is dropped one byte (two
            // hex characters) at a time, but fewer than 6 characters are always kept.
            if (buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12"))) {
                break;
            }
            else {
                buf = buf.substring(2);
            }
        }
        // All frames are treated as 40 hex characters: a header of 6, 32 of sequence-plus-payload
        // or ciphertext, and 2 of check.
        if (buf.length() >= 2) {
            mlen = 40;
        }
        if (mlen > 0 && (buf.length() >= mlen)) {
            onMessage();
            return true;
        }
        return false;
    }

    /**
     * Merges a type "69" status payload into a copy of the device's last location and forwards it.
     * Any parse error is printed, and nothing is sent.
     */
    public void parserStatus(BtMsg msg)
    {
        TreeNode dev = UtilsField.curdev();
        TreeNode nlloc = new TreeNode();
        char   [] gsstatus = Hex.hex2char(msg.msg);
        String gsmol = "";
        String gsmst = "";
        String gpsol = "";
        String vst = "";
        // The status payload is needed from index 2 onward; payloads shorter than 10 characters
        // are ignored.
        if (dev == null || msg.msg.length() < 10) return;
        TreeNode lloc = dev.node("lloc");
        nlloc.copy(lloc);
        try {
            String vst2;
            vst  = nlloc.get("vst");
            // A missing or all-zero 16-character vst is replaced by a default, so its last six
            // characters can be kept.
            if (vst.length() != 16 || vst.equals("0000000000000000")) vst = "0000001000000000";
            vst2 = vst.substring(10);
            // The new vst is built from payload characters 2-8, then 10-12, then 8-10, followed by
            // the old vst tail: 6+2+2+6 = 16 characters.
            vst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst2;
            // parseVstStatus may overwrite these three fields, so they are saved here and restored
            // after the call.
            gsmol = nlloc.get("gsmol");
            gsmst = nlloc.get("gsmst");
            gpsol = nlloc.get("gpsol");
            nlloc.set("vst", vst);
            UtilsField.parseVstStatus( nlloc);
            nlloc.set("gsmol", gsmol);
            nlloc.set("gpsol", gpsol);
            nlloc.set("gsmst", gsmst);
            // FF marks a field as absent. The voltage byte is scaled by 10, so "0C" becomes 12*10
            // = 120. Speed, fuel and mileage are stored as their plain hex values.
            if (!msg.msg.substring(12, 14).equals("FF")) nlloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16)*10);
            if (!msg.msg.substring(14, 16).equals("FF")) nlloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
            if (!msg.msg.substring(16, 18).equals("FF")) nlloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
            if (!msg.msg.substring(18, 26).equals("FFFFFFFF")) nlloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));
            nlloc.set("tid", UtilsField.tid());
            UtilsField.parseVstStatus( nlloc);
            SendTcpStatus.onStatusBt(nlloc);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulls one frame from buf and acts on its type. "69" is status; "33" completes validation;
     * "30", "38", "10", "35" and the rest finish the pending request with return code 000000.
     * Types "10", "35" and the rest finish it only when the sequence matches.
     */
    public void onMessage(){
        BtMsg   msg = new BtMsg();
        TreeNode   node = new TreeNode();
        // The pending request is read once into a local before any lock is taken, and each branch
        // re-checks it for null.
        CmdRequest req = _req;
        if (!getResponse(msg)) return;
        // parseMsg returns true even after a caught index error, and leaves type and trcd null in
        // that case, so such frames stop here.
        if (msg.trcd == null || msg.type == null) return;
        if (msg.type.equals("69")) {
            parserStatus(msg);
        } else if (msg.type.equals("33")) {
            // The session key for later "12" frames is the reply's sequence byte plus its payload.
            // runThread keeps retrying validation until it is 32 characters.
            btrand = msg.trsq+msg.msg;
            btmode = BleOFBT1.MODE_VALID;
            UtilsField.updateBtSt();
            TreeNode cmdcfg = UtilsApp.gsAppCfg();
            // True only when the credential sent in the last "33" frame was the bare mode string.
            // The key is then derived again, and a 30-character result is written to the device
            // with type "30".
            if (cmdcfg.get("application.btble.OF.mode").equals(_spaswd)) {
                getkey();
                if (_paswd != null && _paswd.length() == 30) {
                    BluetoothControl.sendCfg(getCmd("30", _paswd, btencode));
                }
            }
        } else if (msg.type.equals("30")) {
            // _setpaswd was captured when the "303330" request was built, so the new password is
            // stored only after the device confirms it.
            UtilsBt.setPaswd(_setpaswd);
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (req != null) {
                if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                node.clear();
                UtilsField.setRetCode(node, "000000");
                CmdHelper.sendMessage(req._slot, 0, node);
                _req = null;
            }
            _cmdlock.unlock();

        } else if (msg.type.equals("38")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            if (req != null) {
                // A confirmed "303331" request marks the Bluetooth link idle until 60000 ms from
                // now.
                if (req._trcd.equals("303331"))
                    MyApplication.getInstance().setBtIdle(System.currentTimeMillis()+60000L);
                if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                node.clear();
                UtilsField.setRetCode(node, "000000");
                CmdHelper.sendMessage(req._slot, 0, node);
                _req = null;
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("10")) {
            UtilsDialog.hideWaiting();
            _cmdlock.lock();
            // Any type "10" reply resets both BLESend timestamps, matched or not.
            BLESend._tmunlock = System.currentTimeMillis();
            BLESend._tmlock   = System.currentTimeMillis();
            if (req != null && req._seq.equals(msg.trsq)) {
                if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                req._bleparm = "suc";
                req._bleparm = "suc";
                node.clear();
                MediaUtil.onCommand(req._trcd);
                UtilsField.setRetCode(node, "000000");
                // For "303320", payload characters 4-8 are returned as flag1. A later "303320"
                // request with operator "1" sends flag1 back to the device.
                if (req._trcd.equals("303320") && msg.msg.length() >= 4+8) {
                    node.set("flag1", msg.msg.substring(4,8));
                }
                CmdHelper.sendMessage(req._slot, 0, node);
                _req = null;
                UtilsDialog.hideWaiting();
            }
            _cmdlock.unlock();
        } else if (msg.type.equals("35")) {
            _cmdlock.lock();
            if (req != null) {
                // A null _seq, combined with a trcd of "35", finishes the request without
                // comparing sequence numbers.
                if (req._seq == null && msg.trcd.equals("35")) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(req._slot, 0, node);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                else if (req != null && req._seq.equals(msg.trsq)) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(req._slot, 0, node);
                    _req = null;
                    UtilsDialog.hideWaiting();
                } else {
                    UtilsDialog.hideWaiting();
                }
            }
            _cmdlock.unlock();
        } else {
            _cmdlock.lock();
            if (req != null) {
                _seqlock.lock();
                // Same pattern as "35", but the null-sequence shortcut applies to trcd "12". In
                // both cases MediaUtil is told which command succeeded.
                if (req._seq == null && msg.trcd.equals("12")) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(req._slot, 0, node);
                    MediaUtil.onCommand(req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                else if (req._seq.equals(msg.trsq)) {
                    if (req._hbs != null) req._hbs.sendEmptyMessage(0);
                    req._bleparm = "suc";
                    node.clear();
                    UtilsField.setRetCode(node, "000000");
                    CmdHelper.sendMessage(req._slot, 0, node);
                    MediaUtil.onCommand(req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _seqlock.unlock();
            }
            _cmdlock.unlock();
        }
    }

    /**
     * Removes the first mlen characters of buf and parses them. mlen is reset to 0 so onRecvice
     * sets the length again for the next frame.
     */
    public boolean getResponse (BtMsg msg){
        int len = buf.length();
        String msgs;
        if (len >= mlen){
            msgs = buf.substring(0,mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(msgs,msg);
        }
        return false;
    }

    /**
     * Fills msg from one frame and decrypts "11" or "12" payloads in place, so the field offsets
     * below are the same for plain and encrypted frames.
     */
    public boolean parseMsg(String msgs, BtMsg msg){
        if (msgs.length() < 6) return false;
        // These two exact frames from the device clear the stored password and move to
        // MODE_SET_RAND. The next sendValid then finds _paswd empty and falls back to the bare
        // mode string.
        if (msgs.equals("FF01010101010101010101010101010101010101")){
            UtilsBt.setPaswd("");
            _paswd = "";
            btmode = MODE_SET_RAND;
            return false;
        }
        if (msgs.equals("FF02020202020202020202020202020202020202")){
            UtilsBt.setPaswd("");
            _paswd = "";
            btmode = MODE_SET_RAND;
            return false;
        }
        if (chkRsp(msgs)) {
            try {
                msg.pack = msgs;
                if (btencode) {
                    String ms = msgs.substring(2,4);
                    // "11" frames are encrypted with the connection mask and "12" frames with
                    // btrand. Each key is loaded into SpUtil before decrypting, because
                    // AESEbcHelper takes its key from there.
                    if (ms.equals("11")) {
                        String moldat = msgs.substring(6, msgs.length()-2);
                        // The ciphertext between header and check must be whole 16-byte AES blocks
                        // (32 hex characters each). A 40-character frame carries exactly one
                        // block.
                        if (moldat.length() % 32 != 0) return false;
                        String mask = BluetoothControl.getMask();
                        SpUtil sput = SpUtil.getInstance();
                        sput.setBtKey(mask);
                        String msgdat = AESEbcHelper.decrypt(moldat);
                        msgs = msgs.substring(0, 6) + msgdat + msgs.substring(msgs.length()-2);
                    }
                    else if (ms.equals("12")) {
                        String moldat = msgs.substring(6, msgs.length()-2);
                        if (moldat.length() % 32 != 0) return false;
                        SpUtil sput = SpUtil.getInstance();
                        sput.setBtKey(btrand);
                        String msgdat = AESEbcHelper.decrypt(moldat);
                        msgs = msgs.substring(0, 6) + msgdat + msgs.substring(msgs.length()-2);
                    }
                    Log.e("lzhEXTRA_DATA decode", msg.pack);
                }
                // After decryption the layout is: type at 4-6, sequence at 6-8, payload from 8 up
                // to the final check byte. trcd always mirrors type.
                msg.type = msgs.substring(4,6);
                msg.trsq = msgs.substring(6,8);
                msg.msg = msgs.substring(8,msgs.length()-2);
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
     * Cancels any timer under the same lock sendValid uses, so an in-progress validation attempt
     * finishes first.
     */
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    public void checkThread() {
        runThread();
    }

    /**
     * Periodic tick. While connected and unvalidated it retries validation and reads RSSI. It also
     * expires the pending request.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected())
        {
            // The counter is incremented only while validation is pending (short-circuit).
            // sendValid therefore runs on pending ticks 4, 8, 12 and so on.
            if ((btmode < BleOFBT1.MODE_VALID || btrand.length() != 32) && (++_validseq % 4 == 0)) sendValid();
            // After validation the counter stops changing, so its parity at that moment decides
            // whether RSSI is read on every later tick or on none.
            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
        try {
            if (_req != null) {
                // A request expires at whichever comes first: 5000 ms after sendCmd, or its own
                // _expire less 3. Either way it is answered with EC0177 and cleared.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Sequence counter shared by getCmd and getCmdRs. It is pre-incremented and wraps after 255,
     * producing 1..255, then 0, 1 and so on.
     */
    static int gsSequence = 0;
    static int gsi = 0;
    /**
     * Padding used to bring every payload to exactly 30 hex characters.
     */
    final  String gsFill = "00000000000000000000000000000000";

    // The trailing check byte is the sum of the plain frame bytes modulo 256.
    public String getCmd(String code,String req, boolean bencode)
    {
        // Builds one outgoing frame. The check byte is always computed from the plain frame, even
        // when the body that is sent is encrypted.
        String pack, cmd, msg = "";
        char barr[];
        int check = 0;
        UtilsField.btkey(null);
        if (++gsSequence > 255) gsSequence = 0;
        // For example, "08000000" becomes "08000000" followed by 22 zeros. Longer payloads are
        // truncated to 30 characters.
        req = (req + gsFill).substring(0, 30);
        // Only a request whose _seq was cleared by sendCmd is stamped, so one request keeps the
        // number of its first frame. For example, sequence 10 is stamped as "0A".
        if (_req != null && _req._seq.isEmpty()) _req._seq = String.format("%02X", gsSequence);
        if (bencode) {
            if (btmode < MODE_VALID) {
                pack = String.format("%s11%s%02X%s", "FF", code, gsSequence, req);
            } else {
                pack = String.format("%s12%s%02X%s", "FF", code, gsSequence, req);
            }
        } else {
            pack = String.format("%s00%s%02X%s", "FF", code, gsSequence, req);
        }
        LogManager.i("send", code);
        barr = Hex.hex2char(pack);
        // The check sum comes from the plain "FF"+marker+code+sequence+payload frame, which is
        // 2+2+2+2+30 = 38 hex characters.
        for(char c : barr) check += c;
        check %= 256;
        // Sequence plus payload (32 hex characters) is encrypted as one unit, so the sequence is
        // hidden and the sent header is only "FF", the marker and the code.
        if (bencode) {
            msg = String.format("%02X%s", gsSequence, req);
            String moldat;
            // Before validation the connection mask is the key; after it, btrand is. This matches
            // the "11" or "12" marker that parseMsg uses to pick the key on receive.
            if (btmode < MODE_VALID) {
                moldat = BluetoothControl.getMask();
            } else {
                moldat = btrand;
            }
            SpUtil sput = SpUtil.getInstance();
            sput.setBtKey(moldat);
            String msgdat = AESEbcHelper.encrypt(msg);
            if (btmode < MODE_VALID) {
                pack = String.format("%s11%s%s", "FF", code, msgdat);
                cmd = String.format("%s%02X", pack, check);
            } else {
                pack = String.format("%s12%s%s", "FF", code, msgdat);
                cmd = String.format("%s%02X", pack, check);
            }
        } else {
            pack = String.format("%s00%s%02X%s", "FF", code, gsSequence, req);
            cmd = String.format("%s%02X", pack, check);
        }
        return cmd;
    }

    /**
     * Variant with marker "66". The req argument is replaced by the hex of tid plus "1234567",
     * padded and cut to 30 characters. The key is tid written twice.
     */
    public String getCmdRs(String code,String req, boolean bencode)
    {
        String pack, cmd, msg = "";
        char barr[];
        int check = 0;
        UtilsField.btkey(null);
        if (++gsSequence > 255) gsSequence = 0;
        req = Hex.encodeHexStr((UtilsField.tid()+"1234567").getBytes());
        req = (req + "0000000000000000000000000000").substring(0, 30);
        if (_req != null && _req._seq.isEmpty()) _req._seq = String.format("%02X", gsSequence);
        pack = String.format("%s66%s%02X%s", "FF", code, gsSequence, req);

        barr = Hex.hex2char(pack);
        for(char c : barr) check += c;
        check %= 256;
        msg = String.format("%02X%s", gsSequence, req);
        String moldat = UtilsField.tid();
        moldat = moldat + moldat;
        SpUtil sput = SpUtil.getInstance();
        sput.setBtKey(moldat);
        String msgdat = AESEbcHelper.encrypt(msg);
        pack = String.format("%s66%s%s", "FF", code, msgdat);
        cmd = String.format("%s%02X", pack, check);
        return cmd;
    }

    /**
     * The helpers below only choose a type code and a fixed payload for getCmd.
     */
    public String cmdTimer(){
        return getCmd("34","",btencode);
    }

    public String cmdValid() {
        return getCmd("33",_paswd,btencode);
    }

    public String cmdBeacon(String code) {
        return getCmd("39",code,btencode);
    }

    public String cmdLock(String code) {
        return getCmd("12",code,btencode);
    }

    public String cmdUnLock(String code) {
        return getCmd("12",code,btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("12","08000000",btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12","00080000",btencode);
    }

    /**
     * Builds a type "12" start frame. The command bytes are followed by a run time (request value
     * 303413, then config, otherwise "1E") and by config value 303410 in two hex digits. For
     * example, cmd "020000" with 303413=20 and 303410=5 gives "0200001405".
     */
    public String cmdStart(TreeNode node,String cmd) {
        String  stm = "1E";
        String  mtm = "1E";
        TreeNode   dev = UtilsField.curdev();
        try {
            // A positive request value wins and is written in hex, so 30 becomes "1E". Without a
            // current device, the default is used.
            if (node.getInt("303413") > 0) {
                stm = String.format("%02X", node.getInt("303413"));
            } else if (dev == null) {
                stm = "1E";
            } else {
                stm = DataHelper.getcfg("config.devcfg.303413");
                try {
                    stm = String.format("%02X", Integer.parseInt(stm));
                } catch (NumberFormatException e) {
                    // a non-numeric configured value is sent unchanged
                    mtm = stm;
                    throw e;
                }
            }
            // A configured "00" keeps the "1E" default.
            if (!stm.equals("00")) {
                mtm = stm;
            }
            stm = DataHelper.getcfg("config.devcfg.303410");
            stm = String.format("%02X", Integer.parseInt(stm));
            mtm += stm;
        } catch (Exception e) {
        }
        // If anything above throws, mtm keeps what it had so far, and the 303410 part is left out.
        return getCmd("12",cmd+mtm,btencode);

    }

    public String cmdStop(String cmd) {
        return getCmd("12",cmd,btencode);
    }

    public String cmdPainc() {
        return getCmd("12","00000100",btencode);
    }

    /**
     * Only MODE_VALID counts as valid; any mode other than UNKNOWN counts as connected.
     */
    public boolean isValid() {
        return (btmode == BleOFBT1.MODE_VALID);
    }

    public boolean isConnect() {
        return (btmode == BleOFBT1.MODE_UNKNOWN) ? false : true;
    }

    public String getValid() {
        return cmdValid();
    }

    /**
     * Maps a transaction code to its frame. Codes with a "mode" or "operator" parameter choose
     * between two payloads, and an unmapped code yields "", which sendCmd reports as EC0179.
     */
    public String getCmd (String trcd, TreeNode req){
        TreeNode   param = req;
        if (trcd.equals("303130")){
            return cmdTrunkOpen();
        }
        if (trcd.equals("303131")){
            return cmdTrunkClose();
        }
        if (trcd.equals("303096")){
            if (param.get("mode").equals("1"))
                return getCmd("12","02000000",btencode);
            else
                return getCmd("12","00020000",btencode);
        }
        if (trcd.equals("303124")){
            return cmdStop("00002000");
        }
        if (trcd.equals("303125")){
            return cmdStop("00020000");
        }
        if (trcd.equals("303126")){
            return cmdStop("00030000");
        }
        if (trcd.equals("303127")){
            return cmdStop("00070000");
        }
        if (trcd.equals("303120")){
            return cmdStart(param,"020000");
        }
        if (trcd.equals("303121")){
            return cmdStart(param,"030000");
        }
        if (trcd.equals("303122")){
            return cmdStart(param,"070000");
        }
        if (trcd.equals("303101")) {
            return cmdPainc();
        }
        if (trcd.equals("303103")) {
            return cmdLock("00004000");
        }
        if (trcd.equals("303098")) {
            if (param.get("mode").equals("1"))
                return cmdLock("00010000");
            else
                return cmdUnLock("01000000");
        }
        if (trcd.equals("303110")) {
            return cmdLock("00010000");
        }
        if (trcd.equals("303111")) {
            return cmdLock("00050000");
        }
        if (trcd.equals("303115")) {
            return cmdUnLock("01000000");
        }
        if (trcd.equals("303116")) {
            return cmdUnLock("05000000");
        }
        if (trcd.equals("303112")) {
            return cmdBeacon("01000000");
        }
        if (trcd.equals("303117")) {
            return cmdBeacon("00000000");
        }
        if (trcd.equals("303132")) {
            return cmdLock("00040000");
        }
        if (trcd.equals("303133")) {
            return cmdLock("04000000");
        }
        if (trcd.equals("303143")) {
            return cmdLock("200000");
        }
        if (trcd.equals("303144")) {
            return cmdLock("002000");
        }
        // Payload is the mode string, the first 14 characters of the new password and the client
        // MAC. The password is kept in _setpaswd until the "30" reply confirms it.
        if (trcd.equals("303330")) {
            TreeNode cmdcfg = UtilsApp.gsAppCfg();
            String   cmdne  = UtilsUUID.getClientBtMac();
            String   cmd;
            cmd = cmdcfg.get("application.btble.OF.mode");
            _setpaswd = param.get("paswd");
            cmd += _setpaswd.substring(0,14)+cmdne;
            return getCmd("30", cmd,btencode);
        }
        // Payload is "01", idx as two decimal digits, the hex of the first three bytes of pname
        // padded with "000000", and the first 14 characters of paswd.
        if (trcd.equals("303331")) {
            String   cmd;
            cmd = "01"+String.format("%02d", param.getInt("idx"));
            cmd += Hex.bytesToHexString((param.get("pname")+"000000").getBytes()).substring(0,6);
            cmd += param.get("paswd").substring(0,14);
            return getCmd("38", cmd,btencode);
        }
        if (trcd.equals("303332")) {
            String   cmd;
            cmd = "02"+String.format("%02d", param.getInt("idx"));
            return getCmd("38", cmd,btencode);
        }
        if (trcd.equals("303333")) {
            String   cmd;
            cmd = "0300";
            return getCmd("38", cmd,btencode);
        }
        // Operator "1" sends "0006" plus flag1 as encrypted type "11". Any other operator sends
        // "00" as type "10", always in plain form.
        if (trcd.equals("303320")) {
            String   cmd;
            if (param.get("operator").equals("1"))
                cmd = String.format("0006%s", param.get("flag1"));
            else
                cmd = String.format("00");
            if (param.get("operator").equals("1"))
                return getCmd("11", cmd, btencode);
            else
                return getCmd("10", cmd, false);
        }
        // The "0400" argument is replaced inside getCmdRs.
        if (trcd.equals("303339")) {
            return getCmdRs("38","0400",btencode);
        }
        return "";

    }

    /**
     * These protocol hooks have no work to do for this device and return 0.
     */
    public int  bleShake () {return 0;}
    public int  bleLock  () {return 0;}
    public int  bleUnLock() {return 0;}
    
    /**
     * Firmware update is a no-op for this device.
     */
    public void initFrimUpdate(OnBleMsg msg, int len) {};
    public void sendFirm(String msg) {};
    public void sendFirmCheck(String msg) {};
    public void sendFirmUpdate(String msg) {};
    public void sendFirmInfo(String msg) {};

}

/*
 * Implements the Bluetooth LE command protocol for one device family. It turns app command codes
 * into fixed 40-hex-character frames, encrypts them with AESEbcHelper, reassembles and decrypts
 * incoming notifications, and completes the pending CmdRequest when the matching reply arrives. A
 * session moves through btmode: unknown, then get-random on connect, then valid once a type 33
 * reply supplies the device random that keys later frames. A periodic checkThread tick drives
 * revalidation, distance reports, RSSI reads and request timeouts. btmode, btrand and the sequence
 * counter are static, so all instances share them, and the pending request _req is mostly read and
 * cleared under _cmdlock.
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
import com.mivenex.Utils.Password;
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

public class BleOF301 extends IBleCmd {
    /**
     * Client Bluetooth MAC, refreshed by getkey each time the key is rebuilt.
     */
    String _uuid;
    /**
     * Credential sent in type 33 and type 30 frames: a two-character mode prefix followed by
     * mode-specific content. Empty means no credential is known, and sendValid then prompts the
     * user.
     */
    String _paswd;
    /**
     * Credential recorded by setkeyDef; clearPaswd compares _paswd against it to choose between
     * its two recovery paths.
     */
    String _defpaswd;
    /**
     * New password taken from a 303330 request. It is written to UtilsBt only when the device's
     * type 30 reply arrives, so a failed change leaves the stored password untouched.
     */
    String _setpaswd;
    char   _spaswd;
    int    _init;
    /**
     * Set to 1 while the password dialog is showing, so repeated validation ticks do not open a
     * second dialog; both dialog buttons reset it to 0.
     */
    int    _clrlock;
    /**
     * buf collects received hex text that has not yet been parsed. mlen is the expected frame
     * length in hex characters, and 0 means no frame header has been found yet.
     */
    String  buf;
    int     mlen;

    /**
     * The mode values are ordered, and checks such as btmode < MODE_VALID depend on that order, so
     * new modes must keep MODE_VALID as the highest.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * These are static, so every instance and every connection shares one session state until
     * setConnect(false) resets btmode.
     */
    static int btmode = 0;
    /**
     * Device random from the type 33 reply: the 2-character sequence plus the 30-character
     * payload, 32 hex characters in all. It becomes the AES key once the session is valid, and
     * runThread revalidates whenever its length is not 32.
     */
    static String btrand = "";
    static String btrandkey = "";
    static String btfirm = "";

    static String enbtrand = "";
    static String enbtfirm = "";

    /**
     * Zero padding appended to a command's data before the body is cut to exactly 30 hex
     * characters.
     */
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Frame sequence number shared by all outgoing frames. It wraps from 255 back to 0 so it
     * always fits in two hex digits.
     */
    static int gsSequence;
    static int gsi;

    /**
     * When true, frames built with send=true are encrypted (types FF11/FF12); otherwise they go
     * out as plain FF00 frames.
     */
    public static  boolean btencode = true;

    /**
     * _cmdlock serializes access to _req between sendCmd and the reply handlers. _seqlock is
     * additionally held while the default reply branch matches sequence numbers.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    /**
     * tryLock on this in sendValid keeps overlapping ticks from sending two validation frames at
     * once; clear() also uses it to cancel the timer.
     */
    private Lock _lock;
    /**
     * Tick counter incremented on each runThread call while connected; its remainders spread
     * periodic work across ticks.
     */
    private int _validseq;

    /**
     * Request awaiting a reply, or null. _thtime is its hard deadline, 5000 ms after sending,
     * which runThread enforces.
     */
    CmdRequest _req;
    CmdRequest _qreq;
    long _thtime;
    /**
     * Static time until which new 303-prefixed commands are refused with "-", set in getCmdMake
     * from the command's configured duration.
     */
    static long _tcmdlock;

    /**
     * Starts with no credential, no frame in progress and the validation counter at zero; buf is
     * not set here.
     */
    public BleOF301() {
        mlen = 0;
        _defpaswd = "";
        _paswd = "";
        _uuid = "";
        _clrlock = 0;
        _qreq = new CmdRequest();
        _lock = new ReentrantLock();
        _validseq = 0;
    }

    @Override
    public void sendCmd(CmdRequest request) {
        // Runs one housekeeping tick first, so pending timeouts and revalidation are handled
        // before a new request replaces _req.
        checkThread();

        String cmd;

        // Commands go out only on a validated, connected link. Otherwise the caller's _hb handler
        // is signalled at once and nothing is sent.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            try {
            _req = request;
            // Clearing the sequence lets getCmd stamp this request with the sequence number of the
            // frame it builds, which reply handlers later compare with the reply's trsq.
            _req._seq = "";
            cmd = getCmd(request._trcd, request._keys);
            _stime = System.currentTimeMillis();
            // Hard reply deadline: runThread reports EC0177 if no reply has cleared _req after 5
            // seconds.
            _thtime = _stime + 5000;

            // "-" means getCmd refused the command because a previous 303 command's lock window is
            // still open.
            if (cmd.equals("-")) {
                TreeNode l = new TreeNode();

                l.clear();
                UtilsField.setRetCode(l, "EC0100");
                CmdHelper.sendMessage(request._slot, 0, l);
            } else if (cmd.isEmpty()) {
                TreeNode l = new TreeNode();

                l.clear();
                UtilsField.setRetCode(l, "EC0179");
                CmdHelper.sendMessage(request._slot, 0, l);
            } else if (cmd.equals("tcp")) {
                // nothing is sent over BLE
            } else {
                BluetoothControl.sendCfg_3(cmd);
            }
            } finally {
                _cmdlock.unlock();
            }
        } else {
            if (request._hb != null)
                request._hb.sendEmptyMessage(0);
            _req = null;
        }
    }

    /**
     * Builds _paswd from the link mode in bleCfg. Mode 01 uses "01" plus the stored BLE password.
     * Mode 02 uses "02" plus the first 28 characters of the terminal's btkey. Mode 03 uses "03"
     * plus the first 14 password characters plus the client MAC. With any other mode, or an empty
     * BLE password in mode 01 or 03, _paswd is left as it was. It always returns 0.
     */
    int getkey() {
        String btkey = UtilsField.btkey(UtilsField.tid());

        // With no btkey for the terminal, the fallback is "02" plus the stored password from
        // UtilsBt. Mode 02 then takes 28 characters of it, so a shorter value makes substring
        // throw.
        if (btkey.isEmpty())
            btkey = "02" + UtilsBt.getPaswd("000000");
        _uuid = UtilsUUID.getClientBtMac();
        String mode = BluetoothControl.bleCfg().get("mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "01"+UtilsBt.getBlePaswd();
            if (_paswd.equals("01"))
                _paswd = "";
        } else if (mode.equals("02")) {
            _paswd = "02" + btkey.substring(0, 28);
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "03"+UtilsBt.getBlePaswd().substring(0,14)+UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * Resets _paswd to the mode's default credential and records it in _defpaswd. Modes 01 and 03
     * default to empty, which makes the next sendValid prompt; mode 02 uses "02" plus the stored
     * password. It always returns true.
     */
    boolean setkeyDef() {
        String btkey = UtilsField.btkey(UtilsField.tid());
        String mode = BluetoothControl.bleCfg().get("mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "";
        } else if (mode.equals("02") && !btkey.isEmpty()) {
            _paswd = "02"+UtilsBt.getPaswd("000000");
            if (_paswd.equals("02"))
                _paswd = "";
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "";
        }
        _defpaswd = _paswd;
        return true;
    }

    /**
     * Runs after validation succeeds. If the current credential is still the plain "02" form of
     * the stored password, it rebuilds the key from the current mode; if the rebuilt key differs,
     * it is pushed to the device in a type 30 frame.
     */
    boolean checkPaswd() {
        if (_paswd == null)
            return false;
        if (_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
            getkey();
            if (!_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
                String cmd = getCmd("30", _paswd, btencode);

                BluetoothControl.sendCfg(cmd);
            }
        }
        return true;
    }

    @Override
    public void sendValid() {
        // Only the get-random and set-random modes need validation; the unknown mode means no
        // connection and the valid mode needs none.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            if (_lock.tryLock()) {
                // Try to build a credential before giving up; a second empty check decides whether
                // the user must be asked.
                if (_paswd == null || _paswd.isEmpty()) {
                    getkey();
                }
                if (_paswd == null || _paswd.isEmpty()) {
                    // _clrlock ensures only one dialog is opened while the user has not answered.
                    if (_clrlock == 0) {
                        _clrlock = 1;
                        sendGetPaswd();
                    }
                } else {
                    // Type 33 frame carrying the credential. The device answers with a type 33
                    // reply whose payload becomes btrand.
                    String cmd = getCmd("33", _paswd, btencode);

                    BluetoothControl.sendCfg(cmd);
                }
                // Unlock happens only on the path where tryLock succeeded. A RuntimeException in
                // getkey or getCmd would leave the lock held.
                _lock.unlock();
            }
        }
    }

    /**
     * Shows a modal password dialog on the top activity's UI thread. Cancel disconnects and
     * forgets the password. Connect stores the entry, rebuilds the key and retries validation.
     * Both paths clear _clrlock so a later failure can prompt again.
     */
    public void sendGetPaswd()
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
                                UtilsBt.setPaswd("");
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String paswd = inputServer.getText().toString();

                        // Entries shorter than 4 characters are rejected and nothing is sent;
                        // validation continues on later ticks, which may open the dialog again.
                        if (paswd.length()<4) {
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(paswd);
                            getkey();
                            String cmd = getCmd("33", _paswd, btencode);

                            BluetoothControl.sendCfg(cmd);
                        }
                        _clrlock = 0;
                    }
                });
                // Not cancelable, so the user must choose one of the two buttons and _clrlock is
                // always reset.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    @Override
    public void setConnect(boolean con) {
        if (!con) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    @Override
    public boolean onRecvice(String value) {
        // With a frame already in progress, the new chunk is only appended, and no
        // resynchronisation happens until that frame is consumed.
        if (mlen > 0 && buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") ||
                buf.substring(2, 4).equals("01") ||
                buf.substring(2, 4).equals("02") ||
                buf.substring(2, 4).equals("11") ||
                buf.substring(2, 4).equals("12"))) {
            buf += value;
        } else {
            buf += value;
            while (buf.length() >= 6) {
                if (buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") ||
                        buf.substring(2, 4).equals("01") ||
                        buf.substring(2, 4).equals("02") ||
                        buf.substring(2, 4).equals("11") ||
                        buf.substring(2, 4).equals("12")))
                    break;
                buf = buf.substring(2);
            }
            // mlen is set even when no valid header was found and buf still holds junk; in that
            // case getResponse hands those characters to parseMsg.
            if (buf.length() >= 2) {
                mlen = 40;
            }
        }

        // Frames that arrive together leave their extra characters in buf after getResponse. Only
        // one frame is handled per call, and the rest waits for the next chunk.
        if (mlen > 0 && buf.length()>=mlen) {
            onMessage();

            return true;
        }
        return false;
    }

    /**
     * Turns a type 69 status payload into device fields on a copy of the current device's "lloc"
     * node and forwards it with SendTcpStatus.onStatusBt. Payloads shorter than 10 hex characters
     * are ignored.
     */
    public void parserStatus(IBleCmd.BtMsg msg) {
        TreeNode l = UtilsField.curdev();
        TreeNode l1 = new TreeNode();
        char[] bst = Hex.hex2char(msg.msg);

        if (l != null) {
            if (msg.msg.length() >= 10) {
                l1.copy(l.node("lloc"));

                try {
                    char st0 = bst[0];
                    String vst = l1.get("vst");
                    // A missing or all-zero previous vst is replaced by a fixed default, so the
                    // tail kept below always has 6 characters.
                    if (vst.length()!=16 || vst.equals("0000000000000000"))
                        vst = "0000001000000000";
                    // New vst is 16 characters: payload characters 2–8, then 10–12 and 8–10 in
                    // swapped order, then the last 6 characters of the previous vst. For example,
                    // payload "00AABBCC1122…" gives "AABBCC" + "22" + "11" + old tail.
                    l1.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10,12) + msg.msg.substring(8,10) + vst.substring(10));
                    // parseVstStatus recomputes the GSM and GPS fields, so their earlier values
                    // are saved here and restored afterwards, keeping the Bluetooth status from
                    // overwriting them.
                    String gls = l1.get("gsmol");
                    String gss = l1.get("gsmst");
                    String gps = l1.get("gpsol");
                    UtilsField.parseVstStatus(l1);
                    l1.set("gsmol", gls);
                    l1.set("gpsol", gps);
                    l1.set("gsmst", gss);
                    // The value FF (or FFFFFFFF for mileage) means the device did not report that
                    // field, so the previous value is kept.
                    if (!msg.msg.substring(12,14).equals("FF"))
                    {
                        l1.set("volt", "" + Integer.parseInt(msg.msg.substring(12,14), 16));
                        l1.set("fmvolt", UtilsField.getStVoltStr(l1));
                    }
                    if (!msg.msg.substring(14,16).equals("FF"))
                        l1.set("speed", "" + Integer.parseInt(msg.msg.substring(14,16), 16));
                    if (!msg.msg.substring(16,18).equals("FF"))
                        l1.set("fuel", "" + Integer.parseInt(msg.msg.substring(16,18), 16));
                    if (!msg.msg.substring(18,26).equals("FFFFFFFF"))
                        l1.set("mileage", "" + Integer.parseInt(msg.msg.substring(18,26), 16));
                    if (!msg.msg.substring(26,28).equals("FF"))
                    {
                        l1.set("temp", "" + Integer.parseInt(msg.msg.substring(26,28), 16));
                        l1.set("fmtmp", UtilsField.getStTempStr(l1));
                    }

                    l1.set("tid", UtilsField.tid());
                    UtilsField.parseVstStatus(l1);

                    SendTcpStatus.onStatusBt(l1);
                } catch(NullPointerException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes one frame from buf and dispatches on its type. Status frames update the device, a
     * type 33 reply completes validation, and the other types complete _req with code 000000
     * through CmdHelper.sendMessage. Types 10, 11 and 14 require the reply's sequence to equal the
     * request's, and a mismatch leaves the request pending until runThread times it out.
     */
    public void onMessage() {
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
        TreeNode ls = new TreeNode();
        // The pending request is captured before locking, and several branches test this copy but
        // then use _req. This assumes no other thread replaces _req between the two reads.
        CmdRequest l = _req;

        if (getResponse(msg)) {
            if (msg.trcd == null || msg.type == null)
                return;
            if (msg.type.equals("69")) {
                // 状态上传
                parserStatus(msg);
            } else if (msg.type.equals("33")) {
                // The 2-character sequence plus the 30-character payload give the 32-character key
                // used for later FF12 frames.
                btrand = msg.trsq + msg.msg; // 保存随机数
                btmode = MODE_VALID;
                UtilsField.updateBtSt();
                // Validation is done, so a credential still in its default form is replaced on the
                // device now.
                checkPaswd();
            } else if (msg.type.equals("30")) {
                // 修改密码返回
                if (_setpaswd != null)
                    UtilsBt.setPaswd(_setpaswd);
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (l != null) {
                    if (l._hbs != null) {
                        l._hbs.sendEmptyMessage(0);
                    }
                    l._bleparm = "suc";
                    ls.clear();
                    UtilsField.setRetCode(ls, "000000");
                    CmdHelper.sendMessage(l._slot, 0, ls);
                    _req = null;
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("38")) {
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (l != null) {
                    // After adding a password entry (303331), MyApplication is told the link is
                    // busy until 60 seconds from now.
                    if (l._trcd.equals("303331"))
                        MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
                    if (l._hbs != null) {
                        l._hbs.sendEmptyMessage(0);
                    }
                    l._bleparm = "suc";
                    ls.clear();
                    UtilsField.setRetCode(ls, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, ls);
                    _req = null;
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("39")) {
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                // These replies reset both lock-timing stamps in BLESend to now.
                BLESend._tmunlock = System.currentTimeMillis();
                BLESend._tmlock = System.currentTimeMillis();
                if (l != null) {
                    if (l._hbs != null) {
                        l._hbs.sendEmptyMessage(0);
                    }
                    l._bleparm = "suc";
                    ls.clear();
                    UtilsField.setRetCode(ls, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, ls);
                    _req = null;
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("10")) {
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (l != null && l._seq.equals(msg.trsq)) {
                    if (l._hbs != null) {
                        l._hbs.sendEmptyMessage(0);
                    }
                    _req._bleparm = "suc";
                    ls.clear();
                    MediaUtil.onCommand(_req._trcd);
                    UtilsField.setRetCode(ls, "000000");
                    if (l._trcd.equals("303320")) {
                        // For 303320 the reply returns flag data at payload characters 4–8, passed
                        // back to the caller only when the payload has at least 12 characters.
                        if (msg.msg.length()>=12) {
                            ls.set("flag1", msg.msg.substring(4, 8));
                        }
                    }
                    CmdHelper.sendMessage(_req._slot, 0, ls);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("11")) {
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (l != null && l._seq.equals(msg.trsq)) {
                    // 发送命令返回
                    if (l._hbs != null) {
                        l._hbs.sendEmptyMessage(0);
                    }
                    _req._bleparm = "suc";
                    ls.clear();
                    MediaUtil.onCommand(_req._trcd);
                    UtilsField.setRetCode(ls, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, ls);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("14")) {
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                BLESend._tmunlock = System.currentTimeMillis();
                BLESend._tmlock = System.currentTimeMillis();
                if (l != null && l._seq.equals(msg.trsq)) {
                    if (l._hbs != null) {
                        l._hbs.sendEmptyMessage(0);
                    }

                    // Settings changed on the device are also saved to local config, but only
                    // after the device confirms them.
                    if (l._trcd.equals("303437")) {
                        DataHelper.setcfg("config.setting.rev2", l._keys.get("303437"));
                    }
                    if (l._trcd.equals("303409")) {
                        DataHelper.setcfg("config.setting.rev3", l._keys.get("303409"));
                    }
                    _req._bleparm = "suc";
                    _req._bleparm = "suc";
                    ls.clear();
                    MediaUtil.onCommand(_req._trcd);
                    UtilsField.setRetCode(ls, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, ls);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("35")) {
                _cmdlock.lock();
                if (_req != null) {
                    // A type 35 reply completes the request when _req._seq is null or when the
                    // sequences match. sendCmd always sets _seq to "" and getCmd fills it in, so
                    // requests sent through sendCmd reach the sequence comparison.
                    if (_req._seq == null && msg.trcd.equals("35")) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        ls.clear();
                        UtilsField.setRetCode(ls, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ls);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        ls.clear();
                        UtilsField.setRetCode(ls, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ls);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else {
                        UtilsDialog.hideWaiting();
                    }
                }
                _cmdlock.unlock();
            } else {
                _cmdlock.lock();
                if (_req != null) {
                    _seqlock.lock();
                    // For the default branch, a reply whose type is 12 completes any request that
                    // has a sequence, even if the numbers differ; other types must match the
                    // sequence.
                    if (_req._seq != null && msg.trcd.equals("12")) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        ls.clear();
                        MediaUtil.onCommand(_req._trcd);
                        UtilsField.setRetCode(ls, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ls);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        ls.clear();
                        MediaUtil.onCommand(_req._trcd);
                        UtilsField.setRetCode(ls, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ls);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                _cmdlock.unlock();
            }
        }
    }

    @Override
    public boolean getResponse(IBleCmd.BtMsg msg) {
        if (buf.length() >= mlen) {
            String t = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(t, msg);
        }
        return false;
    }

    /**
     * Called when the device sends a reject frame. If the current credential is the default one, a
     * reset frame built by getCmdRs is sent. Otherwise the stored password is reset, the default
     * credential is restored and the mode becomes set-random, so the next validation retries with
     * the default.
     */
    public void clearPaswd()
    {
        if (!_defpaswd.isEmpty() && _defpaswd.equals(_paswd)) {
            String cmd = getCmdRs("38", "0400", btencode);
            BluetoothControl.sendCfg(cmd);
        } else
        {
            UtilsBt.setPaswd("000000");
            setkeyDef();
            btmode = MODE_SET_RAND;
        }
    }

    public boolean chkRsp(String msg)
    {
        return true;
    }

    /**
     * Splits a 40-character frame into type, sequence and payload, decrypting the body first when
     * needed. Frames starting with ten repetitions of FF01-style bytes are rejects that call
     * clearPaswd and return false. Index exceptions are caught and logged, and the method still
     * returns true with bm fields possibly left null, which onMessage then ignores.
     */
    public boolean parseMsg(String msg, IBleCmd.BtMsg bm) {
        if (msg.length() < 6)
            return false;
        if (msg.length()>=20) {
            if (msg.startsWith("FF010101010101010101")) {
                clearPaswd();
                return false;
            }
            if (msg.startsWith("FF020202020202020202")) {
                clearPaswd();
                return false;
            }
        }
        if (chkRsp(msg)) {
            try {
                bm.pack = msg;

                if (btencode) {
                    // The second byte selects the key: 11 uses the link mask from
                    // BluetoothControl, 12 uses btrand, and 00 frames are plain. Encrypted bodies
                    // must be whole 16-byte blocks; a 40-character frame has 32 between the
                    // 6-character header and the 2-character checksum.
                    String fm = msg.substring(2,4);
                    if (fm.equals("11")) {
                        String tmps = msg.substring(6,msg.length()-2);
                        if (tmps.length()%32!=0) {
                            return false;
                        }

                        String ks  = BluetoothControl.getMask();
                        // AESEbcHelper takes its key from SpUtil, so the key must be stored before
                        // every encrypt or decrypt call.
                        SpUtil.getInstance().setBtKey(ks);
                        String tm = AESEbcHelper.decrypt(tmps);
                        msg = msg.substring(0, 6) + tm + msg.substring(msg.length() - 2);
                    } else if (fm.equals("12")) {
                        String tmps = msg.substring(6,msg.length()-2);
                        if (tmps.length()%32!=0) {
                            return false;
                        }

                        SpUtil.getInstance().setBtKey(btrand);
                        String tm = AESEbcHelper.decrypt(tmps);
                        msg = msg.substring(0, 6) + tm + msg.substring(msg.length() - 2);
                    }
                    Log.e("lzhEXTRA_DATA decode", msg.substring(0, 6));
                }
                // In the decoded frame, the type is at 4–6, the sequence at 6–8 and the payload
                // runs up to the checksum. trcd is simply a copy of the type.
                bm.type = msg.substring(4,6);
                bm.trsq = msg.substring(6, 8);
                bm.msg = msg.substring(8, msg.length() - 2);
                bm.trcd = bm.type;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return true;
    }

    long    _stime;
    private long    _stimer;

    /**
     * Sends the current iBeacon distance as a plain type 34 frame, but only on a validated link.
     */
    private void sendDis() {
        if (btmode == MODE_VALID) {
            String cmdt = cmdTimer();

            BluetoothControl.sendCfg(cmdt);
        }
    }

    private Timer _timer;

    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread() {
        runThread();
    }

    /**
     * One housekeeping tick, synchronized so concurrent callers run it one at a time. With the
     * counter at 8, for example, an unvalidated link resends validation (8 % 4 = 0) and RSSI is
     * read (8 % 2 = 0); a validated link sends distance every 6th tick instead.
     */
    private synchronized void runThread() {
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            _validseq++;

            if (btmode < MODE_VALID || btrand.length()!=32) {
                if ((_validseq % 4) == 0)
                    sendValid();
            } else {
                if ((_validseq % 6) == 0)
                    sendDis();
            }

            if ((_validseq % 2) == 0)
                BluetoothControl.onReadRemoteRssi();
            Log.i("_validseq", ""+_validseq);
        }

        try {
            if (_req != null) {
                // A request past the 5-second send deadline is answered with EC0177. One that is
                // only past its own _expire minus 3 is dropped without a response.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Builds one frame. Body = data padded and cut to 30 hex characters; e.g. data "0400" gives
     * "0400" plus 26 zeros. The plain frame is FF, mode (00/11/12), type, sequence and body, 38
     * characters, followed by a checksum of its byte sum mod 256. When send is true, sequence plus
     * body (32 characters) is encrypted and replaces them, so both forms stay 40 characters.
     */
    public String getCmd(String type, String data, boolean send)
    {
        UtilsField.btkey(null);
        String body;
        String cmds;
        String scmd;
        int ch = 0;

        gsSequence++;
        if (gsSequence > 255)
            gsSequence = 0;
        body = (data + gsFill).substring(0, 30);

        // Stamps the pending request with this frame's sequence the first time; the reply handlers
        // match on it.
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }

        if (send) {
            if (btmode < MODE_VALID)
                cmds = String.format("FF11%s%02X%s", type, gsSequence, body);
            else
                cmds = String.format("FF12%s%02X%s", type, gsSequence, body);
        } else
            cmds = String.format("FF00%s%02X%s", type, gsSequence, body);

        LogManager.i("send", type);

        // The checksum is always computed over the plaintext frame, even when the sent frame
        // carries ciphertext.
        for(char a: Hex.hex2char(cmds)) {
            ch = ch + a;
        }
        ch = ch % 256;

        if (send) {
            String cmd = String.format("%02X%s", gsSequence, body);

            // before validation the link mask is the key, afterwards the device random
            String ks = btmode < MODE_VALID ? BluetoothControl.getMask() : btrand;

            SpUtil.getInstance().setBtKey(ks);
            String tm = AESEbcHelper.encrypt(cmd);
            if (btmode < MODE_VALID)
                scmd = String.format("FF11%s%s", type, tm);
            else
                scmd = String.format("FF12%s%s", type, tm);
        } else {
            scmd = String.format("FF00%s%02X%s", type, gsSequence, body);
        }

        return String.format("%s%02X", scmd,ch);
    }

    /**
     * Builds the type 66 reset frame used after a reject. Its body is the hex of the terminal id
     * followed by a fixed suffix, padded to 30 characters, and it is encrypted with a key made
     * from the terminal id repeated three times, cut to 32 hex characters. The data parameter does
     * not affect the frame.
     */
    public String getCmdRs(String type, String data, boolean send)
    {
        UtilsField.btkey(null);
        String cmds;
        String scmd;
        int ch = 0;

        gsSequence++;
        if (gsSequence > 255)
            gsSequence = 0;
        cmds = (Hex.encodeHexStr((UtilsField.tid()+"1234567").getBytes())+"0000000000000000000000000000").substring(0, 30);
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }

        cmds = String.format("FF66%s%02X%s", type, gsSequence, cmds);
        for(char a: Hex.hex2char(cmds)) {
            ch = ch + a;
        }
        ch = ch % 256;

        // cmds.substring(8) skips FF66, the type and the sequence, so cmd is the sequence plus the
        // 30-character body: 32 characters, one AES block.
        String cmd = String.format("%02X", gsSequence) + cmds.substring(8);

        String ks = Hex.bytesToHex((UtilsField.tid()+UtilsField.tid()+UtilsField.tid()).getBytes()).substring(0, 32);

        SpUtil.getInstance().setBtKey(ks);
        String tm = AESEbcHelper.encrypt(cmd);
        // Only FF66 and the type remain in clear; the checksum again covers the plaintext frame.
        scmd = cmds.substring(0,6) + tm;

        return String.format("%s%02X", scmd,ch);
    }

    public String cmdTimer() {
        String cmd;

        // Distance is formatted as two hex digits, so values above 255 make the body longer;
        // getCmd still cuts it to 30 characters.
        cmd = String.format("%02X", UtilsApp.gsIbeacon().getDis());
        cmd = getCmd("34", cmd, false);
        return cmd;
    }

    public String cmdValid() {
        String cmd;

        cmd = getCmd("33", _paswd, btencode);
        return cmd;
    }

    public String cmdBeacon(String msg) {
        String cmd;

        cmd = getCmd("39", msg, btencode);
        return cmd;
    }

    /**
     * Builds a type 1A start frame. Two bytes come from device config, decimal values written as
     * hex: for example, 303413 = "0" becomes "00" and then defaults to "1E", and 303410 = "15"
     * becomes "0F". These are followed by "08", so "020000" becomes "0200001E0F08" before
     * getCmdMake appends timings.
     */
    public String cmdStart(String msg) {
        TreeNode l = UtilsField.curdev();
        String ip = "1E";
        String timeout;

        try {
            if (l != null) {
                ip = DataHelper.getcfg("config.devcfg." + "303413");
                ip = String.format("%02X", Integer.parseInt(ip));
                if (ip.equals("00"))
                    ip = "1E";
            }
            timeout = DataHelper.getcfg("config.devcfg."+"303410");
            timeout = String.format("%02X", Integer.parseInt(timeout));
            ip += timeout;
        } catch (Exception e) {
            // keep the values read so far
        }

        msg += ip + "08";
        return getCmdMake("1A", msg, "303120", 50, btencode);
    }

    @Override
    public boolean isValid() {
        return (btmode == 3);
    }

    public boolean isConnect() {
        return (btmode != 0);
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * Appends four timing bytes to prev: duration p (the config key_<key>, default def), pw, stop
     * and poff (defaults 10, 5 and 10). An 8-character prev first gets "00". With prev "08000000"
     * and p 50 the result is "0800000000320A050A". It also sets _tcmdlock from these timings.
     */
    public String getCmdMake(String cmd, String prev, String key, int def, boolean send) {
        int pw;
        int poff;
        String extents;
        int stop;
        long t = System.currentTimeMillis();
        int p;

        pw = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        poff = DataHelper.getcfgInt("config.devcfg.key_powoff", 0);

        p = DataHelper.getcfgInt("config.devcfg.key_"+key, 0);
        stop =DataHelper.getcfgInt("config.devcfg.key_303000", 0);
        if (p == 0)
            p = def;
        if (stop == 0)
            stop = 5;
        if (pw == 0)
            pw = 10;
        if (poff == 0)
            poff = 10;

        if (prev.length() == 8) {
            extents = prev+"00" + String.format("%02X%02X%02X%02X", p,pw,stop,poff);
        } else {
            extents = prev + String.format("%02X%02X%02X%02X", p,pw,stop,poff);
        }
        // The lock window is (p+pw+poff+stop)×100 ms, or 2×(p−128)×100 ms when p is above 128,
        // capped at 2 seconds. For example, 50+10+10+5 gives 7500 ms, which is capped to 2000; p =
        // 130 gives 400 ms.
        if (p > 128)
            _tcmdlock = 2*(p-128)*100 + t;
        else
            _tcmdlock = (p+pw+poff+stop)*100 + t;

        if (_tcmdlock > t + 2000)
            _tcmdlock = t + 2000;

        if (cmd.equals("39"))
            return getCmd("39", extents, btencode);
        else
            return getCmd(cmd, extents, btencode);
    }

    @Override
    public String getCmd(String cmd, TreeNode l) {
        long t = System.currentTimeMillis();

        if (cmd.startsWith("303") && (t - _tcmdlock) < 100)
            return "-";

        if (cmd.equals("303130")) {
            String extents = "08000000";
            return getCmdMake("12", extents, "303130", 30, btencode);
        } else if (cmd.equals("303131")) {
            String extents = "00080000";
            return getCmdMake("12", extents, "303131", 30, btencode);
        } else if (cmd.equals("303124")) {
            String extents = "00002000";
            return getCmdMake("12", extents, "303125", 50, btencode);
        } else if (cmd.equals("303125")) {
            String extents = "00020000";
            return getCmdMake("12", extents, "303125", 50, btencode);
        } else if (cmd.equals("303126")) {
            String extents = "00030000";
            return getCmdMake("12", extents, "303125", 50, btencode);
        } else if (cmd.equals("303127")) {
            String extents = "00070000";
            return getCmdMake("12", extents, "303125", 50, btencode);
        } else if (cmd.equals("303120")) {
            String extents = "020000";
            return cmdStart(extents);
        } else if (cmd.equals("303121")) {
            String extents = "030000";
            return cmdStart(extents);
        } else if (cmd.equals("303122")) {
            String extents = "070000";
            return cmdStart(extents);
        } else if (cmd.equals("303101")) {
            String extents = "00000100";
            return getCmdMake("12", extents, "303101", 30, btencode);
        } else if (cmd.equals("303103")) {
            String extents = "00004000";
            return getCmdMake("12", extents, "303103", 5, btencode);
        } else if (cmd.equals("303110")) {
            // Config setting rev1 = "1" switches these codes to the alternate pattern and duration
            // key used by 303132.
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                String extents = "00050000";
                return getCmdMake("12", extents, "303132", 50, btencode);
            } else {
                String extents = "00010000";
                return getCmdMake("12", extents, "303110", 5, btencode);
            }
        } else if (cmd.equals("303111")) {
            String extents = "00050000";
            return getCmdMake("12", extents, "303132", 50, btencode);
        } else if (cmd.equals("303115")) {
            String extents = "01000000";
            return getCmdMake("12", extents, "303115", 5, btencode);
        } else if (cmd.equals("303116")) {
            String extents = "05000000";
            return getCmdMake("12", extents, "303133", 50, btencode);
        } else if (cmd.equals("303132")) {
            String extents = "00040000";
            return getCmdMake("12", extents, "303132", 50, btencode);
        } else if (cmd.equals("303133")) {
            String extents = "04000000";
            return getCmdMake("12", extents, "303133", 50, btencode);
        } else if (cmd.equals("303112")) {
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                String extents = "00050000";
                return getCmdMake("39", extents, "303132", 50, btencode);
            } else {
                String extents = "00010000";
                return getCmdMake("39", extents, "303110", 5, btencode);
            }
        } else if (cmd.equals("303113")) {
            if (DataHelper.getcfg("config.setting.rev1", "0").equals("1")) {
                String extents = "00050000";
                return getCmdMake("39", extents, "303132", 50, btencode);
            } else {
                String extents = "00010000";
                return getCmdMake("39", extents, "303110", 5, btencode);
            }
        } else if (cmd.equals("303117")) {
            String extents = "01000000";
            return getCmdMake("39", extents, "303115", 5, btencode);
        } else if (cmd.equals("303118")) {
            String extents = "01000000";
            return getCmdMake("39", extents, "303115", 5, btencode);
        } else if (cmd.equals("303330")) {
            String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            // The new password is kept in _setpaswd until the device confirms. The frame carries
            // the app's configured mode, 14 password characters and the client MAC, so a password
            // shorter than 14 characters makes substring throw.
            _setpaswd = l.get("paswd");
            return getCmd("30", mode+_setpaswd.substring(0, 14)+UtilsUUID.getClientBtMac(), btencode);
        } else if (cmd.equals("303331")) {
            // Entry frame layout: "01", a two-digit decimal index, the first 3 bytes of the name
            // as 6 hex characters (padded with '0' characters), then 14 password characters.
            String id = "01"+String.format("%02d", l.getInt("idx"));
            String name = Hex.bytesToHexString((l.get("pname")+"000000").getBytes()).substring(0, 6);
            String paswd = l.get("paswd").substring(0, 14);
            return getCmd("38", id+name+paswd, btencode);
        } else if (cmd.equals("303332")) {
            String idx = "02" + String.format("%02d", l.getInt("idx"));
            return getCmd("38", idx, btencode);
        } else if (cmd.equals("303333")) {
            return getCmd("38", "0300", btencode);
        } else if (cmd.equals("303334")) {
            String paswd = "0400" + Password.encode(l.get("paswd")).substring(0, 13);
            return getCmd("38", paswd, btencode);
        } else if (cmd.equals("303339")) {
            String paswd = "0400";
            return getCmdRs("38", paswd, btencode);
        } else if (cmd.equals("303409")) {
            String extents = "1003"+l.get("operator");
            return getCmd("14", extents, btencode);
        } else if (cmd.equals("303437")) {
            String extents = "1004"+String.format("%02X", l.getInt("303437"));
            return getCmd("14", extents, btencode);
        } else if (cmd.equals("303419")) {
            String extents = "1005"+String.format("%02X", l.getInt("303419"));
            return getCmd("14", extents, btencode);
        } else if (cmd.equals("303320")) {
            if (l.get("operator").equals("1")) {
                String extents = "0006"+l.get("flag1");
                return getCmd("11", extents, btencode);
            } else {
                // When operator is not "1", the flag command is sent as a plain FF00 frame with a
                // fixed body.
                return getCmd("10", "000600", false);
            }
        } else if (cmd.equals("303420")) {
            if (l.get("303420").equals("1")) {
                String extents = "090108";
                return getCmd("11", extents, btencode);
            } else {
                String extents = "090100";
                return getCmd("11", extents, btencode);
            }
        } else if (cmd.equals("303413")) {
            // This code is not sent over BLE; the caller is signalled right away and the request
            // is cleared, so sendCmd sends nothing for "tcp".
            if (_req._hb != null) {
                _req._hb.sendEmptyMessage(0);
                _req = null;
            }
            return "tcp";
        }
        return "";
    }

    /**
     * Firmware update hooks do nothing for this device type.
     */
    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg src, int p) {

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
        return 0;
    }

    @Override
    public void sendFirmInfo(String ver) {
    }

    @Override
    public void sendFirm(String topc) {
    }

    @Override
    public void sendFirmCheck(String keys) {
    }

    @Override
    public void sendFirmUpdate(String user) {
    }
}

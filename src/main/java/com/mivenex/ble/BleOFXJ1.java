/*
 * Translates app requests, identified by transaction codes, into fixed-size hex frames for a
 * Bluetooth device, and turns the device's replies back into responses for the waiting handlers.
 * sendCmd asks getCmd, or getCmdSwap for multi-packet transfers, for a frame, writes it through
 * BluetoothControl and remembers the request in _req or _swapreq. onRecvice collects incoming hex
 * text and cuts 40-character frames, and onMessage dispatches each by type to complete that
 * request. Commands are accepted only after a password handshake moves btmode from MODE_GET_RAND
 * to MODE_VALID and yields the session key btrand used for FF12 frames. runThread runs at the
 * start of every sendCmd, retries validation and expires requests that got no reply.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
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

public class BleOFXJ1 extends IBleCmd
{

    static int gsi;
    /**
     * Thirty-two zeros that getCmds appends before cutting the payload to 30 hex characters, so
     * short chunks end in zero bytes.
     */
    final String gsFill = "00000000000000000000000000000000";
    int _init;


    /**
     * Guards _req between sendCmd, which installs it and builds its frame, and the reply branches
     * of onMessage that answer and clear it.
     */
    private Lock _cmdlock = new ReentrantLock();
    /**
     * Taken only while _cmdlock is held, around the sequence matching in onMessage's generic reply
     * branch.
     */
    private Lock _seqlock = new ReentrantLock();

    /**
     * clear() cancels and drops it when the link goes down.
     */
    private Timer _timer;
    /**
     * Time of the latest runThread pass, compared against the request deadlines.
     */
    private long _stimer;


    /**
     * Replies arrive later through onMessage; this method returns once the frame is written or the
     * request has been failed.
     */
    @Override
    public void sendCmd(CmdRequest req) {
    	// The housekeeping pass runs first, so stale requests expire and validation is retried
    	// before a new request replaces _req.
    	checkThread();
        // Commands go out only after the handshake reached MODE_VALID on a live link; otherwise
        // the request is failed below.
        if(btmode == MODE_VALID && BluetoothControl.isConnected()) {
            // These two codes use the multi-packet path, whose reply arrives as E0 chunks gathered
            // in _cmdrsp, so both lists are reset before a new transfer starts.
            if(req._trcd.equals("303420") || req._trcd.equals("303402")) {
                _cmds.clear();
                _cmdrsp.clear();
                _cmds = getCmdSwap(req._trcd, req._keys);

                _swapreq = req;
                // The deadline grows by 2500 ms per packet, e.g. two packets give now + 5000 ms,
                // after which runThread fails the request with arg2 -999. All packets are joined
                // and written in a single sendCfg call.
                req._expire = System.currentTimeMillis();
                String smsg = "";
                for(int i = 0; i <_cmds.size(); i++) {
                    _swapreq._expire += 2500;
                    smsg += _cmds.get(i);
                }
                BluetoothControl.sendCfg(smsg);
            } else {
                // Holding _cmdlock keeps onMessage from answering or clearing _req while it is
                // replaced and its frame is built.
                _cmdlock.lock();

                _stime  = System.currentTimeMillis();
                // runThread fails the request with EC0177 if no reply clears _req within these
                // 5000 ms.
                _thtime = _stime + 5000;
                _req    = req;

                // An empty _seq makes getCmd stamp it with the frame's sequence number, which
                // onMessage later compares with the reply's trsq.
                req._seq = "";
                String scmd;
                try {
                    // Some getCmd branches read _req, so it must be set before this call; the lock
                    // is released before rethrowing so a failing code does not leave it held.
                    scmd = getCmd(req._trcd, req._keys);
                } catch (RuntimeException e) {
                    _cmdlock.unlock();
                    throw e;
                }
                // An empty string means no frame was built. 303330 is left out of the EC0179 reply
                // because its getCmd branch already hid the waiting dialog and started its own
                // action on a password mismatch.
                if(scmd.isEmpty()) {

                    if(!req._trcd.equals("303330")) {
                        TreeNode rsp = new TreeNode();
                        /* -------------------------------------------------------
                           return "数据无效" = "EC0179"
                         */
                        UtilsField.setRetCode(rsp, "EC0179");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                    }
                    _req = null;
                    _cmdlock.unlock();
                    return;
                } else if(!scmd.equals("-")) {
                    BluetoothControl.sendCfg(scmd);
                }

                _cmdlock.unlock();
            }
        } else {
            // Only requests carrying _hb receive the EC0175 reply; others are dropped without an
            // answer.
            if(req._hb != null) {
                TreeNode rsp = new TreeNode();
                rsp.clear();
                /* -------------------------------------------------------
                   return "蓝牙无连接或未进行身份验证" = "EC0175"
                 */
                UtilsField.setRetCode(rsp, "EC0175");
                Message msg = new Message();
                msg.what = 0;
                msg.obj  = rsp.toJson();
                req._hb.sendMessage(msg);
            }
            _req = null;
        }
    }

    /**
     * Packets of the current multi-packet request, as built by getCmdSwap.
     */
    List<String> _cmds = new ArrayList<String>();
    /**
     * Reply chunks of a multi-packet transfer keyed by their two-hex-digit index; the TreeMap
     * orders keys such as "01", …, "09", "0A" numerically, so joining the values restores index
     * order, and a repeated index overwrites the earlier chunk.
     */
    Map<String, String> _cmdrsp = new TreeMap<String, String>();
    /**
     * _req is the single outstanding ordinary request and _swapreq the outstanding multi-packet
     * one; a new sendCmd overwrites either.
     */
    CmdRequest _req, _swapreq;
    /**
     * _thtime is _stime + 5000 ms, the reply deadline of _req; _packseq is the sequence byte
     * placed in E0 packets.
     */
    long _stime, _thtime, _contime, _packseq = 1;
    /**
     * Counts runThread passes; validation is retried on every fourth pass and setConnect resets it
     * to zero.
     */
    private int _validseq = 0;
    /**
     * 获取分包命令
     *
     * @param trcd  交易码
     * @param keys  请求包键值对
     * @return 返回蓝牙数据包列表
     */
    public List<String> getCmdSwap(String trcd, TreeNode keys) {
        List<String> cmds = new ArrayList<String>();

        if(trcd.equals("303420")) {

            // For 303420 the body is EF, a length byte equal to the data bytes plus one, then 57
            // with addr and value when operator is "1", otherwise 52 with addr only. Example: addr
            // "0010", value "AABB", operator "1" gives 4 data bytes, length 05 and "EF0557" +
            // "0010AABB".
            String key = keys.get("addr") + keys.get("value");
            if (keys.get("operator").equals("1")) {
                int klen = key.length() / 2;
                klen++;
                key = String.format("EF%02X57", klen) + key;
            } else {
                int klen = keys.get("addr").length() / 2;
                klen++;
                key = String.format("EF%02X52", klen) + keys.get("addr");
            }

            int i = 0;

            // Number of 24-hex-character chunks rounded up: a 30-character body gives 1 + 1 = 2
            // packets, the first 24 characters and the remaining 6. A 24-character chunk plus the
            // 6-character chunk header from getCmds exactly fills the 30 characters it keeps.
            int num = (key.length() / 24) + (((key.length() % 24) > 0) ? 1 : 0);
            while (!key.isEmpty()) {
                String scmd;
                if (key.length() > 24) {
                    scmd = key.substring(0, 24);
                    key = key.substring(24);
                } else {
                    scmd = key;
                    key = "";
                }

                scmd = getCmds("E0", _packseq, num, i + 1, scmd, false);
                cmds.add(scmd);
                i++;
            }
        }else if(trcd.equals("303402")){
            // 303402 sends one fixed body with a length byte of 01 and no address or value.
            String key = String.format("EF%02X3F", 1);
            int i = 0;
            int num = 1;
            String scmd;
            scmd = key;
            scmd = getCmds("E0", _packseq, num, i + 1, scmd, false);
            cmds.add(scmd);
        }

        return cmds;
    }

    /**
     * Frames one packet like getCmd, but with a caller-supplied sequence and a chunk header of
     * total, index and byte length of sdata, one hex byte each, before the zero-padded data cut to
     * 30 hex characters. Example: total 1, index 1 and a 14-character chunk give "010107" + chunk
     * + 10 zeros.
     */
    private String getCmds(String type, long seq, int total, int idx, String sdata, boolean bencode) {
        UtilsField.btkey(null);

        String sdata1 = String.format("%02X%02X%02X", total, idx, sdata.length() / 2);
        sdata = sdata1 + sdata + gsFill;
        sdata = sdata.substring(0,30);

        // The multi-packet request is stamped with the packet sequence once, only while its _seq
        // is still null or empty.
        if(_swapreq != null && (_swapreq._seq == null || _swapreq._seq.isEmpty())) {
            _swapreq._seq = String.format("%02X", seq);
        }

        String scmd = "";
        if(bencode) {
            scmd = String.format("FF12%s%02X%s", type, seq, sdata);
        } else{
            scmd = String.format("FF00%s%02X%s", type, seq, sdata);
        }
        LogManager.i("EXTRA_DATA BLE Send", scmd);
        // The checksum is the sum modulo 256 of the characters Hex.hex2char returns for the
        // unencrypted frame, so it is taken before any encryption and appended after it.
        char[] buf = Hex.hex2char(scmd);
        int sum = 0;
        for (char ch : buf) {
            sum += ch;
        }
        sum %= 256;
        // In the encoded form the sequence and data are encrypted with btrand and prefixed with
        // FF11 or FF12 by btmode; getCmdSwap passes false in both of its calls, giving FF00, type,
        // sequence, data and checksum.
        if(bencode) {
            String btrand = BleOFXJ1.btrand;
            scmd = String.format("%02X%s", seq, sdata);

            SpUtil.getInstance().setBtKey(btrand);
            scmd = AESEbcHelper.encrypt(scmd);

            if (BleOFXJ1.btmode < 3) {
                scmd = String.format("FF11%s%s", type, scmd);
            } else {
                scmd = String.format("FF12%s%s", type, scmd);
            }
        } else{
            scmd = String.format("FF00%s%02X%s", type, seq, sdata);
        }
        scmd = String.format("%s%02X", scmd, sum);
        return scmd;
    }

    /**
     * Sends the type 33 password frame only while the handshake is pending, that is btmode is
     * MODE_GET_RAND or MODE_SET_RAND. With no password loaded it tries the stored device password
     * through getkey; if still none, it prompts once, and only when a stored BLE password exists
     * and UtilsField.login() is positive, with _clrlock blocking further prompts until the dialog
     * is closed.
     */
    @Override
    public synchronized void sendValid()
    {
        if(btmode < MODE_VALID && btmode!=MODE_UNKNOWN) {
            if (_paswd == null || _paswd.isEmpty()) {
                getkey();
            }
            if (_paswd == null || _paswd.isEmpty()) {
                if (_clrlock == 0 && !UtilsBt.getBlePaswd().isEmpty() && UtilsField.login() > 0) {
                    _clrlock = 1;
                    sendGetPaswd();
                }
            } else {
                // Before validation getCmd encrypts with BluetoothControl.getMask(); a successful
                // type 33 reply then supplies btrand.
                BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
            }
        }
    }

    /**
     * Unencrypted type 34 frame whose payload 0041 is zero-padded to 30 hex characters by getCmd.
     */
    public void sendDis() {
        BluetoothControl.sendCfg(getCmd("34", "0041", false));
    }

    /**
     * Shows a non-cancellable password dialog on the top activity's UI thread. Cancel drops the
     * link and clears the stored and cached password; OK with fewer than 6 characters only shows
     * an alert, otherwise the password is stored for the current device, reloaded into _paswd by
     * getkey and sent at once as a type 33 frame. Every outcome returns _clrlock to 0 so sendValid
     * may prompt again.
     */
    public void sendGetPaswd()
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());

                inputServer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());

                builder.setTitle(Lang.get("lang.ble.conn.setmsg")+Lang.get("lang.ble.info.paswd_hint")).setIcon(android.R.drawable.ic_dialog_info).setView(inputServer).
                        setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
                                UtilsBt.setPaswd("");
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });
                builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String paswd = inputServer.getText().toString();

                        TreeNode dev = UtilsField.curdev();
                        if(paswd.length() < 6) {
                            // 密码长度不能小于6个字符
                            UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
                            _clrlock = 0;
                            return;
                        }
                        // Without a current device nothing is stored or sent, but _clrlock is
                        // still released below.
                        if (dev != null) {
                            UtilsBt.setPaswd(paswd);

                            UtilsField.saveDevs();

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

    @Override
    public void sendFirmInfo(String ftype) {
    }

    @Override
    public void sendFirmCheck(String fversion) {
    }

    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg ble_msg, int prog) {
    }

    @Override
    public void sendFirmUpdate(String ftype) {
    }

    @Override
    public void sendFirm(String  s) {
    }

    /**
     * Accepts every frame; parseMsg calls it before decoding.
     */
    public boolean chkRsp(String msg)
    {
        return true;
    }

    /**
     * Loads _paswd as "01" followed by the current device's bld_paswd and returns 0, or returns -1
     * without touching _paswd when no device is selected. When bld_paswd adds nothing, the bare
     * "01" is reduced to empty so sendValid treats it as having no password and may prompt.
     */
    int     getkey()
    {
        UtilsField.btkey();
        TreeNode dev = UtilsField.curdev();
        _uuid  = UtilsUUID.getClientBtMac();
        if(dev == null)
            return -1;
        _paswd = "";
        _paswd = "01" + dev.get("bld_paswd");
        if(_paswd.equals("01")) _paswd = "";

        return 0;
    }

    /**
     * On disconnect the handshake returns to MODE_UNKNOWN and the timer is dropped. On connect it
     * restarts at MODE_GET_RAND: the password is reloaded, the first type 33 frame is sent at
     * once, and the retry counter is reset so runThread's next retry comes on its fourth pass
     * (counts 1, 2, 3, 4).
     */
    @Override
    public void setConnect(boolean bconn)
    {
        if (!bconn) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            getkey();
            _validseq = 0;
            sendValid();
            _recheck++;
            UtilsField.updateBtSt();
        }
    }

    /**
     * Frame sequence shared by all instances for getCmd, running 1 to 255 and then wrapping to 0.
     */
    static int    gsSequence;
    /**
     * Length in hex characters of the frame being assembled: 0 until a header is found, then 40.
     */
    int mlen = 0;
    /**
     * Unconsumed received hex text; onRecvice appends to it and getResponse cuts frames from its
     * front.
     */
    String buf;
    String _paswd = null;
    /**
     * Set to 1 while a password prompt is pending, so sendValid opens only one dialog at a time.
     */
    int _clrlock = 0;
    int _recheck = 0;
    String _uuid;
    String _setpaswd;
    char   _spaswd;
    /**
     * When true, parseMsg decrypts FF11 and FF12 frames and the commands that pass btencode are
     * encrypted.
     */
    public static boolean btencode = true;
    /**
     * Session key from a successful type 33 reply, its sequence byte plus payload, 32 hex
     * characters; it encrypts and decrypts FF12 frames.
     */
    static String btrand = "";

    static final int MODE_UNKNOWN  = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID    = 3;
    /**
     * Handshake state shared by all instances: MODE_UNKNOWN when disconnected, MODE_GET_RAND after
     * connecting, MODE_SET_RAND after a rejected password, MODE_VALID once btrand is known.
     */
    static int btmode = MODE_UNKNOWN;
    /**
     * Name sent by the last 303335 request, written to the device when the type 37 reply arrives.
     */
    static String _bt_mod_name = "";

    /**
     * Appends incoming hex text and cuts complete 40-character frames from it, handing each to
     * onMessage. A frame starts with FF followed by 00, 01, 02, 11 or 12; anything else is dropped
     * two characters at a time, e.g. "12FF00…" loses "12" and resyncs on "FF00". With a header
     * found but fewer than 40 characters buffered it waits for the next call, and it returns false
     * in every case.
     */
    @Override
    public boolean onRecvice(String msg)
    {
        buf += msg;

        while (true) {
            if (mlen > 0 && buf.substring(0, 2).equals("FF") &&
                    (buf.substring(2, 4).equals("00") ||
                            buf.substring(2, 4).equals("01") ||
                            buf.substring(2, 4).equals("02") ||
                            buf.substring(2, 4).equals("11") ||
                            buf.substring(2, 4).equals("12"))) {
                if (buf.length() < mlen) {
                    return false;
                }
            } else {
                while (buf.length() >= 4 && ((!buf.substring(0, 2).equals("FF"))
                        || (!(buf.substring(2, 4).equals("00") ||
                        buf.substring(2, 4).equals("01") ||
                        buf.substring(2, 4).equals("02") ||
                        buf.substring(2, 4).equals("11") ||
                        buf.substring(2, 4).equals("12"))))) {
                    buf = buf.substring(2);
                }
                if (buf.length() < 4) {
                    break;
                }

                // Every frame is taken to be 40 hex characters: FF, mode, type, sequence, 15 data
                // bytes and checksum, or FF, mode, type, 32 encrypted characters and checksum.
                mlen = 40;
            }
            if (mlen <= 0) {
                continue;
            }

            if (buf.length() >= mlen) {
                // onMessage consumes the frame through getResponse, which resets mlen, so the loop
                // then looks for the next header.
                onMessage();
                continue;
            }
            break;
        }
        return false;
    }

    /**
     * Turns a type 69 status frame into a copy of the current device's lloc node and passes it to
     * SendTcpStatus.onStatusBt. vst is rebuilt from payload characters 2–8, then 10–12 and 8–10 in
     * swapped order, then the old vst from character 10, 6 + 2 + 2 + 6 = 16 characters; a
     * wrong-length or all-zero old vst is first replaced by a default. Volt, speed and fuel are
     * one hex byte and mileage four, e.g. 00001388 gives 5000; an all-FF field keeps the old
     * value.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode src = UtilsField.curdev();
        TreeNode dev = new TreeNode();
        char []buf = Hex.hex2char(msg.msg);

        if (src == null || msg.msg.length() < 10) {
            return;
        }

        dev.copy(src.node("lloc"));
        try
        {
            String vst = dev.get("vst");

            if(vst.length()!=16||vst.equals("0000000000000000")){
                vst = "0000001000000000";
            }

            vst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10);
            dev.set("vst", vst);

            // gsmol, gsmst and gpsol are saved and written back after parseVstStatus, so their
            // earlier values survive whatever it sets.
            String gsmol = dev.get("gsmol");
            String gsmst = dev.get("gsmst");
            String gpsol = dev.get("gpsol");
            UtilsField.parseVstStatus(dev);
            dev.set("gsmol", gsmol);
            dev.set("gpsol", gpsol);
            dev.set("gsmst", gsmst);

            if (!msg.msg.substring(12, 14).equals("FF"))
                dev.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
            if (!msg.msg.substring(14, 16).equals("FF"))
                dev.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
            if (!msg.msg.substring(16, 18).equals("FF"))
                dev.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
            if (!msg.msg.substring(18, 26).equals("FFFFFFFF"))
                dev.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));

            dev.set("tid", UtilsField.tid());
            UtilsField.parseVstStatus(dev);

            SendTcpStatus.onStatusBt(dev);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes the frame cut by onRecvice and dispatches on its type. Most reply branches complete
     * the outstanding request the same way: they signal req._hbs, set _bleparm to "suc", send
     * 000000 to req._slot and clear _req.
     */
    public void onMessage()
    {
        BtMsg msg = new BtMsg();
        TreeNode rsp1 = new TreeNode();
        String sprs = "";
        CmdRequest req = _req;
        // Frames that failed parsing leave trcd or type null and are ignored here.
        if(getResponse(msg) && msg.trcd != null && msg.type != null) {
            if(msg.type.equals("69")){
                parserStatus(msg);
            }else if(msg.type.equals("33")) {
                if (msg.msg.substring(0, 2).equals("01")) {//密码不正确
                    UtilsBt.setPaswd("");
                    _paswd = "";
                    btmode = MODE_SET_RAND;
                } else {//密码正确
                    // Session key for FF12 frames: the reply's sequence byte plus its 15 payload
                    // bytes, 2 + 30 = 32 hex characters, the length runThread checks before
                    // skipping revalidation.
                    btrand = msg.trsq + msg.msg;
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    _recheck = 0;
                }
            }else if(msg.type.equals("30")) {//0x30
                //设置蓝牙模块密码成功
                UtilsBt.setPaswd(_setpaswd);

                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if(req != null) {
                    if(req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";

                    rsp1.clear();
                    /* 设置密码成功
                     */
                    UtilsField.setRetCode(rsp1, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp1);
                    _req = null;
                }

                //设置设备密码成功
                UtilsField.curdev().set("paswd", "");

                UtilsField.saveDevs();
                _cmdlock.unlock();
            }else if(msg.type.equals("37")) {//0x37
                UtilsDialog.hideWaiting();
                _cmdlock.lock();

                if(req != null) {

                    if (req._trcd.equals("303335")) {
                        TreeNode dev = UtilsField.curdev();
                        dev.set("tname", _bt_mod_name);
                        dev.set("tid", _bt_mod_name);
                        UtilsField.saveDevs(null);            //以名称作为COMPID/ID
                    }

                    if (req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";

                    rsp1.clear();
                    /* 设置蓝牙模块名成功
                     */
                    UtilsField.setRetCode(rsp1, "000000");

                    CmdHelper.sendMessage(req._slot, 0, rsp1);
                    _req = null;
                }

                _cmdlock.unlock();
            }else if(msg.type.equals("39")) {//0x39
                BLESend._tmunlock = System.currentTimeMillis();
                if (req != null) {
                    if (req._trcd.equals("303117")) {//0x30 0x31 0x31 0x37 //解锁
                        BLESend._tmunlock = System.currentTimeMillis();
                        pkecmd = "";
                    } else if (req._trcd.equals("303112")) {//0x30 0x31 0x31 0x32 //上锁
                        BLESend._tmlock = System.currentTimeMillis();
                        pkecmd = "";
                    } else if (req._trcd.equals("303119")) {
                        pkecmd = "";//0x30 0x31 0x31 0x39//车门未锁
                    }
                    if (req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";

                    rsp1.clear();
                    UtilsField.setRetCode(rsp1, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp1);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }

            }else if(msg.type.equals("38")) {//0x38
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if(req != null) {
                    if(req._trcd.equals("303331")) {
                        // After 303331 setBtIdle receives now + 60000 ms.
                        MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000l);
                    }
                    if(req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";

                    rsp1.clear();
                    UtilsField.setRetCode(rsp1, "000000");

                    CmdHelper.sendMessage(req._slot, 0, rsp1);
                    _req = null;
                }

                _cmdlock.unlock();
            }else if(msg.type.equals("10")||(msg.type.equals("11"))){
                UtilsDialog.hideWaiting();
                sprs = msg.msg.substring(0, 2);
                try {
                    if (sprs.equals("00") && msg.msg.length() >= 14) {
                        rsp1.set("body.btpke", msg.msg.substring(2, 4).equals("00") ? "0" : "1");
                        rsp1.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
                        rsp1.set("body.rssi_unlock", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                        rsp1.set("body.rssi_lock", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
                        rsp1.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
                        rsp1.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));

                    }

                } catch (Exception e) {

                }
                if (req != null) {
                    rsp1.set("req_rsp", "1");
                    UtilsField.setRetCode(rsp1, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp1);
                    ActionBleSync.addResponse(req._trcd, sprs);
                    _req = null;
                }


            }else if(msg.type.equals("3F")) {//0x3F
                if(req != null) {
                    if (req._hbs != null) {
                        req._hbs.sendEmptyMessage(0);
                    }
                    req._bleparm = "suc";
                    rsp1.clear();

                    UtilsField.setRetCode(rsp1, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp1);
                    UtilsDialog.hideWaiting();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                UtilsApp.gsBtCtrl().createBond();
                            }catch(RuntimeException e){
                            }
                        }
                    }, 1000);

                }
            }else if(msg.type.equals("35")) {//0x35
                _cmdlock.lock();

                if (req != null) {
                    if (req._seq == null && msg.trcd.equals("35")) {
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";

                        rsp1.clear();
                        UtilsField.setRetCode(rsp1, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp1);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (req != null && req._seq.equals(msg.trsq)) {//应答，发送参数设置
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";

                        rsp1.clear();
                        UtilsField.setRetCode(rsp1, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp1);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else {
                        UtilsDialog.hideWaiting();
                    }
                }
                _cmdlock.unlock();
            }else if(msg.type.equals("34")) {//0x34
                if(req != null && msg.msg.length() >= 6 && msg.msg.substring(0, 4).equals("FFFF")) {
                    UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(msg.msg.substring(4, 6), 16));
                    UtilsDialog.hideWaiting();
                    _req = null;
                }
            }else if(msg.type.equals("3C")) {//0x3C
                if(req != null && req._trcd.startsWith("30316")) {
                    rsp1.clear();
                    String flag = msg.msg.substring(2, 4);
                    String data =  msg.msg.substring(4, 6);
                    if(flag.equals("01")) {
                        if(data.equals("FF")) {
                            rsp1.set("body.idx", data);
                            /* 媒体文件不存在
                             */
                            UtilsField.setRetCode(rsp1, "TE0211");
                            MediaUtil.onCommand(req._trcd);
                        } else {
                            rsp1.set("body.idx", data);
                            /* 播放成功
                             */
                            UtilsField.setRetCode(rsp1, "000000");
                            MediaUtil.onCommand(req._trcd);
                        }
                    } else if(flag.equals("FF")) {
                        /* 格式不支持
                         */
                        UtilsField.setRetCode(rsp1, "TE0213");
                        MediaUtil.onCommand(req._trcd);
                    } else if(flag.equals("02")) {
                        rsp1.set("body.idx", data);
                        /* 播放成功
                         */
                        UtilsField.setRetCode(rsp1, "000000");
                        MediaUtil.onCommand(req._trcd);
                    } else if(flag.equals("F2")) {
                        rsp1.set("body.idx", data);
                        /* 媒体文件损坏
                         */
                        UtilsField.setRetCode(rsp1, "TE0212");
                        MediaUtil.onCommand(req._trcd);
                    } else if(flag.equals("04")) {
                        rsp1.set("body.st", data);
                        rsp1.set("sys_head.code", req._trcd);
                        /* 播放成功
                         */
                        UtilsField.setRetCode(rsp1, "000000");
                        MediaUtil.onCommand(req._trcd);
                    } else {
                        rsp1.set("body.idx", data);
                        /* 播放成功
                         */
                        UtilsField.setRetCode(rsp1, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp1);
                        MediaUtil.onCommand(req._trcd);
                    }

                    Message rsp = new Message();

                    rsp.what = 0;
                    rsp.arg1 = 0;
                    rsp.arg2 = 999;
                    rsp.obj  = req;
                    req._rsp = rsp1.toJson();

                    req._h.sendMessage(rsp);
                    _req = null;

                    UtilsDialog.hideWaiting();
                }
            }else if(msg.type.equals("E0")){//0xE0
                if(_swapreq == null) {
                    return;
                }

                try {
                    if (msg.msg.substring(2,4).equals("01")) {
                        _cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(10, Integer.parseInt(msg.msg.substring(4, 6), 16) * 2 + 6));

                    } else {
                        _cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(6, Integer.parseInt(msg.msg.substring(4, 6), 16) * 2 + 6));
                    }
                    int v = Integer.parseInt(msg.msg.substring(0,2),16);
                    if(_cmdrsp.size() == v) {
                        String v1 = "";
                        Iterator it = _cmdrsp.keySet().iterator();
                        while(it.hasNext()) {
                            String key = (String)it.next();
                            v1 += _cmdrsp.get(key);
                        }


                        // For 303420, joined data of at least 38 characters yields addr from
                        // characters 2–6 and value from 6 on. With a handler _h the result goes
                        // there with arg2 999; otherwise EC0180 goes to _hb, and either way the
                        // transfer state is reset.
                        if(_swapreq._trcd.equals("303420")) {
                            _swapreq._keys.get("value");

                            rsp1.clear();
                            if(v1.length() >= 38) {
                                rsp1.set("body.addr", v1.substring(2, 6));
                                rsp1.set("body.value", v1.substring(6));
                            } else {
                                ToastUtil.makeText("invalid ", 17);
                            }
                            if(_swapreq._h != null) {
                                UtilsField.setRetCode(rsp1, "000000");

                                Message rsp = new Message();

                                rsp.what = 0;
                                rsp.arg1 = 0;
                                rsp.arg2 = 999;
                                rsp.obj  = _swapreq;

                                _swapreq._rsp = rsp1.toJson();
                                _swapreq._h.sendMessage(rsp);

                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            }else {
                                UtilsField.setRetCode(rsp1, "EC0180");

                                Message rsp = new Message();

                                rsp.what = 0;
                                rsp.obj  = rsp1.toJson();
                                _swapreq._hb.sendMessage(rsp);
                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            }
                        } else if(_swapreq._trcd.equals("303402")){
                            // For 303402 the joined data must start with 76; the rest goes through
                            // Hex.hexStringToString into the firmware field. This reply leaves
                            // arg2 at 0.
                            if(v1.length() >= 6&&v1.substring(0,2).equals("76")) {
                                rsp1.set("body.firmware",Hex.hexStringToString(v1.substring(2)).toString());
                            } else {
                                ToastUtil.makeText("invalid ", 17);
                            }
                            if(_swapreq._h != null) {
                                UtilsField.setRetCode(rsp1, "000000");
                                Message rsp = new Message();
                                rsp.what = 0;
                                rsp.arg1 = 0;
                                rsp.obj  = _swapreq;
                                _swapreq._rsp = rsp1.toJson();
                                _swapreq._h.sendMessage(rsp);

                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            }else {
                                UtilsField.setRetCode(rsp1, "EC0180");

                                Message rsp = new Message();

                                rsp.what = 0;
                                rsp.obj  = rsp1.toJson();
                                _swapreq._hb.sendMessage(rsp);
                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }else {
                _cmdlock.lock();

                if(req != null) {
                    _seqlock.lock();

                    // Lock and unlock times are recorded before the sequence check, so they are
                    // stamped even when the reply does not match.
                    if (req._trcd.equals("303117")) {//0x30 0x31 0x31 0x37 //解锁
                        BLESend._tmunlock = System.currentTimeMillis();
                        pkecmd = "";
                    } else if (req._trcd.equals("303112")) {//0x30 0x31 0x31 0x32 //上锁
                        BLESend._tmlock = System.currentTimeMillis();
                        pkecmd = "";
                    } else if (req._trcd.equals("303119")) {
                        pkecmd = "";//0x30 0x31 0x31 0x39//车门未锁
                    }

                    if (req._seq == null && msg.trcd.equals("12")) {//应答，发送参数设置

                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";

                        rsp1.clear();
                        UtilsField.setRetCode(rsp1, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp1);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (req._seq.equals(msg.trsq)) {
                        if (req._hbs != null) {
                            req._hbs.sendEmptyMessage(0);
                        }
                        req._bleparm = "suc";

                        rsp1.clear();
                        UtilsField.setRetCode(rsp1, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp1);
                        MediaUtil.onCommand(req._trcd);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (msg.trcd.equals("12")) {
                        CmdRequest reqcan = null;

                        if (reqcan != null) {
                            if (reqcan._hbs != null) {
                                reqcan._hbs.sendEmptyMessage(0);
                            }
                            reqcan._bleparm = "suc";
                            rsp1.clear();

                            UtilsField.setRetCode(rsp1, "000000");
                            CmdHelper.sendMessage(reqcan._slot, 0, rsp1);
                            MediaUtil.onCommand(reqcan._trcd);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                    }

                    _seqlock.unlock();
                }
                _cmdlock.unlock();
            }
        }
    }

    /**
     * Cuts the first mlen characters off buf, resets mlen so onRecvice searches for a new header,
     * and parses the cut frame into msg.
     */
    @Override
    public boolean getResponse(BtMsg msg)
    {
        if (buf.length() >= mlen) {
            String smsg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;

            return parseMsg(smsg, msg);
        }

        return false;
    }

    /**
     * Splits a frame into type (characters 4–6), trsq (6–8) and msg (8 up to the checksum),
     * decrypting first when btencode is set: FF11 with BluetoothControl.getMask(), FF12 with
     * btrand, rejecting a payload that is not a multiple of 32 hex characters. Index and number
     * errors are only logged and true is still returned; trcd then stays null and onMessage skips
     * the frame.
     */
    public boolean  parseMsg(String smsg, BtMsg msg)
    {
        if(smsg.length() < 6)
            return  false;

        // Before validation these two fixed frames get the same handling as a wrong-password reply
        // plus a prompt; once valid they fall through and are parsed as ordinary frames.
        if (smsg.equals("FF01010101010101010101010101010101010101")) {
            if(btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                sendGetPaswd();
                return false;
            }
        } else if (smsg.equals("FF02020202020202020202020202020202020202")) {
            if(btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                sendGetPaswd();
                return false;
            }
        }

        if(!chkRsp(smsg)) {return false;}

        try {
            msg.pack = smsg;
            if(BleOFXJ1.btencode) {
                String ptype = smsg.substring(2, 4);
                if (ptype.equals("11"))
                {
                    String pdata = smsg.substring(6, smsg.length() - 2);

                    if (pdata.length() % 32 !=0)
                        return false;
                    //解密数据
                    String key = BluetoothControl.getMask();

                    SpUtil.getInstance().setBtKey(key);
                    pdata = AESEbcHelper.decrypt(pdata);

                    // The decrypted block replaces the ciphertext between the six-character header
                    // and the checksum, so the offsets below apply to plain and decrypted frames
                    // alike.
                    smsg = smsg.substring(0, 6) + pdata + smsg.substring(smsg.length() - 2);
                } else if (ptype.equals("12"))
                {
                    String pdata = smsg.substring(6, smsg.length() - 2);

                    if (pdata.length() % 32 !=0 )
                        return false;

                    //解密数据
                    SpUtil.getInstance().setBtKey(btrand);
                    pdata = AESEbcHelper.decrypt(pdata);
                    smsg = smsg.substring(0, 6) + pdata + smsg.substring(smsg.length() - 2);
                }

                LogManager.i("dbgEXTRA_DATA decode", smsg.substring(0, 6));
            }
            msg.type = smsg.substring(4, 6);
            msg.trsq = smsg.substring(6, 8);
            msg.msg = smsg.substring(8, smsg.length() - 2);
            msg.trcd= msg.type;

        }catch(StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }catch(NumberFormatException ex1) {
            ex1.printStackTrace();
        }
        return true;
    }


    @Override
    public synchronized void clear() {

        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }
    @Override
    public void   checkThread()
    {
        runThread();
    }
    /**
     * While connected but not fully validated, meaning MODE_VALID with a 32-character btrand,
     * every fourth pass moves MODE_UNKNOWN to MODE_GET_RAND and resends the password; the remote
     * RSSI is read on every connected pass. It then fails an expired multi-packet request to _h
     * with arg2 -999 and an overdue ordinary request with EC0177.
     */
    private void  runThread()
    {
        _validseq ++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if (btmode >= MODE_VALID && btrand.length() == 32)
                ;
            else {
                // After setConnect resets _validseq, passes 4, 8, 12 and so on retry.
                if ((_validseq % 4) == 0) {
                    if (btmode <= MODE_UNKNOWN) {
                        btmode  = MODE_GET_RAND;
                        UtilsField.updateBtSt();
                    }

                    sendValid();
                }
            }

            BluetoothControl.onReadRemoteRssi();
        }
        try{
            if (_swapreq != null) {
                if (_stimer - _swapreq._expire > 0) {
                    Message rsp = new Message();

                    rsp.what = 0;
                    rsp.arg1 = 0;
                    rsp.arg2 = -999;
                    rsp.obj = _swapreq;

                    _swapreq._h.sendMessage(rsp);
                    _swapreq = null;
                    _cmds.clear();
                    _cmdrsp.clear();
                }
            }

            if(_req != null) {
                // _req times out 5000 ms after sendCmd set _thtime, or earlier once the request's
                // own _expire minus 5 ms has passed.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
                else if(_stimer > _req._expire - 5)
                {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }

    }

    /**
     * 组装蓝牙数据包, 数据补零到15字节, 末尾附加校验和, 需要时加密
     *
     * @param type    命令类型
     * @param sdata   命令数据
     * @param bencode 是否加密
     * @return 返回蓝牙数据包
     */
    public String getCmd(String type, String sdata, boolean bencode)
    {
        UtilsField.btkey(null);
        // At 255 the increment gives 256, which is reset to 0, so the sequence runs 1 to 255 and
        // then 0.
        if(++gsSequence > 255) {
            gsSequence = 0;
        }
        // Longer data is truncated; e.g. "FFFF" becomes FFFF followed by 26 zeros.
        sdata = (sdata + "00000000000000000000000000000000000000").substring(0, 30);

        // Only the first frame built for a request stamps its _seq, which onMessage compares with
        // reply sequences; sendCmd empties _seq beforehand.
        if(_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("%02X", gsSequence);
        }

        String scmd;
        if(bencode) {
            if(btmode < MODE_VALID) {
                scmd = String.format("FF11%s%02X%s", type, gsSequence, sdata);
            } else {
                scmd = String.format("FF12%s%02X%s", type, gsSequence, sdata);
            }
        } else {
            scmd = String.format("FF00%s%02X%s", type, gsSequence, sdata);
        }
        LogManager.i("dev send ", type);
        // The checksum covers the characters Hex.hex2char returns for the whole plain frame,
        // header included, and is appended unencrypted after any encryption.
        char[] buf = Hex.hex2char(scmd);
        int sum = 0;
        for (char ch : buf) {
            sum += ch;
        }
        sum %= 256;
        if(bencode) {
            // Only sequence and data, 2 + 30 = 32 hex characters, are encrypted; the key is
            // BluetoothControl.getMask() before validation and btrand after, set through SpUtil
            // just before encrypting, matching the key parseMsg picks for FF11 and FF12.
            scmd = String.format("%02X%s", gsSequence, sdata);
            String key = btmode < MODE_VALID ? BluetoothControl.getMask() : btrand;

            SpUtil.getInstance().setBtKey(key);
            scmd = AESEbcHelper.encrypt(scmd);

            if (btmode < MODE_VALID) {
                scmd = String.format("FF11%s%s", type, scmd);
            } else {
                scmd = String.format("FF12%s%s", type, scmd);
            }
        } else {
            scmd = String.format("FF00%s%02X%s", type, gsSequence, sdata);
        }
        return String.format("%s%02X", scmd, sum);
    }

    /**
     * 获取蓝牙命令
     *
     * @param trcd  交易码
     * @param keys  请求包键值对
     * @return 返回蓝牙数据包
     */
    @Override
    public String getCmd(String trcd, TreeNode keys)
    {
        // The branches that write flags use dev without a null check, so they need a selected
        // device.
        TreeNode dev  = UtilsField.curdev();

        if(trcd.equals("303130")) {//0x30 0x31 0x33 0x30 开启后备箱

            // Each of 303130, 303101, 303110 and 303115 sets its own flag on the device to 1 and
            // the other three to 0, then pushes the change with sendUpdate before building the
            // frame.
            dev.set("303130", "1");
            dev.set("303101", "0");
            dev.set("303110", "0");
            dev.set("303115", "0");
            UtilsField.sendUpdate(0, null);

            return cmdTrunkOpen();
        } else if(trcd.equals("303131")) {//0x30 0x31 0x33 0x31 关闭后备箱
            return cmdTrunkClose();
        } else if(trcd.equals("303124")) {//0x30 0x31 0x32 0x34
            // cmdStop sends its data unchanged; cmdStart appends a one-byte delay.
            return cmdStop("00002000");
        } else if(trcd.equals("303125")) {//0x30 0x31 0x32 0x35
            return cmdStop("00020000");
        } else if(trcd.equals("303126")) {//0x30 0x31 0x32 0x36
            return cmdStop("00030000");
        } else if(trcd.equals("303127")) {//0x30 0x31 0x32 0x37
            return cmdStop("00070000");
        } else if(trcd.equals("303120")) {//0x30 0x31 0x32 0x30 //左转灯开
            return cmdStart("020000");
        } else if(trcd.equals("303121")) {//0x30 0x31 0x32 0x31 //右转灯开
            return cmdStart("030000");
        } else if(trcd.equals("303122")) {//0x30 0x31 0x32 0x32 //双闪灯开
            return cmdStart("070000");
        } else if(trcd.equals("303101")) {//0x30 0x31 0x30 0x31
            dev.set("303130", "0");
            dev.set("303101", "1");
            dev.set("303110", "0");
            dev.set("303115", "0");
            UtilsField.sendUpdate(0, null);

            return cmdPainc();
        } else if(trcd.equals("303103")) {//0x30 0x31 0x30 0x33
           return cmdStart("00004000");
        } else if(trcd.equals("303110")) {
            dev.set("303130", "0");
            dev.set("303101", "0");
            dev.set("303110", "1");
            dev.set("303115", "0");
            UtilsField.sendUpdate(0, null);

            return cmdLock("00010000");
        } else if(trcd.equals("303111")) {
            return cmdLock("00050000");
        } else if(trcd.equals("303115")) {
            dev.set("303130", "0");
            dev.set("303101", "0");
            dev.set("303110", "0");
            dev.set("303115", "1");
            UtilsField.sendUpdate(0, null);

            return cmdUnLock("01000000");
        } else if(trcd.equals("303116")) {
            return cmdUnLock("05000000");
        } else if(trcd.equals("303132")) {
            return cmdStart("00040000");
        } else if(trcd.equals("303133")) {
            return cmdStart("04000000");
        } else if(trcd.equals("303112")) {
            return cmdBeacon("00010000000A");
        } else if(trcd.equals("303117")) {
            return cmdBeacon("01000000000B");
        } else if(trcd.equals("303167")) {//0x30 0x31 0x36 0x37 播放声音
            // These media codes use _req, which sendCmd sets before calling getCmd; idx is sent as
            // one hex byte, e.g. 5 gives 930105.
            _req._bleparm = "303167";
            return getCmd("3C", "9301" + String.format("%02X", keys.getInt("idx")), false);
        } else if(trcd.equals("303168")) {//0x30 0x31 0x36 0x38 播放声音
            _req._bleparm = "303168";
            return getCmd("3C", "9302" + String.format("%02X", keys.getInt("idx")), false);
        } else if(trcd.equals("303169")) {//0x30 0x31 0x36 0x39
            _req._bleparm = "303169";
            return getCmd("3C", "9304", false);
        } else if(trcd.equals("303330")) {//0x30 0x33 0x33 0x30 //设置密码

            // The change is accepted when the entered password, encoded by UtilsBt.getPaswd,
            // equals the stored BLE password, or when stored and entered values form one fixed
            // pair; a new password encoding to the second value of that pair is replaced by the
            // first. The frame carries the ble_mode setting followed by the encoded new password,
            // which the type 30 reply stores.
            String smode = UtilsApp.gsAppCfg().get("application.sys.ble_mode");
            String sopw  = UtilsBt.getBlePaswd();
            String snpw  = UtilsBt.getPaswd(keys.get("paswd"));
            if((sopw.equals("3030303030303030303030303030") && snpw.equals("C984AED014AEC7623A54F0591DA0")) || sopw.equals(snpw)) {
                _setpaswd = UtilsBt.getPaswd(keys.get("new_pwd"));
                if(_setpaswd.equals("C984AED014AEC7623A54F0591DA0")) {
                    _setpaswd = "3030303030303030303030303030";
                }
                return getCmd("30", smode + _setpaswd, btencode);
            } else {
                // On mismatch the opwd action starts and "" is returned; sendCmd skips its EC0179
                // reply for 303330.
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
                return "";
            }

        } else if(trcd.equals("303331")) {//0x30 0x33 0x33 0x31 //设置蓝牙模块名是否显示密码 设置
            // Payload: 01, idx as two decimal digits (5 gives 05), the first three bytes of pname
            // in hex, then the first 14 characters of paswd.
            String sdata = "01" + String.format("%02d", keys.getInt("idx"));
            sdata +=  Hex.bytesToHexString((keys.get("pname") + "000000").getBytes()).substring(0, 6);
            sdata += keys.get("paswd").substring(0, 14);
            return getCmd("38", sdata, btencode);
        }else if(trcd.equals("303332")) {//0x30 0x33 0x33 0x32 //设置蓝牙模块名是否显示密码 显示/隐藏
            String sdata = "02" + String.format("%02d", keys.getInt("idx"));
            return getCmd("38", sdata, btencode);
        }else if(trcd.equals("303333")) {//0x30 0x33 0x33 0x33 //设置蓝牙模块名是否显示密码 重置
            String sdata = "0300";
            return getCmd("38", sdata, btencode);
        }else if(trcd.equals("303334")) {//0x30 0x33 0x33 0x34 //设置蓝牙模块名是否显示密码 其他
            // Keeps the first 13 characters of Password.encode after the 0400 prefix.
            String sdata = "0400" + Password.encode(keys.get("paswd")).substring(0, 13);
            return getCmd("38", sdata, btencode);
        } else if(trcd.equals("303335")) {//0x30 0x33 0x33 0x35 //修改蓝牙模块名
            String sname = keys.get("name");
            // For a 13-character ASCII name, 01 plus 26 hex characters fits within the 30 kept by
            // getCmd.
            if(sname.length() > 13) {
                sname = sname.substring(0, 13);
            }
            _bt_mod_name = sname;
            String sdata = "01" + Hex.bytesToHexString(sname.getBytes());
            return getCmd("37", sdata, btencode);
        } else if(trcd.equals("303457")) {//0x30 0x34 0x35 0x37 绑定蓝牙设备
            // An already bound device is answered at once with 000000, and "-" tells sendCmd to
            // write nothing.
            if(!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())) {
                return getCmd("3F", "010000", btencode);
            } else {
                TreeNode rsp1 = new TreeNode();
                rsp1.clear();
                UtilsField.setRetCode(rsp1, "000000");
                CmdHelper.sendMessage(_req._slot, 0, rsp1);
                MediaUtil.onCommand(_req._trcd);
                _req = null;
                UtilsDialog.hideWaiting();
                return "-";
            }
        } else if(trcd.equals("303463")) {
            return getCmd("34", "FFFF", false);
        } else if(trcd.equals("303461")) {
            /* 操作标识    0-查询，1-设置  */
            String flag = keys.get("operator");
            // operator 1 sends the six settings as one byte each with type 11; anything else
            // queries with type 10, and onMessage parses both replies alike.
            if(flag.equals("1")) {
                //获取参数值
                String cmd_data = String.format("%02X%02X%02X%02X%02X%02X",
                        keys.getInt("btpke"), keys.getInt("btpkerate"),
                        keys.getInt("rssi_unlock"), keys.getInt("rssi_lock"),
                        keys.getInt("key_303130"), keys.getInt("key_powdey"));
                return getCmd("11", cmd_data, false);
            } else {
                return getCmd("10", "00", false);
            }

        }
            // Unknown codes return "", which sendCmd answers with EC0179.
            return "";
    }

    /**
     * Type 34 whose data is all zeros after padding.
     */
    public String cmdTimer() {
        return  getCmd("34", "", btencode);
    }
    public String cmdValid() {
        return  getCmd("33",  _paswd, btencode);
    }
    public String cmdBeacon(String sdata) {
        return  getCmd("39",  sdata, btencode);
    }
    /**
     * Lock, unlock, trunk, start, stop and panic commands all use frame type 12 and differ only in
     * their data bytes; replies are matched in onMessage's generic branch.
     */
    public String cmdLock(String sdata) {
        return  getCmd("12",  sdata, btencode);
    }
    public String cmdUnLock(String sdata) {
        return  getCmd("12",  sdata, btencode);
    }
    public String cmdTrunkOpen() {
        return   getCmd("12",  "08000000", btencode);
    }
    public String cmdTrunkClose()
    {
        return  getCmd("12",  "00080000", btencode);
    }
    /**
     * Appends the device's stopdelay as one hex byte, e.g. 10 gives 0A, falling back to 1E when
     * there is no device or the value is 0.
     */
    public String cmdStart(String sdata) {
        TreeNode dev = UtilsField.curdev();
        String sflsh = "1E";
        if(dev != null) {
            dev.get("stopdelay");
            sflsh = String.format("%02X", dev.getInt("stopdelay"));
        }
        if(sflsh.equals("00")) {
            sflsh = "1E";
        }
        return  getCmd("12",  sdata+sflsh, btencode);
    }
    public String cmdStop(String sdata) {
        return  getCmd("12", sdata, btencode);
    }
    public String cmdPainc() {
        return  getCmd("12",  "00000100", btencode);
    }
    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID);
    }
    /**
     * True from connect until disconnect, whether or not the handshake has finished.
     */
    public boolean isConnect() { return btmode != MODE_UNKNOWN; }
    @Override
    public String getValid() {
        return cmdValid();
    }
    @Override
    public int bleLock()
    {
        return 0;
    }
    @Override
    public int bleUnLock()
    {
        return 0;
    }
    @Override
    public int bleShake()
    {
        return 0;
    }
}

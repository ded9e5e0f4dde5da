/*
 * Drives a vehicle module over a BLE link using a framed hex protocol: it builds FF55 frames with
 * a sequence number, padding, two byte-sum checksums and phase-dependent AES encryption, and turns
 * the module's replies into status nodes and request answers. A connection first runs a handshake:
 * the key from getkey requests a random value, the encrypted random is sent back, and only a
 * successful reply sets MODE_VALID, which sendCmd requires. onRecvice resynchronises the incoming
 * hex stream, getResponse cuts one frame, and onMessage dispatches it by type and id. A periodic
 * tick in runThread retries the handshake, times out the pending request and, through checkFirm
 * and onFirmRsp, steps a firmware-update state machine that reports to the _call callback. The
 * static mode fields and the key set through SpUtil before each AES call are shared by all these
 * paths.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Implements IBleCmd for one module protocol. The single pending request in _req is answered
 * either by a matching reply in onMessage or by the timeout in runThread, so a new sendCmd
 * replaces any request still waiting.
 */
public class BleOFCY2 extends IBleCmd
{
    /**
     * Frame sequence byte shared by getCmd and getCmd2. Each build increments it and wraps 256
     * back to 0, so the values run 1..255, 0, 1 and so on.
     */
    static int gsSequence = 0;
    static int gsi = 0;
    /**
     * Handshake phase. The numeric order of the MODE_ constants matters, because sendValid and
     * runThread compare with < rather than ==.
     */
    static int btmode = 0;
    /**
     * When true, every framed command is AES-encrypted and parseMsg decrypts replies according to
     * their type digit. When false, frames carry type 01 in plain hex.
     */
    public static boolean btencode = true;

    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * Firmware-update phases. getCmd treats every value above FIRM_SET_RAND as a packet phase
     * whose frames are keyed with btfirm; FIRM_UNKNOWN at 11 stays below that threshold.
     */
    static final int FIRM_UNKNOWN = 11;
    static final int FIRM_GET_VER = 12;
    static final int FIRM_GET_RAND = 13;
    static final int FIRM_SET_RAND = 14;
    static final int FIRM_PACKET_SET = 15;
    static final int FIRM_PACKET_GET = 16;
    static final int FIRM_PACKET_FIN = 17;
    static final int FIRM_FIRM_CHECK = 18;
    static final int FIRM_FIRM_RESULT = 19;

    /**
     * Random value from the firmware session, taken from reply 6703, and its encrypted form, which
     * cmdSetFirmRand sends back.
     */
    static String btfirm = "";
    static String enbtfirm = "";
    static int btfmode = FIRM_UNKNOWN;

    /**
     * Session random from reply 6701 and its encrypted form. runThread treats any length other
     * than 32 hex characters (16 bytes) as an unfinished handshake.
     */
    static String btrand = "";
    static String enbtrand = "";
    /**
     * Thirty-two zero hex digits, enough to pad by up to sixteen bytes.
     */
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Hex length of the frame at the head of buf. Zero means its header has not been read yet;
     * getResponse resets it after cutting a frame.
     */
    int mlen = 0;

    /**
     * Received hex text not yet consumed; onRecvice appends to it and trims it.
     */
    String buf;
    /**
     * Callback for the firmware-update flow. checkFirm and onFirmRsp only report through it when
     * it is non-null.
     */
    public  IBleCmd.OnBleMsg _call;
    /**
     * Key compared with _paswd after a successful handshake; a match makes onMessage start a
     * password change. Failed random requests fall back to this key.
     */
    String _def_paswd = "011F82C942BEFDA29B6ED487A51DA1";
    /**
     * Handshake key built by getkey: a two-character mode prefix followed by the key material.
     */
    String _paswd;
    /**
     * Password awaiting confirmation by reply 6730; on success it is stored as the BLE password.
     */
    String _setpaswd;
    /**
     * Non-zero while the password dialog is open, so repeated handshake ticks do not stack
     * dialogs.
     */
    public int _clrlock = 0;

    /**
     * _stime is when the current request was sent, and _thtime is that time plus 5000 ms, the
     * deadline runThread checks.
     */
    long _stime;
    long _thtime;
    CmdRequest _req;
    String _uuid;

    /**
     * Time of the latest runThread tick, compared against the request deadlines.
     */
    private long _stimer;
    private Timer _timer;
    /**
     * Shared by clear and sendGetBtRand. sendGetBtRand uses tryLock, so a busy lock makes a tick
     * skip its handshake attempt instead of blocking.
     */
    private Lock _lock = new ReentrantLock();
    /**
     * Counts ticks only while the handshake is unfinished; its value picks which ticks retry and
     * which read RSSI.
     */
    private int _validseq = 0;

    /**
     * s_time is when the last firmware frame was sent, and n_retry counts timed-out attempts in
     * the packet phases of checkFirm.
     */
    public long s_time = 0;
    public int n_retry = 0;

    /**
     * Sends one app request once the handshake is valid. The frame is built from the request's
     * transaction code before the mode check. If the link is up, the request becomes the pending
     * one with a 5-second deadline. If the link is down, the pending request is cleared.
     */
    @Override
    public void sendCmd(CmdRequest req)
    {
        String cmd = getCmd(req._trcd, req._keys);
        if (btmode != MODE_VALID) return;

        if (BluetoothControl.isConnected())
        {
            _req = req;
            _stime = System.currentTimeMillis();
            _thtime = _stime + 5000;

            ControllerHelper.addLoadingText("lang.tips.loading");
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        }
        else _req = null;
    }

    /**
     * Rebuilds _paswd from the stored BLE password and the link's mode. Mode 01 uses the whole
     * password, and mode 03 uses its first 14 characters plus this phone's Bluetooth MAC. Any
     * other case, including an empty stored password, uses the first 28 characters of
     * UtilsField.btkey() under prefix 01. Those substrings need at least 14 or 28 characters and
     * throw otherwise. Callers read _paswd rather than the return value.
     */
    int getkey()
    {
        String mkey = UtilsField.btkey();
        String adv = Hex.bytesToHexString(BLESend.scanRecord);
        _uuid = BluetoothControl.MY_SERVICE_UUID_KEY;
        _paswd = "";
        String mode = BluetoothControl.MY_SERVICE_UUID_MODE;
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty())
        {
            _paswd = "01" + UtilsBt.getBlePaswd();
            // If only the prefix was produced, the key is left empty; an empty key makes
            // sendGetBtRand open the password dialog.
            if (_paswd.equals("01")) _paswd = "";
        }
        else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty())
        {
            /* mode 03 binds the password to the client's Bluetooth MAC */
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
            if (_paswd.equals("03")) _paswd = "";
        }
        else
        {
            _paswd = "01" + mkey.substring(0, 28);
            if (_paswd.equals("01")) _paswd = "";
        }

        return 0;
    }

    /**
     * Sends the handshake step for the current phase. Before a random is held it requests one; in
     * MODE_SET_RAND it returns the encrypted random; once valid it sends nothing.
     */
    @Override
    public void sendValid()
    {
        if (btmode < MODE_SET_RAND) sendGetBtRand();
        else if (btmode == MODE_SET_RAND)
        {
            BluetoothControl.sendCfg(cmdSetBtRand());
        }
    }

    /**
     * Restarts the handshake on every connect or disconnect by resetting to MODE_UNKNOWN. It then
     * runs one tick of runThread and rebuilds the key from the current link mode.
     */
    @Override
    public void setConnect(boolean connect)
    {
        if (!connect) btmode = MODE_UNKNOWN;
        btmode = MODE_UNKNOWN;
        checkThread();
        getkey();
    }

    /**
     * Appends incoming hex and consumes as many whole frames as the buffer holds. With no frame
     * length known, it skips one byte at a time until it finds an FF55 frame header, a 525353
     * marker or a text reply with the 504B45534554 prefix. The frame length then comes from the
     * header, and onMessage handles the frame once enough text is present. Returns true only while
     * an unterminated text reply is kept waiting; otherwise false.
     */
    @Override
    public boolean onRecvice(String msg)
    {
        CmdRequest req = _req;

        buf += msg;

        while (buf.length() > 6)
        {
            if (mlen == 0)
            {
                while (buf.length() >= 6)
                {
                    // Buffer positions count hex characters, two per byte.
                    if (buf.substring(0, 4).equals("FF55")) break;
                    else if (buf.substring(0, 6).equals("525353")) break;
                    else if (buf.startsWith("504B45534554"))
                    {
                        // A text reply ends at a 23 byte. Its text, minus the first seven
                        // characters, is a comma list of three values that answers the pending
                        // request.
                        if (buf.indexOf("23") > 0)
                        {
                            if (req != null)
                            {
                                String str = Hex.hexStringToString(buf.substring(0, buf.indexOf("23"))).substring(7);
                                String[] a_str = str.split(",");
                                TreeNode rsp = new TreeNode();
                                // Fewer than three fields still answers the request with success,
                                // only without body values.
                                if (a_str.length >= 3)
                                {
                                    rsp.set("body.btpke", a_str[0]);
                                    rsp.set("body.rssi_unlock", a_str[1]);
                                    rsp.set("body.rssi_lock", a_str[2]);
                                }
                                rsp.set("req_rsp", "1");
                                UtilsField.setRetCode(rsp, "000000");
                                CmdHelper.sendMessage(req._slot, 0, rsp);
                                ActionBleSync.addResponse(req._trcd, buf);
                                _req = null;
                            }

                            // Only the six-character prefix is dropped here; the scanning loop
                            // then skips the rest byte by byte until the next header.
                            buf = buf.substring(6);
                            continue;
                        }
                        else
                        {
                            // Without a terminator, a buffer longer than 30 characters is not
                            // treated as a text reply and is trimmed; a shorter one is kept for
                            // the next chunk.
                            if (buf.length() > 30)
                            {
                                buf = buf.substring(6);
                                continue;
                            }
                            else return true;
                        }
                    }
                    buf = buf.substring(2);
                }

                if (buf.length() >= 6)
                {
                    // A 525353 marker is fixed at 7 bytes. An FF55 frame is its length byte plus 4
                    // bytes. For example, length byte 13 (hex) is 19, so mlen = (19 + 4) * 2 = 46
                    // hex characters; 13 is the length byte getCmd writes for an empty encrypted
                    // payload.
                    if (buf.substring(0, 6).equals("525353")) mlen = 14;
                    else mlen = (Integer.parseInt(buf.substring(4, 6), 16) + 4) * 2;
                }
            }

            // Reached only when no header was found and fewer than six characters remain, so the
            // loop condition then ends the loop.
            if (mlen <= 0) continue;

            // A partial frame waits for more data; a complete one is consumed by onMessage through
            // getResponse.
            if (buf.length() < mlen) return false;
            else onMessage();
        }

        return false;
    }

    /**
     * Merges a type 62 id 01 status report into the current device's lloc node and passes it on.
     * The report must have at least 44 hex characters (22 bytes). The 16-character vst keeps its
     * own characters 6-7 and 10-15 and takes characters 0-5 and 8-9 from report bytes 0, 1, 3 and
     * 2, in that order. An empty or all-zero vst gets a default first. Voltage is byte 6, mileage
     * is bytes 6-9 and speed is byte 14.
     */
    public void parserStatus(BtMsg msg)
    {
        TreeNode vst = UtilsField.curdev();
        char[] chardata = Hex.hex2char(msg.msg);

        if ((vst != null) && (msg.msg.length() >= 44))
        {
            TreeNode node = vst.node("lloc");
            try
            {
                String status = node.get("vst");
                if (status.isEmpty() || status.equals("0000000000000000")) status = "0000001000000000";
                status = msg.msg.substring(0, 4) + msg.msg.substring(6, 8) + status.substring(6, 8)
                    + msg.msg.substring(4, 6) + status.substring(10);
                node.set("vst", status);
                // A byte value of 0x0C gives volt 120. Mileage text 000186A0 parses to 100000.
                // Values above 7FFFFFFF overflow parseInt and land in the catch, leaving the later
                // fields unset.
                node.set("volt", "" + chardata[6] * 10);
                node.set("mileage", "" + Integer.parseInt(msg.msg.substring(12, 20), 16));
                node.set("speed", "" + Integer.parseInt(msg.msg.substring(28, 30), 16));

                UtilsField.parseVstStatusCy(node);
                SendTcpStatus.onStatusBt(node);
                UtilsField.sendUpdate(0, null);
            }
            catch (NullPointerException e) { e.printStackTrace(); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Same merge for id 03 reports, but applied to a new TreeNode filled from lloc through copy,
     * which is then parsed and sent on. Longer reports also yield an aircond field. Any exception
     * abandons the update without logging.
     */
    public void parserStatus03(BtMsg msg)
    {
        TreeNode vst = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        char[] chardata = Hex.hex2char(msg.msg);

        if ((vst != null) && (msg.msg.length() >= 44))
        {
            lloc.copy(vst.node("lloc"));
            try
            {
                String status = lloc.get("vst");
                if (status.isEmpty() || status.equals("0000000000000000")) status = "0000001000000000";
                status = msg.msg.substring(0, 4) + msg.msg.substring(6, 8) + status.substring(6, 8)
                    + msg.msg.substring(4, 6) + status.substring(10);
                lloc.set("vst", status);
                lloc.set("volt", "" + chardata[6] * 10);
                lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(12, 20), 16));
                lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(28, 30), 16));
                if (msg.msg.length() > 64)
                {
                    // Report bytes 25-31 plus eight zero bytes make 15 bytes, which encode to a
                    // 20-character Base64 string.
                    String aircond = Base64Encoder.encode(Hex.hexToBytes(msg.msg.substring(50, 64) + "0000000000000000"));
                    lloc.set("aircond", aircond);
                    LogManager.i("aircond", aircond);
                }
                UtilsField.parseVstStatusCy(lloc);
                SendTcpStatus.onStatusBt(lloc);
                UtilsField.sendUpdate(0, null);
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Answers the pending request with a type 62 id 15 configuration read. Bytes 1-4 stay as raw
     * hex flags and bytes 5-9 become decimal strings, in the order that 303426 writes them.
     * Without 20 hex characters and a pending request, nothing is sent.
     */
    public void parserStatus15(BtMsg msg)
    {
        TreeNode rsp = new TreeNode();
        if ((msg.msg.length() >= 20) && (_req != null))
        {
            int slot = _req._slot;

            UtilsField.setRetCode(rsp, "000000");
            TreeNode body = rsp.node("body");
            rsp.set("req_rsp", "1");
            try
            {
                body.set("flag1", msg.msg.substring(2, 4));
                body.set("flag2", msg.msg.substring(4, 6));
                body.set("flag3", msg.msg.substring(6, 8));
                body.set("flag4", msg.msg.substring(8, 10));
                // For example, the characters 1E become 30.
                body.set("stop1", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
                body.set("stop2", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                body.set("stop3", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
                body.set("wnducent", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
                body.set("oilon", "" + Integer.parseInt(msg.msg.substring(18, 20), 16));

                CmdHelper.sendMessage(slot, 0, rsp);
            }
            catch (Exception ex) { LogManager.i("st15", msg.msg + ex.getLocalizedMessage()); }
        }
    }

    /**
     * Same for id 16: bytes 1-12 become decimal strings, in the order that 303425 writes them, and
     * at least 26 hex characters are needed.
     */
    public void parserStatus16(BtMsg msg)
    {
        TreeNode rsp = new TreeNode();
        if ((msg.msg.length() >= 26) && (_req != null))
        {
            int slot = _req._slot;

            UtilsField.setRetCode(rsp, "000000");
            TreeNode body = rsp.node("body");
            rsp.set("req_rsp", "1");
            try
            {
                body.set("stime", "" + Integer.parseInt(msg.msg.substring(2, 4), 16));
                body.set("rstime1", "" + Integer.parseInt(msg.msg.substring(4, 6), 16));
                body.set("rstime2", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
                body.set("rstime3", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
                body.set("wndup", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
                body.set("wnddown", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
                body.set("door", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
                body.set("trunk", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
                body.set("lock", "" + Integer.parseInt(msg.msg.substring(18, 20), 16));
                body.set("unlock", "" + Integer.parseInt(msg.msg.substring(20, 22), 16));
                body.set("hand", "" + Integer.parseInt(msg.msg.substring(22, 24), 16));
                body.set("horn", "" + Integer.parseInt(msg.msg.substring(24, 26), 16));

                CmdHelper.sendMessage(slot, 0, rsp);
            }
            catch (Exception ex) { LogManager.i("st16", msg.msg + ex.getLocalizedMessage()); }
        }
    }

    /**
     * Cuts one frame and routes it by type and id. Type 62 is handled completely here and returns.
     * Type 6E ids 05 and 06 answer the pending request, then fall through. Before validation, only
     * handshake replies 6701 and 6702 are acted on. Afterwards, 6730 confirms a password change,
     * and any other code answers the pending request and feeds the firmware handler. Reply codes
     * equal request codes plus 0x40; for example, request 27/01 is answered as 6701.
     */
    public void onMessage()
    {
        BtMsg msg = new BtMsg();
        // Snapshot of the pending request. It is set to null after answering so the later branches
        // do not answer it twice.
        CmdRequest req = _req;

        if (!getResponse(msg)) return;
        // parseMsg assigns trcd last, so a frame that failed mid-parse has a null trcd and is
        // dropped here.
        if (msg.trcd == null || msg.type == null || msg.id == null) return;

        if (msg.type.equals("62"))
        {
            if (msg.id.equals("01")) parserStatus(msg);
            else if (msg.id.equals("03")) parserStatus03(msg);
            else if (msg.id.equals("15"))
            {
                parserStatus15(msg);
                _req = null;
                UtilsDialog.hideWaiting();
            }
            else if (msg.id.equals("16"))
            {
                parserStatus16(msg);
                _req = null;
                UtilsDialog.hideWaiting();
            }
            else
            {
                // Any other type 62 reply, such as version reply 6205, answers the pending request
                // with no body.
                if (req != null)
                {
                    CmdHelper.sendMessage(req._slot, 0, null);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
                if (btfmode != FIRM_UNKNOWN) onFirmRsp(msg);
            }
            return;
        }
        else if (msg.type.equals("6E"))
        {
            if (msg.id.equals("05"))
            {
                if (req != null)
                {
                    CmdHelper.sendMessage(req._slot, 0, null);
                    _req = null;
                    req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            else if (msg.id.equals("06"))
            {
                if (req != null)
                {
                    CmdHelper.sendMessage(req._slot, 0, null);
                    _req = null;
                    req = null;
                    UtilsDialog.hideWaiting();
                }
            }
        }

        if (btmode != MODE_VALID)
        {
            // 6702 answers the returned random. Status 01 completes the handshake; anything else
            // drops the phase back to MODE_GET_RAND and requests a new random at once.
            if (msg.trcd.equals("6702") && (msg.msg.length() >= 2))
            {
                if (msg.msg.substring(0, 2).equals("01"))
                {
                    btmode = MODE_VALID;
                    UtilsField.sendUpdate(0, null);
                    // If the key is still the default one, modiPaswd starts a password change
                    // immediately.
                    if (_paswd.equals(_def_paswd)) modiPaswd();
                    Log.w("BLECY002", "btget key valid success " + msg.pack);
                }
                else
                {
                    btmode = MODE_GET_RAND;
                    sendValid();
                    Log.e("lzhBLECY002", "btget key valid failed " + msg.pack);
                }
            }
            else if (msg.trcd.equals("6701") && (msg.msg.length() >= 2))
            {
                // 6701 carries the random from character 6 on. The random is encrypted under the
                // mask key and stored through UtilsVar. With the phase now MODE_SET_RAND,
                // sendValid sends it back as 27/02.
                if (msg.msg.substring(0, 2).equals("01"))
                {
                    btmode = MODE_SET_RAND;
                    btrand = msg.msg.substring(6);
                    SpUtil.getInstance().setBtKey(BluetoothControl.getMask());
                    enbtrand = AESEbcHelper.encrypt(btrand);
                    UtilsVar.setBTRand(btrand);

                    sendValid();

                    Log.w("BLECY002", btrand + "]  btget key success [" + msg.pack);
                }
                else if ((msg.msg.length() >= 4) && (msg.msg.substring(0, 4).compareToIgnoreCase("7F59") == 0))
                {
                    UtilsBt.setPaswd("");
                    _paswd = _def_paswd;
                    sendValid();
                }
                else
                {
                    UtilsBt.setPaswd("");
                    _paswd = _def_paswd;
                    sendValid();
                    Log.e("lzhBLECY002", "btget key failed " + msg.pack);
                }
            }
        }
        else if (msg.trcd.equals("6730") && (msg.msg.length() >= 2))
        {
            // A successful 6730 stores the new password and rebuilds the key, so later handshakes
            // use it.
            if (msg.msg.substring(0, 2).equals("01"))
            {
                UtilsBt.setPaswd(_setpaswd);
                getkey();
                if (req != null)
                {
                    CmdHelper.sendMessage(req._slot, 0, null);
                    _req = null;
                }
            }
            else
            {
                UtilsDialog.hideWaiting();
            }
        }
        else
        {
            if (req != null)
            {
                CmdHelper.sendMessage(req._slot, 0, null);
                _req = null;
            }
            if (btfmode != FIRM_UNKNOWN) onFirmRsp(msg);
        }
    }

    /**
     * Sends a 27/30 frame carrying the current key and remembers the key without its two-character
     * prefix; reply 6730 then stores that as the BLE password. For example, a key of 01 followed
     * by 28 characters stores those 28 characters.
     */
    public void  modiPaswd()
    {
        getkey();
        _setpaswd = _paswd.length() > 2 ? _paswd.substring(2) : "";
        BluetoothControl.sendCfg(getCmd("27", "30", _paswd, btencode));
    }

    /**
     * Removes exactly one frame of mlen characters from the buffer and resets mlen, so onRecvice
     * reads the next header. Returns false while the frame is still incomplete.
     */
    @Override
    public boolean getResponse(BtMsg msg)
    {
        if (buf.length() >= mlen)
        {
            String str = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(str, msg);
        }
        else return false;
    }

    public boolean chkRsp(String pack) { return true; }
    
    /**
     * Decodes one frame into msg. With btencode on, the type digit at character 8 picks the key: 2
     * the firmware random, 3 the session random, 1 or 4 the mask; other digits are read as plain.
     * The ciphertext between character 10 and the last two bytes must be whole 16-byte blocks and
     * is replaced by its plaintext. Then type, id and padding count are read, and msg.msg is the
     * payload without three trailing bytes and the padding. Returns true even when parsing threw,
     * with trcd left unset.
     */
    public boolean parseMsg(String pack, BtMsg msg)
    {
        // Frames under 13 hex characters are rejected before any substring is taken.
        if (pack.length() < 13) return false;

        if (chkRsp(pack))
        {
            try
            {
                msg.pack = pack;
                if (btencode)
                {
                    String encode = pack.substring(8, 9);
                    if (encode.equals("2"))
                    {
                        String msgStr = pack.substring(10, pack.length() - 4);
                        if (msgStr.length() % 32 != 0)
                        {
                            Log.e("lzhble invalid response", pack);
                            return false;
                        }
                        SpUtil.getInstance().setBtKey(btfirm);
                        String enmsg = AESEbcHelper.decrypt(msgStr);
                        pack = pack.substring(0, 10) + enmsg + pack.substring(pack.length() - 4);
                    }
                    else if (encode.equals("3"))
                    {
                        String msgStr = pack.substring(10, pack.length() - 4);
                        if (msgStr.length() % 32 != 0)
                        {
                            Log.e("lzhble invalid response", pack);
                            return false;
                        }
                        SpUtil.getInstance().setBtKey(btrand);
                        String enmsg = AESEbcHelper.decrypt(msgStr);
                        pack = pack.substring(0, 10) + enmsg + pack.substring(pack.length() - 4);
                    }
                    else if (encode.equals("1") || encode.equals("4"))
                    {
                        String msgStr = pack.substring(10, pack.length() - 4);
                        if (msgStr.length() % 32 != 0)
                        {
                            Log.e("lzhble invalid response", pack);
                            return false;
                        }
                        SpUtil.getInstance().setBtKey(BluetoothControl.getMask());
                        String enmsg = AESEbcHelper.decrypt(msgStr);
                        pack = pack.substring(0, 10) + enmsg + pack.substring(pack.length() - 4);
                    }
                }
                msg.rsp = pack;
                msg.type = pack.substring(10, 12);
                msg.id = pack.substring(12, 14);
                // Example: a 46-character pack with payload 01 and padding count 9 gives 46 - 6 -
                // 18 = 22, so msg is characters 20-22, the single byte 01. If the padding cut
                // would leave nothing past character 20, only the three trailing bytes are cut.
                msg.flen = Integer.parseInt(pack.substring(18, 20), 16);
                if ((pack.length() - 6 - msg.flen * 2) > 20)
                    msg.msg = pack.substring(20, pack.length() - 6 - msg.flen * 2);
                else
                    msg.msg = pack.substring(20, pack.length() - 6);
                msg.trcd = msg.type + msg.id;
            }
            catch (StringIndexOutOfBoundsException e) { e.printStackTrace(); }
            catch (NumberFormatException e) { e.printStackTrace(); }
        }
        else
        {
            Log.e("lzhBLECY002", "invalid response:" + pack);
            return false;
        }

        return true;
    }

    /**
     * Cancels the timer under the same lock that sendGetBtRand takes, so the two do not overlap.
     */
    @Override
    public void clear()
    {
        _lock.lock();
        if (_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread()
    {
        runThread();
    }

    /**
     * One periodic tick. While the handshake is unfinished or the session random is not 32 hex
     * characters, every fourth tick resends the handshake step. _validseq only advances in that
     * branch, so once the link is valid its parity is fixed, and RSSI is then read on every tick
     * or on none. The pending request fails with EC0177 when the tick passes the 5-second deadline
     * or the request's expiry minus 3. checkFirm then advances the firmware flow.
     */
    private void runThread()
    {
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected())
        {
            if ((btmode < MODE_VALID) || (btrand.length() != 32))
            {
                if ((++_validseq % 4) == 0) sendValid();
            }

            if ((_validseq % 2) == 0)
            {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        CmdRequest req = _req;
        if (req != null)
        {
            if (_stimer > _thtime)
            {
                UtilsMsg.response(req._slot, _req._mode, "EC0177");
                _req = null;
                UtilsDialog.hideWaiting();
            }
            else if (_stimer > (req._expire - 3))
            {
                UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                _req = null;
                UtilsDialog.hideWaiting();
            }
        }

        checkFirm();
    }

    /**
     * Builds a complete FF55 frame. The inner record is mt, id, sequence, length, padding count,
     * payload, and a checksum over the type byte plus those fields. That record is encrypted or
     * left plain, then prefixed by the outer length byte, 30 and the type byte, and closed by an
     * outer checksum and 00. Type and key follow the phase: 20 with btfirm in firmware packet
     * phases, 40 with the mask before validation, 30 with the session random after validation, and
     * 01 unencrypted.
     */
    public String getCmd(String mt, String id, String cmd, boolean encode)
    {
        int len = 0;
        int rem = 0;
        int rdx;
        String gsCmd = cmd;
        String sumCmd;

        UtilsField.btkey(null);
        len = cmd.length() / 2;
        gsSequence++;
        if (gsSequence > 255) gsSequence = 0;
        if (encode)
        {
            /* pad the payload so the encrypted frame fills whole 16-byte blocks */
            rem = (len + 6) % 16;
            if (rem > 0)
            {
                rem = 16 - rem;
                gsCmd = gsCmd + gsFill.substring(0, rem * 2);
            }
            // rdx = len + 8 is the outer length byte that onRecvice turns back into the frame
            // length. For an empty payload, len = 0 + 10 + 1 = 11 and rdx = 19 (hex 13).
            len += rem;
            len ++;
            rdx = len + 8;
            if (btfmode > FIRM_SET_RAND)
                sumCmd = String.format("20%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
            else
            if (btmode < MODE_VALID)
                sumCmd = String.format("40%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
            else sumCmd = String.format("30%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
        }
        else
        {
            // Unencrypted frames are not padded: a 2-byte payload gives len 3 and rdx 11.
            len += rem;
            len ++;
            rdx = len + 8;
            sumCmd = String.format("01%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
        }
        char[] chardata = Hex.hex2char(sumCmd);
        // Byte sum modulo 256. The (byte) cast keeps %02X at two digits; for example, a sum of
        // 0x1A3 becomes A3.
        short sum = 0;
        for (char c : chardata) sum += c;
        sum %= 256;

        gsCmd = String.format("%s%s%02X%02X%02X%s%02X", mt, id, gsSequence, len, rem, gsCmd, (byte) sum);

        LogManager.i("send", gsCmd);
        // Each branch sets the key through SpUtil just before encrypting, because the same key
        // slot is also set by parseMsg and the handshake code.
        if (encode)
        {
            if (btfmode > FIRM_SET_RAND)
            {
                String mykey = btfirm;
                SpUtil.getInstance().setBtKey(mykey);
                String enmsg = AESEbcHelper.encrypt(gsCmd);
                gsCmd = String.format("%02X3020%s", rdx, enmsg);
            }
            else
            {
                if (btmode < MODE_VALID)
                {
                    String mykey = BluetoothControl.getMask();
                    SpUtil.getInstance().setBtKey(mykey);
                    String enmsg = AESEbcHelper.encrypt(gsCmd);
                    gsCmd = String.format("%02X3040%s", rdx, enmsg);
                }
                else
                {
                    String mykey = btrand;
                    SpUtil.getInstance().setBtKey(mykey);
                    String enmsg = AESEbcHelper.encrypt(gsCmd);
                    gsCmd = String.format("%02X3030%s", rdx, enmsg);
                }
            }
        }
        else
        {
            gsCmd = String.format("%02X3001%s", rdx, gsCmd);
        }

        chardata = Hex.hex2char(gsCmd);
        sum = 0;
        for (char c : chardata) sum += c;
        sum %= 256;

        if (encode)
        {
            gsCmd = String.format("FF55%s%02X00", gsCmd, (byte) sum);
        }
        else
        {
            gsCmd = String.format("FF55%s%02X00", gsCmd, (byte) sum);
        }

        return gsCmd;
    }

    /**
     * Same frame layout as getCmd, used for the configuration reads and writes. Two header bytes
     * differ. Before validation the type is 10. After validation the outer type byte is the
     * caller's ver (32 at every call in this class), while the inner checksum still uses 30.
     * Firmware packet phases still use 20 and btfirm.
     */
    public String getCmd2(String mt, String id, String cmd, String ver, boolean encode)
    {
        int len = 0;
        int rem = 0;
        int rdx;
        String gsCmd = cmd;
        String sumCmd;

        UtilsField.btkey(null);
        len = cmd.length() / 2;
        gsSequence++;
        if (gsSequence > 255) gsSequence = 0;
        if (encode)
        {
            rem = (len + 6) % 16;

            if (rem > 0)
            {
                rem = 16 - rem;
                gsCmd = gsCmd + gsFill.substring(0, rem * 2);
            }
            len += rem;
            len ++;
            rdx = len + 8;

            if (btfmode > FIRM_SET_RAND)
                sumCmd = String.format("20%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
            else
            if (btmode < MODE_VALID)
                sumCmd = String.format("10%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
            else
                sumCmd = String.format("30%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);

        }
        else
        {
            len += rem;
            len ++;
            rdx = len + 8;
            sumCmd = String.format("01%s%s%02X%02X%02X%s", mt, id, gsSequence, len, rem, gsCmd);
        }

        char[] chardata = Hex.hex2char(sumCmd);
        short sum = 0;
        for (char c : chardata) sum += c;
        sum %= 256;

        gsCmd = String.format("%s%s%02X%02X%02X%s%02X", mt, id, gsSequence, len, rem, gsCmd, (byte) sum);

        LogManager.i("cy02 send", gsCmd);
        if (encode)
        {
            if (btfmode > FIRM_SET_RAND)
            {
                String mykey = btfirm;
                SpUtil.getInstance().setBtKey(mykey);
                String enmsg = AESEbcHelper.encrypt(gsCmd);
                gsCmd = String.format("%02X3020%s", rdx, enmsg);
            }
            else
            {
                if (btmode < MODE_VALID)
                {
                    String mykey = BluetoothControl.getMask();
                    SpUtil.getInstance().setBtKey(mykey);
                    String enmsg = AESEbcHelper.encrypt(gsCmd);
                    gsCmd = String.format("%02X3010%s", rdx, enmsg);
                }
                else
                {
                    String mykey = btrand;
                    SpUtil.getInstance().setBtKey(mykey);
                    String enmsg = AESEbcHelper.encrypt(gsCmd);
                    gsCmd = String.format("%02X30%s%s", rdx, ver, enmsg);
                }
            }
        }
        else
        {
            gsCmd = String.format("%02X3001%s", rdx, gsCmd);
        }

        chardata = Hex.hex2char(gsCmd);
        sum = 0;
        for (char c : chardata) sum += c;
        sum %= 256;

        if (encode)
        {
            gsCmd = String.format("FF55%s%02X00", gsCmd, (byte) sum);
        }
        else
        {
            gsCmd = String.format("FF55%s%02X00", gsCmd, (byte) sum);
        }

        return gsCmd;
    }

    /**
     * 2F commands carry the action in the id and have no payload. cmdLock, cmdUnLock and cmdStop
     * build identical frames and differ only in the ids their callers pass.
     */
    public String cmdLock(String type)
    {
        String cmd = getCmd("2F", type, "", btencode);

        return cmd;
    }

    public String cmdUnLock(String type)
    {
        String cmd = getCmd("2F", type, "", btencode);

        return cmd;
    }

    public String cmdTrunkOpen()
    {
        String cmd = getCmd("2F", "05", "", btencode);

        return cmd;
    }

    public String cmdTrunkClose()
    {
        String cmd = getCmd("2F", "06", "", btencode);

        return cmd;
    }

    /**
     * Start commands carry two payload bytes taken from device config 303413 and 303410, each read
     * as a decimal number and written as hex. A missing device, or a 00 first byte, falls back to
     * 1E. For example, 20 and 5 give 1405. If parsing throws, the payload is whatever sub held at
     * that point.
     */
    public String cmdStart(String type)
    {
        String sub = "1E";
        TreeNode node = UtilsField.curdev();
        try
        {
            if (node != null) {
                sub = DataHelper.getcfg("config.devcfg.303413");
                sub = String.format("%02X", Integer.parseInt(sub));
            }
            if (sub.equals("00")) sub = "1E";
            sub += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        }
        catch (Exception e) { }

        String cmd = getCmd("2F", type, sub, btencode);

        return cmd;
    }

    public String cmdStop(String type)
    {
        String cmd = getCmd("2F", type, "", btencode);

        return cmd;
    }

    public String cmdPainc()
    {
        String cmd = getCmd("2F", "07", "", btencode);

        return cmd;
    }

    /**
     * Requests a session random (27/01) with the key, building the key first if none exists. An
     * empty key opens the password dialog instead, at most one at a time through _clrlock. When
     * the lock is busy, the attempt is skipped and the next runThread tick retries.
     */
    public void sendGetBtRand()
    {
        if (_lock.tryLock())
        {
            if (_paswd == null) getkey();
            if ((_paswd == null) || _paswd.isEmpty())
            {
                if (_clrlock == 0)
                {
                    _clrlock = 1;
                    sendGetPaswd();
                }
            }
            else
            {
                String cmd = getCmd("27", "01", "020F" + _paswd, btencode);
                BluetoothControl.sendCfg(cmd);
            }
            _lock.unlock();
        }
    }

    /**
     * Asks the user for the connection password on the UI thread. Cancel disconnects and clears
     * the password. Connect with four or more characters stores the entry, rebuilds the key and
     * requests a random at once; a shorter entry only shows an alert. Either button clears
     * _clrlock, and the dialog cannot be dismissed any other way.
     */
    public void sendGetPaswd()
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            BluetoothControl.disconnect();
                            UtilsBt.setPaswd("");
                            _paswd = "";
                            _clrlock = 0;
                        }
                    });
                builder.setPositiveButton("连接" , new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String pwd = inputServer.getText().toString();
                            if (pwd.length() < 4)
                            {
                                UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                            }
                            else
                            {
                                UtilsBt.setPaswd(pwd);
                                getkey();

                                String cmd = getCmd("27", "01", "020F" + _paswd, btencode);
                                BluetoothControl.sendCfg(cmd);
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
     * Returns the 27/02 frame carrying the random that was encrypted when reply 6701 arrived;
     * enbtrand is only set by that reply.
     */
    public String cmdSetBtRand()
    {
        String encrand = enbtrand;
        String cmd = getCmd("27", "02", "0210" + encrand, btencode);

        return cmd;
    }

    @Override
    public boolean isValid()
    {
        return btmode == MODE_VALID;
    }

    /**
     * True once a handshake reply has moved the phase off MODE_UNKNOWN, not merely when the link
     * is up.
     */
    public boolean isConnect()
    {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public int bleShake() { return 0; }

    @Override
    public int bleLock() { return 0; }

    @Override
    public int bleUnLock() { return 0; }

    public String cmdCommand(String mode, String status)
    {
        String cmd = getCmd("2F", mode, status, btencode);

        return cmd;
    }

    /**
     * Returns the 2F/04 frame built by cmdUnLock.
     */
    @Override
    public String getValid()
    {
        String result = cmdUnLock("04");

        return result;
    }

    /**
     * Maps an app transaction code to the bytes to send. Most codes become 2F action frames.
     * 303425 and 303426 read or write settings through getCmd2; parserStatus16 and parserStatus15
     * decode the replies. 303457, 303461 and 303463 return ASCII text as hex, with no frame,
     * sequence or encryption. Unknown codes yield an empty string.
     */
    @Override
    public String getCmd(String trcd, TreeNode content)
    {
        if (trcd.equals("303130")) return  cmdTrunkOpen();
        else if (trcd.equals("303131")) return cmdTrunkClose();
        else if (trcd.equals("303125")) return cmdStart("02");
        else if (trcd.equals("303126")) return cmdStart("14");
        else if (trcd.equals("303127")) return cmdStart("15");
        else if (trcd.equals("303120")) return cmdStart("01");
        else if (trcd.equals("303121")) return cmdStart("12");
        else if (trcd.equals("303122")) return cmdStart("13");
        else if (trcd.equals("303123")) return cmdStart("18");
        else if (trcd.equals("303101")) return cmdPainc();
        else if (trcd.equals("303106")) return getCmd("2F", "22", "01", btencode);
        else if (trcd.equals("303107")) return getCmd("2F", "22", "00", btencode);
        else if (trcd.equals("303108")) return getCmd("2F", "21", "0000", btencode);
        else if (trcd.equals("303110")) return cmdStart("03");
        else if (trcd.equals("303111")) return cmdLock("10");
        else if (trcd.equals("303115")) return cmdStart("04");
        else if (trcd.equals("303116")) return cmdUnLock("11");
        else if (trcd.equals("303104")) return cmdUnLock("21");
        else if (trcd.equals("303105")) return cmdUnLock("22");
        else if (trcd.equals("303132")) return cmdCommand("08", "02");
        else if (trcd.equals("303133")) return cmdCommand("09", "02");
        else if (trcd.equals("303136")) return cmdCommand("20", "01");
        else if (trcd.equals("303137")) return cmdCommand("20", "02");
        else if (trcd.equals("303143")) return cmdUnLock("0E");
        else if (trcd.equals("303144")) return cmdUnLock("0F");
        else if (trcd.equals("303180"))
        {
            String cmd;
            // operator 1 selects id 23 and anything else selects 24; 303180 and 303181 build the
            // same pair.
            if (content.get("operator").equals("1"))
                cmd = getCmd("2F", "23", "00", btencode);
            else
                cmd = getCmd("2F", "24", "00", btencode);

            return cmd;
        }
        else if (trcd.equals("303181"))
        {
            String cmd;
            if (content.get("operator").equals("1"))
                cmd = getCmd("2F", "23", "00", btencode);
            else
                cmd = getCmd("2F", "24", "00", btencode);

            return cmd;
        }
        else if (trcd.equals("303184")) return cmdCommand("21", String.format("%02X%02X", content.getInt("air_lf_temp"), content.getInt("air_fanlevel")));
        else if (trcd.equals("303186")) return cmdCommand("21", String.format("%02X%02X", content.getInt("air_lf_temp"), content.getInt("air_fanlevel")));
        else if (trcd.equals("303187")) return cmdCommand("25", "01");
        else if (trcd.equals("303188")) return cmdCommand("25", "00");
        else if (trcd.equals("303330"))
        {
            // Builds a password-change frame from the content's paswd in the link's configured
            // mode. Mode 01 takes its first 28 characters, and mode 03 its first 14 plus this
            // phone's MAC; shorter entries throw. With no stored password, the mode text alone is
            // the payload. _setpaswd keeps the full entry for reply 6730.
            String btversion = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            _setpaswd = content.get("paswd");
            if (btversion.equals("01") && !UtilsBt.getBlePaswd().isEmpty())
            {
                btversion = "01" + _setpaswd.substring(0, 28);
            }
            else if (btversion.equals("03") && !UtilsBt.getBlePaswd().isEmpty())
            {
                btversion = "03" + _setpaswd.substring(0, 14) + UtilsUUID.getClientBtMac();
            }
            return getCmd("27", "30", btversion, btencode);
        }
        else if (trcd.equals("303400")) return getCmd2("2E", "09", "", "32", btencode);
        else if (trcd.equals("303425"))
        {
            if (content.get("operator").equals("1"))
            {
                String cfgst = "";

                // Twelve bytes, in the same order parserStatus16 reads them back.
                cfgst += String.format("%02X%02X%02X%02X", content.getInt("stime"), content.getInt("rstime1"), content.getInt("rstime2"), content.getInt("rstime3"));
                cfgst += String.format("%02X%02X%02X%02X", content.getInt("wndup"), content.getInt("wnddown"), content.getInt("door"), content.getInt("trunk"));
                cfgst += String.format("%02X%02X%02X%02X", content.getInt("lock"), content.getInt("unlock"), content.getInt("hand"), content.getInt("horn"));
                cfgst = getCmd2("2E", "06", cfgst, "32", btencode);

                return cfgst;
            }
            else
            {
                String cmd = getCmd2("22", "16", "", "32", btencode);

                return cmd;
            }
        }
        else if (trcd.equals("303426"))
        {
            if (content.get("operator").equals("1"))
            {
                String cfgst = "";

                // The flag fields are copied as text, so each must already be two hex digits. The
                // five counters follow as bytes, matching parserStatus15.
                cfgst += content.get("flag1") + content.get("flag2") + content.get("flag3") + content.get("flag4");
                cfgst += String.format("%02X%02X%02X%02X%02X", content.getInt("stop1"), content.getInt("stop2"), content.getInt("stop3"), content.getInt("wnducent"), content.getInt("oilon"));
                cfgst = getCmd2("2E", "05", cfgst, "32", btencode);

                return cfgst;
            }
            else
            {
                String cmd = getCmd2("22", "15", "", "32", btencode);

                return cmd;
            }
        }
        else if (trcd.equals("303457"))
        {
            // When the key is longer than eight characters, its first eight follow the marker
            // text; otherwise eight zeros are used.
            String brand = UtilsField.btkey(null);
            if (brand.length() > 8) brand = String.format("CHKPWD,%s", brand.substring(0, 8));
            else brand = String.format("CHKPWD,%s", "00000000");

            String enmsg = Hex.bytesToHex(brand.getBytes());
            LogManager.i("send", enmsg);
            return enmsg;
        }
        else if (trcd.equals("303461"))
        {
            if (content.get("operator").equals("1"))
            {
                // The three settings follow the marker as comma-separated decimals; for example,
                // values 1, 70 and 80 append ,1,70,80 before the hex conversion.
                String msg = "PKESET" + ",";
                msg += String.format("%d,%d,%d", content.getInt("btpke"), content.getInt("rssi_unlock"), content.getInt("rssi_lock"));
                msg = Hex.bytesToHex(msg.getBytes());
                LogManager.i("send", msg);
                return msg;
            }
            else
            {
                String msg = "PKEGET";
                msg = Hex.bytesToHex(msg.getBytes());
                LogManager.i("send", msg);
                return msg;
            }
        }
        else if (trcd.equals("303463"))
        {
            String msg = "CHKRSSI";
            msg = Hex.bytesToHex(msg.getBytes());
            LogManager.i("send", msg);
            return msg;
        }
        else return "";
    }

    /**
     * Per-tick step of the firmware flow. The version and random phases resend their frame on
     * every tick until onFirmRsp moves on. The packet phases wait 3 s or 2 s after s_time, then
     * report 3401 or 3601 to the callback; the seventh timeout reports 0000 and ends the flow. The
     * check phase reports 3701 and resends every 2 s. The result phase reports 3721 and resends on
     * every tick until reply 7721.
     */
    public void checkFirm()
    {
        switch (btfmode)
        {
            case FIRM_GET_VER:
                getVersion();
                break;
            case FIRM_GET_RAND:
                cmdGetFireRand();
                break;
            case FIRM_SET_RAND:
                cmdSetFirmRand();
                break;
            case FIRM_PACKET_SET:
                if ((System.currentTimeMillis() - s_time) < 3000) break;
                // n_retry++ > 5 is first true when n_retry is 6, so six retry reports come before
                // the failure report.
                if (n_retry++ > 5)
                {
                    if (_call != null)
                    {
                        BtMsg msg = new BtMsg();
                        msg.trcd = "0000";
                        _call.onBleMsg(msg);
                    }
                    btfmode = FIRM_UNKNOWN;
                }
                else if (_call != null)
                {
                    BtMsg msg = new BtMsg();
                    msg.trcd = "3401";
                    _call.onBleMsg(msg);
                }
                break;
            case FIRM_PACKET_GET:
                if ((System.currentTimeMillis() - s_time) < 2000) break;
                if (n_retry++ > 5)
                {
                    if (_call != null)
                    {
                        BtMsg msg = new BtMsg();
                        msg.trcd = "0000";
                        _call.onBleMsg(msg);
                    }
                    btfmode = FIRM_UNKNOWN;
                }
                else if (_call != null)
                {
                    BtMsg msg = new BtMsg();
                    msg.trcd = "3601";
                    _call.onBleMsg(msg);
                }
                break;
            case FIRM_FIRM_CHECK:
                if ((System.currentTimeMillis() - s_time) < 2000) break;
                if (_call != null)
                {
                    BtMsg msg = new BtMsg();
                    msg.trcd = "3701";
                    _call.onBleMsg(msg);
                }
                sendFirmCheckSend();
                break;
            case FIRM_FIRM_RESULT:
                if (_call != null)
                {
                    BtMsg msg = new BtMsg();
                    msg.trcd = "3721";
                    _call.onBleMsg(msg);
                }
                sendFirmUpdateSend();
                break;
            default:
                break;
        }
    }

    /**
     * Advances the firmware flow from a reply and forwards the reply to the callback when sflag is
     * set. A successful 6205 puts the version (from character 6) in msg.value and ends the flow. A
     * successful 6703 stores the firmware random, encrypts it under the btkey key and sends it
     * back. A successful 6704 enters FIRM_PACKET_SET, and a successful 7401 enters
     * FIRM_PACKET_GET. Failed 6205, 6703, 6704 and 7401 replies are not forwarded; 7601, 7701 and
     * 7721 are forwarded whatever their status.
     */
    public void onFirmRsp(BtMsg msg)
    {
        if ((msg.msg == null) || (msg.msg.length() < 2) || (_call == null)) return;

        boolean sflag = false;

        if (msg.trcd.equals("6205") && (msg.msg.length() > 6))
        {
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                sflag = false;
            }
            else
            {
                msg.value = msg.msg.substring(6);
                sflag = true;
                Log.w("BLECY002", "btget version valid success " + msg.pack);
                btfmode = FIRM_UNKNOWN;
            }
        }
        else if (msg.trcd.equals("6703") && (msg.msg.length() >= 2))
        {
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                sflag = false;
            }
            else
            {
                // FIRM_SET_RAND is not above the threshold in getCmd, so this 27/04 frame is still
                // encrypted with the handshake key rather than the new firmware random.
                btfmode = FIRM_SET_RAND;
                btfirm = msg.msg.substring(6);
                SpUtil.getInstance().setBtKey(UtilsField.btkey());
                enbtfirm = AESEbcHelper.encrypt(btfirm);
                cmdSetFirmRand();

                Log.w("BLECY002", "btget version valid success " + msg.pack);
                sflag = true;
            }
        }
        else if (msg.trcd.equals("6704") && (msg.msg.length() >= 2))
        {
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                sflag = false;
            }
            else
            {
                // From here on, getCmd encrypts every frame with btfirm and type 20.
                btfmode = FIRM_PACKET_SET;
                sflag = true;
            }
        }
        else if (msg.trcd.equals("7401") && (msg.msg.length() >= 2))
        {
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                sflag = false;
            }
            else
            {
                btfmode = FIRM_PACKET_GET;

                sflag = true;
            }
        }
        else if (msg.trcd.equals("7401") && (msg.msg.length() >= 2))
        {
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
            sflag = true;
        }
        else if (msg.trcd.equals("7601") && (msg.msg.length() >= 2))
        {
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
            sflag = true;
        }
        else if (msg.trcd.equals("7701") && (msg.msg.length() >= 2))
        {
            if (msg.msg.substring(0, 2).equals("01"))
            {
                sendFirmUpdate("");
            }
            else
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
            sflag = true;
        }
        else if (msg.trcd.equals("7721") && (msg.msg.length() >= 2))
        {
            // Any 7721 reply ends the flow, whether it succeeded or not.
            btfmode = FIRM_UNKNOWN;
            if (!msg.msg.substring(0, 2).equals("01"))
            {
                Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
            }
            sflag = true;
        }

        if (sflag)
        {
            if (_call != null) _call.onBleMsg(msg);
        }
    }

    /**
     * Sends the 27/03 firmware random request; the three arguments are not read.
     */
    public void sendCmd(String mode, String status, String value)
    {
        String cmd = getCmd("27", "03", "0110", btencode);

        BluetoothControl.sendCfg(cmd);
    }

    /**
     * cmdGetFireRand and cmdSetFirmRand send and return the frame without touching s_time, unlike
     * sendFirmGetRand and sendFirmSetRand.
     */
    public String cmdGetFireRand()
    {
        String cmd = getCmd("27", "03", "0110", btencode);

        BluetoothControl.sendCfg(cmd);
        return cmd;
    }

    public String cmdSetFirmRand()
    {
        String cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);

        BluetoothControl.sendCfg(cmd);

        return cmd;
    }

    /**
     * Queries the version with 22/05 and records the send time; the reply arrives as 6205.
     */
    public void getVersion()
    {
        String cmd = getCmd("22", "05", "01FF", btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }

    /**
     * The payload is 01, the info length in bytes, then the info; for example, info A1B2C3 gives
     * 0103A1B2C3. Resetting s_time restarts the 3-second wait in checkFirm.
     */
    @Override
    public void sendFirmInfo(String info)
    {
        String cmd = getCmd("34", "01", String.format("01%02X%s", info.length() / 2, info), btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Sends one firmware record as 36/01 and resets s_time, which restarts the 2-second wait of
     * FIRM_PACKET_GET.
     */
    @Override
    public void sendFirm(String rec)
    {
        String cmd = getCmd("36", "01", rec, btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Only switches the phase. The next checkFirm tick at least 2 s after s_time reports and sends
     * 37/01.
     */
    @Override
    public void sendFirmCheck(String cfg)
    {
        btfmode = FIRM_FIRM_CHECK;
    }

    public void sendFirmCheckSend()
    {
        String cmd = getCmd("37", "01", "", btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Only switches the phase. checkFirm then sends 37/21 on every tick until reply 7721 arrives.
     */
    @Override
    public void sendFirmUpdate(String cfg)
    {
        btfmode = FIRM_FIRM_RESULT;
    }

    public void sendFirmUpdateSend()
    {
        String cmd = getCmd("37", "21", "", btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Installs the callback and starts the flow: flag 0 queries the version, and flag 1 opens a
     * keyed session by requesting a firmware random. Other flags only store the callback. A null
     * callback stops the flow.
     */
    @Override
    public void initFrimUpdate(OnBleMsg call, int flag)
    {
        if (call == null)
        {
            _call = call;
            btfmode = FIRM_UNKNOWN;
        }
        else
        {
            _call = call;
            if (flag == 0)
            {
                btfmode = FIRM_GET_VER;
                getVersion();
            }
            else if (flag == 1)
            {
                btfmode = FIRM_GET_RAND;
                cmdGetFireRand();
            }
        }
    }

    /**
     * Sends 27/03 like cmdGetFireRand but also records s_time.
     */
    public void sendFirmGetRand()
    {
        String cmd = getCmd("27", "03", "0110", btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }

    public void sendFirmSetRand()
    {
        String cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);
        s_time = System.currentTimeMillis();

        BluetoothControl.sendCfg(cmd);
    }
}

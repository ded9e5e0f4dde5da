/*
 * Drives an OBD-style Bluetooth LE adapter: builds hex command frames with a rolling sequence
 * number, a checksum and optional AES payload encryption, and turns the text frames the adapter
 * sends back into values on the current device's TreeNode. Control starts with sendValid, which
 * sends a handshake carrying a random key, and setConnect, which moves btmode to MODE_VALID;
 * sendCmd refuses to send until that mode is reached. Incoming text flows from onRecvice through
 * onMessage, getResponse and parseMsg into parserStatusFault or parserStatus61. The handshake
 * state, the random key and the sequence counter are static, so every instance shares them.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Each command builder below funnels into getCmd(trcd, keys, btenc), and the key table at the end
 * maps request keys onto those builders; the frame assembly state in buf and mlen is per instance.
 */
public class BleObdXya extends IBleCmd
{
    /**
     * When true, builders pass it to getCmd so the payload after the header is AES-encrypted
     * instead of sent in clear.
     */
    public static boolean btencode = true;
    /**
     * The 28-character key field sent in the handshake command; btrand is this value with "FFFF"
     * appended.
     */
    static String btrandkey = "";
    /**
     * Session key of 32 characters: 28 random hex characters plus "FFFF". cmdValid regenerates it
     * only when its length is not 32, and getCmd uses it as the encryption key once btmode is
     * MODE_VALID.
     */
    static String btrand    = "";
    static String btfirm    = "";

    static String enbtrand   = "";
    static String enbtfirm    = "";
    static long  tfault  = 0;
    private static final SecureRandom btrandom = new SecureRandom();

    /**
     * Padding of 32 zeros appended to key fields before they are cut to 28 characters, so short or
     * empty keys still fill the field.
     */
    final String gsFill = "00000000000000000000000000000000";

    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * Handshake state shared by all instances: MODE_UNKNOWN after a disconnect, MODE_GET_RAND once
     * sendValid starts the handshake, MODE_VALID after setConnect(true). Below MODE_VALID, getCmd
     * marks encrypted frames with type 11 and uses the stored key from UtilsField; at MODE_VALID
     * it uses type 12 and btrand.
     */
    static int btmode = MODE_UNKNOWN;

    String buf;
    /**
     * Frame state for onRecvice: 0 means buf is still being searched for a header, and a positive
     * value means a header sits at the start of buf. Once the "\r\n" terminator is found it holds
     * the full frame length for getResponse.
     */
    int    mlen = 0;
    /**
     * Starts at 61 (0x3d) and is switched once to 0x42 the first time received text contains
     * "ATPOWERO".
     */
    long   _nQBD = 61;

    /**
     * Rolling frame sequence number; getCmd increments it before each frame and wraps 255 back to
     * 0, so it always fits two hex digits.
     */
    static int gsSequence = 0; //0~255
    static int i;
    CmdRequest _req;

    /**
     * Resends the handshake while btmode is MODE_GET_RAND or MODE_SET_RAND. From any other mode,
     * including MODE_VALID, it starts a new handshake only when connState() returns 2. gsi counts
     * the handshake frames sent.
     */
    @Override
    public void sendValid() {
        if(btmode != MODE_UNKNOWN && btmode < MODE_VALID)
        {
            BluetoothControl.sendCfg(cmdValid());
            gsi++;
        }
        else if(BluetoothControl.connState() == 2)
        {
            btmode = MODE_GET_RAND;
            BluetoothControl.sendCfg(cmdValid());
            gsi++;
        }
    }
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    static int  gsi = 0;

    long   _stime;
    long   _thtime;
    private Timer _timer;
    private long  _stimer;

    /**
     * Requests that arrive before the handshake completes, or while disconnected, are not queued:
     * the request's handler gets an empty message 0 and nothing is sent. The method is
     * synchronized and also holds _cmdlock while building and sending.
     */
    @Override
    public synchronized void sendCmd(CmdRequest req)
    {
        checkThread();
        if(btmode != MODE_VALID || !BluetoothControl.isConnected())
        {
            if(null != req._hb)
                req._hb.sendEmptyMessage(0);
            return;
        }
        _cmdlock.lock();
        _req = req;
        // Clearing _seq lets getCmd stamp this request with the sequence number of the frame built
        // for it.
        req._seq = "";
        String cmd = getCmd(req._trcd,req._keys);
        _stime = System.currentTimeMillis();
        // Records the send time and a deadline 2000 ms later.
        _thtime = _stime + 2000;
        BluetoothControl.sendCfg(cmd);
        _cmdlock.unlock();
    }

    /**
     * A disconnect resets btmode to MODE_UNKNOWN and cancels the timer. A connect sets MODE_VALID
     * directly and clears _bleunlocked, which re-arms the one-shot unlock in sendBleUnlock. Both
     * paths refresh the Bluetooth status through UtilsField.updateBtSt.
     */
    @Override
    public void setConnect(boolean bconn) {
        _rtime = 0;
        if(!bconn)
        {
            btmode = 0;
            clear();
            UtilsField.updateBtSt();
            return;
        }
        btmode = MODE_VALID;
        _bleunlocked = 0;
        checkThread();
        UtilsField.updateBtSt();
    }

    /**
     * Millisecond time of the last received chunk; reset to 0 on every connect change.
     */
    long _rtime = 0;
    /**
     * Time in seconds of the last UtilsField.save from parserStatus61, used to save at most once
     * every 30 seconds.
     */
    long _tsave = 0;
    /**
     * Set to 1 once sendBleUnlock has fired since the last connect, 0 otherwise.
     */
    long _bleunlocked = 0;
    //Receive data and split it into frames
    @Override
    public synchronized boolean onRecvice(String rsp) {
        // Chunks are appended to buf and split into frames here. While mlen is 0, two characters
        // are dropped at a time until buf starts with "BD$" or "#AT"; if fewer than 6 characters
        // remain, it waits for more data. Then mlen goes positive and the loop looks for "\r\n".
        // For "xxBD$R800\r\n" the first pass drops "xx", the terminator is at index 7, mlen
        // becomes 9, and onMessage consumes "BD$R800\r\n". The method always returns false.
        buf += rsp;
        Log.e("obd", rsp);
        _rtime = System.currentTimeMillis();
        if(_nQBD == 0x3d && buf.indexOf("ATPOWERO") >= 0){
            _nQBD = 0x42;
        }
        // Any received chunk marks the current device as having an OBD BLE link.
        TreeNode devi = UtilsField.curdev();
        if(devi != null)
        devi.set("obdble", "1");
        while (buf.length() > 2)
                if (mlen == 0) {
                    while (buf.length() >= 6) {
                        if (!buf.substring(0, 3).equals("BD$") && !buf.substring(0, 3).equals("#AT"))
                            buf = buf.substring(2); //Skip until a frame header
                        else
                            break;
                    }
                    if (buf.length() < 6) {
                        break;
                    }
                    // The value 190 only marks that a header was found; the real frame length is
                    // set from the terminator position below.
                    mlen = 190;
                }
                else if(mlen > 0) {
                    int p = buf.indexOf("\r\n");
                    if(p > 0) {
                        // The frame length includes the two terminator characters, so getResponse
                        // removes them from buf along with the frame.
                        mlen = p+"\r\n".length();
                        onMessage();
                        mlen = 0;
                    }
                    else
                        break;
                }
        return false;
    }

    /**
     * Parses a fault frame of the form prefix:count,code&code. For "#ATDTC:2,P0300&P0171\r\n" it
     * stores obd.fcount "2" and empty-valued keys obd.fault.P0300 and obd.fault.P0171 under lloc.
     * A frame without ':' changes nothing but obdble.
     */
    public void parserStatusFault(BtMsg msg) {
        long ntmp = System.currentTimeMillis();

        TreeNode devi = UtilsField.curdev();
        if(devi == null) return;
        devi.set("obdble", "1");
        TreeNode node = devi.node("lloc");
        // Drops the trailing "\r\n" that onRecvice leaves on every frame.
        String packrsp = msg.pack.substring(0, msg.pack.length() - 2);
        String[] statusary = packrsp.split(":");
        if (statusary.length > 1) {
                String[] obdary = statusary[1].split(",");
                if (obdary.length > 1) {
                    // The count is reset first, so a count that fails to parse or is zero leaves
                    // obd.fcount at "0". Only the first two comma fields are read.
                    node.set("obd.fault","");
                    node.set("obd.fcount","0");
                    if (!obdary[0].isEmpty()) {
                        try {
                            int nfaultcnt = Integer.parseInt(obdary[0]);
                            if (nfaultcnt > 0) {
                                String[] scode = obdary[1].split("&");
                                node.set("obd.fault","");
                                node.set("obd.fcount",""+nfaultcnt);
                                for (int i = 0; i < scode.length; i++) {
                                    node.set("obd.fault."+scode[i],"");
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                else
                {
                    // A fault section with no comma is taken as having no faults.
                    node.set("obd.fault", "");
                    node.set("obd.fcount", "0");
                }
            }
    }

    /**
     * Parses a "BD$" status frame: the text after the header is split on ';' and the first
     * character of each field picks the lloc value it sets. Numeric parse failures are swallowed,
     * leaving the previous value. Frames with fewer than two fields return early without
     * notifying; other frames end in sendUpdate and a save throttled to once every 30 seconds.
     */
    public void parserStatus61(BtMsg msg) {
        // This value is in seconds, not milliseconds: o_sdt, tfault and _tsave are all compared in
        // seconds.
        long ntmp = System.currentTimeMillis()/1000;
        TreeNode devi = UtilsField.curdev();
        if(devi == null) return;
        devi.set("obdble", "1");
        TreeNode node = devi.node("lloc");
        if(msg.pack.length() > 10) {
            if(msg.pack.substring(0,3).equals("BD$")) {
                String packrsp = msg.pack.substring(3);
                String[] statusary = packrsp.split(";");
                if (statusary.length < 2)
                    return;
                // Timestamp of the last status frame, in seconds.
                node.set("o_sdt", "" + ntmp);
                for (int i = 0; i < statusary.length; i++) {
                    if(statusary[i].length() <= 1) continue;
                    if(!(statusary[i].length() >= 2))
                        continue;
                    float ftmp = 0;
                    int ntmpi = 0;
                    switch (statusary[i].charAt(0)) {
                        case 'A':
                            try {
                                node.set("o_jra", "" + Integer.parseInt(statusary[i].substring(1)));
                            } catch (Exception ex) {
                            }
                            break;
                        case 'B':
                            try {
                                node.set("o_jsb", "" + Integer.parseInt(statusary[i].substring(1)));
                            } catch (Exception ex) {
                            }
                            break;
                        case 'C': //Coolant temperature
                            try {
                                node.set("o_ect", "" + Integer.parseInt(statusary[i].substring(1)));
                            } catch (Exception ex) {
                            }
                            break;
                        case 'D': //fault

                            // The two characters after 'D' are the count. "D02&P0300&P0420" gives
                            // obd.fcount "02" and sets obd.fault.P0300 and obd.fault.P0420 to "1".
                            node.set("obd.fcount", statusary[i].substring(1, 3));
                            if (node.getInt("obd.fcount") > 0) {
                                String[] faultcode = statusary[i].split("&");
                                // A count with no codes attached skips to the next field when
                                // obd.code is empty and more than 10 seconds have passed since
                                // tfault. Here, continue applies to the for loop, not the switch.
                                if(faultcode.length == 1 && node.get("obd.code").isEmpty() && ntmp - tfault > 10) {
                                    continue;
                                }
                                for (int n = 1; n < faultcode.length; n++) {
                                    node.set("obd.fault."+faultcode[n],"1");
                                }

                            }
                            else
                            {
                                // A zero count blanks obd.fcount rather than setting it to "0".
                                node.set("obd.fcount", ""); //Clear fault code
                            }
                            break;
                        case 'F':
                            // The second letter picks the field. In the fallback branch that
                            // letter is still dropped, so "FX40" stores "40" as o_fuelsize.
                            if(statusary[i].charAt(1)=='S')
                                node.set("o_tfuel",statusary[i].substring(2));
                            else if(statusary[i].charAt(1)=='R')
                                node.set("o_air_flow",statusary[i].substring(2));
                            else
                                node.set("o_fuelsize", statusary[i].substring(2));
                            break;
                        case '1':
                            if(statusary[i].charAt(1)=='L')
                                node.set("o_fuel_lfix",statusary[i].substring(2));
                            break;
                        case 'I':
                            if(statusary[i].charAt(1)=='P')
                                node.set("o_air_pre",statusary[i].substring(2));
                            if(statusary[i].charAt(1)=='T')
                                node.set("o_air_temp",statusary[i].substring(2));
                            break;
                        case 'M':
                            try {
                                // Mileage arrives in thousandths: "M123456" is stored as
                                // "123.456".
                                node.set("mileage", "" + Integer.parseInt(statusary[i].substring(1)) / 1000.0f);
                            } catch (Exception ex) {
                            }
                            break;
                        case 'L':
                            try {
                                int njh = Integer.parseInt(statusary[i].substring(1));
                                node.set("o_fuel", "" + njh);
                            } catch (Exception ex) {
                            }
                            break;
                        case 'O':
                            try {
                                ftmp = Float.parseFloat(statusary[i].substring(1));
                                node.set("o_lod", "" + ftmp);
                            } catch (NumberFormatException ex) {

                            }
                            break;
                        case 'P':
                             node.set("o_tp", statusary[i].substring(1) );
                            break;
                        case 'R': //Engine speed
                            try {
                                node.set("o_rpm", "" + Integer.parseInt(statusary[i].substring(1)));
                            } catch (Exception ex) {
                            }
                            break;
                        case 'S': //SS-vehicle speed
                            if(statusary[i].charAt(1) == 'S')
                                node.set("o_ss", statusary[i].substring(2));
                            else {
                                try {
                                    ntmpi = Integer.parseInt(statusary[i].substring(1));
                                    node.set("o_spd", "" + ntmpi);
                                } catch (Exception ex) {
                                }
                            }
                            break;
                        case 'V':
                            // Voltage is multiplied by 10, so "V12.5" is stored as "125.0"; a
                            // value that cannot be parsed is stored as received.
                            String vvolt = statusary[i].substring(1);
                            try {
                                vvolt = "" + (Float.parseFloat(vvolt) * 10);
                            } catch (Exception ex) {
                            }
                            node.set("volt", vvolt);

                            break;
                        case 'T':
                            if(statusary[i].charAt(1) == 'S')
                                node.set("o_tfire",statusary[i].substring(2));
                            else{
                                try {
                                    int ntrun = Integer.parseInt(statusary[i].substring(1));
                                    // Run time arrives in seconds and is stored as hours:minutes
                                    // without padding: "T3725" gives "1:2".
                                    node.set("o_trun", ntrun / 3600 + ":" + (ntrun % 3600) / 60);
                                } catch (Exception ex) {
                                }
                            }
                            //falls through to the X handling
                        case 'X':
                            // This is reached both for 'X' fields and, through the fall-through,
                            // for 'T' fields, so a 'T' field whose second letter is M or H also
                            // sets o_xm or o_xh.
                            if(statusary[i].charAt(1)=='M')
                            {
                                try{
                                    // Stored as a float string; for example, "XM15" gives "15.0".
                                    node.set("o_xm", ""+(float)Integer.parseInt(statusary[i].substring(2)));
                                }
                                catch(Exception ex){}
                            }
                            if(statusary[i].charAt(1)=='H')
                                node.set("o_xh", statusary[i].substring(2));
                            break;
                        case 'Y':
                            if(statusary[i].charAt(1)=='M')
                            {
                                try{
                                node.set("o_sm", ""+(float)Integer.parseInt(statusary[i].substring(2)));
                                }
                                catch(Exception ex){}
                            }
                            if(statusary[i].charAt(1)=='H')
                                node.set("o_sh", statusary[i].substring(2));
                            break;
                        default:
                            break;

                    }
                }
            }
            if(msg.pack.substring(0,7).equals("$OBD-DR$") && msg.pack.split(";").length < 2)
            {
                return;
            }
        }
        UtilsField.sendUpdate(0, null);
        // Saves at most once every 30 seconds of status traffic.
        if((ntmp - _tsave) > 30)
        {
            _tsave = ntmp;
            UtilsField.save();
        }
    }

    public void parserStatus66(BtMsg msg) {
    }


    /**
     * Frames shorter than 10 characters are ignored. Frames starting with "#ATDTC" go to the fault
     * parser; everything else, including "BD$" status and other "#AT" replies, goes to
     * parserStatus61.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        if(getResponse(msg)){
            Log.e("obd", msg.pack);
            if(msg.pack.length() < 10) return;
            if(msg.pack.substring(0, 6).equals("#ATDTC"))
            {
                parserStatusFault(msg);
            }
            else
                 parserStatus61(msg);
        }
    }

    /**
     * Consumes exactly mlen characters from the front of buf and resets mlen, so onRecvice returns
     * to header search. If buf is shorter than mlen, it returns false and leaves both unchanged.
     */
    @Override
    public boolean getResponse(BtMsg msg) {
        if(buf.length() >= mlen)
        {
            String s = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(s, msg);
        }
        return false;
    }

    /**
     * Keeps the frame verbatim, terminator included, and accepts every frame.
     */
    public boolean parseMsg(String s,BtMsg msg){
        msg.pack = s;
        Log.e("obdble", msg.pack);
        return true;
    }

    private Lock _lock = new ReentrantLock();

    @Override
    public void setScreen(boolean b) {

    }

    /**
     * Guarded by _lock, so when called from several threads the timer is cancelled and dropped
     * only once.
     */
    @Override
    public void clear(){
        _lock.lock();
        if(_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    private int _validseq = 0;
    @Override
    public void checkThread() {
        runThread();
    }

    public long _lstime = 0;
    /**
     * Each call increments _validseq, counting calls to checkThread.
     */
    private synchronized void runThread() {
        _validseq += 1;
        System.currentTimeMillis();
    }


    /**
     * Builds one frame: "FF", the fixed byte 12, a type byte (00 plain, 11 before MODE_VALID, 12
     * once valid), then the command code, the sequence and the key field. The key field is keys
     * padded with zeros and cut to exactly 28 characters. With trcd "34", empty keys, no
     * encryption and gsSequence going from 4 to 5, the frame is "FF120034" + "05" + 28 zeros,
     * followed by the checksum.
     */
    public String getCmd(String trcd,String keys, boolean btenc) {
        String cmdAScii = "";
        UtilsField.btkey(null);
        gsSequence = gsSequence + 1;
        if(gsSequence > 255)
            gsSequence = 0;
        String keystr = keys + gsFill;
        keystr = keystr.substring(0,28);

        // Stamps the pending request with the sequence in two hex digits only when sendCmd has
        // cleared it, so a later frame built outside sendCmd leaves an already stamped request
        // unchanged.
        if(_req != null && _req._seq.isEmpty())
            _req._seq = String.format("%02X",gsSequence);

        if(btenc) {
            if(btmode < MODE_VALID)
                cmdAScii = String.format("FF%02X11%s%02X%s",0x12,trcd,gsSequence,keystr);
            else
                cmdAScii = String.format("FF%02X12%s%02X%s",0x12,trcd,gsSequence,keystr);
        }
        else
            cmdAScii = String.format("FF%02X00%s%02X%s",0x12,trcd,gsSequence,keystr);
        LogManager.i("EXTRA_DATA BLE Send",trcd);
        char[] cmdAscillArry = Hex.hex2char(cmdAScii);
        int sum = 0;
        for (char i : cmdAscillArry)
            sum += i;
        // The checksum is the sum of the Hex.hex2char values over the unencrypted frame, modulo
        // 256. It is appended as two hex digits even after an encrypted body.
        int result = sum % 256;
        if(btenc) {
            String bluetoothSafetyKey = "";
            // Only the code, sequence and key field are encrypted; the "FF12" prefix and the type
            // byte stay in clear.
            String btWaitEncode = String.format("%s%02X%s",trcd,gsSequence,keystr);
            if(btmode < MODE_VALID)
                bluetoothSafetyKey = UtilsField.btkey(null);
            else
                bluetoothSafetyKey = btrand;
            // Before MODE_VALID the stored key from UtilsField is chosen, and afterwards the
            // session key from the handshake. The chosen key is written to SpUtil just before
            // encryption.
            SpUtil.getInstance().setBtKey(bluetoothSafetyKey);//save current session key
            String bluetoothEncWaitSend = AESEbcHelper.encrypt(btWaitEncode);
            if(btmode < MODE_VALID)
                cmdAScii = String.format("FF%02X11%s",0x12, bluetoothEncWaitSend);
            else
                cmdAScii = String.format("FF%02X12%s",0x12, bluetoothEncWaitSend);
        }
        else
            cmdAScii = String.format("FF%02X00%s%02X%s",0x12,trcd,gsSequence,keystr);
        cmdAScii = String.format("%s%02X",cmdAScii,result);
        return cmdAScii;
    }
    public boolean chkRsp(String pack)
    {
        return true;
    }
    public String cmdTimer(){
        return getCmd("34","",btencode);
    }
    public void sendTimer() {
        BluetoothControl.sendCfg(cmdTimer());
    }

    /**
     * Creates the session key only when btrand is not 32 characters long, so repeated handshakes
     * reuse the same key until it is replaced. randomHex(14) yields 28 hex characters, already the
     * full key field, and "FFFF" brings btrand to 32.
     */
    public String cmdValid(){
        if(btrand.length() != 32) {
            btrandkey = randomHex(14);
            btrandkey = btrandkey + gsFill;
            btrandkey = btrandkey.substring(0, 28);
            btrand = btrandkey + "FFFF"; //Default FF
        }
        return getCmd("31",btrandkey,btencode);
    }

    /**
     * Each byte becomes two uppercase hex digits through the mask 0xFF, so 14 bytes give 28
     * characters.
     */
    private static String randomHex(int nbytes) {
        byte[] rnd = new byte[nbytes];
        btrandom.nextBytes(rnd);
        StringBuilder sb = new StringBuilder(nbytes * 2);
        for (byte b : rnd)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
    public String cmdBeacon(String code){
        return getCmd("36",code,btencode);
    }

    /**
     * Lock and unlock share code 12; only the bit pattern passed as the key differs.
     */
    public String cmdLock(String code){
        return getCmd("12",code,btencode);
    }

    public String cmdUnLock(String code){
        return getCmd("12",code,btencode);
    }

    public String cmdTrunkOpen(){
        return getCmd("12","08000000",btencode);
    }

    public String cmdTrunkClose(){
        return getCmd("12","00080000",btencode);
    }

    /**
     * Appends the stop delay as two hex digits taken from the device's stopdelay; for example, 45
     * gives "2D". With no device or a value of 0 it uses "1E". So cmdStart("020000") with
     * stopdelay 45 sends the key "0200002D".
     */
    public String cmdStart(String code){
        TreeNode devi = UtilsField.curdev();
        String stdelay = "1E";
        if(devi != null) {
            devi.get("stopdelay");
            stdelay = String.format("%02X",devi.getInt("stopdelay"));
        }
        if(stdelay.equals("00"))
            stdelay = "1E";
        return getCmd("12",code+stdelay,btencode);
    }

    public String cmdStop(String code){
        return getCmd("12",code,btencode);
    }

    public String cmdPainc(){
        return getCmd("12","00000100",btencode);
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }
    /**
     * Toggles the lock on a shake. If lockst is above 0 it sends unlock and sets lockst to "0";
     * otherwise it sends lock and sets "1". Either way it plays the shake sound and posts an
     * update. It returns 1 on every path, including when there is no device, BLE is not valid or
     * shake is off.
     */
    @Override
    public int bleShake() {
        TreeNode mdev = UtilsField.curdev();
        if(mdev == null || !BLESend.isValid() || !UtilsField.isShake())
            return 1;
        if(mdev.getInt("lloc.lockst") > 0) {
            mdev.set("lloc.lockst", "0");//Unlock
            BLESend.Unlock();
            MediaUtil.onMP("shake",MyApplication.getInstance(),1);
            ControllerHelper.sendUpdate(0,null);
        } else {
            BLESend.Lock();
            mdev.set("lloc.lockst", "1");//lock
            MediaUtil.onMP("shake",MyApplication.getInstance(),1);
            ControllerHelper.sendUpdate(0,null);
        }
        return 1;
    }

    /**
     * Fires the forced unlock once per connection, and only when PKE is enabled, the screen is on,
     * _bleunlocked is still 0 and more than 900 ms have passed since the last attempt. Returns 0
     * when PKE is off or the unlock was just sent, and -1 otherwise.
     */
    @Override
    public int sendBleUnlock() {
        if(!UtilsField.isBlePke())
            return 0;
        long ntmp = System.currentTimeMillis();
        if(Shake.isScreenOn() && _bleunlocked == 0 && (ntmp - _lstime) > (600 + 300)) {
            _lstime = ntmp;
            BLESend.BleForceUnlock();
            _bleunlocked = 1;
            return 0;
        }
        return -1;
    }
     @Override
    public int bleLock() {
        return 0;
    }
    @Override
    public int bleUnLock(){
        return 0;
    }
    /**
     * The validation command is an unlock with the pattern "01000000".
     */
    @Override
    public String getValid() {
        return cmdUnLock("01000000");
    }

    @Override
    public void initFrimUpdate(OnBleMsg msg, int i) {
    }

    @Override
    public void sendFirm(String s) {
    }

    @Override
    public void sendFirmCheck(String s) {
    }

    @Override
    public void sendFirmInfo(String s) {
    }

    @Override
    public void sendFirmUpdate(String s) {
    }

    /**
     * Maps request keys to command frames; an unrecognised key returns "". Keys 303096 and 303098
     * read "mode" from code, where "1" selects the first pattern.
     */
    @Override
    public String getCmd(String key, TreeNode code) {
        if(key.equals("303130"))
            return cmdTrunkOpen();
        else if(key.equals("303131"))
            return cmdTrunkClose();
        else if(key.equals("303096"))
        {
            // Mode "1" sends the pattern 02000000; any other mode sends 00020000.
            if(code.get("mode").equals("1"))
                return getCmd("12","02000000",btencode);
            else
                return getCmd("12","00020000",btencode);
        }
        else if(key.equals("303124"))
            return cmdStop("00002000");
        else if(key.equals("303125"))
            return cmdStop("00020000");
        else if(key.equals("303126"))
            return cmdStop("00030000");
        else if(key.equals("303127"))
            return cmdStop("00070000");
        else if(key.equals("303120"))
            return cmdStart("020000");
        else if(key.equals("303121"))
            return cmdStart("030000");
        else if(key.equals("303122"))
            return cmdStart("070000");
        else if(key.equals("303101"))
            return cmdPainc();
        else if(key.equals("303103"))
            return cmdStart("00004000");
        else if(key.equals("303098")) {
            if (code.get("mode").equals("1"))
                return cmdLock("00010000");
            else
                return cmdUnLock("01000000");
        }
        else if(key.equals("303110"))
            return cmdLock("00010000");
        else if(key.equals("303111"))
            return cmdLock("00050000");
        else if(key.equals("303115"))
            return cmdUnLock("01000000");
        else if(key.equals("303116"))
            return cmdUnLock("05000000");
        else if(key.equals("303112"))
            return cmdBeacon("00010000");
        else if(key.equals("303117"))
            return cmdBeacon("01000000");
        else if(key.equals("303132"))
            return cmdStart("00040000");
        else if(key.equals("303133"))
            return cmdStart("04000000");
        else if(key.equals("303310")) //Alarm settings as a bit mask
        {
            TreeNode devi = UtilsField.curdev();
            // Without a current device, no frame is built and "" is returned.
            if(devi == null) return "";
            // The pieces are read as one binary number, so each piece must consist of 0 or 1
            // digits. With sixteen one-digit pieces, a 1 followed by fifteen 0s becomes 0x8000 and
            // is sent as "8000".
            String uokey = code.getBoolStr("vibrate_enable")+
                    code.getBoolStr("vibrate_call")+
                    code.getBoolStr("vibrate_sms")+
                    code.getBoolStr("dooropen_enable")+
                    code.getBoolStr("dooropen_call")+
                    code.getBoolStr("dooropen_sms")+
                    "00"+                   //Reserved
                    code.getBoolStr("start_enable")+
                    code.getBoolStr("start_call")+
                    code.getBoolStr("start_sms")+
                    code.getBoolStr("")+
                    code.getBoolStr("telectrl")+
                    code.getBoolStr("slience")+
                    code.getBoolStr("voltlow")+
                    code.getBoolStr("taskstart");

            // parseInt with radix 2 throws NumberFormatException if any piece is not 0 or 1, and
            // nothing here catches it.
            uokey = String.format("%04X", Integer.parseInt(uokey, 2));

            return getCmd("38",  uokey,btencode);
        }
        else if(key.equals("303311")) //Notification settings as a bit mask
        {
            // Six flags followed by ten reserved zeros; with only "start" set this gives
            // "1000000000000000", sent as "8000".
            String uokey = code.getBoolStr("start")+
                    code.getBoolStr("stop")+
                    code.getBoolStr("lock")+
                    code.getBoolStr("unlock")+
                    code.getBoolStr("notifylock")+
                    code.getBoolStr("notifydoor")+
                    "0000000000"           //Reserved
                    ;
            uokey = String.format("%04X", Integer.parseInt(uokey, 2));
            return getCmd("3A",  uokey,btencode);
        }
        else if(key.equals("303301")) //Password
        {
            // Selector 03, the value's length as two decimal digits, then the hex text of its
            // bytes. getCmd keeps only 28 characters, which leaves 24 for that hex text.
            String mpassd = "03";
            mpassd = mpassd + String.format("%02d", code.get("passwd").length());
            mpassd = mpassd + Hex.bytesToHexString(code.get("passwd").getBytes());
            return getCmd("39",mpassd, btencode);
        }
        else if(key.equals("303321")) //Driver phone number
        {
            // Same layout as the password frame, with selector 01. Phone 1 below also uses 01, and
            // phone 2 uses 02.
            String mpassd = "01";
            mpassd = mpassd + String.format("%02d", code.get("drv_phone").length());
            mpassd = mpassd + Hex.bytesToHexString(code.get("drv_phone").getBytes());
            return getCmd("39",mpassd, btencode);
        }
        else if(key.equals("303322")) //Phone number 1 Settings
        {
            String mpassd = "01";
            mpassd = mpassd + String.format("%02d", code.get("ctlphone1").length());
            mpassd = mpassd + Hex.bytesToHexString(code.get("ctlphone1").getBytes());
            return getCmd("39",mpassd, btencode);
        }
        else if(key.equals("303323")) //Phone number 2 Settings
        {
            String mpassd = "02";
            mpassd = mpassd + String.format("%02d", code.get("ctlphone2").length());
            mpassd = mpassd + Hex.bytesToHexString(code.get("ctlphone2").getBytes());
            return getCmd("39",mpassd, btencode);
        }
        else if(key.equals("303331"))
        {
            String mpassd = "01";
            mpassd = mpassd + String.format("%02d", code.get("idx").length());
            // Padding the name with "000" lengthens short names before the first 6 hex characters
            // are taken.
            mpassd = mpassd + Hex.bytesToHexString((code.get("pname")+"000").getBytes()).substring(0,6);
            // Followed by the first 8 characters of the encoded password.
            mpassd = mpassd + Password.encode(code.get("paswd")).substring(0,8);
            return getCmd("38",mpassd, btencode);
        }
        else if(key.equals("303332"))
        {
            String mpassd = "02";
            // Sends only selector 02 and the length of idx as two decimal digits.
            mpassd = mpassd + String.format("%02d", code.get("idx").length());
            return getCmd("38",mpassd, btencode);
        }
        else if(key.equals("303333"))
        {
            String mpassd = "03";
            mpassd = mpassd + "00";
            // Identifies this client by the first 7 characters of its encoded serial, placed after
            // selector 03 and a zero byte.
            mpassd = mpassd + Password.encode(UtilsUUID.getClientSSN()).substring(0,7);
            return getCmd("38",mpassd, btencode);
        }
        else if(key.equals("303334"))
        {
            String mpassd = "04";
            mpassd = mpassd + "00";
            // Selector 04, a zero byte and 13 characters of the encoded password fill 17 of the
            // 28-character key field; getCmd pads the rest with zeros.
            mpassd = mpassd + Password.encode(code.get("paswd")).substring(0,13);
            return getCmd("38",mpassd, btencode);
        }
        return "";
    }
}

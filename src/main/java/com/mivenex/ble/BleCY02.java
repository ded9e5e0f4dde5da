/*
 * Speaks a framed hex protocol to a Bluetooth vehicle module. It turns app transaction codes into
 * frames, encrypts them with AESEbcHelper under a key it first installs through SpUtil.setBtKey,
 * and writes them with BluetoothControl.sendCfg. Incoming hex text is buffered in onRecvice, cut
 * into frames, decrypted in parseMsg and routed by onMessage to the status parsers, the pending
 * CmdRequest's slot, the key handshake or the firmware-update handler. The handshake state
 * (btmode) and the firmware state (btfmode) are static, so all instances share them, and both
 * decide the frame marker and the key that getCmd uses. Each runThread tick, reached through
 * setConnect or checkThread, retries the handshake, reads RSSI, times out the pending request and
 * advances the firmware state machine.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleCY02 extends IBleCmd
{
    /**
     * Handshake stages held in btmode. sendValid and runThread compare them with < and ==, so
     * their numeric order matters. UNKNOWN and GET_RAND both lead to the first key request,
     * SET_RAND leads to sending the encrypted random back, and VALID allows commands to be sent.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * Firmware-update stages held in btfmode. getCmd treats every value above FIRM_SET_RAND as use
     * the key btfirm with marker 20, so the packet, check and result stages must stay numerically
     * above FIRM_SET_RAND. FIRM_UNKNOWN means no update is running.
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
     * When true, getCmd pads and encrypts frames and parseMsg decrypts frames whose marker digit
     * is 1, 2 or 3. When false, frames go out in plain form with marker 01.
     */
    public static boolean btencode = true;
    static int btfmode = FIRM_UNKNOWN;

    /**
     * Random taken from a 6703 reply. It keys frames sent while btfmode is past FIRM_SET_RAND and
     * received frames marked 2. enbtfirm is this value encrypted under UtilsField.btkey(), and
     * cmdSetFirmRand sends it back.
     */
    static String btfirm="";
    static String enbtfirm="";

    /**
     * Random taken from a 6701 reply during the handshake. Once the session is valid it keys
     * frames marked 30 in both directions, and runThread keeps retrying the handshake while its
     * length is not 32 characters. enbtrand is this value encrypted under UtilsField.btkey(), and
     * cmdSetBtRand sends it.
     */
    static String btrand="";
    static String enbtrand="";

    static int btmode = MODE_UNKNOWN;

    /**
     * Zero-padding source for getCmd; its 32 hex characters cover the largest pad of 15 bytes.
     */
    final String gsFill="00000000000000000000000000000000";
    /**
     * Frame sequence number shared by all instances. getCmd increments it before use and wraps
     * values above 255 to 0, so the values sent run 1 to 255, then 0, 1 and so on.
     */
    static int gsSequence=0;
    /**
     * Hex text received but not yet consumed. onRecvice appends to it and getResponse removes one
     * frame at a time.
     */
    String buf;
    /**
     * Length in hex characters of the frame at the head of buf; 0 means onRecvice is still looking
     * for a frame header.
     */
    int mlen = 0;
    /**
     * Guards _timer in clear.
     */
    private Lock _lock = new ReentrantLock();
    private Timer _timer;
    /**
     * _stime is when sendCmd last sent a tracked request, and _thtime is two seconds later, the
     * deadline that runThread checks.
     */
    long _stime;
    long _thtime;
    private long _stimer;
    CmdRequest _req;
    /**
     * Counts handshake ticks in runThread to pace handshake retries and RSSI reads.
     */
    private int _validseq=0;
    public IBleCmd.OnBleMsg _call;
    /**
     * s_time is stamped by each firmware send and measured against by checkFirm's waits. n_retry
     * counts packet retries in checkFirm.
     */
    public long s_time=0;
    public int n_retry=0;
    static int gsi=0;
    public BleCY02()
    {
    }

    /**
     * Builds the frame before checking the handshake, so each call advances gsSequence even when
     * the command is then dropped. A dropped command leaves any earlier pending _req in place and
     * sends no answer to the caller's slot.
     */
    public synchronized void sendCmd(CmdRequest req)
    {
        String str =this.getCmd(req._trcd, req._keys);

        if( btmode != MODE_VALID)
        {
            return;
        }

        if( BluetoothControl.isConnected() )
        {
            // Only one request is tracked. A new send replaces any earlier pending _req, so a late
            // reply to the earlier command is answered to the new request's slot.
            this._req = req;
            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;    //直接返回指令超时时间:2s
            ControllerHelper.addLoadingText("lang.tips.loading");
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(str);
            ControllerHelper.addLoadingText("lang.tips.response");
        }
        else
        {
            // When disconnected, nothing is sent and no request is tracked, so runThread has
            // nothing to time out.
            _req = null;
        }
    }

    /**
     * Sends the handshake step for the current btmode. It sends the random request while btmode is
     * below MODE_SET_RAND (MODE_UNKNOWN included), the encrypted random when btmode equals
     * MODE_SET_RAND, and nothing once the session is valid.
     */
    public void sendValid()
    {
        String str;
        if( btmode < MODE_SET_RAND )
        {
            str = cmdGetBtRand();
        }
        else if( btmode == MODE_SET_RAND )
        {
            str = cmdSetBtRand();
        }
        else
        {
            return;
        }
        BluetoothControl.sendCfg(str);
    }

    /**
     * Disconnect resets the handshake to MODE_UNKNOWN and connect restarts it at MODE_GET_RAND.
     * One runThread tick then runs at once, and the first connected tick whose counter reaches a
     * multiple of four sends the random request.
     */
    public void setConnect(boolean connect)
    {
        if( !connect )
        {
            btmode = MODE_UNKNOWN;
        }
        else
            btmode = MODE_GET_RAND;
        checkThread();
    }

    /**
     * Appends received hex text and consumes as many complete frames as buf holds. A frame starts
     * with FF55 and carries a length byte, or starts with 525353 and is a fixed 14 characters.
     * Returns true only when a 504B45534554-prefixed record is still waiting for its 23
     * terminator; every other exit returns false, including after frames were handled.
     */
    public synchronized boolean onRecvice(String response)
    {
        CmdRequest req = this._req;

        this.buf+=response;
        // Stops once six characters or fewer remain, since a header needs six characters before
        // its length byte can be read.
        while( buf.length() > 6 )
        {
            if( mlen==0 )
            {
                // Resynchronises by dropping one byte (two hex characters) at a time until buf
                // starts with a frame header, handling 504B45534554-prefixed text records on the
                // way.
                while( buf.length() >= 6 && !buf.substring(0,4).equals("FF55") && !buf.substring(0,6).equals("525353") )
                {
                    if( buf.startsWith("504B45534554") )
                    {
                        // The record runs up to the first 23 found in buf. Its text after the
                        // seventh character is split on commas into btpke, rssi_unlock and
                        // rssi_lock, which are set only when at least three parts exist.
                        if( buf.indexOf("23") > 0 )
                        {
                            if( req != null )
                            {
                                String slocked = Hex.hexStringToString(buf.substring(0,buf.indexOf("23")));
                                String loc[] = slocked.substring(7).split(",");
                                TreeNode body = new TreeNode();
                                if( loc.length >= 3 )
                                {
                                    body.set("body.btpke", loc[0]);
                                    body.set("body.rssi_unlock", loc[1]);
                                    body.set("body.rssi_lock", loc[2]);
                                }

                                // The pending request's slot always gets code 000000 here, even
                                // when fewer than three values were found.
                                body.set("req_rsp", "1");
                                UtilsField.setRetCode(body, "000000");
                                CmdHelper.sendMessage(req._slot, 0, body);
                                ActionBleSync.addResponse(req._trcd, buf);

                                _req = null;
                            }

                            // Only the six-character prefix is dropped here. The rest of the
                            // record is then discarded two characters at a time by this loop until
                            // a header appears.
                            buf = buf.substring(6);
                            continue;
                        }
                        else
                        {
                            // Without a terminator, a buffer of 30 characters or fewer is kept to
                            // wait for more data. A longer one is not treated as a record, and its
                            // prefix is dropped.
                            if( buf.length()>30 )
                                buf = buf.substring(6);
                            else
                                return true;
                        }
                    }
                    else
                        buf = buf.substring(2);
                }

                if( buf.length() >= 6 )
                {
                    // Example: the header FF5513 gives a length byte of 0x13 = 19, so mlen = (4 +
                    // 19) * 2 = 46 hex characters.
                    if (buf.substring(0, 6).equals("525353")) {
                        mlen = 14;
                    } else {
                        int len = Integer.parseInt(buf.substring(4, 6), 16);
                        mlen = (4 + len) * 2;
                    }
                }
            }

            if( mlen > 0 )
            {
                // A frame is consumed only when fully buffered. Otherwise mlen is kept, so the
                // next call skips the header search.
                if (buf.length() >= mlen) {
                    onMessage();
                    continue;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Merges a status report into a copy of the current device's lloc node, then pushes it through
     * UtilsField.parseVstStatus and SendTcpStatus.onStatusBt. It needs a current device and at
     * least 44 hex characters, and any parse error inside the try silently drops the whole update.
     */
    public void parserStatus(BtMsg btmsg)
    {
        TreeNode _device = UtilsField.curdev();
        TreeNode body = new TreeNode();
        char[] b = Hex.hex2char(btmsg.msg);

        if( _device == null || btmsg.msg.length() < 44 )
            return;

        body.copy(_device.node("lloc"));
        String vst;
        try {
            vst = body.get("vst");
            // An empty or all-zero stored vst is replaced by a default, so the characters kept
            // below come from that default.
            if( vst.isEmpty() || vst.equals("0000000000000000") )
                vst = "0000001000000000";

            // Rebuilds the 16-character vst from message characters 0-4, then 6-8, then old vst
            // characters 6-8, then message characters 4-6, then the old vst from character 10.
            // Example: a message starting A1B2C3D4 with the default vst gives A1B2 + D4 + 10 + C3
            // + 000000 = A1B2D410C3000000.
            vst = btmsg.msg.substring(0, 4) + btmsg.msg.substring(6,8)+ vst.substring(6,8) + btmsg.msg.substring(4,6) + vst.substring(10);
            body.set("vst", vst);

            // b holds the values Hex.hex2char returns, so b[6] corresponds to hex characters
            // 12-14; it is scaled by 10.
            int volt = b[6] * 10;

            body.set("volt", volt+"");
            // Mileage is the four bytes at characters 12-20 read as one hex number. A value above
            // 7FFFFFFF does not fit in an int, so parseInt throws and the whole update is dropped.
            body.set("mileage", ""+Integer.parseInt(btmsg.msg.substring(12,20),16));
            body.set("speed", ""+Integer.parseInt(btmsg.msg.substring(28,30),16));
            if( btmsg.msg.length() > 64 )
            {
                String aircond = "";
                // Seven bytes (characters 50-64) are padded with eight zero bytes to 15 bytes
                // before Base64 encoding. Frames of 64 characters or fewer leave any aircond value
                // copied from lloc in place.
                aircond = btmsg.msg.substring(50, 64) + "0000000000000000";
                body.set("aircond", Base64Encoder.encode(Hex.hexToBytes(aircond)));
            }
            UtilsField.parseVstStatus(body);

            SendTcpStatus.onStatusBt(body);
        } catch (Exception e) {
        }

    }

    /**
     * Same decoding as parserStatus, used for id 03 frames; the Base64 aircond value is also
     * logged.
     */
    public void parserStatus03(BtMsg btmsg)
    {
        TreeNode _device = UtilsField.curdev();
        TreeNode body = new TreeNode();
        char[] b = Hex.hex2char(btmsg.msg);
        String aircond;

        if( _device == null || btmsg.msg.length() < 44 )
            return;

        body.copy(_device.node("lloc"));
        String vst;
        try {
            vst = body.get("vst");
            if( vst.isEmpty() || vst.equals("0000000000000000") )
                vst = "0000001000000000";

            vst = btmsg.msg.substring(0, 4) + btmsg.msg.substring(6,8)+ vst.substring(6,8) + btmsg.msg.substring(4,6) + vst.substring(10);
            body.set("vst", vst);

            int volt = b[6] * 10;

            body.set("volt", volt+"");
            body.set("mileage", ""+Integer.parseInt(btmsg.msg.substring(12,20),16));
            body.set("speed", ""+Integer.parseInt(btmsg.msg.substring(28,30),16));
            if( btmsg.msg.length() > 64 )
            {
                aircond = btmsg.msg.substring(50, 64) + "0000000000000000";
                aircond = Base64Encoder.encode(Hex.hexToBytes(aircond));
                body.set("aircond", aircond);
                LogManager.i("aircond", aircond);
            }
            UtilsField.parseVstStatus(body);

            SendTcpStatus.onStatusBt(body);
        } catch (Exception e) {
        }

    }

    /**
     * Answers the pending request for a type 62 id 15 frame, skipping the first byte. It keeps
     * four flag bytes as hex text and converts five counts to decimal. It needs at least 20 hex
     * characters and a pending request; otherwise nothing is sent, though onMessage still clears
     * _req afterwards.
     */
    public void parserStatus15(BtMsg btmsg)
    {
        TreeNode body = new TreeNode();

        if( btmsg.msg.length() >= 20 )
        {
            CmdRequest req = this._req;
            if (req == null)
                return;

            int slot = req._slot;
            UtilsField.setRetCode(body, "000000");
            TreeNode body2 = body.node("body");
            // req_rsp goes on the outer node while the decoded values go under its body child.
            body.set("req_rsp", "1");

            try
            {
                body2.set("flag1", btmsg.msg.substring(2, 4));
                body2.set("flag2", btmsg.msg.substring(4, 6));
                body2.set("flag3", btmsg.msg.substring(6, 8));
                body2.set("flag4", btmsg.msg.substring(8, 10));
                // Example: characters 10-12 reading 1E give stop1 = 30.
                body2.set("stop1",""+Integer.parseInt(btmsg.msg.substring(10, 12),16));
                body2.set("stop2",""+Integer.parseInt(btmsg.msg.substring(12, 14),16));
                body2.set("stop3",""+Integer.parseInt(btmsg.msg.substring(14, 16),16));
                body2.set("wnducent",""+Integer.parseInt(btmsg.msg.substring(16, 18),16));
                body2.set("oilon", ""+Integer.parseInt(btmsg.msg.substring(18, 20),16));

                CmdHelper.sendMessage(slot, 0, body);
            }catch ( Exception e)
            {
                LogManager.i("st15",btmsg.msg+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Answers the pending request for a type 62 id 15 frame with twelve single-byte settings,
     * starting at the second byte and each converted from hex to decimal. It needs 26 hex
     * characters and a pending request.
     */
    public void parserStatus16(BtMsg btmsg)
    {
        TreeNode body = new TreeNode();
        CmdRequest req = this._req;

        if( btmsg.msg.length() >= 26 && this._req != null )
        {
            int slot = req._slot;
            UtilsField.setRetCode(body, "000000");
            TreeNode body2 = body.node("body");
            body.set("req_rsp", "1");
            try
            {
                body2.set("stime",""+Integer.parseInt(btmsg.msg.substring(2, 4),16));
                body2.set("rstime1", ""+Integer.parseInt(btmsg.msg.substring(4, 6),16));
                body2.set("rstime2", ""+Integer.parseInt(btmsg.msg.substring(6, 8),16));
                body2.set("rstime3", ""+Integer.parseInt(btmsg.msg.substring(8, 10),16));
                body2.set("wndup", ""+Integer.parseInt(btmsg.msg.substring(10, 12),16));
                body2.set("wnddown", ""+Integer.parseInt(btmsg.msg.substring(12, 14),16));
                body2.set("door", ""+Integer.parseInt(btmsg.msg.substring(14, 16),16));
                body2.set("trunk", ""+Integer.parseInt(btmsg.msg.substring(16, 18),16));
                body2.set("lock", ""+Integer.parseInt(btmsg.msg.substring(18, 20),16));
                body2.set("unlock", ""+Integer.parseInt(btmsg.msg.substring(20, 22),16));
                body2.set("hand", ""+Integer.parseInt(btmsg.msg.substring(22, 24),16));
                body2.set("horn", ""+Integer.parseInt(btmsg.msg.substring(24, 26),16));

                CmdHelper.sendMessage(slot, 0, body);
            }catch ( Exception e)
            {
                LogManager.i("st16",btmsg.msg+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Answers the pending request for a type 62 id 19 frame. flag1 and flag2 are single bytes and
     * flag3 is five bytes (characters 6-16), all kept as hex text. It needs 26 characters and a
     * pending request.
     */
    public void parserStatus19(BtMsg btmsg)
    {
        TreeNode body = new TreeNode();
        CmdRequest req = this._req;

        if( btmsg.msg.length() >= 26 && req != null )
        {
            int slot = req._slot;
            UtilsField.setRetCode(body, "000000");
            TreeNode body2 = body.node("body");
            body.set("req_rsp", "1");
            try
            {
                body2.set("flag1",btmsg.msg.substring(2, 4));
                body2.set("flag2",btmsg.msg.substring(4, 6));
                body2.set("flag3",btmsg.msg.substring(6, 16));

                CmdHelper.sendMessage(slot, 0, body);
            }catch ( Exception e)
            {
                LogManager.i("st16",btmsg.msg+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Takes one frame from buf and routes it. Type 62 frames never reach the handshake code below.
     * Other types answer the pending request, drive the handshake while btmode is not valid, and
     * otherwise go to onFirmRsp while an update runs. Frames whose parse left trcd null are
     * ignored.
     */
    public void onMessage()
    {
        CmdRequest req = this._req;
        BtMsg btmsg = new BtMsg();
        if( this.getResponse(btmsg) && btmsg.trcd != null && btmsg.type != null && btmsg.id != null )
        {
            // Ids 01 and 03 only update device status and leave _req pending. Ids 15, 16 and 19
            // end the pending request after decoding.
            if( btmsg.type.equals("62") )
            {
                if( btmsg.id.equals("01") )
                {
                    parserStatus(btmsg);
                }
                else if( btmsg.id.equals("03") )
                {
                    parserStatus03(btmsg);
                }
                else if( btmsg.id.equals("15") )
                {
                    parserStatus15(btmsg);
                    _req = null;
                    UtilsDialog.hideWaiting();
                    return;
                }
                else if( btmsg.id.equals("16") )
                {
                    parserStatus16(btmsg);
                    _req = null;
                    UtilsDialog.hideWaiting();
                    return;
                }
                else if( btmsg.id.equals("19") )
                {
                    parserStatus19(btmsg);
                    _req = null;
                    UtilsDialog.hideWaiting();
                    return;
                }
                else
                {
                    // Any other type 62 frame ends the pending request with a null body. While an
                    // update runs it is also passed on as a firmware reply, such as the 6205
                    // version reply.
                    if( req != null )
                    {
                        CmdHelper.sendMessage(req._slot, 0, null);
                        this._req = null;
                        UtilsDialog.hideWaiting();
                    }
                    if( btfmode !=  FIRM_UNKNOWN )
                        onFirmRsp(btmsg);
                }
                return;
            }
            else if( btmsg.type.equals("6E") )
            {
                if( btmsg.id.equals("05") )
                {
                    if( req != null )
                    {
                        CmdHelper.sendMessage(req._slot, 0, null);
                        this._req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
                else if( btmsg.id.equals("06") )
                {
                    if( req != null )
                    {
                        CmdHelper.sendMessage(req._slot, 0, null);
                        this._req = null;
                        UtilsDialog.hideWaiting();
                    }
                }
            }

            if( btmode != MODE_VALID )
            {
                // Handshake step two: a first data byte of 01 marks the session valid. Anything
                // else restarts at MODE_GET_RAND and immediately asks for a new random.
                if( btmsg.trcd.equals("6702" ) && btmsg.msg.length() >= 2 )
                {
                    if( !btmsg.msg.substring(0,2).equals("01") )
                    {
                        btmode = MODE_GET_RAND;
                        sendValid();
                        Log.e("devBLECY002", "btget key valid failed "+btmsg.pack);
                    }
                    else
                    {
                        btmode = MODE_VALID;
                        UtilsField.updateBtSt();
                        Log.w("BLECY002", "btget key valid success "+btmsg.pack);
                    }
                }
                else if( btmsg.trcd.equals("6701" ) && btmsg.msg.length() > 3 )
                {
                    if( !btmsg.msg.substring(0,2).equals("01") )
                    {
                        Log.e("devBLECY002", "btget key failed "+btmsg.pack);
                    }
                    else
                    {
                        // Handshake step one succeeded, and the random starts at the fourth data
                        // byte. The device key is installed right before encrypt, which takes no
                        // key argument. sendValid then sends the result at once, because btmode
                        // now selects cmdSetBtRand.
                        btmode = MODE_SET_RAND;
                        btrand = btmsg.msg.substring(6);
                        SpUtil.getInstance().setBtKey(UtilsField.btkey());
                        enbtrand = AESEbcHelper.encrypt(btrand);
                        UtilsVar.setBTRand(btrand);
                        sendValid();
                        Log.w("BLECY002", "btget key success ["+btmsg.pack);
                    }
                }
                // Until the handshake completes, no frame other than these two is answered or
                // passed to the firmware handler.
                return;
            }

            // Once the session is valid, any frame other than type 62 answers the pending request
            // with a null body.
            if( req != null )
            {
                CmdHelper.sendMessage(req._slot, 0, null);
                this._req = null;
            }

            if( btfmode !=  FIRM_UNKNOWN )
                 onFirmRsp(btmsg);
        }
    }

    /**
     * Cuts the first mlen characters off buf and resets mlen, so onRecvice searches for the next
     * header. Returns false without consuming anything when buf is too short.
     */
    public boolean getResponse(BtMsg btmsg)
    {
        if( this.buf.length() >= this.mlen )
        {
            String pack = this.buf.substring(0,this.mlen);
            this.buf = this.buf.substring(this.mlen);
            this.mlen = 0;
            return parseMsg(pack, btmsg);
        }
        return false;
    }

    /**
     * Decodes one frame into btmsg. An FF55 frame holds, in hex characters, FF55, a length byte, a
     * 30 byte, a marker byte at 8-10, the payload, a checksum byte and a 00 byte. After
     * decryption, the type, id, sequence, length and padding-count bytes sit at 10-20, and the
     * data runs up to the padding, inner checksum and trailer.
     */
    public boolean parseMsg(String msg, BtMsg btmsg)
    {
        if( msg.length() < 13 )
            return false;

        // A 525353493A frame carries an RSSI value as text in characters 10-14. It is stored, the
        // waiting dialog is hidden and the pending request is dropped, with failures ignored.
        // Parsing then continues through the generic path below.
        if( msg.startsWith("525353493A") )
            try {
                String shex = msg.substring(10,14);
                String rssi = Hex.hexStringToString(shex);
                int  nrssi = Integer.parseInt(rssi);
                UtilsApp.gsIbeacon().setHostRssi(nrssi);
                UtilsDialog.hideWaiting();
                _req = null;
            }
            catch (Exception e)
            {
            }

        if( !chkRsp(msg) )
        {
            Log.e("devBLECY002", "invalid response:"+msg);
            return false;
        }

        try {
            btmsg.pack = msg;
            if( btencode  )
            {
                String pd;
                String sd;
                // The first digit of the marker selects the key, matching getCmd's choice when
                // sending. 2 selects the firmware random btfirm, 3 the session random btrand and 1
                // the device key from UtilsField.btkey(). Any other digit, such as the 0 of plain
                // 01 frames, skips decryption.
                String sym= msg.substring(8, 9);
                if( sym.equals("2") )
                {
                    pd = msg.substring(10, msg.length() - 4);
                    // The encrypted part must be whole 16-byte blocks (multiples of 32 hex
                    // characters); otherwise the frame is rejected.
                    if (pd.length() % 32 != 0) {
                        Log.e("devble invalid response", msg);
                        return false;
                    }
                    SpUtil.getInstance().setBtKey(btfirm);
                    sd = AESEbcHelper.decrypt(pd);
                    // The decrypted text replaces the encrypted part between the 10-character
                    // header and the last four characters, which hold the checksum and 00.
                    msg = msg.substring(0, 10) + sd + msg.substring(msg.length() - 4);

                }
                else if( sym.equals("3") )
                {
                    pd = msg.substring(10, msg.length() - 4);
                    if (pd.length() % 32 != 0) {
                        Log.e("devble invalid response", msg);
                        return false;
                    }
                    SpUtil.getInstance().setBtKey(btrand);
                    sd = AESEbcHelper.decrypt(pd);
                    msg = msg.substring(0, 10) + sd + msg.substring(msg.length() - 4);
                }
                else
                if( sym.equals("1") )
                {
                    pd = msg.substring(10, msg.length() - 4);
                    if (pd.length() % 32 != 0) {
                        Log.e("devble invalid response", msg);
                        return false;
                    }
                    SpUtil.getInstance().setBtKey(UtilsField.btkey());
                    sd = AESEbcHelper.decrypt(pd);
                    msg = msg.substring(0, 10) + sd + msg.substring(msg.length() - 4);
                }
            }

            btmsg.type = msg.substring(10,12);
            btmsg.id = msg.substring(12,14);
            // flen is read from the padding-count byte. btmsg.msg drops the padding plus six
            // trailing characters: the inner checksum, the outer checksum and 00. Example: a
            // 46-character frame with 8 padding bytes gives msg = characters 20 to 46 - 6 - 16 =
            // 24, which is two data bytes.
            btmsg.flen = Integer.parseInt(msg.substring(18, 20),16);
            btmsg.msg = msg.substring(20, msg.length() - 6 - btmsg.flen*2);
            // trcd is set last, so a substring or number error above leaves it null while the
            // method still returns true. onMessage checks for null to ignore such frames.
            btmsg.trcd = btmsg.type + btmsg.id;

            LogManager.i("cy02 recv", btmsg.type + btmsg.id + btmsg.msg);
        } catch( StringIndexOutOfBoundsException e ){
            e.printStackTrace();
        } catch ( NumberFormatException e ){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Cancels and drops any scheduled timer under _lock, so a second call finds null and does
     * nothing.
     */
    public void clear()
    {
        _lock.lock();
        if( _timer != null )
        {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    public void checkThread()
    {
        runThread();
    }



    /**
     * One housekeeping tick, in this order: the handshake retry and RSSI read, then the pending
     * request's timeout, then the firmware state machine through checkFirm.
     */
    private void runThread()
    {
        _stimer = System.currentTimeMillis();

        if( BluetoothControl.isConnected() )
        {
            // Until the session is valid and a 32-character session random is held, every fourth
            // tick resends the current handshake step. Because && short-circuits, _validseq
            // advances only while that condition holds, so afterwards the parity test below gives
            // the same answer on every tick.
            if( (btmode < MODE_VALID || btrand.length() != 32) && ++this._validseq%4==0 )
            {
                sendValid();
            }

            if( this._validseq % 2 == 0 )
                BluetoothControl.onReadRemoteRssi();
        }

        CmdRequest req = this._req;
        if( req != null )
        {
            // Example: a request sent at time T gets _thtime = T + 2000. The first tick after T +
            // 2000 ms answers it with its handler message or error EC0174 and drops it. Before
            // that deadline, the EC0177 branch applies once _stimer passes req._expire - 3.
            if( _stimer > this._thtime )
            {
                if( req._hb != null )
                    req._hb.sendEmptyMessage(0);
                else
                    UtilsMsg.response(req._slot, req._mode, "EC0174");
                this._req = null;
            }
            else
            if( this._stimer > req._expire-3 )
            {
                UtilsDialog.hideWaiting();
                UtilsMsg.response(req._slot, req._mode, "EC0177");
                this._req = null;
            }
        }

        this.checkFirm();
    }


    /**
     * Builds one outgoing frame as hex text. The inner frame is type, id, sequence, length,
     * padding count, data and a checksum; when mode is true the data is zero-padded to whole
     * 16-byte blocks and encrypted. The outer frame is FF55, a length byte, a 30 byte, a marker
     * (10 before the handshake, 30 after it, 20 during firmware transfer, 01 when plain), the
     * inner frame, a checksum and 00.
     */
    public String getCmd(String type, String id, String s, boolean mode)
    {
        String pd = s;
        String spd = pd;
        int pdlen = 0;
        int padlen = 0;
        int len = 0;
        int fr_len=0;
        String pack ;
        String sframe ;
        pdlen = spd.length() / 2;
        ++gsSequence;

        String key= UtilsField.btkey(null);
        if( gsSequence > 255 )
            gsSequence = 0;

        if( mode )
        {
            String fmt;
            // pad the plain frame up to whole 16-byte AES blocks
            padlen = (pdlen + 6) % 16;
            if (padlen > 0) {
                padlen = 16 - padlen;
                spd = pd + gsFill.substring(0, padlen * 2);
            }
            // Example: data 0110 gives pdlen 2 and (2 + 6) % 16 = 8, so padlen is 16 - 8 = 8
            // bytes. Then len = 2 + 8 + 1 = 11 (0B) and fr_len = 19 (13). The five header bytes,
            // ten data bytes and the checksum make exactly 16 bytes.
            len = pdlen + padlen + 1;
            fr_len = len + 8;
            // Any firmware stage past FIRM_SET_RAND takes priority over the handshake state. Until
            // the session is valid the device-key marker 10 is used, and 30 afterwards. The key
            // below is chosen in the same order and must stay in step with parseMsg's key choice.
            if( btfmode > FIRM_SET_RAND )
                fmt = "20%s%s%02X%02X%02X%s";
            else if( btmode < MODE_VALID )
                fmt = "10%s%s%02X%02X%02X%s";
                else
                fmt = "30%s%s%02X%02X%02X%s";

            pack = String.format(fmt, type, id, gsSequence, len, padlen, spd);
        }
        else
        {
            len = pdlen + 1;
            fr_len = len + 8;
            pack = String.format("01%s%s%02X%02X%02X%s", type, id, gsSequence, len, padlen, spd);
        }
        // The inner checksum is the sum of the values Hex.hex2char returns for pack, mod 256. pack
        // starts with the marker byte, so the checksum covers it even though the transmitted inner
        // frame leaves it out.
        char[] b = Hex.hex2char(pack);
        int n = 0;
        for(char c : b)
            n += c;
        n %= 256;

        sframe = String.format("%s%s%02X%02X%02X%s%02X", type, id, gsSequence, len, padlen, spd, n);
        LogManager.i("send", sframe);
        if( mode )
        {
            if( btfmode > FIRM_SET_RAND )
                key = btfirm;
            else if (btmode < MODE_VALID)
                key = UtilsField.btkey(null);
            else
                key = btrand;

            // The key is installed through SpUtil right before encrypt, which takes no key
            // argument.
            SpUtil.getInstance().setBtKey(key);
            sframe = AESEbcHelper.encrypt(sframe);
            String ql = String.format("%02X", fr_len);

            if( btfmode > FIRM_SET_RAND )
                sframe = String.format("%s3020%s", ql, sframe);
            else if( btmode < MODE_VALID )
                    sframe = String.format("%s3010%s", ql, sframe);
                else
                    sframe = String.format("%s3030%s", ql, sframe);
        }
        else
            sframe = String.format("%02X3001%s", fr_len, sframe);

        // The outer checksum covers the length byte, the 30 byte, the marker and the encrypted
        // inner frame, but not the FF55 prefix.
        b = Hex.hex2char(sframe);
        n = 0;
        for(char c : b)
             n+=c;
        n%=256;

        if( mode )
            sframe = String.format("FF55%s%02X00", sframe, n);
        else
            sframe = String.format("FF55%s%02X00", sframe, n);

        return sframe;
    }

    /**
     * Same as getCmd, except that once the session is valid and no firmware stage is past
     * FIRM_SET_RAND, the marker byte is frtype instead of 30. Callers here pass 32, which parseMsg
     * decrypts with btrand because it reads only the marker's first digit. The inner checksum
     * still covers a 30 prefix whatever frtype is.
     */
    public String getCmd2(String type, String id, String s, String frtype,  boolean mode)
    {
        String pd = s;
        String spd = pd;
        int pdlen = 0;
        int padlen = 0;
        int len = 0;
        int fr_len=0;
        String pack ;
        String sframe ;
        int n;
        pdlen = spd.length() / 2;
        ++gsSequence;

        String key= UtilsField.btkey(null);
        if( gsSequence > 255 )
            gsSequence = 0;

        if( mode )
        {
            String fmt;
            // pad the plain frame up to whole 16-byte AES blocks
            padlen = (pdlen + 6) % 16;
            if (padlen > 0) {
                padlen = 16 - padlen;
                spd = pd + gsFill.substring(0, padlen * 2);
            }
            len = pdlen + padlen + 1;
            fr_len = len + 8;
            if( btfmode > FIRM_SET_RAND )
                fmt = "20%s%s%02X%02X%02X%s";
            else if( btmode < MODE_VALID )
                fmt = "10%s%s%02X%02X%02X%s";
            else
                fmt = "30%s%s%02X%02X%02X%s";

            pack = String.format(fmt, type, id, gsSequence, len, padlen, spd);
        }
        else
        {
            len = pdlen + 1;
            fr_len = len + 8;
            pack = String.format("01%s%s%02X%02X%02X%s", type, id, gsSequence, len, padlen, spd);
        }
        char[] b = Hex.hex2char(pack);
        n = 0;
        for(char c : b)
            n += c;
        n %= 256;

        sframe = String.format("%s%s%02X%02X%02X%s%02X", type, id, gsSequence, len, padlen, spd, n);
        LogManager.i("cy02 send", sframe);
        if( mode )
        {
            if( btfmode > FIRM_SET_RAND )
                key = btfirm;
            else if (btmode < MODE_VALID)
                key = UtilsField.btkey(null);
            else
                key = btrand;

            SpUtil.getInstance().setBtKey(key);
            sframe = AESEbcHelper.encrypt(sframe);
            String ql = String.format("%02X", fr_len);

            if( btfmode > FIRM_SET_RAND )
                sframe = String.format("%s3020%s", ql, sframe);
            else if( btmode < MODE_VALID )
                sframe = String.format("%s3010%s", ql, sframe);
            else
                sframe = String.format("%s30%s%s", ql, frtype, sframe);
        }
        else
            sframe = String.format("%02X3001%s", fr_len, sframe);

        b = Hex.hex2char(sframe);
        n = 0;
        for(char c : b)
            n+=c;
        n%=256;

        if( mode )
            sframe = String.format("FF55%s%02X00", sframe, n);
        else
            sframe = String.format("FF55%s%02X00", sframe, n);

        return sframe;
    }

    /**
     * cmdLock, cmdUnLock and cmdStop all build the same frame: type 2F, the given id and no data.
     */
    public String cmdLock(String s)
    {
        return getCmd("2F", s, "", btencode);
    }

    public String cmdUnLock(String s)
    {
        return getCmd("2F", s, "", btencode);
    }

    public String cmdTrunkOpen()
    {
        return getCmd("2F", "05", "", btencode);
    }

    public String cmdTrunkClose()
    {
        return getCmd("2F", "06", "", btencode);
    }

    public String cmdCommand(String id, String ids)
    {
        return getCmd("2F", id, ids, btencode);
    }

    /**
     * Builds a type 2F command whose data is one byte from config 303413 (decimal, with 00
     * replaced by 1E), followed, when readable, by one byte from config 303410. If the 303413
     * lookup throws, the data is just 1E, and a non-numeric value is sent alone. Example: settings
     * 45 and 3 give data 2D03. Without a current device the data starts with 1E.
     */
    public String cmdStart(String id)
    {
        String sconf = "1E";
        TreeNode _device = UtilsField.curdev();

        if( _device != null )
        {
            try
            {
                sconf = DataHelper.getcfg("config.devcfg.303413");
            }
            catch ( Exception exp)
            {
                return getCmd("2F", id, "1E", btencode);
            }
            try
            {
                sconf = String.format("%02X", Integer.parseInt(sconf));
            }
            catch ( Exception exp)
            {
                // a non-numeric setting is sent unchanged
                return getCmd("2F", id, sconf, btencode);
            }
            // A configured 0 is replaced by 1E.
            if( sconf.equals("00") )
                sconf = "1E";
        }
        try
        {
            sconf += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
        }
        catch ( Exception exp)
        {
        }

        return getCmd("2F", id, sconf, btencode);
    }

    public String cmdStop(String s)
    {
        return getCmd("2F", s, "", btencode);
    }

    public String cmdPainc()
    {
        return getCmd("2F", "07", "", btencode);
    }

    /**
     * Handshake step one request. While btmode is below MODE_VALID it is sent under the device key
     * with marker 10.
     */
    public String cmdGetBtRand()
    {
        return getCmd("27", "01", "0110", btencode);
    }

    /**
     * Handshake step two: sends back the random from the 6701 reply, encrypted under the device
     * key. It depends on onMessage having filled enbtrand first.
     */
    public String cmdSetBtRand()
    {
        return getCmd("27", "02", "0110"+enbtrand, btencode);
    }

    public boolean isValid()
    {
        return btmode == MODE_VALID;
    }

    /**
     * MODE_GET_RAND and MODE_SET_RAND count as connected, since only MODE_UNKNOWN is excluded.
     */
    public boolean isConnect()
    {
        return btmode != MODE_UNKNOWN;
    }

    public int bleShake() {return 0;}

    public int bleLock()
    {
        return 0;
    }

    public int bleUnLock()
    {
        return 0;
    }

    public String getValid()
    {
        return cmdUnLock("04");
    }

    /**
     * Maps an app transaction code to the hex text to send, and unknown codes give an empty
     * string. Most codes yield encrypted FF55 frames, but 303457, 303461 and 303463 return
     * hex-encoded text commands with no framing. Codes that read operator need a non-null _data,
     * where operator 1 selects a write and anything else a read.
     */
    public String getCmd( String trcd, TreeNode _data)
    {
        String req="";
        if( trcd.equals("303130") )
            req = cmdTrunkOpen();
        else if( trcd.equals("303131") )
            req = cmdTrunkClose();
        else if( trcd.equals("303125") )
            req = cmdStart("02");
        else if( trcd.equals("303126") )
            req = cmdStart("14");
        else if( trcd.equals("303127") )
            req = cmdStart("15");
        else if( trcd.equals("303120") )
            req = cmdStart("01");
        else if( trcd.equals("303121") )
            req = cmdStart("12");
        else if( trcd.equals("303122") )
            req = cmdStart("13");
        else if( trcd.equals("303123") )
            req = cmdStart("18");
        else if( trcd.equals("303101") )
            req = cmdPainc();
        else if( trcd.equals("303106") )
            req = getCmd("2F", "22", "01", btencode);
        else if( trcd.equals("303107") )
            req = getCmd("2F", "22", "00", btencode);
        else if( trcd.equals("303108") )
            req = getCmd("2F", "21", "0000", btencode);
        else if( trcd.equals("303110") )
            req = cmdStart("03");
        else if( trcd.equals("303111") )
            req = cmdLock("10");
        else if( trcd.equals("303115") )
            req = cmdStart("04");
        else if( trcd.equals("303116") )
            req = cmdUnLock("11");
        else if( trcd.equals("303104") )
            req = cmdUnLock("21");
        else if( trcd.equals("303105") )
            req = cmdUnLock("22");
        else if( trcd.equals("303112") )
            req = cmdUnLock("03");
        else if( trcd.equals("303117") )
            req = cmdUnLock("04");
        else if( trcd.equals("303118") )
            req = cmdUnLock("04");
        else if( trcd.equals("303113") )
            req = cmdUnLock("03");
        else if( trcd.equals("303132") )
            req = cmdCommand("08","02");
        else if( trcd.equals("303133") )
            req = cmdCommand("09","02");
        else if( trcd.equals("303136") )
            req = cmdCommand("20","01");
        else if( trcd.equals("303137") )
            req = cmdCommand("20","02");
        else if( trcd.equals("303143") )
            req = cmdUnLock("0E");
        else if( trcd.equals("303144") )
            req = cmdUnLock("0F");
        else if( trcd.equals("303457") )
        {
            // Returns the command only when the device key is longer than eight characters, taking
            // its first eight; otherwise it returns an empty string.
            String pwd = UtilsField.btkey(null);
            if (pwd.length() > 8)
            {
                pwd = String.format("CHKPWD,%s", pwd.substring(0, 8));
                pwd = Hex.bytesToHex(pwd.getBytes());
                return pwd;
            }

            return "";
        }
        else if( trcd.equals("303461") )
        {
            String s;
            if (_data.get("operator").equals("1"))
            {
                // Example: btpke 1, rssi_unlock 70 and rssi_lock 80 give the text PKESET,1,70,80,
                // which is then hex-encoded with the platform default charset.
                s = String.format("PKESET,%d,%d,%d",
                        _data.getInt( "btpke"),
                        _data.getInt( "rssi_unlock"),
                        _data.getInt( "rssi_lock") );
                s = Hex.bytesToHex(s.getBytes());
                LogManager.i("send", s);
                return s;
            }
            else
            {
                s = "PKEGET";
                s=Hex.bytesToHex(s.getBytes());
                LogManager.i("send", s);
                return s;
            }
        }
        else if( trcd.equals("303463") )
        {
            String s;
            s = String.format("CHKRSSI");
            s = Hex.bytesToHex(s.getBytes());
            return s;
        }
        else if ( trcd.equals("303180"))
        {

            // 303180 and 303181 send the same commands: id 23 when operator is 1, id 24 otherwise.
            if (_data.get("operator").equals("1"))
                req = cmdCommand( "23", "00");
            else
                req = cmdCommand("24", "00");
        }
        else if ( trcd.equals("303181"))
        {
            if(_data.get("operator").equals("1"))
                req = cmdCommand("23", "00");
            else
                req = cmdCommand("24", "00");
        }
        else if ( trcd.equals("303184"))
        {
            // The data is lf_temp then fanlevel, one hex byte each; for example, 22 and 3 give
            // 1603.
            req = cmdCommand("21", String.format("%02X%02X", _data.getInt("lf_temp"), _data.getInt("fanlevel")));
        }
        else if ( trcd.equals("303186"))
        {
            req = cmdCommand("21", String.format("%02X%02X", _data.getInt("lf_temp"), _data.getInt("fanlevel")));
        }
        else if ( trcd.equals("303187"))
        {
            req = cmdCommand("25", "01");
        }
        else if ( trcd.equals("303188"))
        {
            req = cmdCommand("25", "00");
        }
        else if ( trcd.equals("303400"))
        {
            req = getCmd2("2E","09", "", "32", btencode);
        }
        else if (trcd.equals("303425"))
        {
            String setparas = "";
            if (_data.get("operator").equals("1"))
            {
                // Packs twelve settings as one byte each, in the same order parserStatus16 reads
                // them back.
                setparas += String.format("%02X%02X%02X%02X", _data.getInt("stime"), _data.getInt("rstime1"), _data.getInt("rstime2"), _data.getInt("rstime3"));
                setparas += String.format("%02X%02X%02X%02X", _data.getInt("wndup"), _data.getInt("wnddown"), _data.getInt("door"), _data.getInt("trunk"));
                setparas += String.format("%02X%02X%02X%02X", _data.getInt("lock"), _data.getInt("unlock"), _data.getInt("hand"),   _data.getInt("horn"));
                req = getCmd2("2E", "06",setparas, "32", btencode);
            } else
                {
                    req = getCmd2("22", "16","", "32", btencode);
                }
        }
        else  if (trcd.equals("303426"))
        {
            String setparas = "";
            if (_data.get("operator").equals("1"))
            {
                // The four flags are concatenated as stored text, so each must already be two hex
                // characters to match the byte layout that parserStatus15 reads.
                setparas += _data.get("flag1")+ _data.get("flag2")+ _data.get("flag3")+ _data.get("flag4");
                setparas += String.format("%02X%02X%02X%02X%02X", _data.getInt("stop1"), _data.getInt("stop2"), _data.getInt("stop3"), _data.getInt("wnducent"), _data.getInt("oilon") );
                req = getCmd2("2E", "05", setparas, "32", btencode);
            }
            else
            {
                req = getCmd2("22", "15","", "32", btencode);
            }
        }
        else if (trcd.equals("303420"))
        {
            String setparas = "";
            if (_data.get("operator").equals("1"))
            {
                setparas += _data.get("flag1")+ _data.get("flag2")+ _data.get("flag3")+ _data.get("flag4");
                // The same four flags are sent alone with id 0A, and the read branch requests type
                // 22 id 19.
                req = getCmd2("2E","0A", setparas, "32", btencode);
            }
            else
            {
                req = getCmd2( "22", "19","", "32", btencode);
            }
        }
        return req;
    }

    /**
     * Called on each runThread tick. The GET_VER, GET_RAND and SET_RAND stages resend their
     * request every tick until onFirmRsp advances the state. The packet stages wait after the last
     * send (3000 ms for info, 2000 ms for data), then ask the callback to resend and give up after
     * repeated retries. The check and result stages send their own requests.
     */
    public void checkFirm()
    {
        switch( btfmode )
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
                if( System.currentTimeMillis() - s_time < 3000 )
                    return;

                // n_retry++ compares the old value, so values 0 to 5 pass. The seventh overdue
                // tick reports 0000 to the callback and ends the update.
                if( n_retry++ > 5 )
                {
                    if( this._call != null )
                    {
                        BtMsg btmsg = new BtMsg();
                        btmsg.trcd = "0000";
                        this._call.onBleMsg(btmsg);
                    }
                    btfmode = FIRM_UNKNOWN;
                    return;
                }

                // Reports 3401 to the callback. s_time is not restamped here, so unless a new send
                // follows, every later tick repeats this report and advances n_retry.
                if( this._call != null )
                {
                    BtMsg btmsg = new BtMsg();
                    btmsg.trcd = "3401";
                    this._call.onBleMsg(btmsg);
                }
                break;

            case FIRM_PACKET_GET:
                if( System.currentTimeMillis() - s_time < 2000 )
                    return;

                if( n_retry++ > 5 )
                {
                    if( this._call != null )
                    {
                        BtMsg btmsg = new BtMsg();
                        btmsg.trcd = "0000";
                        this._call.onBleMsg(btmsg);
                    }
                    btfmode = FIRM_UNKNOWN;
                    return;
                }

                if( this._call != null )
                {
                    BtMsg btmsg = new BtMsg();
                    btmsg.trcd = "3601";
                    this._call.onBleMsg(btmsg);
                }
                break;

            case FIRM_FIRM_CHECK:
                // sendFirmCheckSend restamps s_time, so the check request repeats every two
                // seconds while this stage lasts.
                if( System.currentTimeMillis() - s_time < 2000 )
                    return;

                if( this._call != null )
                {
                    BtMsg btmsg = new BtMsg();
                    btmsg.trcd = "3701";
                    this._call.onBleMsg(btmsg);
                }

                sendFirmCheckSend();
                break;

            // There is no wait here: each tick reports 3721 and resends the result request until a
            // 7721 reply ends the update.
            case FIRM_FIRM_RESULT:
                if( this._call != null )
                {
                    BtMsg btmsg = new BtMsg();
                    btmsg.trcd = "3721";
                    this._call.onBleMsg(btmsg);
                }
                sendFirmUpdateSend();
                break;
        }
    }

    /**
     * Handles replies while a firmware update runs, and needs a callback and at least two hex
     * characters of data. A successful 6205, 6703, 6704 or 7401 advances btfmode and reaches the
     * callback. A failed one is only logged, so checkFirm keeps retrying from the same stage.
     * 7601, 7701 and 7721 reach the callback whether or not they succeed.
     */
    public void onFirmRsp(BtMsg btmsg)
    {
        boolean call = false;

        if( btmsg.msg == null || btmsg.msg.length() < 2 || this._call == null )
            return;

        if( btmsg.trcd.equals("6205" ) && btmsg.msg.length() > 6  )
        {
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            else
            {
                // The version text starts at the fourth data byte. Receiving it ends the flow by
                // returning to FIRM_UNKNOWN.
                btmsg.value = btmsg.msg.substring(6); //version
                Log.w("BLECY002", "btget version valid success " + btmsg.pack);
                call = true;
                btfmode = FIRM_UNKNOWN;
            }
        }
        else if( btmsg.trcd.equals("6703" ) && btmsg.msg.length() >= 2 )
        {
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            else
            {
                btfmode = FIRM_SET_RAND;
                // As in the session handshake, the device key is installed before the firmware
                // random is encrypted, and cmdSetFirmRand sends the result at once. Frames switch
                // to btfirm only after btfmode moves past FIRM_SET_RAND.
                btfirm = btmsg.msg.substring(6);
                SpUtil.getInstance().setBtKey(UtilsField.btkey());
                enbtfirm = AESEbcHelper.encrypt(btfirm);
                call = true;
                cmdSetFirmRand();
                Log.w("BLECY002", "btget version valid success " + btmsg.pack);
            }
        }
        else if( btmsg.trcd.equals("6704" ) && btmsg.msg.length() >= 2 )
        {
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            else
            {
                btfmode = FIRM_PACKET_SET;
                call = true;
            }
        }
        else if( btmsg.trcd.equals("7401" ) && btmsg.msg.length() >= 2 )
        {
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            else
            {
                btfmode = FIRM_PACKET_GET;
                call = true;
            }
        }
        else if( btmsg.trcd.equals("7401" ) && btmsg.msg.length() >= 2 )
        {
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            call = true;
        }
        else if( btmsg.trcd.equals("7601" ) && btmsg.msg.length() >= 2 )
        {
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            call = true;
        }
        else if( btmsg.trcd.equals("7701" ) && btmsg.msg.length() >= 2 )
        {
            // A successful check moves to FIRM_FIRM_RESULT, where checkFirm starts sending the
            // result request.
            if( btmsg.msg.substring(0,2).equals("01") )
                sendFirmUpdate("");
            else {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            call = true;
        }
        else if( btmsg.trcd.equals("7721" ) && btmsg.msg.length() >= 2 )
        {
            // Any 7721 reply ends the update, successful or not.
            btfmode = FIRM_UNKNOWN;
            if( !btmsg.msg.substring(0,2).equals("01") )
            {
                Log.e("devBLECY002", "btget version valid failed "+btmsg.pack);
            }
            call = true;
        }

        if( call && this._call != null )
            this._call.onBleMsg(btmsg);
    }

    /**
     * Sends a frame directly, without the handshake check and request tracking of
     * sendCmd(CmdRequest).
     */
    public void sendCmd( String type, String id, String s)
    {
        BluetoothControl.sendCfg(this.getCmd(type, id, s, btencode));
    }

    /**
     * Sends the firmware random request without stamping s_time; checkFirm calls it on every
     * FIRM_GET_RAND tick.
     */
    public String cmdGetFireRand()
    {
        String req= getCmd("27", "03", "0110", btencode);
        BluetoothControl.sendCfg(req);
        return req;
    }

    /**
     * Sends enbtfirm back. btfmode has not yet moved past FIRM_SET_RAND, so the frame is still
     * encrypted with the session or device key.
     */
    public String cmdSetFirmRand()
    {
        String req = getCmd("27", "04", "0110"+enbtfirm, btencode);
        BluetoothControl.sendCfg(req);
        return req;
    }

    /**
     * Sends a type 22 id 05 version request and stamps s_time.
     */
    public void getVersion()
    {
        String req= getCmd("22", "05", "01FF", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(req);
    }

public void sendFirmInfo(String s)
{
    // Prefixes the data with 01 and its byte count; for example, s = AABBCC gives 0103AABBCC.
    String req = String.format("01%02X%s", s.length() / 2, s);
    req = getCmd("34", "01", req, btencode);
    s_time = System.currentTimeMillis();
    BluetoothControl.sendCfg(req);
}

    /**
     * Sends one data chunk as type 36 id 01 and stamps s_time for FIRM_PACKET_GET's two-second
     * wait.
     */
    public void sendFirm(String s)
    {

        s_time = System.currentTimeMillis();
        String req = getCmd("36", "01", s, btencode);
        BluetoothControl.sendCfg(req);
    }

    /**
     * Only changes state. checkFirm sends the check request once two seconds have passed since the
     * last stamped send.
     */
    public void sendFirmCheck(String s)
    {
        btfmode = FIRM_FIRM_CHECK;
    }

    public void sendFirmCheckSend()
    {
        String req = getCmd("37", "01", "", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(req);
    }

    /**
     * Only changes state; checkFirm sends the result request on its next tick.
     */
    public void sendFirmUpdate(String s)
    {
        btfmode = FIRM_FIRM_RESULT;
    }

    public void sendFirmUpdateSend()
    {
        String req = getCmd("37", "21", "", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(req);
    }

    /**
     * Registers the update callback and starts a flow: 0 asks for the version and 1 begins the
     * firmware key exchange. Other values only store the callback. A null callback cancels any
     * running flow by returning btfmode to FIRM_UNKNOWN.
     */
    public void initFrimUpdate(IBleCmd.OnBleMsg onBleMsg, int s)
    {
        if( onBleMsg == null )
        {
            this._call = onBleMsg;
            btfmode = FIRM_UNKNOWN;
            return ;
        }

        this._call = onBleMsg;

        if( s == 0 )
        {
            btfmode = FIRM_GET_VER;
            getVersion();
        }
        else if( s == 1 )
        {
            btfmode = FIRM_GET_RAND;
            cmdGetFireRand();
        }
    }

     /**
      * Same request as cmdGetFireRand, but it stamps s_time.
      */
     public void sendFirmGetRand()
        {
            String req = getCmd("27", "03", "0110", btencode);
            s_time = System.currentTimeMillis();
            BluetoothControl.sendCfg(req);
        }

        /**
         * Same request as cmdSetFirmRand, but it stamps s_time.
         */
        public void sendFirmSetRand()
        {
            String req = getCmd("27", "04", "0110"+enbtfirm, btencode);
            s_time = System.currentTimeMillis();
            BluetoothControl.sendCfg(req);
        }

/**
 * Accepts every frame, so parseMsg's rejection branch is reached only when this returns false.
 */
public boolean chkRsp(String msg)
{
    return true;
}

}

/*
 * Drives a Bluetooth device through BluetoothControl by turning transaction codes into timed
 * sequences of raw hex control strings, and by parsing the hex replies that come back. sendCmd
 * runs one housekeeping tick through checkThread, then either records the request as the pending
 * _req and sends it, or, when there is no session (btmode not 7) or no link, answers the request's
 * handler with an error code. Incoming text is matched as a whole against an acknowledgement, or
 * else collected in buf, cut into 18-character frames that start with E7A1, and handed to
 * onMessage. onMessage finishes _req on a success byte, or updates btmode from a type 33 session
 * reply. runThread sends session validation while btmode is below 7; at 7 it reads RSSI, steps the
 * initSend configuration sequence and drops a timed-out _req, all through shared fields.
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

public class BleAT05 extends BleAT {
    /**
     * Time of the latest runThread tick in ms, compared with _thtime and the pending request's
     * _expire.
     */
    private long _stimer;
    /**
     * clear cancels this timer and nulls it, so a repeated clear call does nothing.
     */
    private Timer _timer;

    public BleAT05() {
    }

    @Override
    public void checkThread() {
        // Runs one tick right away on the caller's thread; no thread is started here.
        runThread();
    }

    @Override
    public boolean isValid() {
        // True only in session mode 7, which onMessage sets after an accepted type 33 reply.
        return btmode == 7;
    }

    @Override
    public boolean isConnect() {
        // Any nonzero mode counts as connected, including mode 2 after a rejected password.
        return btmode != 0;
    }

    @Override
    public boolean chkRsp(String msg) {
        // Every pack passes, so parseMsg rejects input only when it is shorter than 4 characters.
        return true;
    }

    @Override
    public String	getValid() {
        return cmdValid();
    }

    @Override
    public void setValid() {_setinit = 0;}

    /**
     * Last 14-character A1 payload; getCmd for 303130 reads its first two characters as the lock's
     * starting state.
     */
    private String		_lastst = "";
    /**
     * Current step of initSend: 0 to 7 send or skip, and 8 or more finishes.
     */
    private int         _setinit = 0;
    /**
     * Nonzero makes runThread call initSend even when the device's "_init" flag is already "1";
     * set by 303461 and cleared when the sequence finishes.
     */
    private int _setsend = 0;
    /**
     * Counts connected ticks: validation goes out on every 4th tick and an RSSI read on every 2nd.
     */
    private int         _validseq = 0;
    String lscmd = "";

    @Override
    public void	sendCmd(CmdRequest req) {
        checkThread();
        if (btmode==7 && BluetoothControl.isConnected()) {
            // An empty _seq lets the three-argument getCmd stamp this request with the next
            // sequence number if a framed command is built.
            req._seq = "";
            ActionBleSync.addCtrl(req);

            _req = req;
            // Most codes send their frames inside getCmd and return ""; only 303330 returns a
            // frame, which is then passed to sendCfg.
            String	ssk = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();			//发送的当前时刻ms
            // runThread drops this request once a tick finds the clock past this 5-second limit.
            _thtime = _stime + 5000;		//最大过期时间ms
            if (!ssk.isEmpty()) {
                BluetoothControl.sendCfg(ssk);
            }
            return;
        }

        // No session or no link: the handler gets message what 0 carrying JSON with return code
        // EC0175, and no request stays pending.
        if (req._hb!=null) {
            TreeNode    rspNode = new TreeNode();
            rspNode.clear();
            UtilsField.setRetCode(rspNode, "EC0175");

            Message	hm = new Message();
            hm.what = 0;
            hm.obj = rspNode.toJson();
            req._hb.sendMessage(hm);
        }
        _req = null;
    }

    // 接收值处理
    @Override
    public boolean	onDataRecvice(String recvice) {

        // The acknowledgement is recognised only when it arrives as one whole chunk while a
        // request is pending. It reports 000000 to the request's slot, plays the command's sound
        // and is not added to buf. Any other chunk goes into the frame scanner.
        TreeNode rspNode = new TreeNode();
        CmdRequest  req = _req;
        if (recvice.equals("2B4F4B") && req!=null) {
            req._bleparm = "suc";
            rspNode.clear();
            UtilsField.setRetCode(rspNode, "000000");
            CmdHelper.sendMessage(req._slot, 0, rspNode);

            MediaUtil.onCommand(req._trcd);
            _req = null;
            UtilsDialog.hideWaiting();
            return true;
        }

        // Scan example: buf "12E7A1" plus 14 characters. The first pass drops "12", and with mlen
        // still 0 it loops again. The second pass sees E7A1, sets mlen to 18 and, since the buf
        // holds 18 characters, onMessage consumes them and mlen returns to 0. A header followed by
        // fewer than 18 characters stays in buf for the next chunk.
        buf = buf + recvice;
        while (buf.length() >= 4) {
            if (buf.startsWith("E7A1")) {
                mlen = 18;
            } else {
                buf = buf.substring(2);
            }

            if (mlen <= 0) {
                continue;
            }

            if (buf.length() < mlen) {
                break;
            }

            onMessage();

        }

        // Framed data always returns false here, even after onMessage completed a request.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void parserStatus(IBleCmd.BtMsg btmsg) {
        TreeNode curnode = UtilsField.curdev();
        new TreeNode();

        Hex.hex2char(btmsg.msg);

        if (curnode != null && btmsg.msg.length() < 10)
            return;
    }


    @Override
    public void onMessage() {
        // Frame layout from parseMsg: two characters trsq, two characters type, then the payload.
        // An 18-character E7A1 frame gives type "A1" and a 14-character payload.
        IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
        TreeNode	rsp = new TreeNode();
        CmdRequest	req = _req;
        if (getResponse(msg) && msg.trcd!=null && msg.type!=null) {
            if (msg.type.equals("A1")) {
                if (msg.msg.length()==14)
                    _lastst	= msg.msg;
                if (req!=null) {
                    String	tmcd = req._trcd;
                    // Any parsed A1 frame pings _hbs while a request is pending, whether or not
                    // the request succeeds.
                    if (req._hbs!=null)
                        req._hbs.sendEmptyMessage(0);
                    // Each code checks a different "00" status byte: 303110 at characters 6–7,
                    // 303115 at 8–9, 303130 at 2–3. A match reports 000000 and clears _req.
                    if (tmcd.equals("303110") && msg.msg.substring(6,8).equals("00")) {
                        if (req!=null) {
                            req._bleparm = "suc";
                            rsp.clear();
                            UtilsField.setRetCode(rsp, "000000");
                            CmdHelper.sendMessage(req._slot, 0, rsp);
                            MediaUtil.onCommand(req._trcd);
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                    }
                    else if (tmcd.equals("303115") && msg.msg.substring(8,10).equals("00")) {
                        // This branch leaves the waiting dialog shown, unlike the 303110 and
                        // 303130 branches.
                        if (req!=null)	{
                            req._bleparm = "suc";
                            rsp.clear();
                            UtilsField.setRetCode(rsp, "000000");
                            CmdHelper.sendMessage(req._slot, 0, rsp);
                            MediaUtil.onCommand(req._trcd);
                            _req = null;
                        }
                    }
                    else if (tmcd.equals("303130") && msg.msg.substring(2,4).equals("00")) {
                        if (req!=null)	{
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
            } else if (msg.type.equals("33")) {	// 有效会话响应
                // Payload starting "01" means the password was refused. It is wiped and the mode
                // drops to 2, which keeps isConnect true, so runThread keeps sending validation.
                if (msg.msg.substring(0,2).equals("01")) {	// 无效，密码有问题
                    UtilsBt.setPaswd("");
                    _paswd	= "";
                    btmode	= 2;
                } else {
                    // The session key is the sequence pair plus the payload; getCmd uses it as the
                    // AES key while btmode is 7.
                    btrand	= msg.trsq + msg.msg;
                    btmode	= 7;
                    UtilsField.updateBtSt();
                    _recheck = 0;
                }
            }
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean getResponse(IBleCmd.BtMsg msg) {
        // Consumes exactly mlen characters and sets mlen to 0, so onDataRecvice must find a fresh
        // E7A1 header before the next frame.
        if (buf.length()>= mlen) {
            String	pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, msg);
        }
        return false;
    }

    @Override
    public boolean parseMsg(String pack, IBleCmd.BtMsg msg) {

        // With at least 4 characters, every substring below stays in range.
        if (pack.length()<4)
            return false;

        if (!chkRsp(pack))
            return false;

        try {
            msg.pack	= pack;
            msg.type	= pack.substring(2,4);
            msg.trsq	= pack.substring(0,2);
            // There is no separate code field, so trcd just repeats type.
            msg.trcd	= msg.type;
            msg.msg		= pack.substring(4);
        } catch (StringIndexOutOfBoundsException e) {e.printStackTrace(); } catch (NumberFormatException e) {e.printStackTrace();} //接受数据如果非法
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clear() {
        if (_timer!=null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Runs one step per mode-7 tick. Steps 0 to 7 send one configuration frame each, except steps
     * 4 and 7, which only advance. From step 8 on, it stores "<tid>_init" = "1" and clears
     * _setsend, which stops runThread from calling it again.
     */
    public void initSend() {
        String	slt;
        switch (_setinit) {
        case 0:
            slt = "EECB00500101F901FFFF";
            BluetoothControl.sendCtrl(slt);
            _setinit++;
            break;
        case 1:
            slt = "EECC00500101F900FFFF";
            BluetoothControl.sendCtrl(slt);
            _setinit++;
            break;
        case 2:
            // The configured value is floored at 1 and sent with 30 added, as four hex digits: a
            // setting of 5 gives 35, sent as "0023".
            int	sw = DataHelper.getcfgInt("config.devcfg.key_303115", 0);
            if (sw<1) sw = 1;
            slt = String.format("EECA00050101F901%04X", 30+sw);
            BluetoothControl.sendCtrl(slt);
            _setinit++;
            break;
        case 3:
            sw = DataHelper.getcfgInt("config.devcfg.key_303115", 0);
            if (sw<1) sw = 1;
            // The same setting without the offset: 5 is sent as "0005".
            slt = String.format("EECA000A0201FB01%04X", sw);
            BluetoothControl.sendCtrl(slt);
            _setinit++;
            break;
        case 4:
            _setinit++;
            break;
        case 5:
            // Same two-frame pattern as steps 2–3, but driven by key_303110.
            sw = DataHelper.getcfgInt("config.devcfg.key_303110", 0);
            if (sw<1) sw = 1;
            slt = String.format("EEC9001E0101F901%04X", 30+sw);
            BluetoothControl.sendCtrl(slt);
            _setinit++;
            break;
        case 6:
            sw = DataHelper.getcfgInt("config.devcfg.key_303110", 0);
            if (sw<1) sw = 1;
            slt = String.format("EEC900230201F801%04X", sw);
            BluetoothControl.sendCtrl(slt);
            _setinit++;
            break;
        case 7:
            _setinit++;
            break;
        default:
            UtilsBt.setString(UtilsField.tid()+"_init", "1");
            _setsend = 0;
            break;
        }
    }

    private void runThread() {
        // Without a link nothing runs, so the counters and the request timeout freeze.
        if (!BluetoothControl.isConnected())
            return;
        _validseq++;
        _stimer = System.currentTimeMillis();

        // Below mode 7, validation goes out on ticks 4, 8, 12 and so on.
        if (btmode<7 && _validseq%4==0)
            sendValid();

        if (btmode == 7) {
            if (_validseq%2==0)
                BluetoothControl.onReadRemoteRssi();
            // Runs while _setsend is set or this device has never stored its "_init" flag.
            if (_setsend > 0 || !UtilsBt.getString(UtilsField.tid()+"_init").equals("1"))
                initSend();

            try {
                if (_req!=null) {
                    // The request is dropped after the 5-second limit set in sendCmd, or once the
                    // tick is within 3 ms of the request's own _expire, whichever comes first.
                    if (_stimer > _thtime) {
                        UtilsDialog.hideWaiting();
                        _req = null;
                    } else if (_stimer>_req._expire - 3) {
                        UtilsDialog.hideWaiting();
                        _req = null;
                    }
                }
            }catch (Exception e){
                UtilsDialog.hideWaiting();
                e.printStackTrace();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public String getCmd(String cmd, String param, boolean encrypt) {
        // Builds a framed command string in four steps: header ("FF00" plain, "FF11" encrypted
        // before a session, "FF12" encrypted in session), command, two-hex-digit sequence, and a
        // parameter padded or cut to 30 hex characters. A two-hex-digit checksum goes on the end.
        String	msg;
        String	btkey = UtilsField.btkey(null);

        // Incremented before use, so the first sequence is 01 and 255 wraps to 00.
        gsSequence++;
        if (gsSequence > 255)
            gsSequence = 0;

        // For example, param "12" becomes "12" followed by 28 zeros; a longer param loses
        // everything past 30 characters.
        param	= (param + "000000000000000000000000000000").substring(0,30);

        // The request's _seq is assigned only once; the frame itself carries gsSequence.
        String	sk = (_req!=null)?_req._seq:"";
        if (sk.equals("")) {
            sk = String.format("%02X", gsSequence);
            if (_req!=null)
                _req._seq = sk;
        }
        if (encrypt) {
            if (btmode<7)
                msg = String.format("FF11%s%02X%s", cmd, gsSequence, param);
            else
                msg = String.format("FF12%s%02X%s", cmd, gsSequence, param);
        } else {
            msg = String.format("FF00%s%02X%s", cmd, gsSequence, param);
        }

        char[] arCmd = Hex.hex2char(msg);
        // The checksum is taken over the plaintext frame, before any encryption. For example, a
        // character sum of 308 gives 308 % 256 = 52, appended as "34".
        int	Count = 0;	//累加和
        for(char  c : arCmd)
            Count = Count + c;
        int nCount = Count % 256;

        //数据加密
        if (encrypt) {
            String	param2 = String.format("%02X%s", gsSequence, param);
            // The key is the BluetoothControl mask before a session and btrand during one; it is
            // stored through SpUtil just before AESEbcHelper.encrypt runs.
            btkey	= btmode<7?BluetoothControl.getMask():btrand;
            SpUtil.getInstance().setBtKey(btkey);
            param2 = AESEbcHelper.encrypt(param2);

            // Encrypted frames carry the sequence only inside the ciphertext, not in clear after
            // the command.
            if (btmode<7)
                msg = String.format("FF11%s%s", cmd, param2);
            else
                msg = String.format("FF12%s%s", cmd, param2);
        }
        else
            msg = String.format("FF00%s%02X%s", cmd, gsSequence, param);

        msg = String.format("%s%02X", msg, nCount);
        return msg;
    }

    public String cmdTimer()  {
        // Command 34 with an all-zero parameter; btencode picks encrypted or plain framing.
        return getCmd("34", "", btencode);
    }

    public String cmdValid()  {
        // Command 33 carries the stored password; onMessage handles its type 33 reply.
        return getCmd("33", _paswd, btencode);
    }

    public String cmdBeacon(String param)  {
        return getCmd("39", param, btencode);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public int sendLock(String killstr, String Wstr, String custr, float wm, float padwm_ms)
    {
        // The key_powdey setting is in units of 100 ms, and 0 becomes 1. Example: setting 3 and wm
        // 0.5 send killstr now, custr at 300 ms, and Wstr at 500 + 300 + 500 = 1300 ms, when the
        // waiting dialog is also hidden.
        int delyms = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (delyms==0)
            delyms =1;

        delyms = delyms*100;//根据用户设置的延时来执行，单位ms；

        BluetoothControl.sendCtrl(killstr);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(custr);
            }
        }, delyms);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(Wstr);
                UtilsDialog.hideWaiting();
            }
        }, (int)(wm*1000.0f+delyms+500.0f));

        return 0;
    }

    public int sendOne( String killstr, String Wstr, String custr, float wm, float padwm_ms)
    {//一次发送
        // custr follows killstr after delyms. Wstr goes only if non-empty, at delyms×2 + wm×1000 +
        // 300 ms: 100 ms and wm 0.5 give 800 ms. With an empty Wstr, nothing here hides the
        // waiting dialog.
        int delyms = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (delyms==0)
            delyms =1;

        delyms = delyms*100;//根据用户设置的延时来执行，单位ms；

        BluetoothControl.sendCtrl(killstr);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(custr);
                if (Wstr!=null&&!Wstr.isEmpty())
                    UtilsDialog.hideWaiting();
            }
        }, delyms);

        if (Wstr!=null&&!Wstr.isEmpty())
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(Wstr);
                    UtilsDialog.hideWaiting();
                }
            }, (int)(delyms*2+wm*1000.0f+300.0f));//关灯需要延后300ms，再加延时的2倍

        }

        return 0;
    }

    public int sendTwo( String killstr, String Wstr, String custr, float wm, float padwm_ms)
    {//两次发送
        // custr is sent twice: at delyms and at delyms + (wm+padwm_ms)×1000. With 100 ms, wm 0.5
        // and pad 0.3 that is 100 and 900 ms, and a non-empty Wstr follows at 800 + 200 + 300 =
        // 1100 ms.
        int delyms = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (delyms==0)
            delyms =1;

        delyms = delyms*100;//根据用户设置的延时来执行，单位ms；

        BluetoothControl.sendCtrl(killstr);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(custr);
            }
        }, delyms);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(custr);
                if (Wstr!=null&&!Wstr.isEmpty())
                    UtilsDialog.hideWaiting();
            }
        }, (int)(delyms+(wm+padwm_ms)*1000.0f));

        if (Wstr!=null&&!Wstr.isEmpty())
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(Wstr);
                    UtilsDialog.hideWaiting();
                }
            }, (int)((wm+padwm_ms)*1000.0f+delyms*2+300.0f));//关灯需要延后300ms，再加延时的2倍

        }
        return 0;
    }
    public int send(String killstr, String cmdstr, String keystr, int sw) {
        // Duration comes from the device setting, or from sw when the setting is 0 or below.
        // Padding comes from setting 303000 in tenths of a second, defaulting to 0.3 s. Values
        // above 128 have 128 subtracted and use sendTwo: 133 gives 5, so wm is 0.5 s and the frame
        // is "EED201" + cmdstr + "01" + "0005".
        int on = DataHelper.getcfgInt("config.devcfg."+keystr, 0);
        float paddelyms = DataHelper.getcfgInt("config.devcfg.303000",0);
        if (on < 0.001)	on = sw;
        paddelyms = paddelyms/10.0f;
        if (paddelyms < 0.001)	paddelyms = 0.3f;

        if (on>128)
        {
            on = on - 128;
            String	cmd1;
            float   wm = on/10.0f;
            cmd1 = String.format("EED201%s01%04X",cmdstr,on);
            return sendTwo(killstr,"",cmd1, wm,paddelyms);
        }
        else
        {
            String	cmd1;
            float   wm = on/10.0f;
            cmd1 = String.format("EED201%s01%04X",cmdstr,on);

            // Only key_303110 uses sendLock, whose last frame is EED201F9000000; every other key
            // goes to sendOne with an empty Wstr.
            if (keystr.equals("key_303110"))//控锁
                return sendLock(killstr,"EED201F9000000",cmd1, wm,paddelyms);
            else//开关灯
                return sendOne(killstr,"",cmd1, wm,paddelyms);
        }
    }


    public int send(String killstr,String Wstr, String cmdstr, String keystr, int sw) {
        // Same duration and padding rules as the four-argument send, but the frame is "E7" +
        // cmdstr + "00" + four hex digits (cmdstr "F2" and 80 give "E7F2000050"), and the caller's
        // Wstr is passed on.
        int on = DataHelper.getcfgInt("config.devcfg."+keystr, 0);
        float paddelyms = DataHelper.getcfgInt("config.devcfg.303000",0);
        if (on < 0.001)	on = sw;
        paddelyms = paddelyms/10.0f;
        if (paddelyms < 0.001)	paddelyms = 0.3f;

        if (on>128)
        {
            on = on - 128;
            String	cmd1;
            float   wm = on/10.0f;
            cmd1 = String.format("E7%s00%04X",cmdstr,on);
            return sendTwo(killstr,Wstr,cmd1, wm,paddelyms);
        }
        else
        {
            String	cmd1;
            float   wm = on/10.0f;
            cmd1 = String.format("E7%s00%04X",cmdstr,on);

            if (keystr.equals("key_303110"))//控锁
                return sendLock(killstr,"EED201F9000000",cmd1, wm,paddelyms);
            else//开关灯
                return sendOne(killstr,Wstr,cmd1, wm,paddelyms);
        }
    }

    @Override
    public String getCmd(String trcd, TreeNode param) {//发送命令，需要带入设置命令的参数
        // Sends each code's frame sequence itself and returns "", except 303330, which returns a
        // frame for sendCmd to send.
        TreeNode curnode = UtilsField.curdev();

        if (trcd.equals("303130")) {
            if (_lastst.length()==14) {
                // A stored state starting "01" sends FA through sendOne with no follow-up frame;
                // otherwise F2 goes through sendOne with the off frame EED201F9000000 as Wstr. A
                // state of any other length takes the FA path.
                if (_lastst.substring(0,2).equals("01"))//判断锁的初始状态
                    send("EED201F9010000","FA","key_303130",80);
                else
                    send("EED201F9010000","EED201F9000000","F2","key_303130",80);
            } else
                send("EED201F9010000","FA","key_303130",80);
        }
        else if (trcd.equals("303110") || trcd.equals("303112") || trcd.equals("303113")) { // 关锁
            // The rev1 setting switches to key_303132 with default 80; otherwise key_303110 with
            // default 5 goes through sendLock.
            if (DataHelper.getcfg("config.setting.rev1","0").equals("1")) {
                send("EED201F9010000","F8","key_303132",80);
            }
            else
            {
                send("EED201F9010000","F8","key_303110",5);
            }
            // EED301 is queued 200 ms after the call, independent of the delays inside send.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl("EED301"); //关锁
                }
            }, 200);//先开灯，延时关锁
        } else if (trcd.equals("303115")|| trcd.equals("303117") || trcd.equals("303118")) { // 开锁
            if (trcd.equals("303117"))
            {
                // 303117 also records the unlock time in BLESend before the same send as 303115
                // and 303118.
                BLESend._tmunlock = System.currentTimeMillis();
                send("EED201F9010000","FB","key_303115",5);
            }
            else
            {
                send("EED201F9010000","FB","key_303115",5);
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl("EED300"); //开锁
                }
            }, 200);//先开灯，延时开锁
        } else if (trcd.equals("303132")) { //控制后灯定时
            send("EED201F9010000","F8","key_303132",80);
        }else if (trcd.equals("303133"))//控制多功能定时
        {
            send("EED201F9010000","FB","key_303133",80);
        }else if (trcd.equals("303461")) {
            BluetoothControl.sendCtrl("EED1"+param.get("flag"));
            // Makes the next mode-7 tick run initSend, even if "_init" is already stored.
            _setsend = 1;
        }
        else if (trcd.equals("303409")) {
            // The two follow-up frames each carry value 12: "E7F500000C" at 50 ms and "E7F400000C"
            // at 100 ms.
            BluetoothControl.sendCtrl("EED201F9010000");//置空
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X","F5",12));
                }
            }, 50);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X","F4",12));
                }
            }, 100);
            // Success is reported to the slot at once, before the delayed frames are sent.
            UtilsDialog.hideWaiting();
            if (_req!=null) {
                TreeNode rsp2 = new TreeNode();
                rsp2.clear();
                UtilsField.setRetCode(rsp2, "000000");
                CmdHelper.sendMessage(_req._slot, 0, rsp2);
            }
        }else if (trcd.equals("303335")) {
            // The name's bytes, in the platform default charset, go out as hex after C333.
            BluetoothControl.sendCtrl("C333"+Hex.bytesToHex(param.get("name").getBytes()));
        }else if (trcd.equals("303330")) {
            String	mode	= UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            // On a mismatch it calls the 303323_opwd action and returns "", so sendCmd sends
            // nothing. Otherwise the returned frame is command 30 with the configured mode
            // followed by the new password.
            if (!UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(param.get("paswd")))) {
                UtilsDialog.hideWaiting();
                CmdHelper.callAction("actions.device.303323_opwd", -1, "");
                return "";
            }
            _setpaswd	= UtilsBt.getPaswd(param.get("new_pwd"));
            String sk = getCmd("30", mode + _setpaswd, btencode);
            return sk;
        }
        return "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int	bleShake() {
        // Acts only with a session in mode 7 and a current device. It flips the stored lloc.lockst
        // before the device answers: "1" sends 303118 and stores "0"; anything else sends 303113
        // and stores "1". Slot -1 and an expiry of now plus the server timeout are set before
        // sendCmd. It returns 1 when sent, else 0.
        TreeNode    node = UtilsField.curdev();
        if (isValid() && node!=null) {
            CmdRequest	ctrl = new CmdRequest();
            ctrl._keys		= new TreeNode();
            ctrl._ip		= Server.getIp();
            ctrl._domain	= Server.getDomain();
            ctrl._domain2	= Server.getDomain2();
            ctrl._domain3	= Server.getDomain3();
            ctrl._port		= Server.getPortCmd();
            ctrl._timeout	= Server.getTimeout();
            ctrl._expire	= System.currentTimeMillis() + ctrl._timeout;
            ctrl._tmsend	= System.currentTimeMillis();
            ctrl._slot		= -1;
            ctrl._mode		= 1;
            if (node.get("lloc.lockst").equals("1")) {
                ctrl._trcd		= "303118";
                node.set("lloc.lockst", "0");
            }  else {
                ctrl._trcd		= "303113";
                node.set("lloc.lockst", "1");
            }
            sendCmd(ctrl);
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            return 1;
        }
        return 0;
    }

    @Override
    public int	bleLock() {
        // Returns 0 and sends nothing.
        return 0;
    }

    @Override
    public int	bleUnLock() {
        // Returns 0 and sends nothing.
        return 0;
    }
}

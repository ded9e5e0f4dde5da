/*
 * Runs one Bluetooth link session for a vehicle device. It tracks a handshake state in btmode
 * (unknown, get rand, set rand, valid) and builds framed hex commands in getCmd, encrypted with
 * AES under the btkey before validation and under btrand after it. It rebuilds received hex chunks
 * into fixed 40-character frames in onRecvice, and onMessage either updates the stored device
 * status, completes the handshake, or answers the single pending request in _req. runThread is the
 * periodic tick that checkThread calls: it re-sends validation, reads RSSI and times out _req. The
 * shared statics btmode, btrand and gsSequence carry state across calls, and sendCmd transmits
 * only after setConnect(true) and a validated handshake.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt201 extends IBleCmd 
{
	/**
	 * Mode values are ordered, and code compares them with "< MODE_VALID", so any mode added must
	 * keep get rand and set rand below valid.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	/**
	 * When true, every command goes out encrypted and a new connection starts at MODE_GET_RAND;
	 * when false, setConnect marks the link valid at once.
	 */
	public static boolean btencode = true;
	static int btmode = MODE_UNKNOWN;
	/**
	 * Filled from a type "31" reply as trsq + msg and then used as the encryption key; runThread
	 * keeps re-validating while its length is not 32.
	 */
	static String btrand = "";
	/**
	 * The single pending request; it is cleared on success, on the 2000 ms timeout, or near its
	 * own expiry.
	 */
	CmdRequest _req;
	/**
	 * _thtime is the send time plus 2000 ms; once a tick passes it, runThread answers the request
	 * with EC0174.
	 */
	long _stime, _thtime;
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	/**
	 * Wraps to 0 after 255, so the sequence always fits two hex digits.
	 */
	static int gsSequence = 0;
	/**
	 * gsi counts validation frames sent.
	 */
	static int gsi = 0, counter = 0;
	/**
	 * Keys are padded with these zeros and cut to 30 hex characters; with the 2-character sequence
	 * that is 32 characters, one 16-byte AES block, which matches the 32-character block check in
	 * parseMsg.
	 */
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * A tick runs first so a stale request can expire before it is replaced; if the link is not
	 * valid and connected, the caller's _hb handler is fired at once.
	 */
	public synchronized void sendCmd(CmdRequest req)
	{
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected())
		{
			_cmdlock.lock();
			// _req must be set and _seq emptied before getCmd, because getCmd stamps the new
			// sequence into _req._seq, and replies are matched on it.
			_req = req;
			req._seq = "";
			String cmd = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 2000L;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
		}
		else
		{
			if(req._hb != null) req._hb.sendEmptyMessage(0);
		}
	}
	/**
	 * In get rand or set rand it resends the validation frame; otherwise it restarts the handshake
	 * from get rand only when not valid and connState() returns 2; when valid it does nothing.
	 */
	public void sendValid()
	{
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN)
		{
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
		else
		{
			if (btmode != MODE_VALID && BluetoothControl.connState() == 2)
			{
				btmode = MODE_GET_RAND;
				BluetoothControl.sendCfg(cmdValid());
				gsi++;
			}
		}
	}
	/**
	 * Disconnect resets the mode and cancels the timer; connect also resets the forced-unlock
	 * count, so sendBleUnlock may fire three times again.
	 */
	public void setConnect(boolean con)
	{
		if (!con)
		{
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
			return;
		}
		if (btencode)
			btmode = MODE_GET_RAND;
		else
			btmode = MODE_VALID;
		_bleunlocked = 0L;
		checkThread();
		UtilsField.updateBtSt();
	}
	/**
	 * Received hex text is kept here between calls; mlen is the length of the frame about to be
	 * cut.
	 */
	String buf;
	int mlen = 0;
	/**
	 * Drops two characters at a time until the buffer starts with a known header, then treats each
	 * frame as 40 hex characters; whole frames go to onMessage, and a partial one waits for the
	 * next chunk. Example: "00FF05…" loses "00" first.
	 */
	public synchronized boolean onRecvice(String data)
	{
		buf += data;
		while (buf.length() > 2) {
			// skip to the next "FF00", "FF05", "FF11" or "FF12" header
			while (buf.length() >= 4) {
				String d = buf.substring(0, 2);
				String c = buf.substring(2, 4);
				if (d.equals("FF") && (c.equals("00") || c.equals("05") || c.equals("11") || c.equals("12")))
					break;
				buf = buf.substring(2);
			}
			if (buf.length() > 2) {
				mlen = 40;
			}
			if (mlen <= 0)
				break;
			if (buf.length() >= mlen)
				onMessage();
			else
				break;
			mlen = 0;
		}
		return true;
	}
    /**
     * The payload must be at least 10 characters. A payload shorter than a field throws inside the
     * try, so parseVstStatus and onStatusBt are skipped and nothing is reported.
     */
    public void parserStatus(BtMsg msg)
    {
        TreeNode curdev = UtilsField.curdev();
        TreeNode curllos = new TreeNode();
        char[] mychar = Hex.hex2char(msg.msg);
        if (curdev != null && msg.msg.length() >= 10)
        {
            curllos.copy(curdev.node("lloc"));
            try {
                int check = (int) mychar[0];
                String vst = curllos.get("vst");
                // A stored vst of the wrong length or all zeros is replaced with a default, so the
                // tail copied below is always present.
                if(vst.length() != 16 || vst.equals("0000000000000000")){
                    vst = "0000001000000000";
                }
                // Payload "AABBCCDDEEFF…" gives "BBCCDD" + "FF" + "EE" (the two bytes swapped) +
                // the last 6 characters of the old vst, 16 characters in all.
                vst = msg.msg.substring(2,8)+msg.msg.substring(10, 12) + msg.msg.substring(8,10) + vst.substring(10);
                curllos.set("vst", vst);
                Log.e("vst",vst);
                // FF and 00 both mean no reading for voltage, fuel and mileage; speed skips only
                // FF, so a speed of 0 is kept.
                if (!msg.msg.substring(14,16).equals("FF") && !msg.msg.substring(14,16).equals("00")) {
                    curllos.set("volt", "" + Integer.parseInt(msg.msg.substring(14,16), 16));
                }
                if (!msg.msg.substring(16,18).equals("FF")) {
                    curllos.set("speed", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
                }
                if (!msg.msg.substring(18,20).equals("FF") && !msg.msg.substring(18,20).equals("00")) {
                    curllos.set("fuel", "" + Integer.parseInt(msg.msg.substring(18,20), 16));
                }
                if (!msg.msg.substring(20,26).equals("FFFFFF") && !msg.msg.substring(20,26).equals("000000")) {
                    curllos.set("mileage", "" + Integer.parseInt(msg.msg.substring(20,26), 16));
                }
                UtilsField.parseVstStatus(curllos);
                SendTcpStatus.onStatusBt(curllos);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	/**
	 * The pending request is read once up front. Status (type "69") and handshake (type "31")
	 * frames return before the lock is taken.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		CmdRequest req = _req;
		if (getResponse(msg))
		{
			if (msg.trcd == null || msg.type == null) return;
			if (msg.type.equals("69")){
				parserStatus(msg);
				return;
			}
			if (msg.type.equals("31")) {
				btmode = MODE_VALID;
				btrand = msg.trsq + msg.msg;
				UtilsField.updateBtSt();
				return;
			}
			_cmdlock.lock();
			TreeNode node = new TreeNode();
			if (req != null)
			{
				// For a type "12" reply, codes 303117, 303118, 303112 and 303113 only record times
				// and clear pkecmd, and _req stays set; any other code is answered as success
				// "000000" and cleared.
				if (msg.trcd.equals("12"))
				{
					if (req._trcd.equals("303117"))
					{
						BLESend._tmunlock = System.currentTimeMillis();
						pkecmd = "";
						ActionBleSync.addResponse(req._trcd);
					}
					else if(req._trcd.equals("303118"))
					{
						pkecmd = "";
						ActionBleSync.addResponse(req._trcd);
					}
					else if (req._trcd.equals("303112"))
					{
						BLESend._tmlock = System.currentTimeMillis();
						pkecmd = "";
						ActionBleSync.addResponse(req._trcd);
					}
					else if(req._trcd.equals("303113"))
					{
						pkecmd = "";
						ActionBleSync.addResponse(req._trcd);
					}
					else
					{
						if(req._hbs != null) req._hbs.sendEmptyMessage(0);
						req._bleparm = "suc";
						UtilsField.setRetCode(node, "000000");
						CmdHelper.sendMessage(req._slot, 0, node);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
				else
				{
					// Other reply types count only when their sequence equals the request's
					// stamped _seq.
					if(req._seq.equals(msg.trsq))
					{
						if(req._trcd.equals("303117"))
						{
							BLESend._tmunlock = System.currentTimeMillis();
							pkecmd = "";
						}
						else
						{
							if(req._hbs != null) req._hbs.sendEmptyMessage(0);
							req._bleparm = "suc";
							UtilsField.setRetCode(node, "000000");
							CmdHelper.sendMessage(req._slot, 0, node);
							_req = null;
							UtilsDialog.hideWaiting();
						}
						ActionBleSync.addResponse(req._trcd);
					}
				}
			}
			_cmdlock.unlock();
		}
	}
	
	/**
	 * This consumes mlen characters and resets mlen, so onRecvice must set mlen before calling
	 * onMessage.
	 */
	public boolean getResponse(BtMsg m) {
		if (buf.length() >= mlen) {
			String data = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			Log.e("lzh_DATA",data);
			return parseMsg(data, m);
		}
		return false;
	}
	/**
	 * A 40-character encrypted frame is a 6-character header, 32 characters of ciphertext and a
	 * 2-character checksum. Each decrypt comes right after storing its key with setBtKey: the
	 * btkey for header 11, btrand for header 12.
	 */
	public boolean parseMsg(String data, BtMsg msg)
	{
		if (data.length() < 6)
			return false;
		String CMD = data.substring(0, 8);
		// This reply only moves the handshake to set rand, and the frame is dropped.
		if (CMD.equals("FF050200")) {
			btmode = MODE_SET_RAND;
			return false;
		}
		if (!chkRsp(data)) {
			return false;
		}
		try{
			msg.pack = data;
			if (btencode) {
				String dc = data.substring(2, 4);
				if (dc.equals("11")) {
					String d = data.substring(6, data.length() - 2);
					if (d.length() % 32 != 0)
						return false;
					String btkey = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(btkey);
					String de = AESEbcHelper.decrypt(d);
					LogManager.e("11 enkey", d + " de:" + de);
					data = data.substring(0, 6) + de + data.substring(data.length() - 2);
				} else if (dc.equals("12")) {
					String d = data.substring(6, data.length() - 2);
					if (d.length() % 32 != 0) return false;
					SpUtil.getInstance().setBtKey(btrand);
					String de = AESEbcHelper.decrypt(d);
					LogManager.e("12 enkey", d + " de:" + de);
					data = data.substring(0, 6) + de + data.substring(data.length() - 2);
				}
			}
			// After decryption the type is at 4–6, the sequence at 6–8, and the payload runs up to
			// the last two characters. An exception leaves these null and still returns true, so
			// onMessage checks for null.
			msg.type = data.substring(4, 6);
			msg.trsq = data.substring(6, 8);
			msg.msg = data.substring(8, data.length() - 2);
			msg.trcd = msg.type;
		} catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
		}
		return true;
	}
	private Lock _lock = new ReentrantLock();
	/**
	 * The timer is cancelled under its own lock, so clearing it twice is harmless.
	 */
	public void clear() {
		_lock.lock();
		if (_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();

	}
	public boolean chkRsp(String rsp)
	{
		return !false;
	}
	public void checkThread()
	{
		runThread();
	}
	private Timer _timer;
	private long _stimer;
	private int _validseq = 0;
	/**
	 * Each call bumps _validseq: every fourth call re-sends validation while the link is not valid
	 * or btrand is not 32 characters long, and every second call reads RSSI. The 2000 ms deadline
	 * is checked before the request's own expiry.
	 */
	private synchronized void runThread()
	{
		_validseq += 1;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			if ((btmode < MODE_VALID || btrand.length() != 32) && (_validseq % 4) == 0)
				sendValid();
			if ((_validseq % 2) == 0)
				BluetoothControl.onReadRemoteRssi();
		}
		try
		{
			if (_req != null)
			{
				if (_stimer > _thtime)
				{
					if (_req._hb != null)
						_req._hb.sendEmptyMessage(0);
					else
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					_req = null;
				}
				else if (_stimer > _req._expire - 3L)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch(Exception e) {
			UtilsDialog.hideWaiting();
		}
	}
	/**
	 * The checksum is the sum of the bytes of the plain frame, modulo 256, as two hex digits (a
	 * sum of 0x1A3 gives "A3"). It is taken before encryption. An encrypted frame is the header,
	 * then the code, then the encrypted sequence+keys block, then this checksum.
	 */
	public String getCmd(String code, String keys, boolean en) {
		UtilsField.btkey(null);
		if (++gsSequence > 255) 
			gsSequence = 0;
		// Example: keys "01000000" become "01000000" followed by 22 zeros.
		keys = (keys + gsFill).substring(0, 30);
		CmdRequest req = _req;
		if (req != null && req._seq.isEmpty()) 
			_req._seq = String.format("%02X", gsSequence);
		String cmd = "";
		if(en)
		{
			if (btmode < MODE_VALID)
				cmd = String.format("FF11%s%02X%s", code, gsSequence, keys);
			else
				cmd = String.format("FF12%s%02X%s", code, gsSequence, keys);
		}
		else
		{
			cmd = String.format("FF00%s%02X%s", code, gsSequence, keys);
		}
		LogManager.i("EXTRA_DATA BLE Send", cmd);
		
		char[] mychar = Hex.hex2char(cmd);
		int check = 0x00;
		for(char c : mychar)
			check += (int)c;
		check = check % 256;
		if (en)
		{
			cmd = String.format("%02X%s", gsSequence, keys);
			String ckey = "";
			if (btmode < MODE_VALID) {
				ckey = UtilsField.btkey(null);
			} else {
				ckey = btrand;
			}
			// The key is stored right before encrypt: the btkey while not valid, btrand once
			// valid.
			SpUtil.getInstance().setBtKey(ckey);
			ckey = AESEbcHelper.encrypt(cmd);
			if (btmode < MODE_VALID)
				cmd = String.format("FF11%s%s", code, ckey);
			else
				cmd = String.format("FF12%s%s", code, ckey);
		}
		else
		{
			cmd = String.format("FF00%s%02X%s", code, gsSequence, keys);
		}
		
		cmd = String.format("%s%02X", cmd, check);
		return cmd;
	}
	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}
	public void sendTimer() {
		BluetoothControl.sendCfg(cmdTimer());
	}
	/**
	 * A tid of exactly 11 characters selects code "33", any other selects "31"; both send key
	 * "12".
	 */
	public String cmdValid() {
		String tid = UtilsField.tid();
		if (tid.length() == 11)
			return getCmd("33", "12", btencode);
		else
			return getCmd("31", "12", btencode);
	}
	public String cmdBeacon(String p) {
		return getCmd("36", p, btencode);
	}
	public String cmdLock(String p) {
		return getCmd("12", p, btencode);
	}
	/**
	 * Builds the keys as p + start byte + delay byte. Example: 303413 = 20 gives "14", and a
	 * config 303410 of "5" gives "05", so p "03" yields "031405". A "00" start keeps "1E", and a
	 * delay of "0" is sent as 8.
	 */
	public String cmdStart(TreeNode req, String p) {
		String ss = "1E";
		String dd = "1E";
		TreeNode curdev = UtilsField.curdev();
		try{
			if (req.getInt("303413") > 0) {
				dd = String.format("%02X", req.getInt("303413"));
			} else if (curdev != null) {
				dd = DataHelper.getcfg("config.devcfg.303413");
				dd = String.format("%02X", Integer.parseInt(dd));
			}
			String delsu = DataHelper.getcfg("config.devcfg.303410");
			// "00" keeps the default start time
			if (!dd.equals("00")) ss = dd;
			try {
				if (delsu.equals("0")) { delsu = "8"; }
				ss += String.format("%02X", Integer.parseInt(delsu));
			} catch(Exception e) {
				// send the start time without a delay
			}
		} catch(Exception e) {
			// Any failure sends only the start byte, with no delay byte.
			ss = dd;
		}
		ss = getCmd("12", p+ss, btencode);
		return ss;
	}
	public boolean isValid()
	{
		return btmode == MODE_VALID;
	}
	/**
	 * True through the whole handshake, not only once it is valid.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}
	public String getValid()
	{
		return cmdLock("01000000");
	}
	public void setScreen(boolean b) {

	}
	/**
	 * Maps request codes to payload bytes, and an unknown code returns "". Codes 303112 and 303113
	 * both send "51", so their replies are told apart only by req._trcd.
	 */
	public String getCmd(String code, TreeNode req)
	{
		String cmd = "";
		if(code.equals("303130")) // lock
			cmd = cmdLock("06");
		else if(code.equals("303131")) // unlock
			cmd = cmdLock("07");
		else if(code.equals("303124")) // poweron
			cmd = cmdLock("10");
		else if(code.equals("303125")) // poweroff
			cmd = cmdLock("04");
		else if(code.equals("303126")) // ign
			cmd = cmdLock("0E");
		else if(code.equals("303127")) // args
			cmd = cmdLock("0F");
		else if(code.equals("303120")) // starte
			cmd = cmdStart(req, "03");
		else if(code.equals("303121")) // resume
			cmd = cmdStart(req, "0C");
		else if(code.equals("303122")) // last
			cmd = cmdStart(req, "0D");
		else if(code.equals("303101")) // ping
			cmd = cmdLock("05");
		else if(code.equals("303103")) // getversion
			cmd = cmdLock("61");
		else if(code.equals("303110")) // open
			cmd = cmdLock("01");
		else if(code.equals("303111")) // close
			cmd = cmdLock("0A");
		else if(code.equals("303112")) // lock
			cmd = cmdLock("51");
		else if(code.equals("303113")) // unlock
			cmd = cmdLock("51");
		else if(code.equals("303115")) // stop
			cmd = cmdLock("02");
		else if(code.equals("303116")) // startall
			cmd = cmdLock("0B");
		else if(code.equals("303117")) // force unlock
			cmd = cmdBeacon("52");
		else if(code.equals("303118")) // cannel force
			cmd = cmdLock("52");
		else if(code.equals("303132")) // findcar
			cmd = cmdLock("08");
		else if(code.equals("303133")) // trunk
			cmd = cmdLock("09");
		else if(code.equals("303136")) // discarding
			cmd = cmdLock("15");
		else if(code.equals("303137")) // enter
			cmd = cmdLock("16");
		return cmd;
	}
	/**
	 * _bleunlocked counts forced-unlock sends since connect; _lstime holds the last send time.
	 */
	long _bleunlocked = 0L;
	public long _lstime = 0L;
	@Override
	public int sendBleUnlock() {
		if(!UtilsField.isBlePke()) return 0;
		long curTime = System.currentTimeMillis();
		if(Shake.isScreenOn() && _bleunlocked < 3L && (curTime - _lstime) > 900L){
			_lstime = curTime;
			BLESend.BleForceUnlock();
			_bleunlocked += 1L;
			if(_bleunlocked >= 3L)
				BLESend._tmunlock = curTime;
			return 0;
		}
		return -1;
	}
	@Override
	public int bleShake() {
		TreeNode node = UtilsField.curdev();
		if(node != null) {
			if(BLESend.isValid() && UtilsField.isShake()){
				if(node.getInt("lloc.lockst") > 0){
					node.set("lloc.lockst", "0");
					BLESend.Unlock();
					MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
					ControllerHelper.sendUpdate(0, null);
				}
				else{
					BLESend.Lock();
					node.set("lloc.lockst", "1");
					MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
					ControllerHelper.sendUpdate(0, null);
				}
			}
		}
		return 1;
	}
	@Override
	public int bleLock() {
		return 0;
	}
	@Override
	public int bleUnLock() {
		return 0;
	}
	/**
	 * This method and the four after it have empty bodies.
	 */
	public void initFrimUpdate(OnBleMsg callBle, int i) {
	}
	public void sendFirm(String data) {
	}
	public void sendFirmCheck(String data) {
	}
	public void sendFirmInfo(String data) {
	}
	public void sendFirmUpdate(String data) {
	}
}

/*
 * Talks to a vehicle Bluetooth module by exchanging hex-text frames shaped "55AA" + type + payload
 * + "0D0A". Connecting loads a 12-character password and sends an "EE" validation frame; an "EE"
 * reply whose payload starts with "01" switches the shared static btmode to MODE_VALID, and only
 * then does sendCmd map transaction codes to "CC" frames. Incoming text is buffered by onRecvice,
 * cut into frames by getResponse/parseMsg and dispatched by onMessage, where "BB" status frames
 * are decoded into a lloc tree and can complete the single pending request. checkThread/runThread
 * resends validation, reads RSSI and fails a pending request with EC0177 after its deadline.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleHM01 extends IBleCmd {
	/**
	 * Static, so one mode is shared by every instance; setConnect writes it on connect and
	 * disconnect, and onMessage raises it to MODE_VALID.
	 */
	static int btmode = 0;
	static String btrand = "";
	static String btrandkey = "";
	static String enbtrand = "";
	static String btfirm = "";
	static String enbtfirm = "";
	public static boolean btencode = true; // 是否加密
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;

	static int gsSequence = 0;
	static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";

	/**
	 * Held while _req is set or completed in sendCmd and onMessage; in onMessage's last branch
	 * _seqlock is taken inside it.
	 */
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	private Timer _timer;
	private long _stimer;
	long    _stime;
	int     _init;

	/**
	 * Hex text received but not yet consumed: onRecvice appends to it and getResponse removes
	 * whole frames from its front.
	 */
	String  buf;
	/**
	 * Index of the "0D0A" terminator, i.e. the length of the frame to cut.
	 */
	int 	mlen = 0;
	/**
	 * Last 12 characters of a 32-character device key; stays empty until getkey finds such a key.
	 */
	String  _paswd = "";
	String  _setpaswd;
	char    _spaswd;
	String  _uuid = "";
	/**
	 * The one request awaiting a reply; cleared on success, on an error status or by the timeout
	 * in runThread.
	 */
	CmdRequest _req;
	int     _clrlock = 0;
	/**
	 * Mirrors bit 0x40 of status byte 2; while it is 0 and the link is valid, runThread calls
	 * sendWeakup.
	 */
	int		_weakup = 0;
	/**
	 * Counts runThread passes and paces the validation resend (every 4th) and the RSSI read (even
	 * values).
	 */
	private int	_validseq = 0;
	/**
	 * Absolute deadline, 5000 ms after the send, checked by runThread.
	 */
	long    _thtime;

	@Override
	public void setConnect(boolean connect) {
		if (connect) {
			// The mode must be set before sendValid runs, because sendValid only sends while the
			// mode lies between MODE_UNKNOWN and MODE_VALID.
			btmode = MODE_GET_RAND;
			checkThread();
		}
		else {
			btmode = MODE_UNKNOWN;
			this.clear();
		}

		if (connect) {
			getkey();
			sendValid();
			UtilsField.updateBtSt();
			_weakup = 0;
		}
		else {
			UtilsField.updateBtSt();
		}
	}

	@Override
	public int bleLock() { return 0;}
	@Override
	public int bleUnLock() { return 0;}
	@Override
	public int bleShake() { return 0;}

	@Override
	public void sendCmd(CmdRequest req) {
		checkThread();
		// Without a validated link the request gets only an empty message on its _hb handler and
		// no result code.
		if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
			if (req._hb != null) req._hb.sendEmptyMessage(0);
			_req = null;
			return;
		}

		_cmdlock.lock();
		_req = req;
		// A non-null empty _seq makes onMessage's "_seq == null" checks fail, so its last branch
		// compares _seq with msg.trsq.
		req._seq = "";
		String cmd = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 5000;
		// An unmapped transaction code yields an empty frame, so the failure is reported at once
		// with EC0179 and nothing is sent.
		if (cmd.isEmpty()) {
			TreeNode ret = new TreeNode();
			ret.clear();
			UtilsField.setRetCode(ret, "EC0179");
			CmdHelper.sendMessage(req._slot, 0, ret);
		}
		else {
			BluetoothControl.sendCfg(cmd);
		}
		_cmdlock.unlock();
	}

	int getkey() {
		String key = UtilsField.btkey(UtilsField.tid());
		// Only a 32-character key is accepted; substring(20) keeps its last 12 characters. Any
		// other length leaves _paswd unchanged.
		if (key.length() == 32) _paswd = key.substring(key.length()-12);

		return 0;
	}

	/**
	 * Needs at least 12 bytes (24 hex chars). It XORs the first 12 bytes, sums them in a 16-bit
	 * char, XORs sum with XOR and keeps the low byte. Example: twelve 0xFF bytes give XOR 0x00 and
	 * sum 0xBF4, so 0xBF4 % 256 = 0xF4 and the result is "F4".
	 */
	public String getCrc(String s) {
		char[] mbuf = Hex.hex2char(s);
		char ch = mbuf[0];

		for (int i=1; i<12; i++) ch ^= mbuf[i];
		
		char ch1 = mbuf[0];
		for (int i=1; i<12; i++) ch1 += mbuf[i];
		ch1 = (char)(ch1 ^ ch); 
		ch1 %= 256;
		return String.format("%02X", (int) ch1);
	}

	@Override
	public void sendValid() {
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			if (_paswd == null || _paswd.isEmpty()) getkey();
			if (_paswd == null || _paswd.isEmpty()) {
				// No usable key: only a flag is raised and nothing is sent; later runThread passes
				// retry.
				if (_clrlock == 0) _clrlock = 1;
			} else {
				String key = UtilsField.tid() + _paswd;
				// Terminal id plus the 12-character password must be 24 hex chars, the 12 bytes
				// getCrc reads; any other length is skipped silently.
				if (key.length() != 24) return;
				BluetoothControl.sendCfg(this.getCmd("EE", key + this.getCrc(key), btencode));
			}
		}
		this.checkThread();
	}

	public void sendWeakup() {

	}

	@Override
	public void sendFirm(String data) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg msg, int file_size) {

	}

	@Override
	public void sendFirmCheck(String data) {

	}

	@Override
	public void sendFirmUpdate(String data) {

	}

	@Override
	public void sendFirmInfo(String data) {

	}

	/**
	 * Returns true when waiting for a terminator, false once 6 or fewer characters remain.
	 */
	@Override
	public boolean onRecvice(String msg) {
		buf += msg;
		while (buf.length()>3+3) {
			// skip until the "55AA" header
			while (buf.length() >= 6) {
				// Drops one byte (two hex chars) at a time until the buffer starts with "55AA";
				// "0055AA..." loses its leading "00".
				if (!buf.substring(0, 2).equals("55")) buf = buf.substring(2);
				else if (!buf.substring(2, 4).equals("AA")) buf = buf.substring(2);
				else break;
			}

			// A missing terminator (-1) means the frame is incomplete, so the method waits for
			// more data.
			if (buf.indexOf("0D0A")<=0) return true;

			// The frame cut by getResponse stops before "0D0A"; the terminator stays at the
			// buffer's front and is discarded by the header scan on the next pass.
			mlen = buf.indexOf("0D0A");
			onMessage();
		}

		return false;
	}

	public boolean chkRsp(String msg) {
		return true;
	}

	//header(4) + type(2) + payload
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode ret = new TreeNode();
		// Snapshots _req so the decision below works on one request even if _req is cleared
		// meanwhile.
		CmdRequest req = _req;
		if (!this.getResponse(msg)) return;
		if (msg.trcd == null || msg.type == null) return;
		if (msg.type.equals("BB")) {
			parserStatus(msg);
		}
		else if (msg.type.equals("EE")) {
			// Only a payload beginning "01" validates the link; any other reply leaves the mode
			// unchanged.
			if (msg.msg.length() >= 2 && msg.msg.substring(0, 2).equals("01")) {
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
			}
		}
		else if (msg.type.equals("CC") || msg.type.equals("DD")) {
			// Whichever inner branch runs, any pending request is completed with 000000 and the
			// waiting dialog is hidden.
			_cmdlock.lock();
			if (req != null) {
				if (req._seq == null && msg.trcd.equals("35")) {
					if (req._hbs != null) req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				else {
					String seq = req._trcd;
					if (req._hbs != null) req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			_cmdlock.unlock();
		}
		else {
			_cmdlock.lock();
			if (req != null) {
				_seqlock.lock();
				if (req._seq == null && msg.trcd.equals("12")) {
					if (req._hbs != null) req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				else if (req._seq.equals(msg.trsq)) {
					if (req._hbs != null) req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					ret.clear();
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(req._slot, 0, ret);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				_seqlock.unlock();
			}
			_cmdlock.unlock();
		}
	}


	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length()>=mlen) {
			String msg0 = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(msg0, msg);
		}

		return false;
	}

	/**
	 * Example: "55AABB0102030405" gives type "BB" and payload "0102030405"; trcd copies the type.
	 */
	public boolean parseMsg(String token, BtMsg msg) {
		if (token.length()<6) return false;
		if (!this.chkRsp(token)) return false;
		try {
			msg.type = token.substring(4, 6);

			// 后续内容
			msg.msg = token.substring(6);
			msg.trcd = msg.type;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Decodes a status payload byte by byte into a node copied from the device's "lloc" entry,
	 * settles or fails the pending request, then hands the node to SendTcpStatus.onStatusBt.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode curdev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		CmdRequest req = _req;
		char[] mbuf = Hex.hex2char(msg.msg);
		TreeNode ret = new TreeNode();

		if (curdev == null) return;

		String code = "";
		String trcd = "";
		int trsq = 0;

		if (msg.msg.length() < 10) return;
		if (req != null) {
			trcd = req._trcd;
			trsq = req._slot;
		}

		lloc.copy(curdev.node("lloc"));

		// Byte 0: low four bits are windows, high four bits doors; wndst/dorst become "1" if any
		// bit of the group is set. Example: 0x21 sets wnd_lf, dor_rf, wndst and dorst to "1".
		try {
			lloc.set("wndst", "0");
			if ((mbuf[0] & 0x01) == 0x00) lloc.set("wnd_lf", "0");
			else { lloc.set("wnd_lf", "1"); lloc.set("wndst", "1"); }

			if ((mbuf[0] & 0x02) == 0x00) lloc.set("wnd_rf", "0");
			else { lloc.set("wnd_rf", "1"); lloc.set("wndst", "1"); }

			if ((mbuf[0] & 0x04) == 0x00) lloc.set("wnd_lb", "0");
			else { lloc.set("wnd_lb", "1"); lloc.set("wndst", "1"); }

			if ((mbuf[0] & 0x08) == 0x00) lloc.set("wnd_rb", "0");
			else { lloc.set("wnd_rb", "1"); lloc.set("wndst", "1"); }

			lloc.set("dorst", "0");
			if ((mbuf[0] & 0x10) == 0x00) lloc.set("dor_lf", "0");
			else { lloc.set("dor_lf", "1"); lloc.set("dorst", "1"); }

			if ((mbuf[0] & 0x20) == 0x00) lloc.set("dor_rf", "0");
			else { lloc.set("dor_rf", "1"); lloc.set("dorst", "1"); }

			if ((mbuf[0] & 0x40) == 0x00) lloc.set("dor_lb", "0");
			else { lloc.set("dor_lb", "1"); lloc.set("dorst", "1"); }

			if ((mbuf[0] & 0x80) == 0x00) lloc.set("dor_rb", "0");
			else { lloc.set("dor_rb", "1"); lloc.set("dorst", "1"); }

			if (((byte)mbuf[1] & 0x01) > 0) lloc.set("trunk", "1");    //trunk
			else lloc.set("trunk", "0");

			if (((byte)mbuf[1] & 0x02) > 0) lloc.set("dor_frn", "1");   //dor front
			else lloc.set("dor_frn", "0");

			if (((byte)mbuf[1] & 0x04) > 0) lloc.set("wnd_top", "1");   //wnd top
			else lloc.set("wnd_top", "0");

			// Inverted: a clear bit 0x08 reports lockst "1".
			if (((byte)mbuf[1] & 0x08) == 0) lloc.set("lockst", "1");
			else lloc.set("lockst", "0");

			if (((byte)mbuf[1] & 0x20) > 0) lloc.set("acc", "1");
			else lloc.set("acc", "0");

			if (((byte)mbuf[1] & 0x40) > 0) lloc.set("eng", "1");
			else lloc.set("eng", "0");

			if (((byte)mbuf[2] & 0x02) > 0) lloc.set("lig_big", "1");
			else lloc.set("lig_big", "0");

			if (((byte)mbuf[2] & 0x80) > 0) lloc.set("lig_sml", "1");
			else lloc.set("lig_sml", "0");

			if (((byte)mbuf[2] & 0x40) > 0) {
				_weakup = 1;
			}
			else {
				_weakup = 0;
			}

			// Byte 3 above 0x01 is an error code built from its hex text, e.g. 0x05 gives
			// "TE2005"; it goes to the request's slot if registered, otherwise it is shown as a
			// tip. This check takes precedence over byte 4.
			if (mbuf[3] > 0x01) {
				if (req != null && CmdHelper.hasSlot(req._slot)) {
					TreeNode vols = new TreeNode();
					code = "TE20" + msg.msg.substring(6, 8);
					MediaUtil.onError(code);
					UtilsField.setRetCode(vols, code);
					CmdHelper.sendMessage(req._slot, 0, vols);
					_req = null;
				}
				else {
					code = "TE20" + msg.msg.substring(6, 8);
					UtilsTips.showTips(Lang.get("lang.sys.code." + code), "images/cmd_warn.png");
				}
			}
			else if (mbuf[4] > 0) {
				if (req != null && CmdHelper.hasSlot(req._slot)) {
					TreeNode vols = new TreeNode();
					code = "TE27" + msg.msg.substring(8, 10);
					MediaUtil.onError(code);
					UtilsField.setRetCode(vols, code);
					CmdHelper.sendMessage(req._slot, 0, vols);
					_req = null;
				}
				else {
					code = "TE27" + msg.msg.substring(8, 10);
					UtilsTips.showTips(Lang.get("lang.sys.code." + code), "images/cmd_warn.png");
				}
			}
			else if (!trcd.isEmpty()){
				if (trcd.equals("303132") && lloc.get("wndst").equals("1")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303133") && lloc.get("wndst").equals("0")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303110") && lloc.get("lockst").equals("1")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303115") && lloc.get("lockst").equals("0")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303120") && lloc.get("eng").equals("1")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303125") && lloc.get("eng").equals("0")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303130") && lloc.get("trunk").equals("1")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303131") && lloc.get("trunk").equals("0")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
				else if (trcd.equals("303101") && lloc.get("horn").equals("1")) {
					UtilsField.setRetCode(ret, "000000");
					CmdHelper.sendMessage(trsq, 0, ret);
					_req = null;
				}
			}

			// Values above 0x80 lose 0x80: 0x85 gives 5 and 0x20 gives 32.
			if (mbuf[5] > 0x80) {
				lloc.set("temp", "" + (mbuf[5] - 0x80));    //temp
			}
			else {
				lloc.set("temp", "" + (int) mbuf[5]);    //temp
			}

			lloc.set("btst", "1");

			SendTcpStatus.onStatusBt(lloc);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkThread() {
		runThread();
	}

	private void runThread() {
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			// _validseq only advances while this condition holds, and the even check below reads
			// the same counter.
			if (btmode < MODE_VALID || btrand.length() != 32) {
				if ((++_validseq % 4) == 0) sendValid();
			}

			if ((_validseq % 2) == 0) {
				BluetoothControl.onReadRemoteRssi();
				if (_weakup == 0 && btmode >= MODE_VALID) sendWeakup();
			}
		}
		try {
			if (_req != null) {
				// A request fails with EC0177 once 5000 ms have passed since sending or the clock
				// is within 3 of its own _expire.
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
				else if (_stimer > _req._expire-3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		}
		catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	@Override
	public void clear() {
		// Cancels and drops any timer so it cannot fire after a disconnect.
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}

	public boolean isConnect() {
		// True in both pre-validation modes too, so it does not mean the link is validated.
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getValid() {
		return cmdValid();
	}

	/**
	 * Maps each transaction code to a two-byte "CC" payload; several codes share one, e.g. 303124
	 * and 303125 both give "0400". Example: 303110 yields "55AACC00010D0A"; unknown codes yield
	 * "".
	 */
	@Override
	public String getCmd(String tr, TreeNode keys) {
		if (tr.equals("303130")) return getCmd("CC", "4000", btencode);
		else if (tr.equals("303131")) return getCmd("CC", "8000", btencode);
		else if (tr.equals("303124")) return getCmd("CC", "0400", btencode);
		else if (tr.equals("303125")) return getCmd("CC", "0400", btencode);
		else if (tr.equals("303126")) return getCmd("CC", "0401", btencode);
		else if (tr.equals("303127")) return getCmd("CC", "0403", btencode);
		else if (tr.equals("303120")) return getCmd("CC", "0200", btencode);
		else if (tr.equals("303121")) return getCmd("CC", "0100", btencode);
		else if (tr.equals("303122")) return getCmd("CC", "0204", btencode);
		else if (tr.equals("303101")) return getCmd("CC", "1000", btencode);
		else if (tr.equals("303109")) return getCmd("CC", "2000", btencode);
		else if (tr.equals("303103")) return getCmd("CC", "0000", btencode);
		else if (tr.equals("303110")) return getCmd("CC", "0001", btencode);
		else if (tr.equals("303111")) return getCmd("CC", "0003", btencode);
		else if (tr.equals("303115")) return getCmd("CC", "0800", btencode);
		else if (tr.equals("303116")) return getCmd("CC", "0804", btencode);
		else if (tr.equals("303132")) return getCmd("CC", "0002", btencode);
		else if (tr.equals("303133")) return getCmd("CC", "0004", btencode);
		else if (tr.equals("303141")) return getCmd("CC", "0010", btencode);
		else if (tr.equals("303142")) return getCmd("CC", "0010", btencode);
		else if (tr.equals("303112") || tr.equals("303113")) return getCmd("CC", "0001", btencode);
		else if (tr.equals("303117") || tr.equals("303118")) return getCmd("CC", "0800", btencode);

		return "";
	}

	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}

	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}

	public String cmdBeacon(String in) {
		return getCmd("39", in, btencode);
	}

	public String getCmd(String cmd, String in, boolean encrypt) {
		UtilsField.btkey(null);

		// Example: sendValid passes "EE" and 24 key chars plus 2 checksum chars, giving "55AAEE" +
		// 26 chars + "0D0A".
		String out = "55AA" + cmd + in + "0D0A";
		return out;
	}
}

/*
 * Drives a BLE module whose frames are 40 hex characters (20 bytes): FF, a format byte (00 plain,
 * 11 encrypted with the device key, 12 encrypted with the session key btrand), a type byte, a
 * sequence byte, a payload and a one-byte sum. App commands are mapped to a type and payload by
 * the two-argument getCmd, then framed and encrypted by the three-argument getCmd. Received text
 * collects in buf through onRecvice and is cut into frames by getResponse and parseMsg. onMessage
 * then updates status, advances the handshake held in btmode, or completes the single pending
 * request in _req. runThread, reached through checkThread, drives handshake retries, RSSI reads
 * and request timeouts.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt05 extends IBleCmd {
	/**
	 * When false, setConnect goes straight to MODE_VALID and every frame uses the plain format 00.
	 */
	public static boolean btencode = true;
	// 加密Ble模块当前的模式
	final static int MODE_UNKNOWN = 0; //断开连接或未知
	/**
	 * The order GET_RAND 1 < SET_RAND 2 < VALID 3 matters: sendValid, runThread and getCmd test
	 * btmode < MODE_VALID to mean the handshake is still running.
	 */
	final static int MODE_SET_RAND = 2; //设置rand key
	final static int MODE_GET_RAND = 1; //获取rand
	final static int MODE_VALID = 3; //连接已成功
	/**
	 * Static, so the handshake state is shared by every instance.
	 */
	static int btmode = MODE_UNKNOWN;
	static String btfirm = ""; // 模块固件版本号
	static String btrand = ""; // 模块随机码
	/**
	 * Payload of the type-33 validation frame built by cmdValid.
	 */
	static String btrandkey = "";
	private Timer _timer;
	private Lock _cmdlock = new ReentrantLock();
	/**
	 * The one pending request; a new sendCmd replaces it, and onMessage or runThread clears it.
	 */
	CmdRequest _req;
	long _stime;
	/**
	 * Reply deadline for _req, checked against the clock in runThread.
	 */
	long _thtime;
	
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		// Runs one timeout pass first, so a stale request is answered before this one replaces it.
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_req = req;
			// The sequence is cleared so getCmd stamps it with the frame's sequence byte, which
			// onMessage compares with the reply's sequence.
			_req._seq = "";
			String cc = getCmd(req._trcd, req._keys);
			_stime = System.currentTimeMillis();
			// A reply is expected within 2000 ms; after that runThread answers with _hb or EC0174.
			_thtime = _stime + 2000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cc);
			ControllerHelper.addLoadingText("lang.tips.response");
			_cmdlock.unlock();
		} else {
			// Not validated or not connected: nothing is sent, and the caller is told through _hb
			// with what 0.
			if (req._hb != null)
				req._hb.sendEmptyMessage(0);
		}
	}

	@Override
	public void sendFirm(String firm) {
	}

	@Override
	public void sendFirmUpdate(String seq) {
	}

	@Override
	public void sendFirmCheck(String seq) {
	}

	@Override
	public void sendFirmInfo(String seq) {
	}

	@Override
	public void sendValid() {
		// Mode 1 or 2 means the handshake has started, so the type-33 frame is sent again.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
			BluetoothControl.sendCfg(cmdValid());
			// Counts validation frames sent.
			gsi++;
		} else if (btmode != MODE_VALID && BluetoothControl.connState() == 2) {
			btmode = MODE_GET_RAND;
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
	}

	@Override
	public void setScreen(boolean on) {
	}

	@Override
	public void setConnect(boolean conn) {
		if (conn == false) {
			// Losing the link drops the handshake and cancels _timer through clear().
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		} else {
			if (btencode)
				btmode = MODE_GET_RAND;
			else
				btmode = MODE_VALID;
			// Re-arms the automatic unlock in sendBleUnlock for the new connection.
			_bleunlocked = 0;
			checkThread();
			UtilsField.updateBtSt();
		}
	}

	String buf;
	/**
	 * Length in hex characters of the frame being assembled; 0 means no frame start has been found
	 * yet.
	 */
	int mlen = 0;
	/**
	 * 1 once the automatic unlock has fired; reset on connect and when a 303117 request times out.
	 */
	long _bleunlocked = 0;

	@Override
	public synchronized boolean onRecvice(String data) {
		// Text may arrive split or joined, so it is appended and frames are cut out in a loop.
		buf = buf + data;
		while (buf.length() > 2) {
			if (mlen == 0) {
				// Resynchronises by dropping two hex characters at a time until buf starts with FF
				// followed by 00, 11 or 12. For example, "00FF12..." loses "00".
				while (buf.length() >= 4) {
					String s = buf.substring(0, 2);
					String c = buf.substring(2, 4);
					if (s.equals("FF") && (c.equals("00") || c.equals("11") || c.equals("12"))) {
						break;
					}
					buf = buf.substring(2);
				}
				// Every frame is a fixed 40 hex characters.
				if (buf.length() > 2)
					mlen = 40;
			}
			if (mlen > 0) {
				if (buf.length() >= mlen) {
					onMessage();
				} else {
					// Frame incomplete: waits for more data with mlen kept.
					break;
				}
			}
		}
		// Always reports false; results are handled inside onMessage.
		return false;
	}

	/**
	 * Applies a type-69 status payload to a copy of the device's lloc node and passes it to
	 * parseVstStatus and SendTcpStatus.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		TreeNode ctrl = new TreeNode();
		char[] mbs = Hex.hex2char(msg.msg);

		if (dev == null)
			return;
		// Only 10 characters are checked, but up to 26 are read. A shorter payload throws, and the
		// catch drops the whole update.
		if (msg.msg.length() < 10)
			return;

		lloc.copy(dev.node("lloc"));
		try {
			int lockst = mbs[0] & 0x01;
			String svst = lloc.get("vst");
			// A missing or all-zero vst falls back to a fixed default, whose last six characters
			// are reused below.
			if (svst.length() != 16 || svst.equals("0000000000000000"))
				svst = "0000001000000000";
			// Skips payload byte 0 and swaps bytes 3 and 4. For example, with payload chars 2–8
			// "AABBCC", 8–10 "11", 10–12 "22" and the default vst, the new vst is
			// "AABBCC2211000000".
			lloc.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10)
					+ svst.substring(10));
			// FF (FFFFFFFF for mileage) marks a value as unavailable, so the previous one is kept.
			if (!msg.msg.substring(12, 14).equals("FF"))
				lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
			if (!msg.msg.substring(14, 16).equals("FF"))
				lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
			if (!msg.msg.substring(16, 18).equals("FF"))
				lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
			if (!msg.msg.substring(18, 26).equals("FFFFFFFF"))
				lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));
			UtilsField.parseVstStatus(lloc);
			SendTcpStatus.onStatusBt(lloc);
		} catch (Exception e) {

		}
	}

	public void onMessage() {

		BtMsg msg = new BtMsg();
		// Taken before parsing so matching uses the request that was pending when the frame was
		// cut.
		CmdRequest req = _req;

		if (getResponse(msg) == false)
			return;
		// parseMsg returns true even after an exception, leaving these fields null, so they are
		// checked here.
		if (msg.trcd == null)
			return;
		if (msg.type == null)
			return;

		if (msg.type.equals("69")) {
			parserStatus(msg);
			return;
		}
		// Type 31 ends the handshake; with btpke enabled, the automatic unlock is tried at once.
		if (msg.type.equals("31")) {
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
			if (UtilsField.btpke())
				sendBleUnlock();
			return;
		}
		if (msg.type.equals("33")) {
			// The session key is the sequence plus payload: 2 + 30 = 32 hex characters. runThread
			// checks this length.
			btrand = msg.trsq + msg.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
			return;
		}

		//到这里为请求应答的匹配
		_cmdlock.lock();
		TreeNode node = new TreeNode();
		if (req != null) {
			// A type-12 reply completes the pending request whatever its sequence; any other type
			// must match the stamped sequence.
			if (msg.trcd.equals("12")) {
				if (req._hbs != null)
					req._hbs.sendEmptyMessage(0);
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				_req = null;
				UtilsDialog.hideWaiting();
			} else if (req._seq.equals(msg.trsq)) {
				if (req._hbs != null)
					req._hbs.sendEmptyMessage(0);
				req._bleparm = "suc";
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(req._slot, 0, node);
				_req = null;
				UtilsDialog.hideWaiting();
			}
		}
		_cmdlock.unlock();
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		// Cuts one frame of mlen characters off buf and resets mlen so onRecvice searches for the
		// next frame start.
		if (buf.length() >= mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			if (parseMsg(pack, msg) == true)
				return true;
		} else
			return false;
		return false;
	}

	public boolean parseMsg(String pack, BtMsg msg) {
		if (pack.length() < 6)
			return false;
		// These two fixed frames only switch btmode to MODE_SET_RAND and are not delivered.
		if (pack.equals("FF01010101010101010101010101010101010101")) {
			btmode = MODE_SET_RAND;
			return false;
		}
		if (pack.equals("FF02020202020202020202020202020202020202")) {
			btmode = MODE_SET_RAND;
			return false;
		}
		// chkRsp accepts every frame, so the trailing sum is not verified.
		if (chkRsp(pack) == false)
			return false;
		try {

			msg.pack = pack;
			if (btencode) {
				String fm = pack.substring(2, 4);
				if (fm.equals("11")) {
					String mb = pack.substring(6, pack.length() - 2);
					// The part between the 3-byte header and the sum byte must be whole 16-byte
					// AES blocks (32 hex characters each).
					if (mb.length() % 32 != 0)
						return false;
					// The key is stored through SpUtil before decrypt, which takes no key
					// argument; format 11 uses the device key and format 12 uses btrand.
					String pwd = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(pwd);
					String nb = AESEbcHelper.decrypt(mb);
					pack = pack.substring(0, 6) + nb + pack.substring(pack.length() - 2);
				}
				if (fm.equals("12")) {
					String mb = pack.substring(6, pack.length() - 2);
					if (mb.length() % 32 != 0)
						return false;
					SpUtil.getInstance().setBtKey(btrand);
					String nb = AESEbcHelper.decrypt(mb);
					pack = pack.substring(0, 6) + nb + pack.substring(pack.length() - 2);
				}
			}
			// After decryption, the layout is FF, format, type, sequence, payload and sum.
			msg.type = pack.substring(4, 6);
			msg.trsq = pack.substring(6, 8);
			msg.msg = pack.substring(8, pack.length() - 2);
			msg.trcd = msg.type;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void clear() {
		// Cancels and drops _timer under _lock; the call is harmless when no timer exists.
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	private Lock _lock = new ReentrantLock();

	@Override
	public void checkThread() {
		runThread();
	}

	private int _validseq = 0;
	private long _stimer;

	private synchronized void runThread() {
        // Call counter that spaces out the periodic actions below.
        _validseq++;
        _stimer = System.currentTimeMillis();

		if (BluetoothControl.isConnected()) {
			// On every fourth call, the validation frame is resent while the handshake or the
			// 32-character session key is incomplete.
			if ((btmode < MODE_VALID || btrand.length() != 32) && (_validseq % 4) == 0) {
				sendValid();
			}
			// On every second call, once validated, the signal strength is read.
			if (btmode == MODE_VALID && (_validseq % 2) == 0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		try {
			if (_req != null) {
				// A 303117 request gets no error: after 1500 ms from _tmsend it is dropped quietly
				// and the automatic unlock is re-armed.
				if (_req._trcd.equals("303117") && (System.currentTimeMillis() - _req._tmsend) > 1500) {
					_bleunlocked = 0;
					_req = null;
				} else {
					// Past the 2000 ms reply deadline set in sendCmd.
					if (_stimer > _thtime) {
						if (_req._hb != null)
							_req._hb.sendEmptyMessage(0);
						else
							UtilsMsg.response(_req._slot, _req._mode, "EC0174");
						_req = null;
					} else if (_stimer > (_req._expire - 3)) {
						UtilsDialog.hideWaiting();
						UtilsMsg.response(_req._slot, _req._mode, "EC0177");
						_req = null;
					}
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	static int gsSequence = 0;
	static int gsi = 0, i = 0;
	final String gsFill = "00000000000000000000000000000000";

	/**
	 * Builds one outgoing frame. The payload is padded or cut to 30 hex characters (15 bytes), so
	 * with the sequence byte exactly one 16-byte AES block is encrypted.
	 */
	public String getCmd(String farmid, String content, boolean encode) {
        UtilsField.btkey(null);
		// The sequence runs 1..255, then wraps to 0.
		if (++gsSequence > 255)
			gsSequence = 0;
		content += gsFill;
		content = content.substring(0, 30);
		// Stamps only a request whose sequence sendCmd has just cleared, tying the reply to this
		// frame.
		if (_req != null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}

		// plain frame, used for logging and the checksum
		String frame;
		if (encode) {
			if (btmode < MODE_VALID)
				frame = String.format("FF11%s%02X%s", farmid, gsSequence, content);
			else
				frame = String.format("FF12%s%02X%s", farmid, gsSequence, content);
		} else {
			frame = String.format("FF00%s%02X%s", farmid, gsSequence, content);
		}
		LogManager.i("send", frame);
		char[] ms = Hex.hex2char(frame);
		// The sum covers the plain 19-byte frame even when it is sent encrypted. For example, a
		// plain cmdTimer with sequence 1 gives FF+00+34+01 = 308, and 308 mod 256 = 0x34, so the
		// frame is "FF003401" plus 30 zeros and "34".
		int wsum = 0;
		for (int i = 0; i < ms.length; i++) {
			wsum += ms[i];
		}
		wsum %= 256;
        String pwd;
		if (encode) {
			content = String.format("%02X%s", gsSequence, content);
			// Before validation, the device key is used; afterwards, the session key from the
			// type-33 reply.
			if (btmode < MODE_VALID) {
				pwd = UtilsField.btkey(null);
			} else {
				pwd = btrand;
			}
			SpUtil.getInstance().setBtKey(pwd);
			content = AESEbcHelper.encrypt(content);
			if (btmode < MODE_VALID) {
				// An encrypted frame carries the sequence inside the cipher text, not in the
				// header.
				content = String.format("FF11%s%s", farmid, content);
			} else {
				content = String.format("FF12%s%s", farmid, content);
			}
		} else {
			content = String.format("FF00%s%02X%s", farmid, gsSequence, content);
		}
		content = String.format("%s%02X", content, wsum);
		return content;
	}

	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}

	public void sendTimer() {
		BluetoothControl.sendCfg(cmdTimer());
	}

	public String cmdValid() {
		return getCmd("33", btrandkey, btencode);
	}

	public String cmdBeacon(String code) {
		return getCmd("36", code, btencode);
	}

	public String cmdLock(String code) {
		return getCmd("12", code, btencode);
	}

	public String cmdUnLock(String code) {
		return getCmd("12", code, btencode);
	}

	public String cmdTrunkOpen() {
		return getCmd("12", "08000000", btencode);
	}

	public String cmdTrunkClose() {
		return getCmd("12", "00080000", btencode);
	}

	/**
	 * Start payload: mode plus a delay byte and a second config byte. For example, 303413 = 45 and
	 * config 303410 = "3" give "0200002D03" for mode "020000".
	 */
	public String cmdStart(TreeNode p, String mode) {
		String cfg = "1E";
		String dly = "1E";
		TreeNode dev = UtilsField.curdev();
		try {
			if (p.getInt("303413") > 0) {
				dly = String.format("%02X", p.getInt("303413"));
			} else if (dev == null) {
				dly = "1E";
			} else {
				dly = DataHelper.getcfg("config.devcfg.303413");
				try {
					// Configured values are decimal and are sent as one hex byte.
					dly = String.format("%02X", Integer.parseInt(dly));
				} catch (Exception e) {
					// an unparsable configured delay is sent as it is
					return getCmd("12", mode + dly, btencode);
				}
			}
			// A delay of 00 keeps the default 1E.
			if (dly.equals("00") == false)
				cfg = dly;

			// If this value does not parse, the catch leaves cfg with the delay byte only.
			cfg += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		} catch (Exception e) {
		}
		return getCmd("12", mode + cfg, btencode);
	}

	public String cmdStop(String code) {
		return getCmd("12", code, btencode);
	}

	public String cmdPainc() {
		return getCmd("12", "00000100", btencode);
	}

	@Override
	public String getCmd(String cmd, TreeNode p) {
		if (cmd.equals("303130"))
			return cmdTrunkOpen();
		if (cmd.equals("303131"))
			return cmdTrunkClose();
		if (cmd.equals("303096")) {
			if (p.get("mode").equals("1"))
				return getCmd("12", "02000000", btencode);
			else
				return getCmd("12", "00020000", btencode);
		}
		if (cmd.equals("303124"))
			return cmdStop("00002000");
		if (cmd.equals("303125"))
			return cmdStop("00020000");
		if (cmd.equals("303126"))
			return cmdStop("00030000");
		if (cmd.equals("303127"))
			return cmdStop("00070000");

		if (cmd.equals("303120"))
			return cmdStart(p, "020000");
		if (cmd.equals("303121"))
			return cmdStart(p, "030000");
		if (cmd.equals("303122"))
			return cmdStart(p, "070000");

		if (cmd.equals("303101"))
			return cmdPainc();
		if (cmd.equals("303103"))
			return cmdLock("00004000");

		if (cmd.equals("303098")) {
			if (p.get("mode").equals("1"))
				return cmdLock("00010000");
			else
				return cmdUnLock("01000000");
		}

		if (cmd.equals("303110"))
			return cmdLock("00010000");
		if (cmd.equals("303111"))
			return cmdLock("00050000");
		if (cmd.equals("303115"))
			return cmdUnLock("01000000");
		if (cmd.equals("303116"))
			return cmdUnLock("05000000");
		if (cmd.equals("303112"))
			return cmdBeacon("00010000");
		if (cmd.equals("303117"))
			return cmdBeacon("01000000");

		if (cmd.equals("303132"))
			return cmdLock("00040000");
		if (cmd.equals("303133"))
			return cmdLock("04000000");

		if (cmd.equals("303310")) {
			TreeNode peexvsl = UtilsField.curdev();
			if (peexvsl == null)
				return "";
			// Sixteen flag digits parsed as binary; each getBoolStr must give 0 or 1, or parseInt
			// throws.
			int ieex31 = Integer.parseInt(p.getBoolStr("vibrate_enable") + p.getBoolStr("vibrate_call")
					+ p.getBoolStr("vibrate_sms") + p.getBoolStr("dooropen_enable") + p.getBoolStr("dooropen_call")
					+ p.getBoolStr("dooropen_sms") + "00" + p.getBoolStr("start_enable") + p.getBoolStr("start_call")
					+ p.getBoolStr("start_sms") + p.getBoolStr("") + p.getBoolStr("telectrl")
					+ p.getBoolStr("slience") + p.getBoolStr("voltlow") + p.getBoolStr("taskstart"), 2);
			return getCmd("38", String.format("%04X", ieex31), btencode);
		}
		if (cmd.equals("303311")) {
			// Six flags followed by ten zero bits. For example, only start and lock set gives
			// "1010000000000000", sent as "A000".
			int iex31 = Integer.parseInt(p.getBoolStr("start") + p.getBoolStr("stop") + p.getBoolStr("lock")
					+ p.getBoolStr("unlock") + p.getBoolStr("notifylock") + p.getBoolStr("notifydoor") + "0000000000",
					2);
			return getCmd("3A", String.format("%04X", iex31), btencode);
		}
		if (cmd.equals("303301")) {
			// Slot byte, decimal length and the value's bytes in hex. For example, passwd "1234"
			// gives "030431323334". getCmd keeps 30 hex characters, so only 13 value bytes fit.
			String code = "03" + String.format("%02d", p.get("passwd").length());
			return getCmd("39", code + Hex.bytesToHexString(p.get("passwd").getBytes()), btencode);
		}
		if (cmd.equals("303321")) {
			String code = "01" + String.format("%02d", p.get("drv_phone").length());
			return getCmd("39", code + Hex.bytesToHexString(p.get("drv_phone").getBytes()), btencode);
		}
		if (cmd.equals("303322")) {
			String code = "01" + String.format("%02d", p.get("ctlphone1").length());
			return getCmd("39", code + Hex.bytesToHexString(p.get("ctlphone1").getBytes()), btencode);
		}
		if (cmd.equals("303323")) {
			String code = "02" + String.format("%02d", p.get("ctlphone2").length());
			return getCmd("39", code + Hex.bytesToHexString(p.get("ctlphone2").getBytes()), btencode);
		}
		if (cmd.equals("303331")) {
			String code = "01" + String.format("%02d", p.get("idx").length());
			// The first three characters of pname (padded with "000") as hex, then eight
			// characters of the encoded password.
			String ncode = Hex.bytesToHexString((p.get("pname") + "000").getBytes()).substring(0, 6);
			ncode += Password.encode(p.get("paswd")).substring(0, 8);
			return getCmd("38", code + ncode, btencode);
		}
		if (cmd.equals("303332")) {
			String code = "02" + String.format("%02d", p.get("idx").length());
			return getCmd("38", code, btencode);
		}
		if (cmd.equals("303333")) {
			String code = "03" + "00";
			code += Password.encode(UtilsUUID.getClientSSN()).substring(0, 7);
			return getCmd("38", code, btencode);
		}
		if (cmd.equals("303334")) {
			String code = "04" + "00";
			code += Password.encode(p.get("paswd")).substring(0, 13);
			return getCmd("38", code, btencode);
		}
		return "";
	}

	@Override
	public int sendBleUnlock() {
		// Fires BleForceUnlock once per connection, only with the screen on and at least 900 ms
		// after the last try; otherwise it returns -1.
		if (UtilsField.isBlePke() == false)
			return 0;
		long cs = System.currentTimeMillis();
		if (Shake.isScreenOn() && _bleunlocked == 0 && cs - _lstime > 900) {
			_lstime = cs;
			BLESend.BleForceUnlock();
			_bleunlocked = 1;
		} else {
			return -1;
		}
		return 0;
	}
	
	@Override
	public int bleUnLock() {
		return 0;

	}

	@Override
	public int bleLock() {
		return 0;

	}

	@Override
	public int bleShake() {
		// Toggles the lock from the stored lockst, updating it locally, with a sound and a UI
		// refresh. Every path returns 1.
		TreeNode curdev = UtilsField.curdev();
		if (null == curdev)
			return 1;
		if (!BLESend.isValid()) {
			return 1;
		}

		if (!UtilsField.isShake()) {
			return 1;
		}

		// A lockst above 0 counts as locked, so this press unlocks.
		if (curdev.getInt("lloc.lockst") > 0) {
			curdev.set("lloc.lockst", "0");
			BLESend.Unlock();
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			ControllerHelper.sendUpdate(0, null);
		} else {
			BLESend.Lock();
			curdev.set("lloc.lockst", "1");
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
			ControllerHelper.sendUpdate(0, null);
		}
		return 1;
	}
	
	public boolean chkRsp(String str) {
		return true;
	}
	
	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}
	
	@Override
	public String getValid() {
		// The validity frame is the same type-12 frame as an unlock.
		return cmdUnLock("01000000");
	}
	
	/**
	 * Time of the last automatic unlock, used for the 900 ms spacing in sendBleUnlock.
	 */
	public long _lstime = 0;

	@Override
	public void initFrimUpdate(OnBleMsg onMsg, int currFirmType) {

	}
	
}

/*
 * Drives one BLE vehicle module that speaks short hex frames. A control code is mapped to a type
 * byte plus key bytes, framed with a length byte and an inverted byte-sum checksum, and sent on a
 * main-looper delay after a fixed lead-in frame. Incoming hex is buffered in onDataRecvice, cut
 * into frames whose header is 21, 22 or 23, and decoded by parserStatus into engine, door, lock,
 * trunk, voltage and temperature fields of the current device. The single pending request in _req
 * ends through a delayed success report, a status frame showing the requested state, or onTimer's
 * timeout, and sendCmd refuses a new request while one is pending.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxAW extends IBleHBox {
	/**
	 * Time of the latest onTimer tick, compared with _stime for the resend and with _thtime and
	 * the request's _expire for the timeout.
	 */
	private long _stimer;
	

	public BleHboxAW() {
		_baud = "32";
	}

	/**
	 * Accepts one request at a time: a busy module answers the new request's slot with TE2081 and
	 * returns -1 without touching the pending one. _req is set before getCmd because the builders
	 * read it to stamp the sequence and to capture the request for their delayed success report.
	 * Nothing is transmitted directly here. The 12000 ms deadline in _thtime is what onTimer
	 * checks, and an empty command drops the request with EC0179.
	 */
	@Override
	public synchronized int sendCmd(CmdRequest req) {
		if (_req != null) {
			TreeNode dat = new TreeNode();
			MediaUtil.onError("TE2081");
			UtilsField.setRetCode(dat, "TE2081");
			CmdHelper.sendMessage(req._slot, 0, dat);
			return -1;
		}
		
		_req = req;
		// Clearing the resend slot keeps onTimer from repeating a frame left over from an earlier
		// request.
		_lscmd = "";
		req._seq = "";
		String cmd = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 12000;
		if (cmd.isEmpty()) {
			UtilsMsg.response(req._slot, req._mode, "EC0179");
			_req = null;
			return -1;
		}
		
		return 0;
	}

	/**
	 * Decodes one frame by its type: 21 carries bit flags, 22 voltage and 23 temperature. For 21
	 * the flags go into a copy of the device's lloc node that is handed to SendTcpStatus, while 22
	 * and 23 write straight into the stored node and then request a refresh. Each control code is
	 * checked in only one branch, so a status frame completes at most one request, and only when
	 * the flags show the state that code asks for.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode dat = UtilsField.curdev();
		TreeNode out = new TreeNode();
		TreeNode src = new TreeNode();
		char[] buf = Hex.hex2char(msg.msg);
		CmdRequest req = _req;
		int n;
		if (dat == null || msg.msg.length() < 2) {
			return;
		}
		
		src.copy(dat.node("lloc"));
		if (msg.trcd.equals("21")) {
			// Bit 0x04 of the first byte means engine and ACC on together; for example, a first
			// byte of 0x14 sets eng=1 and completes a pending 303120.
			if ((buf[0] & 0x04) > 0) {
				src.set("eng", "1");
				src.set("acc", "1");
				if (req != null && req._trcd.equals("303120")) {
					//发送命令状态
					out.clear();	
					UtilsField.setRetCode(out, "000000");
					CmdHelper.sendMessage(req._slot, 0, out);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);
				}
			} else {
				src.set("eng", "0");
				src.set("acc", "0");
				if (req != null && req._trcd.equals("303125")) {
					//发送命令状态
					out.clear();
					UtilsField.setRetCode(out, "000000");
					CmdHelper.sendMessage(req._slot, 0, out);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);
				}
			}
			
			src.set("dor_rb", (buf[0] & 0x10) > 0 ? "1" : "0");
			src.set("dor_lb", (buf[0] & 0x20) > 0 ? "1" : "0");
			src.set("dor_rf", (buf[0] & 0x40) > 0 ? "1" : "0");
			src.set("dor_lf", (buf[0] & 0x80) > 0 ? "1" : "0");
			src.set("brk_fot", (buf[0] & 0x08) > 0 ? "1" : "0");
			src.set("brk_han", (buf[1] & 0x08) > 0 ? "1" : "0");
			// Either bit 0x02 or 0x40 of the second byte counts as locked, so 0x02, 0x40 and 0x42
			// all give lockst=1.
			if ((buf[1] & 0x02) > 0 || (buf[1] & 0x40) > 0) {
				src.set("lockst", "1");
				if (req != null && req._trcd.equals("303110")) {
					//发送命令状态
					out.clear();
					UtilsField.setRetCode(out, "000000");
					CmdHelper.sendMessage(req._slot, 0, out);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);
				}
			} else {
				src.set("lockst", "0");
				if (req != null && req._trcd.equals("303115")) {
					//发送命令状态
					out.clear();
					UtilsField.setRetCode(out, "000000");
					CmdHelper.sendMessage(req._slot, 0, out);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);
				}
			}
			
			// Trunk open and close requests go out as the same frame, so this reported flag
			// decides which of them succeeds.
			if ((buf[1] & 0x20) > 0) {
				if (req != null && req._trcd.equals("303130")) {
					//发送命令状态
					out.clear();
					UtilsField.setRetCode(out, "000000");
					CmdHelper.sendMessage(req._slot, 0, out);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);
				}
				src.set("trunk", "1");
			} else {
				if (req != null && req._trcd.equals("303131")) {
					//发送命令状态
					out.clear();
					UtilsField.setRetCode(out, "000000");
					CmdHelper.sendMessage(req._slot, 0, out);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					ActionBleSync.addStatus(req._trcd);
				}
				src.set("trunk", "0");
			}
			n = (buf[0] & 0x10) > 0 ? 1 : 0;
			src.set("dor_frn", "" + n);
			SendTcpStatus.onStatusBt(src);
		} else if (msg.trcd.equals("22")) {
			// Voltage is read only from payloads of exactly 16 hex digits, as the fourth payload
			// byte unsigned; a fourth byte of 0C gives volt 12.
			if (msg.msg.length() == 16) {
				TreeNode dst = dat.node("lloc");
				dst.set("volt", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
				dst.set("fmvolt", UtilsField.getStVoltStr(dat));
				
				UtilsField.sendUpdate(0, null);
			}
		} else if (msg.trcd.equals("23")) {
			TreeNode dst = dat.node("lloc");
			// Big-endian 16-bit value offset by 1000 and kept in tenths: 0x0514 is 1300, minus
			// 1000 is 300, stored as 30; 0x0384 gives -100, stored as -10. Integer division drops
			// the tenths.
			n = Integer.parseInt(msg.msg.substring(0,2), 16) * 256 + Integer.parseInt(msg.msg.substring(2,4), 16) - 1000;
			dst.set("temp", "" + n/10);
			dst.set("fmtmp", UtilsField.getStTempStr(dat));
			
			UtilsField.sendUpdate(0, null);
		}
	}

	/**
	 * Called by onDataRecvice once a full frame is buffered; it takes that frame and passes types
	 * 21, 22 and 23 to parserStatus, ignoring other types and frames that fail to parse.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		CmdRequest req = _req;
		
		if (!getResponse(msg)) {
			return;
		}
		
		if (msg.trcd == null || msg.type == null) {
			return ;
		}
		
		if (msg.type.equals("21")) {
			parserStatus(msg);
		} else if (msg.type.equals("22")) {
			parserStatus(msg);
		} else if (msg.type.equals("23")) {
			parserStatus(msg);
		}
		return ;
	}

	/**
	 * Removes the first mlen hex digits from the buffer and resets mlen so the next frame is
	 * measured again; the frame is consumed even when parseMsg refuses it, so a bad frame cannot
	 * block the buffer.
	 */
	public boolean getResponse(BtMsg msg) {
		String pack;
		if (buf.length() >= mlen) {
			pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
		} else {
			return false;
		}

		if (!parseMsg(pack, msg)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Frames under 10 hex digits are refused. The first byte serves as both type and trcd, the
	 * second, which is the length byte onDataRecvice measured, goes to trsq, and the rest is the
	 * payload.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
		// 1 通讯端口
		// 2 通讯包数据长度
		// 3 传输内容
		if (pack.length() < 10) {
			return false;
		}

		if (!chkRsp(pack)) {
			return false;
		}

		try {
			msg.pack = pack;
			msg.type = pack.substring(0, 2);
			msg.trsq = pack.substring(2, 4);
			msg.trcd = msg.type;
			msg.msg = pack.substring(4);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void setConnect(boolean connect) {

	}

	@Override
	public String getBaud() {
		return "32";
	}
	
	/**
	 * While a request is pending, a frame recorded in _lscmd is resent once more than 900 ms after
	 * _stime, and it is cleared first so it never repeats. The request then fails with EC0177 when
	 * the 12 s deadline passes or the clock comes within 12 of _expire. Any exception still hides
	 * the waiting dialog.
	 */
	@Override
	public void onTimer() {
		_stimer = System.currentTimeMillis();
		String scmd = _lscmd;
		
		try {
			if (_req != null) {
				if (_stimer - _stime > 900 && !_lscmd.isEmpty()) {
					_lscmd = "";
					BluetoothControl.sendCfg(scmd);
				}
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				} else if (_stimer > _req._expire - 12) {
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
	 * Frame is type byte, payload length in bytes, payload, then the byte sum modulo 256 XORed
	 * with 0xFF. For type 82 and keys 0010, the bytes 82 02 00 10 sum to 0x94, and 0x94 ^ 0xFF is
	 * 0x6B, giving 820200106B. gsSequence wraps from 0xFF to 0 and is stored in the pending
	 * request but not in the frame; pk is not read.
	 */
	public String getCmd(String trcd, String keys, boolean pk) {
		String pack;
		String crc;
		int bm;
		
		UtilsField.btkey(null);
		
		gsSequence++;
		if (gsSequence > 0xff) {
			gsSequence = 0x00;
		}
		if (_req != null) _req._seq = String.format("%02X", gsSequence);
		
		pack = String.format("%s%02X%s", trcd, keys.length()/2, keys);
		bm = 0;

		// checksum: byte sum modulo 256, inverted
		for (char c : Hex.hex2char(pack))
			bm += c;
		
		bm = bm % 256 ^ 0xFF;

		crc = String.format("%02X", bm);
		pack += crc;
		LogManager.i("send", pack);
		return pack;
	}
	
	/**
	 * Sends the lead-in frame at once and the command 600 ms later on the main thread; the delayed
	 * step restarts _stime and records the frame for onTimer's single resend. With resp set,
	 * success is reported only if the request captured at call time is still pending, so one that
	 * already timed out is left alone. The dialog is hidden either way.
	 */
	public void sendCmd(String scmd, boolean resp) {
		BluetoothControl.sendCfg("AA02550AF4");
		
		CmdRequest req = _req;
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					_stime = System.currentTimeMillis();
					_lscmd = scmd;
					BluetoothControl.sendCfg(scmd);
					
					if (resp) {
						if (req != null && _req == req) {
							TreeNode out = new TreeNode();
							out.clear();
							UtilsField.setRetCode(out, "000000");
							CmdHelper.sendMessage(req._slot, 0, out);
							MediaUtil.onCommand(req._trcd);
							_req = null;
						}
						UtilsDialog.hideWaiting();
					}
				}
			}, 600);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Remote start path: the lead-in frame now, a timing frame at 800 ms and the command at 1600
	 * ms. Nothing is recorded for resend and no success is reported, so the request ends only
	 * through a status frame or onTimer.
	 */
	public void sendCmd2(String scmd) {
		BluetoothControl.sendCfg("AA02550AF4");
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				int tm;
				String cmd;
				
				cmd = DataHelper.getcfg("config.devcfg.303413", "15");
				try {
					tm = Integer.parseInt(cmd);
				} catch (Exception e) {
					tm = 15;
				}
				
				if (tm < 5) tm = 5;
				
				// configured time in 5-unit steps, packed into the upper bits
				tm = tm / 5 - 1;
				// With the default 15: 15/5-1 = 2, 2<<5 = 0x40, | 0x10 = 0x50, giving frame
				// E1025000AC. Values under 5 become 5 and map to 0x10, 7 also gives 0x10 because
				// division rounds down, and 40 gives 0xF0.
				tm = (tm << 5) | 0x10;
				
				cmd = String.format("E102%02X%s", tm, "00AC");
				BluetoothControl.sendCfg(cmd);
			}
		}, 800);

		handler.postDelayed(new Runnable() {
			public void run() {
				BluetoothControl.sendCfg(scmd);
			}
		}, 1600);
	}

	/**
	 * Maps a control code to a type-82 frame with fixed key bytes and sends it at once; dat is not
	 * read. With resp true the request is reported done after the send delay. The other cases wait
	 * for a matching status frame, and parserStatus has none for 303112, 303117 or 303132, so only
	 * onTimer ends those. An unlisted code returns an empty string, sends nothing and skips
	 * addCtrl.
	 */
	public String getCmd(String trcd, TreeNode dat) {
		String cmd = "";
		UtilsField.curdev();
		CmdRequest req = _req;

		_trcd = trcd;
		_t_ctl = System.currentTimeMillis();

		if (trcd.equals("303130")) {// 开启后备箱
			// 打开后备箱 相同
			cmd = getCmd("82", "0080", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303131")){
			// 闭合后备箱
			cmd = getCmd("82", "0080", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303125")) {
			// 启动熄火
			cmd = getCmd("82", "0010", false);
			sendCmd(cmd, false);
		}  else if (trcd.equals("303120")) {
			// 远程启动
			cmd = getCmd("82", "0010", false);
			sendCmd2(cmd);
		}  else if (trcd.equals("303101")) {//设防
			cmd = getCmd("82", "0100", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303110")) {
			// 开门
			cmd = getCmd("82", "4000", false);
			sendCmd(cmd, true);
		}  else if (trcd.equals("303115")) {
			// 落锁
			cmd = getCmd("82", "0800", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303112")) {// 开左前门
			cmd = getCmd("82", "4000", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303117")) {// 落左前门
			cmd = getCmd("82", "0800", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303132")) {// 锁尾箱
			cmd = getCmd("82", "8000", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303103")) {// 寻车
			// 鸣叫=双闪
			cmd = getCmd("82", "0008", false);
			sendCmd(cmd, true);
		}
		
		if (!cmd.isEmpty() && req != null) {
			ActionBleSync.addCtrl(req);
		}
		
		return cmd;
	}


	@Override
	public int blePKEUnLock() {
		return 0;
	}


	@Override
	public int blePKELock() {
		return 0;
	}

	@Override
	public boolean onDataRecvice(String hex) {
		// Incomplete trailing digits stay in buf for the next call.
		buf += hex;

		// Bytes are resynced to a 21/22/23 header by skipping one byte at a time. The frame length
		// is the length byte plus 8 hex digits. A length over 24 skips that header byte.
		while (buf.length() >= 4) {
			if (buf.substring(0, 2).equals("21")  
					|| buf.substring(0, 2).equals("22") 
					|| buf.substring(0, 2).equals("23")) {
				// For example, header 2106 gives mlen 14 hex digits.
				mlen = Integer.parseInt(buf.substring(2, 4), 16) + 8;
				if (mlen > 24) {
					mlen = 0;
					buf = buf.substring(2);
					continue;
				}
			} else {
				buf = buf.substring(2);
			}

			if (mlen <= 0)
				continue;
			// A partial frame stops the loop with mlen kept, and the next call measures it again
			// from the same header.
			if (buf.length() < mlen)
				break;
			onMessage();
		}
		return false;
	}

	/**
	 * Accepts every frame, so the only check in parseMsg is the length.
	 */
	public boolean chkRsp(String pack) {
		return true;
	}
}

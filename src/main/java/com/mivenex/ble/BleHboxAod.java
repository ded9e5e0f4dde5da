/*
 * Drives a BLE vehicle module whose frames are a fixed 20 hex digits: C0AA, a one-byte sequence,
 * 0000, a type byte, two key bytes and a CRC-16 over everything after C0AA. getCmd(trcd, dat)
 * turns a control code into such a frame and sends it at once. onDataRecvice cuts incoming hex at
 * each C0AA, and onMessage routes types 82, 83 and 84 to parserStatus for lock, door and engine
 * state and treats type 80 as an acknowledgement. The one pending request in _req ends through
 * that acknowledgement, a matching status frame, a 600 ms delayed success report, or onTimer's
 * timeout.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxAod extends IBleHBox {
	private long _stimer;
	private Timer _timer;
	/**
	 * Last frame sent; onTimer resends it once and then clears it.
	 */
	String _lscmd = "";	
	int _retry=0;
	/**
	 * CRC seed for do_crc_16, static so every instance shares it.
	 */
	static int _crckey;
	

	public BleHboxAod() {
		_baud = "36";
	}

	/**
	 * Admits one request at a time, answering a second with TE2081 and -1. _req is set before
	 * getCmd so the builders can stamp its sequence and capture it for the delayed report. An
	 * empty frame, from an unlisted code or an exception while building, drops the request with
	 * EC0179; otherwise the returned frame is written and the 12 s deadline starts.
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
		req._seq = "";
		String cmd = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 12000;
		if (cmd.isEmpty()) {
			UtilsMsg.response(req._slot, req._mode, "EC0179");
			_req = null;
			return -1;
		}
		
		BluetoothControl.sendCfg(cmd);
		return 0;
	}

	/**
	 * Updates a copy of the device's lloc node and hands it to SendTcpStatus; the stored node is
	 * not changed. For 84, type 83 means engine and ACC on and anything else means off. For 82,
	 * type 80 gives lockst=1 and anything else unlocks and resets all four doors. For 83, type 80
	 * closes and 81 opens all doors, and other types change nothing.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode dat = UtilsField.curdev();
		TreeNode out = new TreeNode();
		TreeNode src = new TreeNode();
		CmdRequest req = _req;
		
		Hex.hex2char(msg.msg);
		
		if (dat == null || msg.msg.length() < 2) {
			return;
		}
		
		src.copy(dat.node("lloc"));
		if (msg.trcd.equals("84")) {
			if (msg.type.equals("83")) {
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
			SendTcpStatus.onStatusBt(src);
		} else if (msg.trcd.equals("82")) {
			if (msg.type.equals("80")) {
				src.set("lockst", "1");
				// 303110 is sent as type 82 with key byte 80, so an incoming 82/80 frame carrying
				// the same bytes confirms it.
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
				
				src.set("dor_rb", "0");
				src.set("dor_lb", "0");
				src.set("dor_rf", "0");
				src.set("dor_lf", "0");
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
			SendTcpStatus.onStatusBt(src);
		} else if (msg.trcd.equals("83")) {
			if (msg.type.equals("80")) {
				src.set("dor_rb", "0");
				src.set("dor_lb", "0");
				src.set("dor_rf", "0");
				src.set("dor_lf", "0");
			} else if (msg.type.equals("81")){
				src.set("dor_rb", "1");
				src.set("dor_lb", "1");
				src.set("dor_rf", "1");
				src.set("dor_lf", "1");
			}
			
			SendTcpStatus.onStatusBt(src);
			
		}
	}

	/**
	 * Type 80 with a pending request counts as success and is recorded with addResponse, where the
	 * status path uses addStatus.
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
		
		if (msg.trcd.equals("82") || msg.trcd.equals("83") | msg.trcd.equals("84")) {
			parserStatus(msg);
		} else if (msg.trcd.equals("80") && req != null) {
			TreeNode out = new TreeNode();
			out.clear();	
			UtilsField.setRetCode(out, "000000");
			CmdHelper.sendMessage(req._slot, 0, out);
			MediaUtil.onCommand(req._trcd);
			ActionBleSync.addResponse(req._trcd);
			UtilsDialog.hideWaiting();
			_req = null;			
		}
		return ;
	}

	/**
	 * Takes the first mlen digits, always 20 here, off the buffer and resets mlen; the frame is
	 * consumed even if parseMsg refuses it.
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
	 * Fields are read at fixed offsets matching getCmd's layout: digits 10-11 are the type (trcd),
	 * 12-13 the first key byte (type) and 14-15 the second (msg). Sequence and CRC are not read.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
		if (pack.length() < 10) {
			return false;
		}

		if (!chkRsp(pack)) {
			return false;
		}

		try {
			msg.pack = pack;
			msg.trcd = pack.substring(10, 12);
			msg.type = pack.substring(12, 14);
			msg.msg = pack.substring(14, 16);
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void setConnect(boolean connect) {

	}

	@Override
	public String getBaud() {
		return "36";
	}


	/**
	 * Resends _lscmd once more than 900 ms after _stime, then fails the request with EC0177 at the
	 * 12 s deadline or within 12 of _expire.
	 */
	@Override
	public void onTimer() {
		String scmd = _lscmd;
		
		_stimer = System.currentTimeMillis();
		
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
	 * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, seeded with crc and with
	 * no final XOR. byte1 holds the data byte in the top of 16 bits; casting crc XOR byte1 to
	 * short makes the sign show whether their top bits differ, in which case the CRC shifts and
	 * takes the polynomial, and otherwise it just shifts. Both values are masked to 16 bits each
	 * step.
	 */
	public int do_crc_16(char[] ptr, int crc) {
		short byte1, byte2;
		
		for (int idx = 0; idx < ptr.length; idx++) {
			byte1 = (short) (ptr[idx] << 8 & 0xffff);
			for (int bt = 0; bt < 8; bt++) {
				byte2 = (short) crc;
				byte2 = (short) (byte2 ^ byte1);
				if (byte2 < 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc = crc << 1;
				}
				crc &= 0xffff;
				byte1 = (short) (byte1 << 1 & 0xffff);
			}
		}
		return crc & 0xffff;
	}

	/**
	 * The sequence counts 0 to 15 and wraps, but keys 8000 and 8100 force it to 4 and 5, and the
	 * next call counts on from there. For trcd 82 and keys 8000 the body is 040000828000. Four CRC
	 * digits follow it and C0AA goes in front, making the 20 digits onDataRecvice expects. pk is
	 * unused.
	 */
	public String getCmd(String trcd, String keys, boolean pk) {
		String pack;
		String crc;

		gsSequence++;
		if (gsSequence > 15) {
			gsSequence = 0;
		}
		
		if (keys.equals("8000")) {
			gsSequence = 4;
		} else if (keys.equals("8100")) {
			gsSequence = 5;
		}
		
		if (_req != null) _req._seq = String.format("%02X", gsSequence);
		
		pack = String.format("%02X%s%s%s", gsSequence, "0000", trcd, keys);
		
		int tm;
		try {
			tm = do_crc_16(Hex.hex2char(pack), _crckey);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		crc = String.format("%04X", tm);
		pack = String.format("C0AA%s%s", pack, crc);
		LogManager.i("send", pack);

		return pack;
	}
	
	/**
	 * Writes the frame at once and records it for onTimer's resend. With resp set, 600 ms later on
	 * the main thread it reports success only if the request captured here is still pending; if an
	 * 80 acknowledgement or a timeout already ended it, nothing happens.
	 */
	public void sendCmd(String scmd, boolean resp) {
		CmdRequest req = _req;
		BluetoothControl.sendCfg(scmd);
		_lscmd = scmd;
		
		if (resp) {
			try {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						if (resp && req != null && _req == req) {
							TreeNode out = new TreeNode();
							out.clear();	
							UtilsField.setRetCode(out, "000000");
							CmdHelper.sendMessage(req._slot, 0, out);
							MediaUtil.onCommand(req._trcd);
							ActionBleSync.addResponse(req._trcd);
							_req = null;
							UtilsDialog.hideWaiting();
						} 
					}
				}, 600);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Maps control codes to a type and key bytes and sends the frame; dat is not read, and an
	 * unlisted code returns an empty string and skips addCtrl. Trunk open and close send the same
	 * 83/8200 frame. The engine codes wait for an 84 status frame, and 303112 and 303117 reuse the
	 * 303110 and 303115 frames without the delayed report, so they end through an 80
	 * acknowledgement or onTimer.
	 */
	public String getCmd(String trcd, TreeNode dat) {
		String cmd = "";
		UtilsField.curdev();
		CmdRequest req = _req;

		_trcd = trcd;
		_t_ctl = System.currentTimeMillis();

		if (trcd.equals("303130")) {// 开启后备箱
			// 打开后备箱 相同
			cmd = getCmd("83", "8200", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303131")){
			// 闭合后备箱
			cmd = getCmd("83", "8200", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303125")) {
			// 启动熄火
			cmd = getCmd("84", "8000", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303120")) {
			// 远程启动
			cmd = getCmd("84", "8300", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303101")) {//设防
			cmd = getCmd("82", "8200", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303110")) {
			// 开门
			cmd = getCmd("82", "8000", false);
			sendCmd(cmd, true);
		}  else if (trcd.equals("303115")) {
			// 落锁
			cmd = getCmd("82", "8100", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303112")) {// 开左前门
			cmd = getCmd("82", "8000", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303117")) {// 落左前门
			cmd = getCmd("82", "8100", false);
			sendCmd(cmd, false);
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

	/**
	 * Frames have no length byte here: any C0AA start is taken as a 20-digit frame and other
	 * leading bytes are dropped one at a time. A partial frame breaks the loop and keeps the
	 * buffer for the next chunk.
	 */
	@Override
	public boolean onDataRecvice(String hex) {
		buf += hex;
		
		while (buf.length() >= 4) {
			if (buf.substring(0, 4).equals("C0AA")) {
				mlen = 20;
			} else {
				buf = buf.substring(2);
			}
			
			if (mlen <= 0)
				continue;
			if (buf.length() < mlen)
				break;
			onMessage();
		}
		return false;
	}

	/**
	 * Accepts every frame, so the CRC is not checked on receive.
	 */
	public boolean chkRsp(String pack) {
		return true;
	}
}

/*
 * Drives a Bluetooth vehicle control box. It builds and sends command frames for each request
 * code, cuts incoming hex text into frames, and turns those frames into vehicle state and replies
 * to requests. sendCmd(CmdRequest) admits one request at a time into _req, and getCmd(trcd, anode)
 * maps its code to a frame and sends it. Incoming text passes through onDataRecvice, onMessage and
 * parseMsg, then goes to parserStatus for 21, 22 and 23 frames or to parserFF for FF frames. A
 * request is finished by a matching status bit, a delayed success timer or an onTimer timeout, and
 * each of these clears _req.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxDS extends IBleHBox {
	public BleHboxDS() {
		_baud = "32";
	}

	/**
	 * Only one request is held at a time: while _req is set, another caller gets a TE2081 reply on
	 * its slot and -1. Otherwise the request becomes _req, the resend frame _lscmd is cleared, and
	 * getCmd builds and sends its frame. _stime and _thtime start the 12-second deadline that
	 * onTimer checks.
	 */
	@Override
	public synchronized int sendCmd(CmdRequest req) {
		if (_req != null) {
			TreeNode dnode = new TreeNode();
			MediaUtil.onError("TE2081");
			UtilsField.setRetCode(dnode, "TE2081");
			CmdHelper.sendMessage(req._slot, 0, dnode);
			return -1;
		}
		_req = req;
		_req._seq = "";
		_lscmd = "";
		String s = getCmd(req._trcd, req._keys);
		_stime = System.currentTimeMillis();
		_thtime = _stime + 12 * 1000;
		// An empty command comes from an unrecognised code, or from 303457 when the device is
		// already bound, where getCmd has already replied and cleared _req. The _req check keeps
		// the EC0179 reply for the first case only.
		if (s.isEmpty()) {
			if (_req != null)
				UtilsMsg.response(req._slot, req._mode, "EC0179");
			_req = null;
			return -1;
		}
		return 0;
	}

	/**
	 * Time of the latest onTimer pass, measured against _stime for the resend delay.
	 */
	private long _stimer;

	/**
	 * Accepts every frame; parseMsg calls it after its length test.
	 */
	public boolean chkRsp(String msg) {
		return true;
	}

	/**
	 * Appends incoming hex text to buf and cuts complete frames from its front. A lead byte of 21,
	 * 22 or 23 needs the next byte plus 8 characters, so "2104…" needs 12. An FF lead byte needs
	 * twice the next byte, so "FF06…" needs 12 including the header. Unknown lead bytes are
	 * skipped two characters at a time. A frame that is still short leaves the loop and is
	 * finished on a later call. The method always returns false.
	 */
	@Override
	public boolean onDataRecvice(String readMessage) {
		buf = buf + readMessage;
		while (buf.length() >= 4) {
			if (buf.substring(0, 2).equals("21") || buf.substring(0, 2).equals("22") || buf.substring(0, 2).equals("23")) {
				mlen = Integer.parseInt(buf.substring(2, 4), 16) + 8;
				// A status frame longer than 24 characters is treated as corrupt. Its lead byte is
				// dropped so that scanning lines up with the next frame.
				if (mlen > 24) {
					mlen = 0;
					buf = buf.substring(2);
				}
			} else if (buf.substring(0, 2).equals("FF")) {
				mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2;
				// An FF frame with length zero carries nothing, so its four header characters are
				// dropped.
				if (mlen == 0) {
					buf = buf.substring(4);
				}
			} else {
				buf = buf.substring(2);
			}
			if (mlen <= 0) {
				continue;
			}
			// onMessage takes mlen characters and resets mlen to 0, so the next pass reads a fresh
			// header.
			if (buf.length() >= mlen) { // 有数据
				onMessage();
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * Applies a 21, 22 or 23 frame to the current device. parseMsg guarantees at least six body
	 * characters, so cc[0] and cc[1] exist. When a state bit matches what the pending request
	 * asked for, that request gets a 000000 reply and is cleared.
	 */
	public void parserStatus(IBleCmd.BtMsg msg) {
		Boolean bb;
		TreeNode node = UtilsField.curdev();
		TreeNode dnode = new TreeNode();
		TreeNode tnode = new TreeNode();
		char[] cc = Hex.hex2char(msg.msg);
		CmdRequest req = _req;
		if ((node == null) || (msg.msg.length() < 2)) {
			return;
		}

		// tnode starts from the device's lloc node and is passed whole to SendTcpStatus.onStatusBt
		// at the end of the 21 branch.
		tnode.copy(node.node("lloc"));
		// Mask 4 of cc[0] completes a pending 303120 when set and a pending 303125 when clear.
		if (msg.trcd.equals("21")) {
			if ((cc[0] & 4) > 0) // 电门
			{
				tnode.set("eng", "1");
				tnode.set("acc", "1");
				if (req != null) {
					if (req._trcd.equals("303120")) {
						dnode.clear();
						UtilsField.setRetCode(dnode, "000000");
						CmdHelper.sendMessage(req._slot, 0, dnode);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						ActionBleSync.addStatus(req._trcd);
					}
				}
			} else {
				tnode.set("eng", "0");
				tnode.set("acc", "0");
				if (req != null) {
					if (req._trcd.equals("303125")) {
						dnode.clear();
						UtilsField.setRetCode(dnode, "000000");
						CmdHelper.sendMessage(req._slot, 0, dnode);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						ActionBleSync.addStatus(req._trcd);
					}
				}
			}
			bb = (cc[0] & 16) > 0;
			tnode.set("dor_rb", bb ? "1" : "0"); // 右后门,右后车门
			bb = (cc[0] & 32) > 0;
			tnode.set("dor_lb", bb ? "1" : "0"); // 左后门,左后车门
			bb = (cc[0] & 64) > 0;
			tnode.set("dor_rf", bb ? "1" : "0"); // 右前门,右前车门
			bb = (cc[0] & 128) > 0;
			tnode.set("dor_lf", bb ? "1" : "0"); // 左前门,左前车门
			bb = (cc[0] & 8) > 0;
			tnode.set("brk_fot", bb ? "1" : "0"); // 脚刹
			bb = (cc[1] & 8) > 0;
			tnode.set("brk_han", bb ? "1" : "0"); // 手刹
			// Either mask 2 or mask 64 of cc[1] counts as lockst 1, which completes 303110;
			// otherwise 303115 is completed.
			bb = (cc[1] & 2) > 0 || (cc[1] & 64) > 0;
			if (bb) {
				tnode.set("lockst", "1");
				if (req != null) {
					if (req._trcd.equals("303110")) {
						dnode.clear();
						UtilsField.setRetCode(dnode, "000000");
						CmdHelper.sendMessage(req._slot, 0, dnode);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						ActionBleSync.addStatus(req._trcd);
					}
				}
			} else {
				tnode.set("lockst", "0");
				if (req != null) {
					if (req._trcd.equals("303115")) {
						dnode.clear();
						UtilsField.setRetCode(dnode, "000000");
						CmdHelper.sendMessage(req._slot, 0, dnode);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						ActionBleSync.addStatus(req._trcd);
					}
				}
			}
			// getCmd sends the same frame for 303130 and 303131, so mask 32 of cc[1] decides which
			// of the two is completed.
			bb = (cc[1] & 32) > 0;
			if (bb) {
				if (req != null) {
					if (req._trcd.equals("303130")) {
						dnode.clear();
						UtilsField.setRetCode(dnode, "000000");
						CmdHelper.sendMessage(req._slot, 0, dnode);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						ActionBleSync.addStatus(req._trcd);
					}
				}
				tnode.set("trunk", "1"); // 后备箱状态
			} else {
				if (req != null) {
					if (req._trcd.equals("303131")) {
						dnode.clear();
						UtilsField.setRetCode(dnode, "000000");
						CmdHelper.sendMessage(req._slot, 0, dnode);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						ActionBleSync.addStatus(req._trcd);
					}
				}
				tnode.set("trunk", "0"); // 后备箱状态
			}

			bb = (cc[0] & 16) > 0;
			tnode.set("dor_frn", bb ? "1" : "0"); // 前舱盖

			SendTcpStatus.onStatusBt(tnode);
		} else if (msg.trcd.equals("22")) {
			// Only a 16-character body is read. volt is its fourth byte, so 0x0C gives "12". The
			// value is written straight into the device's lloc node.
			if (msg.msg.length() == 16) {
				TreeNode wnode = node.node("lloc");
				wnode.set("volt", "" + Integer.parseInt(msg.msg.substring(6, 8), 16)); // 外电压
				wnode.set("fmvolt", UtilsField.getStVoltStr(node));
				UtilsField.sendUpdate(0, null);
			}
		} else if (msg.trcd.equals("23")) {
			TreeNode wnode = node.node("lloc");
			// The first two bytes form a big-endian number; 1000 is subtracted and the result
			// divided by 10 with truncation. For example 0x04 0x1A is 1050, which gives "5".
			wnode.set("temp", "" + (Integer.parseInt(msg.msg.substring(0, 2), 16) * 256 + Integer.parseInt(msg.msg.substring(2, 4), 16) - 1000) / 10); // 温度
			wnode.set("fmtmp", UtilsField.getStTempStr(node));
			UtilsField.sendUpdate(0, null);
		}
	}

	/**
	 * Handles FF reply frames. The code comes from _req or, failing that, from the query _qreq;
	 * with neither, the frame is ignored. Known subcommands store a body value in wnode, and when
	 * a query is pending they pass it to ActionBleSync.addResponse and clear _qreq. Any exception
	 * drops the rest of the frame.
	 */
	public void parserFF(IBleCmd.BtMsg msg) {
		CmdRequest req = _req;
		String ccode;
		TreeNode wnode = new TreeNode();
		String option = "";

		if (msg.msg.length() < 2) {
			return;
		}
		if (req == null) {
			if (_qreq == null) {
				return;
			}
			ccode = _qreq._trcd;
		} else {
			ccode = req._trcd;
		}
		try {
			String subcmd = msg.msg.substring(0, 2);

			if (subcmd.equals("81")) {
				option = Hex.hexStringToString(msg.msg.substring(2));
				wnode.set("body.firmware", option);
				if (_qreq != null) {
					ActionBleSync.addResponse(ccode, option);
					_qreq = null;
				}
			} else if (subcmd.equals("82")) {
				option = msg.msg.substring(2, 4);
				wnode.set("body.brand", option);
				if (_qreq != null) {
					ActionBleSync.addResponse(ccode, option);
					_qreq = null;
				}
			} else if (subcmd.equals("83")) {
				// 83 takes the seven bytes after the subcommand byte; a shorter body throws and is
				// dropped by the outer catch.
				option = msg.msg.substring(2, 16);
				wnode.set("body.field1", option);
				if (_qreq != null) {
					ActionBleSync.addResponse(ccode, option);
					_qreq = null;
				}
			} else if (subcmd.equals("8F")) {
				wnode.set("body.303407", "1");
				if (_qreq != null) {
					ActionBleSync.addResponse(ccode, "1");
					_qreq = null;
				}
			} else if (subcmd.equals("86")) {
				option = Hex.hexStringToString(msg.msg.substring(2, 4));
				wnode.set("body.303408", option);
				if (_qreq != null) {
					ActionBleSync.addResponse(ccode, option);
					_qreq = null;
				}
			} else if (subcmd.equals("11")) {
				// For 11 with status 00, a body of at least eight bytes gives btpke, btpkerate and
				// four key settings, one byte each. A body of four to seven bytes gives only the
				// first two. This is the order getCmd writes for 303461.
				option = msg.msg.substring(2, 4);
				try {
					if (option.equals("00") && msg.msg.length() >= 16) {
						wnode.set("body.btpke", msg.msg.substring(4, 6).equals("00") ? "0" : "1");
						wnode.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
						wnode.set("body.key_303110", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
						wnode.set("body.key_303115", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
						wnode.set("body.key_303130", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
						wnode.set("body.key_powdey", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
					} else if (option.equals("00") && msg.msg.length() >= 8) {
						wnode.set("body.btpke", msg.msg.substring(4, 6).equals("00") ? "0" : "1");
						wnode.set("body.btpkerate", "" + Integer.parseInt(msg.msg.substring(6, 8), 16));
					}
				} catch (Exception err) {
				}
				if (_qreq != null) {
					ActionBleSync.addResponse(ccode, option);
					_qreq = null;
				}
			} else if (msg.msg.length() == 4) {
				option = msg.msg.substring(2);
				if (option.equals("00")) {
					if (req != null) {
						if (req._h != null) {
							UtilsField.setRetCode(wnode, "000000");
							Message message = new Message();
							message.what = 0;
							message.arg1 = 0;
							message.arg2 = 999;
							message.obj = req;
							req._rsp = wnode.toJson();
							req._h.sendMessage(message);
						} else {
							UtilsField.setRetCode(wnode, "EC0180");
							Message message = new Message();
							message.what = 0;
							message.obj = wnode.toJson();
							req._hb.sendMessage(message);
						}
					} else {
						UtilsField.setRetCode(wnode, "EC0101");
						Message message = new Message();
						message.what = 0;
						message.arg1 = 0;
						message.arg2 = 999;
						message.obj = req;
						req._rsp = wnode.toJson();
						req._h.sendMessage(message);
					}
				}
				return;
			}
			// Replies for subcommand frames go to req._h with 000000 and the JSON in req._rsp, or
			// to req._hb with EC0180 when there is no _h. _req is not cleared here.
			if (req != null) {
				if (req._h != null) {
					UtilsField.setRetCode(wnode, "000000");
					Message message = new Message();
					message.what = 0;
					message.arg1 = 0;
					message.arg2 = 999;
					message.obj = req;
					req._rsp = wnode.toJson();
					req._h.sendMessage(message);
				} else {
					UtilsField.setRetCode(wnode, "EC0180");
					Message message = new Message();
					message.what = 0;
					message.obj = wnode.toJson();
					req._hb.sendMessage(message);
				}
			}
		} catch (Exception err) {
		}
	}

	/**
	 * Runs once buf holds mlen characters. It sends types 21, 22 and 23 to parserStatus and FF to
	 * parserFF; any other type is dropped.
	 */
	public void onMessage() {
		CmdRequest req = _req;
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();

		if (getResponse(msg)) {
			if ((msg.trcd == null) || (msg.type == null)) {
				return;
			}
			if (msg.type.equals("21")) {
				parserStatus(msg);
			} else if (msg.type.equals("22")) {
				parserStatus(msg);
			} else if (msg.type.equals("23")) {
				parserStatus(msg);
			} else if (msg.type.equals("FF")) {
				parserFF(msg);
			}
		}
	}

	/**
	 * Removes exactly one frame of mlen characters and resets mlen, even if the frame then fails
	 * to parse.
	 */
	public boolean getResponse(IBleCmd.BtMsg msg) {
		String smsg;

		if (buf.length() < mlen) {
			return false;
		}
		smsg = buf.substring(0, mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(smsg, msg);
	}

	/**
	 * Frames under ten characters are rejected. The first byte serves as both type and trcd, the
	 * length byte is kept as trsq, and the rest is the body.
	 */
	public boolean parseMsg(String smsg, IBleCmd.BtMsg msg) {

		if (smsg.length() < 10) {
			return false;
		}
		if (!chkRsp(smsg)) {
			return false;
		}

		try {
			msg.pack = smsg;
			msg.type = smsg.substring(0, 2);
			msg.trsq = smsg.substring(2, 4);
			msg.trcd = msg.type;
			msg.msg = smsg.substring(4);
		} catch (StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Runs the resend and the deadline for the pending request. 900 ms after the last send, _lscmd
	 * is sent again and cleared, so a frame repeats at most once. The request fails with EC0177
	 * after _thtime or once the time passes req._expire minus 12.
	 */
	@Override
	public void onTimer() {
		_stimer = System.currentTimeMillis();
		String errCode = "EC0177";
		CmdRequest req = _req;
		String lscmd = _lscmd;

		try {
			if (req != null) {
				if (_stimer - _stime > 900) {
					if (!_lscmd.isEmpty()) {
						_lscmd = "";
						BluetoothControl.sendCfg(lscmd);
					}
				}
				if ((_stimer > _thtime)) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(req._slot, req._mode, errCode);
					_req = null;
				} else if ((_stimer > req._expire - 12)) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(req._slot, req._mode, errCode);
					_req = null;
				}
			}
		} catch (Exception ex) {
			UtilsDialog.hideWaiting();
			ex.printStackTrace();
		}
	}

	// 帧格式: 命令码 + 数据长度 + 数据 + 校验码(累加和 % 256 与 0xFF 异或)
	public String getCmd(String trcd, String data, boolean ss) {
		UtilsField.btkey(null);

		// The shared sequence counter wraps from 255 to 0, and its hex value is stored in the
		// pending request's _seq.
		gsSequence++;
		if (gsSequence > 255) {
			gsSequence = 0;
		}
		if (_req != null) {
			_req._seq = String.format("%02X", gsSequence);
		}
		// For example, code 82 with data 0080 gives 82020080. Its bytes sum to 260; 260 % 256 is 4
		// and 4 ^ 0xFF is 0xFB, so the frame is 82020080FB.
		String tmsg = String.format("%s%02X%s", trcd, (data.length() / 2), data);
		char[] cc = Hex.hex2char(tmsg);
		int csum = 0;
		for (char cv : cc) {
			csum += cv;
		}
		tmsg = String.format("%s%02X", tmsg, (csum % 256) ^ 0xFF);
		LogManager.i("send", tmsg);
		return tmsg;
	}

	/**
	 * Frame layout: FA, a length of data bytes plus 3, the code, the data, the XOR of those bytes,
	 * then 0A and the sequence. For example, code 01 with no data gives FA0301, and 0xFA ^ 0x03 ^
	 * 0x01 is 0xF8. The frame is also kept in _lscmd for resending.
	 */
	public String getCmd2(String trcd, String data, boolean ss) {
		String stCode = "FA";
		gsSequence++;
		if (gsSequence > 255) {
			gsSequence = 0;
		}
		if (_req != null) {
			_req._seq = String.format("%02X", gsSequence);
		}
		String tmsg = String.format("%s%02X%s%s", stCode, (data.length() / 2 + 3), trcd, data);
		char[] cc = Hex.hex2char(tmsg);
		int xp = 0;
		for (char cv : cc) {
			xp = xp ^ cv;
		}
		tmsg = String.format("%s%02X", tmsg, xp % 256);
		tmsg += String.format("0A%02X", (gsSequence));
		_lscmd = tmsg;
		_retry = 0;
		return tmsg;
	}

	/**
	 * Sends a finished frame and restarts _stime. With flag set, the request captured at send time
	 * is reported as 000000 600 ms later, but only if it is still in _req, so an old timer never
	 * completes a newer request.
	 */
	public void sendCmd(String btdata, boolean flag) {
		final CmdRequest req = _req;

		_stime = System.currentTimeMillis();
		_lscmd = btdata;
		BluetoothControl.sendCfg(btdata);
		if (flag) {
			try {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						if (req != null && _req == req) {
							TreeNode dnode = new TreeNode();
							dnode.clear();
							UtilsField.setRetCode(dnode, "000000");
							CmdHelper.sendMessage(req._slot, 0, dnode);
							MediaUtil.onCommand(req._trcd);
							_req = null;
						}
						UtilsDialog.hideWaiting();
					}
				}, 600);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Sends a fixed frame at once, an E1 frame at 800 ms and the command at 1600 ms, all on the
	 * main looper.
	 */
	public void sendCmd2(String cmd) {
		final String pdata = cmd;
		BluetoothControl.sendCfg("AA02550AF4");
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				String rate = DataHelper.getcfg("config.devcfg.303413", "15");
				int t = 15;
				try {
					t = Integer.parseInt(rate);
				} catch (java.lang.Exception e) {
				}
				if (t < 5) {
					t = 5;
				}
				// The config.devcfg.303413 value (default 15, minimum 5) is counted in fives and
				// shifted five bits: 15 gives (3 - 1) << 5 = 0x40, so the frame is E1024000AC.
				int x = (t / 5 - 1) << 5;
				BluetoothControl.sendCfg(String.format("E102%02X00AC", x));
			}
		}, 800);
		Handler handler2 = new Handler(Looper.getMainLooper());
		handler2.postDelayed(new Runnable() {
			public void run() {
				BluetoothControl.sendCfg(pdata);
			}
		}, 1600);
	}

	/**
	 * Both PKE methods return 0 without sending anything.
	 */
	@Override
	public int blePKELock() {
		return 0;
	}

	@Override
	public int blePKEUnLock() {
		return 0;
	}

	@Override
	public void setConnect(boolean sw) {

	}

	@Override
	public String getBaud() {
		return "32";
	}

	/**
	 * Maps the code of the request in _req to a frame and sends it; with no request it returns an
	 * empty string. Codes sent with flag true finish on the 600 ms timer, and the others wait for
	 * a reply frame or onTimer. Some pairs share one payload and differ only in how they finish:
	 * the trunk codes, engine codes, 303110/303112 and 303115/303117.
	 */
	public String getCmd(String trcd, TreeNode anode) {
		UtilsField.curdev();
		CmdRequest req = _req;
		String cmd = trcd;

		_trcd = trcd;
		_t_ctl = System.currentTimeMillis();
		if (req == null) {
			return "";
		}
		cmd = "";
		if (trcd.equals("303130"))// 打开后备箱
		{
			cmd = getCmd("82", "0080", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303131"))// 关闭后备箱
		{
			cmd = getCmd("82", "0080", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303125"))// 发动机熄火
		{
			cmd = getCmd("82", "0010", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303120"))// 发动机启动
		{
			cmd = getCmd("82", "0010", false);
			// Engine start uses the delayed sequence in sendCmd2, so no success timer runs and
			// _lscmd stays empty.
			sendCmd2(cmd);
		} else if (trcd.equals("303101"))
		{
			cmd = getCmd("82", "0100", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303110"))// 解锁
		{
			cmd = getCmd("82", "4000", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303115"))// 上防盗
		{
			cmd = getCmd("82", "0800", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303112"))// 车门解锁
		{
			cmd = getCmd("82", "4000", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303117"))// 车门上锁/启动查询
		{
			cmd = getCmd("82", "0800", false);
			sendCmd(cmd, false);
			BLESend._tmunlock = System.currentTimeMillis();
		} else if (trcd.equals("303132"))// 车窗关闭
		{
			cmd = getCmd("82", "8000", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303103"))// 寻车（TSP发）
		{
			cmd = getCmd("82", "0008", false);
			sendCmd(cmd, true);
		} else if (trcd.equals("303402")) // 获取固件版本
		{
			cmd = getCmd2("01", "", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303407")) // 设置BT配置
		{
			// The four anode fields are joined as hex text in the order fileid, pos, off, val.
			cmd = getCmd2("1F", anode.get("fileid") + anode.get("pos") + anode.get("off") + anode.get("val"), false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303408")) // 获取BT配置参数
		{
			cmd = getCmd2("06", "", false);
			sendCmd(cmd, false);
		} else if (trcd.equals("303420"))// 配置参数：VIN
		{
			if (anode.get("operator").equals("1")) {
				cmd = getCmd2("05", anode.get("field1"), false);
			} else {
				cmd = getCmd2("03", "", false);
			}
			sendCmd(cmd, false);
		} else if (trcd.equals("303424"))// 配置参数：品牌
		{
			if (anode.get("operator").equals("1")) {
				cmd = getCmd2("04", anode.get("brand"), false);
			} else {
				cmd = getCmd2("02", "", false);
			}
			sendCmd(cmd, false);
		} else if (trcd.equals("303461"))// 车辆状态约束(配置参数)
		{
			if (anode.get("operator").equals("1")) {
				// Writes 01 and then six single bytes, in the order parserFF reads them back for
				// subcommand 11.
				String tx = String.format("01%02X%02X%02X%02X%02X%02X", anode.getInt("btpke"), anode.getInt("btpkerate"), anode.getInt("key_303110"), anode.getInt("key_303115"),
						anode.getInt("key_303130"), anode.getInt("key_powdey"));
				cmd = getCmd2("11", tx, false);
			} else {
				cmd = getCmd2("11", "00", false);
			}
			sendCmd(cmd, false);
		} else if (trcd.equals("303457")) // 匿名绑定(电子钥匙绑定设备)
		{
			// Bonding starts only when the current tid is unbound: the 41 frame goes out on the
			// control channel and createBond follows 500 ms later. The request is answered and
			// cleared at once in both cases.
			if (!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())) {
				cmd = getCmd2("41", "01", false);
				BluetoothControl.sendCtrl(cmd);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							UtilsApp.gsBtCtrl().createBond();
						} catch (java.lang.RuntimeException ex) {

						}
					}
				}, 500);
			}
			TreeNode dnode = new TreeNode();
			dnode.clear();
			UtilsField.setRetCode(dnode, "000000");
			CmdHelper.sendMessage(req._slot, 0, dnode);
			MediaUtil.onCommand(req._trcd);
			_req = null;
			UtilsDialog.hideWaiting();
		}
		// Uses the local req, because _req may already be cleared.
		if (!cmd.isEmpty() && req != null) {
			ActionBleSync.addCtrl(req);
		}
		return cmd;
	}
}

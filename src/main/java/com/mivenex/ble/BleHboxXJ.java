/*
 * Drives a Bluetooth device over a hex-string framed protocol, with the shared _req field holding
 * the single pending request. sendCmd(CmdRequest) admits one request at a time, and getCmd(String,
 * TreeNode) maps its transaction code to an "AA55" frame and sends it. Incoming hex text is
 * buffered by onDataRecvice, cut into frames, and dispatched by onMessage either as an
 * acknowledgement or, for status frames, to parserStatus, which updates device state and may
 * complete the pending request. onTimer resends the last frame once and fails the request on
 * timeout; completion, empty-command and timeout paths all clear _req.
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

import org.altbeacon.beacon.logging.LogManager;

public class BleHboxXJ extends IBleHBox {
	/**
	 * Time of the latest onTimer tick, compared against _stime and _thtime.
	 */
	private long _stimer;

	public  BleHboxXJ() {
		_baud = "33";
	}

	@Override
	public void setConnect(boolean istrue) {
	}

	@Override
	public synchronized int sendCmd(CmdRequest req) {
		// Only one request may be outstanding; a second caller gets TE2081 on its own slot while
		// the pending request is left untouched.
		if (_req != null) {
			TreeNode rsp = new TreeNode();
			MediaUtil.onError("TE2081");
			UtilsField.setRetCode(rsp, "TE2081");
			CmdHelper.sendMessage(req._slot, 0, rsp);
			return -1;
		}

		// _req must be set before getCmd, which reads it to register the request with
		// ActionBleSync.addCtrl; getCmd also transmits the frame itself.
		_req = req;
		_req._seq="";
		String cmd = getCmd(_req._trcd, _req._keys);
		_stime = System.currentTimeMillis();
		// The request fails 12 s after it starts; onTimer enforces this deadline.
		_thtime = _stime + 12 * 1000;
		// An empty command means getCmd had no frame for this transaction code, so the request is
		// answered with EC0179 and released at once.
		if (cmd.isEmpty()) {
			UtilsMsg.response(req._slot, req._mode, "EC0179");
			_req = null;
			return -1;
		}

		return 0;
	}

	@Override
	public int blePKELock() {
		return 0;
	}

	@Override
	public int blePKEUnLock() {
		return 0;
	}

	@Override
	public boolean onDataRecvice(String msg) {
		// Frames are hex text: "AA55", then a length byte N, so a frame spans 4 + N*2 chars, N
		// counting the length byte, type, data and checksum. For "AA5504230128", N is 4 and mlen
		// is 12, the whole frame. Without the header, one byte (two chars) is dropped to
		// resynchronise.
		buf += msg;
		while (buf.length() >= 6) {
			String head = buf.substring(0, 4);
			if (head.equals("AA55")) {
				String l = buf.substring(4, 6);
				mlen = 4 + Integer.parseInt(l, 16) * 2;
			} else
				buf = buf.substring(2);

			// After a dropped byte mlen is still 0, so the loop retries at the new position; a
			// partial frame breaks out and waits for more data.
			if (mlen <= 0)
				continue;

			if (buf.length() < mlen) 
				break;

			// onMessage consumes exactly mlen chars through getResponse, which resets mlen.
			onMessage();
		}
		return false;
	}

	public void onMessage() {
		BtMsg msg = new BtMsg();
		CmdRequest req = _req;
		
		if (!getResponse(msg))
			return;
		if (msg.trcd == null || msg.type == null)
			return;
		
		// Types 28, 2A and 29 go to parserStatus, which only acts on type 28; 2B and 21 are
		// ignored.
		if (msg.type.equals("28"))
			parserStatus(msg);
		else if (msg.type.equals("2A"))
			parserStatus(msg);
		else if (msg.type.equals("29"))
			parserStatus(msg);
		else if (msg.type.equals("2B")) {
		}
		else if (msg.type.equals("21")) {
		}
		else if (msg.type.equals("23")  || 
				 msg.type.equals("20")  ||
				 msg.type.equals("27")  ||
				 msg.type.equals("26")  ) {
			// Types 20, 23, 26 and 27 are the type codes getCmd sends, and receiving one completes
			// the pending request with 000000.
			if(req != null) {
				TreeNode rsp = new TreeNode();
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				MediaUtil.onCommand(req._trcd);
				_req = null;
			}
		}
	}

	public boolean getResponse(BtMsg msg) {
	
		// Removes one frame from the front of buf and resets mlen so the next header is read
		// afresh; returns false while the buffer is short.
		if(buf.length() >= mlen) {
			String mm = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(mm, msg);
		}
		return false;
	}

	public boolean parseMsg(String mm, BtMsg msg) {
		
		// Anything shorter than header, length, type and checksum (10 chars) is rejected.
		if (mm.length() < 10) 
			return false;
		
		if (chkRsp(mm)) {
			try {					    
				msg.pack= mm;
				// Type is the byte after the length byte; msg is the payload before the trailing
				// checksum byte. For "AA5504230128", type is "23" and msg is "01".
				msg.type= mm.substring(6, 8);	
				msg.trcd= msg.type;
				msg.msg= mm.substring(8, mm.length() - 2);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void onTimer() {
		_stimer = System.currentTimeMillis();
		String lscmd = _lscmd;
		
		try {
			if (_req != null) {
				// 900 ms after the request started the last frame is resent once; clearing _lscmd
				// first stops repeats, and engine commands clear it in getCmd so they are never
				// resent.
				if (_stimer - _stime > 900 && !_lscmd.isEmpty()) {			
					_lscmd = "";
					BluetoothControl.sendCfg(lscmd);
				}
				
				// Fails with EC0177 once the 12 s deadline, or the request's _expire less 12, has
				// passed.
				if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();				
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				} else if (_stimer > (_req._expire - 12)) {
					UtilsDialog.hideWaiting();				
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");	
					_req = null;
				}
			}
		} catch (Exception e) {
			// An exception still hides the waiting dialog so the UI is not left blocked.
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
	}

	public boolean chkRsp(String mm) {
		// Always returns true, so parseMsg accepts every frame long enough.
		return true;
	}

	@Override
	public String getBaud() {
		return "33";
	}

	public String getCmd(String type, String id, boolean fg) {
		// The length byte is the byte count of type and id plus 2 (itself and the checksum); the
		// checksum is the sum of length, type and id bytes modulo 256. For type "23", id "01":
		// length 04, sum 0x04+0x23+0x01 = 0x28, frame "AA5504230128".
		String cmd = String.format("%02X%s%s", (type.length() + id.length()) / 2 + 2, type, id);
		char[] bs = Hex.hex2char(cmd);
		int sum = 0;
		
		for (int i = 0; i < bs.length; i++) {
			sum += bs[i];
		}
		String cmds = String.format("AA55%s%02X", cmd, sum % 256);
		LogManager.i("send",cmds);
		return cmds;
	}

	public void sendCmd(String cmd, final boolean suc) {
		CmdRequest req = _req;
		// Records the frame in _lscmd for onTimer's resend; with suc true it also reports success
		// 600 ms later on the main looper if a request is still pending.
		_lscmd = cmd;
		
		BluetoothControl.sendCfg(cmd);
		if(!suc)
			return;

		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!suc)
						return;
					if (_req == null)
						return;
					
					TreeNode rsp = new TreeNode();
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					ActionBleSync.addResponse(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
					return;
				}
			}, 600);
		} catch (Exception ex) {
		}
	}

	/**
	 * Unknown transaction codes return "" and send nothing, which sendCmd(CmdRequest) answers with
	 * EC0179. Several codes share one frame, such as type 23 with id 01 or 02.
	 */
	public String getCmd(String trcd, TreeNode par) {//上行通道请求
		UtilsField.curdev();
		CmdRequest req = _req;
		String cmd = "";
		
		_trcd = trcd;
		_t_ctl = System.currentTimeMillis();
		if (trcd.equals("303101")) {			//实时位置
			cmd = getCmd("20","01",false);    
			sendCmd(cmd,false);
		}
		else if (trcd.equals("303110")) {		//车门加锁
			cmd = getCmd("23","01",false);    
			sendCmd(cmd,false);
		}
		else if (trcd.equals("303112")) {		//后备箱加锁
			cmd = getCmd("23","01",false);    
			sendCmd(cmd,false);
		} 
		else if (trcd.equals("303113")) {		//车门加后备箱加锁
			cmd = getCmd("23","01",false);    
			sendCmd(cmd,false);
		} 
		else if (trcd.equals("303115")) {		//车门解锁
			cmd = getCmd("23","02",false);    
			sendCmd(cmd,false);
		} 
		else if (trcd.equals("303117")) {		//后备箱解锁
			cmd = getCmd("23","02",false);    
			sendCmd(cmd,false);
		} 
		else if (trcd.equals("303118")) {		//车门解锁加后备箱解锁
			cmd = getCmd("23","02",false);    
			sendCmd(cmd,false);
		} 
		else if (trcd.equals("303120")) {	//启动发动机
			cmd = getCmd("26","01",false);    
			sendCmd(cmd,false);
			// Clearing _lscmd exempts engine commands from onTimer's resend.
			_lscmd = "";
		} 
		else if (trcd.equals("303125")) {	//关闭发动机
			cmd = getCmd("26","02",false);    
			sendCmd(cmd,false);
			_lscmd = "";
		} 
		else if (trcd.equals("303130")) {	//锁车
			cmd = getCmd("27","01",false);    
			sendCmd(cmd,false);
		} 
		else if (trcd.equals("303131")) {	//解锁
			cmd = getCmd("27","02",false);    
			sendCmd(cmd,false);
		}
		// Only a non-empty frame for a pending request is registered with ActionBleSync.
		if (!cmd.isEmpty() && req != null) {
			ActionBleSync.addCtrl(req);
		}
		return cmd;
	}

	/**
	 * Needs a current device and at least one payload byte; state starts as a copy of the device's
	 * "lloc" node, is updated from bits of the first payload byte and pushed through
	 * SendTcpStatus.onStatusBt.
	 */
	public void parserStatus(BtMsg hlBtMsg) {		//状态解析
		TreeNode dev = UtilsField.curdev();
		TreeNode rsp = new TreeNode();
		TreeNode node = new TreeNode();
		CmdRequest req = _req;
		char[] bs = Hex.hex2char(hlBtMsg.msg);
		
		if(dev == null)
			return;
		
		if(hlBtMsg.msg.length() < 2) 
			return;
		
		node.copy(dev.node("lloc"));
		// Each bit sets state and may complete the pending request whose code matches; a request
		// has one code, so at most one reply is sent per frame. Example: first byte 0x51 gives
		// eng/acc 1, lockst 1, trunk 1, doors and windows 0, completing 303120, 303110 or 303130
		// if pending.
		if (hlBtMsg.trcd.equals("28")) {			//车辆电池电压和开关状态与仪表驱动警告灯状态上传
			if ((bs[0] & 0x10) > 0) {           //发动机启动状态
				node.set("eng", "1");
				node.set("acc", "1");
				if (req != null && req._trcd.equals("303120")) {
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			else {                               //发动机熄火状态
				node.set("eng", "0");
				node.set("acc", "0");
				if (req != null && req._trcd.equals("303125")) {
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}

			if ((bs[0] & 0x40) > 0) {					//闭锁
				node.set("lockst", "1");
				if (req != null && req._trcd.equals("303110")) {
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
			else {                        //解锁
				node.set("lockst", "0");
				if (req != null && req._trcd.equals("303115")) {
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}

			if ((bs[0] & 0x01) > 0) {       //后备箱锁闭
             
				if (req != null && req._trcd.equals("303130")) {
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				node.set("trunk", "1");
			}
			else {                          //后备箱解锁
				if (req != null && req._trcd.equals("303131")) {
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					MediaUtil.onCommand(req._trcd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				node.set("trunk", "0");
			}

			// Bit 0x20 sets all four door fields alike, and bit 0x04 all four window fields.
			node.set("dor_rb", (bs[0] & 0x20) > 0 ? "1" : "0");          //右后车门开关
			node.set("dor_lb", (bs[0] & 0x20) > 0 ? "1" : "0");          //左后车门开关
			node.set("dor_rf", (bs[0] & 0x20) > 0 ? "1" : "0");          //右前车门开关
			node.set("dor_lf", (bs[0] & 0x20) > 0 ? "1" : "0");          //左前车门开关
			node.set("wnd_rb", (bs[0] & 0x04) > 0 ? "1" : "0");          //右后车窗开关
			node.set("wnd_lb", (bs[0] & 0x04) > 0 ? "1" : "0");          //左后车窗开关
			node.set("wnd_rf", (bs[0] & 0x04) > 0 ? "1" : "0");          //右前车窗开关
			node.set("wnd_lf", (bs[0] & 0x04) > 0 ? "1" : "0");          //左前车窗开关
			SendTcpStatus.onStatusBt(node);
		}
	}
	
}

/*
 * Speaks a framed hex protocol to a Bluetooth device. getCmd wraps each request as "2A", a type
 * code, a one-byte length, the payload and "23", and sendCmd sends it through BluetoothControl.
 * Incoming text builds up in buf; onRecvice finds whole frames by header and length, and onMessage
 * copies the decoded values into the current device and completes the pending request. _req holds
 * the single in-flight request shared by sendCmd, onMessage and runThread, and runThread times it
 * out. btmode is static, so the link state is shared by every instance.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFTB1 extends IBleCmd
{
	/**
	 * Moved from UNKNOWN to GET_RAND by runThread, and set to VALID or UNKNOWN by setConnect.
	 */
	static int btmode=0;
	static final int MODE_UNKNOWN=0;		// 未知设备
	static final int MODE_GET_RAND=1;		// 读设备随机数成功
	static final int MODE_SET_RAND=2;		// 设置设备随机数成功
	static final int MODE_VALID=3;			// 设备随机数登录成功
	/**
	 * Deadline five seconds after the last sendCmd, compared against _stimer in runThread.
	 */
	long _thtime;
	private long _stimer;
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	String buf;
	String _uuid;
	final String gsFill = "00000000000000000000000000000000"; 

	@Override
	public void sendCmd(CmdRequest req) {
		// Runs the timeout check first, so a previous request past its deadline gets EC0177 before
		// _req is overwritten.
		checkThread();
		if (!BluetoothControl.isConnected())
		{
			// When the link is down, the reply goes only to the _hb handler, as JSON in message 0,
			// and no frame is sent.
			if (req._hb !=null)
			{
				TreeNode res = new TreeNode();
				res.clear();
				UtilsField.setRetCode(res, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = res.toJson();
				req._hb.sendMessage(msg);
			}
			_req=null;
			return;
		}
		_cmdlock.lock();
		_stime=System.currentTimeMillis();
		_thtime = _stime + 5 * 1000;
		_req=req;
		req._seq="";
		
		String act = getCmd(req._trcd, req._keys);
		
		// An empty command comes from an unknown key or from "303130"; EC0179 is sent to the slot
		// and the lock is released before returning.
		if (act.isEmpty())
		{
			TreeNode res = new TreeNode();
			UtilsField.setRetCode(res, "EC0179");
			CmdHelper.sendMessage(req._slot, 0, res);
			_req=null;
			_cmdlock.unlock();
			return;
		}
		// A "-" command sends nothing but leaves the request pending.
		if (!act.equals("-"))
			BluetoothControl.sendCfg(act);
		_cmdlock.unlock();
	}

	@Override
	synchronized public void sendValid() {
	}

	/**
	 * The length is printed as a two-digit hex byte count, as onRecvice reads it; with encode the
	 * data is hex-encoded with the platform default charset, otherwise it is taken as hex already.
	 */
	public String getCmd(String trcd, String data, boolean encode) 
	{
		// With encode, type "01" and data "AB" give hex "4142", length 02 and the frame
		// "2A0102414223".
		String hex = encode ? Hex.bytesToHexString(data.getBytes()) : data;
		return String.format(Locale.getDefault(), 
				"2A%s%02X%s23",
				trcd, 
				hex.length() / 2, 
				hex);
	}

	public String cmdValid() {
		return getCmd("33", _paswd, btencode);
	}
	
	public String cmdTimer() {
		return getCmd("34", "", btencode);
	}

	@Override
	public boolean isValid() {
		return (btmode==MODE_VALID);
	}

	public boolean isConnect() {
		return (btmode!=MODE_UNKNOWN);
	}

	@Override
	public String getValid() {
		return cmdValid();
	}

	@Override
	public void setConnect(boolean st) {
		
		if (!st)
		{
			btmode=MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
			return;
		}
		// Connecting sets VALID straight away and restarts the _validseq counter that runThread
		// uses.
		btmode=MODE_VALID;
		_validseq=0;
		UtilsField.updateBtSt();
	}

	List<String> _cmds = new ArrayList<String>();
	Map<String, String> _cmdrsp = new TreeMap<String, String>();
	static String _bt_mod_name = "";
	
	/**
	 * Expected length, in hex characters, of the frame at the head of buf; 0 means not yet known.
	 */
	int mlen=0;
	@Override
	public boolean onRecvice(String data) {
		buf+=data;
		// Each pass either waits for the rest of a known frame, resynchronises on a header, or
		// consumes one frame, until fewer than six characters remain.
		for(;buf.length()>=6;)
		{
			// A length is already known and buf still starts on a header, so it only waits for
			// more data.
			if (mlen>0 && buf.substring(0, 2).equals("2A"))
			{
				if (buf.length()<mlen)
					break;
			}
			else // 定位包头
			{
				// Drops one byte (two hex characters) at a time until "2A" is at the front.
				for (;buf.length()>=6 && !buf.substring(0, 2).equals("2A");)
				{
					buf=buf.substring(2);
				}
				if (buf.length()>=6)
				{
					int l = Integer.parseInt(buf.substring(4, 6), 16);
					// Frame length in hex characters: 3 header bytes plus l payload bytes plus the
					// trailing "23", two characters each; the length field 05 gives 6+10+2=18.
					mlen = 3*2+l*2+2;
					// A limit of 100 characters allows a payload of at most 46 bytes; a larger
					// count is treated as a false header.
					if (mlen>100)
					{
						// invalid length: skip this header byte
						mlen = 0;
						buf=buf.substring(2);
					}
				}
			}
			// After a rejected header the loop searches again for the next "2A".
			if (mlen<=0)
				continue;
			if (buf.length()<mlen)
				break;
			// onMessage consumes exactly mlen characters through getResponse and resets mlen, so
			// the loop moves on to the next frame.
			onMessage();
		}
		return false;
	}
	
	public void onMessage() 
	{
		BtMsg msg = new IBleCmd.BtMsg();
		TreeNode res = new TreeNode();
		CmdRequest req=_req;
		TreeNode dev = UtilsField.curdev();
		// Only types 0F and 01 to 05 update device fields, but any parsed frame with a type
		// completes the pending request.
		if (getResponse(msg))
		if (msg.trcd!=null && msg.type!=null)
		{
			if (msg.type.equals("0F")) // 蓝牙名称
			{
				if (dev!=null)
				{
					dev.set("blename", Hex.hexStringToString(msg.msg));
					ControllerHelper.sendUpdate(0, null);
				}
			}
			else if (msg.type.equals("01")) // 服务器IP
			{
				if (dev!=null)
				{
					dev.set("server", Hex.hexStringToString(msg.msg));
					ControllerHelper.sendUpdate(0, null);
				}
			}
			else if (msg.type.equals("02")) // 服务器端口
			{
				if (dev!=null)
				{
					dev.set("port", Hex.hexStringToString(msg.msg));
					ControllerHelper.sendUpdate(0, null);
				}
			}
			else if (msg.type.equals("03")) // apn
			{
				if (dev!=null)
				{
					dev.set("apn", Hex.hexStringToString(msg.msg));
					ControllerHelper.sendUpdate(0, null);
				}
			}
			else if (msg.type.equals("04")) // apn_usr
			{
				if (dev!=null)
				{
					dev.set("apn_usr", Hex.hexStringToString(msg.msg));
					ControllerHelper.sendUpdate(0, null);
				}
			}
			else if (msg.type.equals("05")) // apn_paswd
			{
				if (dev!=null)
				{
					dev.set("apn_paswd", Hex.hexStringToString(msg.msg));
					ControllerHelper.sendUpdate(0, null);
				}
			}

			// Completing with 000000 also clears _req, so runThread will not later time it out,
			// and hides the waiting dialog.
			if (req!=null)
			{
				if (req._hbs!=null)
					req._hbs.sendEmptyMessage(0);
				req._bleparm="suc";
				UtilsField.setRetCode(res, "000000");
				CmdHelper.sendMessage(req._slot, 0, res);
				_req=null;
				UtilsDialog.hideWaiting();
			}
		}
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		if (buf.length()>=mlen)
		{
			String msgTrsq = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(msgTrsq, msg);
		}
		return false;
	}

	public boolean parseMsg(String buf, BtMsg msg) {
		if (buf.length()<6)
			return false;
		
		if (chkRsp(buf))
		{
			try {
				msg.pack=buf;
				// In "2A0102414223", type and trsq are "01" and msg is "4142"; the length byte is
				// not checked against the payload.
				msg.type=buf.substring(2, 4);
				msg.trsq=buf.substring(2, 4);
				msg.msg=buf.substring(6, buf.length()-2);
				msg.trcd=msg.type;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Returns true even when a substring fails; trcd is assigned last, so such a failure
			// leaves it unassigned.
			return true;
		}
		return false;
	}
	
	private Timer _timer;
	@Override
	synchronized public void clear() {
		// Called by setConnect(false) when the link drops.
		if (_timer!=null)
		{
			_timer.cancel();
			_timer=null;
		}
	}

	long _stime;
	CmdRequest _req;
	int _init=0;
	String _setpaswd;
	int _clrlock=0;
	int _recheck=0;
	char _spaswd;
	String _paswd;
	private int _validseq = 0;
	public static boolean btencode = true;
	static String btrand = "";
	static int gsSequence;
	static int gsi = 0;
	
	@Override
	public void initFrimUpdate(OnBleMsg omsg, int hbid) {
	}

	private void runThread()
	{
		// On every fourth call while the link is not valid or btrand is not 32 characters long,
		// the validation step runs.
		_validseq ++;
		_stimer=System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
    		if (btmode<MODE_VALID || btrand.length()!=32)
    		{
    			if (_validseq % 4 == 0)
    			{
    				// Only the first step, from UNKNOWN to GET_RAND, is made here, and sendValid
    				// in this class does nothing.
    				if (btmode==MODE_UNKNOWN)
    				{
        				btmode=MODE_GET_RAND;
        				UtilsField.updateBtSt();
    				}
    				sendValid();
    			}
    		}
			BluetoothControl.onReadRemoteRssi();
		}

		
		try {
			if (_req!=null)
			{
				// Two deadlines apply: five seconds after sendCmd, or the request's own _expire
				// less 5. Either answers EC0177 and drops the request.
				if (_stimer>_thtime)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req=null;
				}
				else 
					if (_stimer>_req._expire-5)
					{
						UtilsDialog.hideWaiting();
						UtilsMsg.response(_req._slot, _req._mode, "EC0177");
						_req=null;
					}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
			e.printStackTrace();
		}
		return;
	}
	
	@Override
	public void checkThread() {
		runThread();
	}
	
	@Override
	public String getCmd(String key, TreeNode res) 
	{
		String cmd = "";
		UtilsField.curdev();
		if (key.equals("303130"))
		{
			cmd = "";
		}
		else 
		if (key.equals("303335")) // 从设备查询蓝牙名称
		{
			// The requested name is kept in the static _bt_mod_name, cut to 13 characters; the
			// query frame itself carries no data.
			_bt_mod_name = res.get("303335");
			if (_bt_mod_name.length()>13)
				_bt_mod_name = _bt_mod_name.substring(0, 13);
			cmd = getCmd("0F", "", btencode);
		}
		else if (key.equals("303341")) // 设置服务器IP
		{
			cmd = getCmd("01", res.get("303341"), btencode);
		}
		else if (key.equals("303342")) // 设置服务器端口
		{
			cmd = getCmd("02", res.get("303342"), btencode);
		}
		else if (key.equals("303343")) // 设置APN
		{
			cmd = getCmd("03", res.get("303343"), btencode);
		}
		else if (key.equals("303344")) // 设置APN用户名
		{
			cmd = getCmd("04", res.get("303344"), btencode);
		}
		else if (key.equals("303345")) // 设置APN密码
		{
			cmd = getCmd("05", res.get("303345"), btencode);
		}
		else if (key.equals("303349")) // 从设备查询服务器配置
		{
			cmd = getCmd("F1", "", btencode);
		}
		else if (key.equals("303463")) // 从设备恢复出厂设置
		{
			// Factory reset sends type 02 with the raw payload FFFF, not hex-encoded, giving
			// "2A0202FFFF23".
			cmd = getCmd("02", "FFFF", false);
		}
		else if (key.equals("303461")) // 从设备设置从设备参数
		{
			// With operator "1", six settings are each written as two hex digits (20 becomes "14")
			// and sent unencoded as a six-byte payload under type 11; otherwise type 10 is sent
			// with the single byte 00.
			cmd = res.get("operator").equals("1")
			? getCmd("11", String.format("%02X", Integer.valueOf(res.getInt("btpke")))
					+ String.format("%02X", Integer.valueOf(res.getInt("btpkerate")))
					+ String.format("%02X", Integer.valueOf(res.getInt("rssi_unlock")))
					+ String.format("%02X", Integer.valueOf(res.getInt("rssi_lock")))
					+ String.format("%02X", Integer.valueOf(res.getInt("key_303130")))
					+ String.format("%02X", Integer.valueOf(res.getInt("key_powdey")))
					, false)
			: getCmd("10", "00", false);
		}

		// Unmatched keys return "", which sendCmd answers with EC0179.
		return cmd;
	}
	
	@Override
	public void sendFirmInfo(String ver) {
		
	}

	@Override
	public void sendFirmUpdate(String pack) {
		
	}

	@Override
	public void sendFirm(String pack) {
		
	}

	@Override
	public void sendFirmCheck(String pack) {
		
	}

	@Override
	public int bleShake() {
		// The shake, lock and unlock calls return 0 without sending anything.
		return 0;
	}
	
	@Override
	public int bleLock() {
		return 0;
	}
	
	@Override
	public int bleUnLock() {
		return 0;
	}
	
	public boolean chkRsp(String buf) {
		// Accepts every frame, so parseMsg never rejects one on its content.
		return true;
	}
}

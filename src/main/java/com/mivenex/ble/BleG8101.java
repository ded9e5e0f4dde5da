/*
 * Drives a Bluetooth LE link through a handshake state machine, then hands traffic to a box
 * controller chosen from the configured hcode. btmode holds the stage: 0 is disconnected, 1 is
 * just connected, 2 is after the challenge byte, 4 is the baud query, 5 is the baud set, 6 is
 * after the set is acknowledged, and 7 is valid. setConnect(true) starts at stage 1. onRecvice
 * moves the stage forward on each reply and sends the next frame. runThread resends the current
 * step on a timer. At stage 7, received data, timer ticks and the shake and lock commands all go
 * to _hbox.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.ActionBleCmdOff;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;

public class BleG8101 extends IBleCmd{
	public static boolean btencode = true;
	public BleG8101()
	{
		setHBox(DataHelper.getcfg("config.devcfg.hcode", "0000"));
	}
	//盒子控制器接口
	IBleHBox _hbox;
	String _hcode;
	/**
	 * Picks the box implementation from the hcode, so "1800" selects BleHboxXJ. Any unlisted code,
	 * such as the default "0000", falls back to BleHboxDS.
	 */
	public void setHBox(String hcode){
		if (hcode.equals("0800"))			_hbox = new BleHboxAod();
		else if (hcode.equals("1800"))		_hbox = new BleHboxXJ();
		else if (hcode.equals("0600"))		_hbox = new BleHboxAW();
		else if (hcode.equals("1600"))		_hbox = new BleHboxKL();	
		else if (hcode.equals("0900"))		_hbox = new BleHboxCardot();	
		else                                _hbox = new BleHboxDS(); //其它为默认盒子
		_hcode = hcode;
	}
	int btmode = 0;
	int _recheck = 0;
/**	蓝牙建立后, 默认为校验阶段
 * 	发起连接后先发校验, 蓝牙正确接收到验证码则进入数据阶段, 应答未收到则重发
 */
	char _cncc;
	char[] _mac = new char[6];
	String _uuid;
	String _paswd;
	String _baud = "34";//波特率

	/**
	 * Sets _uuid and builds _paswd from the mode in application.btble.OF.mode, using prefix "01",
	 * "02" or "03". The last assignment replaces whatever the branches built, so the method always
	 * leaves _paswd as "888888" and returns 0.
	 */
	int getkey(){
		String btkey = UtilsField.btkey();
		TreeNode pdev = UtilsField.curdev();
		_uuid = UtilsUUID.getClientBtMac();
		_paswd  = "";
		String stc_ofmode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if(stc_ofmode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()){
			_paswd = pdev != null ? "01" + pdev.get("paswd") : "";
			if (_paswd.equals("01")) _paswd = "";		
		}
		else if(stc_ofmode.equals("02") && !btkey.isEmpty()){
			// Needs btkey to be at least 28 characters, or substring throws.
			_paswd = "02" + btkey.substring(0,28);
		}
		else if(stc_ofmode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()){
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0,14)+UtilsUUID.getClientBtMac();
		}
		_paswd = "888888";
		return 0;
	};
	/**
	 * Only psn 3 does anything. It XORs the first received char with 0x59 to get the session mask
	 * _cncc, so a received 0x5A gives 0x03. Any other psn returns '\0' and leaves _cncc unchanged.
	 */
	char app_get_cnt_mac(final char in[], int psn,final char[] in_mac){
		byte[] scanRecord;
		scanRecord = BLESend.scanRecord;
		getkey();
		switch(psn){
		case 3:
			_cncc = (char)(in[0] ^ 0x59);
			return _cncc;
		}
		return '\0';
	}
	/**
	 * Sends header 0xEF 0xC4, then the first six password chars each XORed with _cncc. With _cncc
	 * 0x03, the character '8' (0x38) goes out as 0x3B. The password chars are also kept in _mac
	 * for app_send_pssmod.
	 */
	void app_send_pss(char[] uuid, char key){
		char pssbuff[] = new char[8];
		if(_paswd.length()<6) getkey();
		char[] t = _paswd.toCharArray();
		_mac = t;
		// A password shorter than six chars throws while filling pssbuff; the exception is caught
		// here and nothing is sent.
		try {
			pssbuff[0] = (char) 0xEF;
			pssbuff[1] = (char) 0xC4;	
			pssbuff[2] = (char) (t[0]  ^ _cncc);
			pssbuff[3] = (char) (t[1]  ^ _cncc);
			pssbuff[4] = (char) (t[2]  ^ _cncc);
			pssbuff[5] = (char) (t[3]  ^ _cncc);
			pssbuff[6] = (char) (t[4]  ^ _cncc);
			pssbuff[7] = (char) (t[5]  ^ _cncc);
			BluetoothControl.sendCtrl(Hex.char2hex(pssbuff));
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 蓝牙发送重置密码指令
	 */
	void app_send_reset(final String in){
		char resetPaswd[] = new char[12];
		// in must decode to at least six chars; a shorter value throws here, with no catch.
		char t[] = Hex.hex2char(in);
		resetPaswd[0] = (char) 0xEF;
		resetPaswd[1] = (char) 0xCA;	
		resetPaswd[2] = (char) (t[0]  ^ _cncc);
		resetPaswd[3] = (char) (t[1]  ^ _cncc);
		resetPaswd[4] = (char) (t[2]  ^ _cncc);
		resetPaswd[5] = (char) (t[3]  ^ _cncc);
		resetPaswd[6] = (char) (t[4]  ^ _cncc);
		resetPaswd[7] = (char) (t[5]  ^ _cncc);
		resetPaswd[8] = (char) 0xC1;	
		resetPaswd[9] = (char) 0xC2;	
		resetPaswd[10] = (char) 0x01;
		resetPaswd[11] = (char) 0xA1;
		BluetoothControl.sendCtrl(Hex.char2hex(resetPaswd));
	}
	/**
	 * Sends the current password from _mac followed by "999999", both masked with _cncc. If
	 * app_send_pss has not run yet, _mac still holds six zero chars.
	 */
	void app_send_pssmod(char[] uuid){
		char pssbuff[] = new char[14];
		char t[] = new String("999999").toCharArray();
		pssbuff[0] = (char) 0xEE;
		pssbuff[1] = (char) 0xC5;	
		pssbuff[2] = (char) (_mac[0]  ^ _cncc);
		pssbuff[3] = (char) (_mac[1]  ^ _cncc);
		pssbuff[4] = (char) (_mac[2]  ^ _cncc);
		pssbuff[5] = (char) (_mac[3]  ^ _cncc);
		pssbuff[6] = (char) (_mac[4]  ^ _cncc);
		pssbuff[7] = (char) (_mac[5]  ^ _cncc);
		pssbuff[8] = (char) (t[0]  ^ _cncc);
		pssbuff[9] = (char) (t[1]  ^ _cncc);
		pssbuff[10] = (char) (t[2]  ^ _cncc);
		pssbuff[11] = (char) (t[3]  ^ _cncc);
		pssbuff[12] = (char) (t[4]  ^ _cncc);
		pssbuff[13] = (char) (t[5]  ^ _cncc);
		BluetoothControl.sendCtrl(Hex.char2hex(pssbuff));
	}
	void app_send_baud_set(final String baud){
		btmode = 5;
		char t[] = {};
		BluetoothControl.sendCtrl(Hex.char2hex(t) + baud );
	}
	void app_send_baud_get(){
		btmode = 4;
		char t[] = {};
		BluetoothControl.sendCtrl(Hex.char2hex(t));
	}

	@Override
	public synchronized void sendValid() {
		if (btmode < 7 && btmode != 0) {
			if (btmode == 1){
				BluetoothControl.sendCtrl("");
			}
			else if (btmode == 2){
				if(_paswd == null) getkey();
				if (_paswd != null) app_send_pss(Hex.hex2char(_paswd),_cncc);
			}
			else if (btmode == 4) {
				app_send_baud_get();
			}
			else if (btmode == 5) {
				app_send_baud_set(_baud);
			}
			else{
				BluetoothControl.disconnect();
			}
		}
		checkThread();
	}
	/**
	 * Clears the reconnect counter when the handshake reaches stage 7.
	 */
	public void setValid(){
		_recheck = 0;
	}
	@Override
	public boolean isValid() {
		return btmode == 7;
	}
	public boolean isConnect() {
		return btmode != 0;
	}
	/**
	 * On disconnect, drops back to stage 0. On connect, restarts the handshake and counts the
	 * attempt. More than two attempts without reaching stage 7 wipe the stored password. It then
	 * reloads the box type in case the hcode changed.
	 */
	public void setConnect(boolean st) {
		_hbox.setConnect(st);;
		if (!st){
			btmode = 0;
			clear();
			UtilsField.updateBtSt();
		}
		else{
			_paswd = null;
			btmode = 1;
			checkThread();
			sendValid();
			
			if(++_recheck>2){
				UtilsBt.setPaswd("");
				_paswd = "";
			}
			String c  =  DataHelper.getcfg("config.devcfg.hcode", "0000");
			if(!_hcode.equals(c)){
				setHBox(c);
			}
			UtilsField.updateBtSt();
		}
	}
	String buf = "";
	int mlen = 0;
	/**
	 * While the handshake is running, replies build up in buf and are matched against the current
	 * stage. After stage 7, each chunk goes straight to the box.
	 */
	public boolean onRecvice(String rec) {
		boolean msgst = false;
		if(btmode<7){
			buf += rec;
			while(buf.length()>4)
			{
				if(buf.contains("")){
					if(buf.length()>=6){
						msgst = true;
						// The challenge byte sits at hex chars 4 to 6 after the last marker. It
						// becomes _cncc, and then the password frame goes out.
						btmode = 2;
						app_get_cnt_mac(
								Hex.hex2char((buf = buf.substring(buf.lastIndexOf(""))).substring(4, 6)),
								3, null);
						sendValid();
						this.buf ="";
						UtilsField.updateBtSt();
						continue;
					}
				}
				else if(btmode==2){
					if(rec.contains("")){
						msgst = true;
						btmode = 4;
						app_send_baud_get();
						buf = "";
						continue;
					}	
					else if(rec.contains("4552")){
						msgst = true;
						_paswd = null;
						btmode = 1;
						sendValid();
						buf = "";
						continue;
					}
				}
				else if(btmode==4){
					if(buf.contains("")){
						buf = buf.substring(buf.indexOf(""));
						if(buf.length()>=6){
							// If the reported baud code differs from _baud ("34"), it is set.
							// Otherwise the link becomes valid.
							if(!buf.substring(4, 6).equals(_baud)){
								btmode = 5;
								app_send_baud_set(_baud);
							}
							else{
								btmode = 7;
								setValid();
								UtilsField.updateBtSt();
								ActionBleCmdOff.get();
							}
							msgst = true;
							buf = "";
							continue;
						}
					}
				}
				else if(btmode==5){
					if(buf.contains("")){
						msgst = true;
						btmode = 6;
						BluetoothControl.sendCtrl("");
						buf = "";
						continue;
					}	
				}
				//不属于以上情况的，截去前两个字符
				buf = buf.substring(2);
			}
			return msgst;
		}
		else{
			_hbox.onDataRecvice(rec);
		}
		return false;
	}
	public void onMessage(){
		BtMsg req = new BtMsg();
		TreeNode token = new TreeNode();
		if(getResponse(req) && req.trcd != null){
			if(req.type != null && req.type.equals("")){
				app_get_cnt_mac(Hex.hex2char(req.pack.substring(4)),3,null);
				sendValid();
			}
		}
	}
	@Override
	public boolean getResponse(BtMsg rsp){
		boolean il = false;
		int i =0;
		if (buf.length()>=(i+mlen)){
			String msg = buf.substring(i,i+mlen);
			buf = buf.substring(i+mlen);
			il = parseMsg(msg,rsp);
			mlen = 0;
		}
		return il;
	}

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		checkThread();
		_hbox.sendCmd(req);
	}
	@Override
	public void clear(){
		
	}
	 
	/**
	 * Splits the message into a 2-char sequence, a 2-char type (which is also copied to trcd) and
	 * the remaining body. Text under four chars is rejected.
	 */
	public boolean parseMsg(String  txt,BtMsg req){
		boolean b = false;
		if(txt.length()>=4)	{
			if(b = chkRsp(txt)){
				try{
					req.pack  = txt;
					req.type  = (txt.substring(2,4));
					req.trsq  = (txt.substring(0,2));
					req.trcd  = req.type;
					req.msg   = txt.substring(4);
				}
				catch (StringIndexOutOfBoundsException es) {
					es.printStackTrace();
				}
				catch (NumberFormatException es) {
					es.printStackTrace();
				}
			}
		}
		return b;
	}

	
	
	@Override
	public String getCmd(String cmdid, TreeNode cdata) {
		return "";
	}
	
	public boolean chkRsp(String txt){
		return true;
	}
	
	private long _stimer;
	private int _validseq=0;
	@Override
	public void checkThread(){
		runThread();
	}
	/**
	 * Runs only while connected. During the handshake, it resends the validation frame on every
	 * fourth tick. Once the link is valid, it drives the box timer instead. On every second tick,
	 * it also requests the RSSI.
	 */
	private void runThread(){
		_validseq++;
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()){
			if(btmode<7){
				if (_validseq % 4 == 0)			sendValid();
			}else{
				_hbox.onTimer();
			}
			if (_validseq % 2 == 0){
				BluetoothControl.onReadRemoteRssi();
			}
		}
	}
	@Override
	public String getValid() {
		return null;
	}

	@Override
	public void initFrimUpdate(OnBleMsg instance, int id) {
		
	}
	@Override
	public void sendFirmInfo(String firm) {
		
	}

	@Override
	public void sendFirmCheck(String firm) {
		
	}

	@Override
	public void sendFirmUpdate(String firm) {
		
	}

	@Override
	public void sendFirm(String firm) {
		
	}

	@Override
	public int bleShake() {
		return _hbox.bleShake();
	}

	@Override
	public int bleLock() {
		return _hbox.blePKELock();
	}

	@Override
	public int bleUnLock() {
		return _hbox.blePKEUnLock();
	}




}

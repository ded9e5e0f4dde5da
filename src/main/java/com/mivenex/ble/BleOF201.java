package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Wraps every outgoing command in a fixed-size frame with a rolling sequence and a byte-sum
 * checksum, optionally AES-encrypted. It reassembles incoming frames from the hex stream and
 * matches each reply to the single pending CmdRequest in _req. Password validation moves btmode
 * from connected to validated.
 */
public class BleOF201 extends IBleCmd {
	
	/**
	 * Selects encrypted frames. Flag 11 uses the connection mask as the key, flag 12 uses btrand
	 * once validated, and flag 00 means plain.
	 */
	public static boolean btencode = true;
	
	/**
	 * gsSequence is shared by every instance and every frame builder. It counts 1..255 and then
	 * wraps to 0.
	 */
	static int gsi,gsSequence;
	/**
	 * getCmd appends this twice to the payload and cuts the result to 30 hex characters, so any
	 * payload shorter than 15 bytes is zero-padded.
	 */
	final String gsFill = "00000000000000000000000000000000";//32H 16
	
	private Lock _cmdlock = new ReentrantLock(); 
	private Lock _seqlock = new ReentrantLock();
	/**
	 * Time before which, plus 100 ms, getCmd(String,TreeNode) refuses any 303-prefixed command
	 * with "-". getCmdMake sets it and caps it at 2 s ahead.
	 */
	static long _tcmdlock;
	
	
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	/**
	 * Link state: 0 after disconnect, 1 after connect, 2 after clearPaswd, 3 after the device
	 * answers validation (type 33). Only 3 counts as valid, and only 3 lets sendCmd transmit.
	 */
	static int btmode = 0;
	
	static String btfirm = ""; 
	/**
	 * Session key taken from the type 33 reply as sequence plus payload. With a 40-character frame
	 * that is 2 + 30 = 32 hex characters, the length runThread checks for.
	 */
	static String btrand = "";
	static String enbtfirm = ""; 
	static String enbtrand = ""; 
	
    //接收报文长度
    int mlen= 0;
    /**
     * Unconsumed received hex. onRecvice appends to it and getResponse slices frames off its
     * front.
     */
    String buf;
    
    /**
     * Password requested by 303330. It is saved to UtilsBt only when the device acknowledges with
     * type 30.
     */
    String _setpaswd;
    char _spaswd;
    /**
     * Last frame sent by sendCmd, resent once by runThread if no reply arrives within 1100 ms.
     */
    String _lscmd = "";
	/**
	 * Send time of the pending request. runThread measures the retry delay from it.
	 */
	long _stime;
	int _retry = 0;
	/**
	 * Absolute deadline, five seconds after sending. Past it runThread fails the request with
	 * EC0177.
	 */
	long _thtime;
	/**
	 * Password produced by setkeyDef. clearPaswd compares _paswd with it to decide between a
	 * device reset and a local reset.
	 */
	String _defpaswd = "";
	/**
	 * Validation password: a two-character mode prefix followed by mode-specific key material. An
	 * empty value makes sendValid ask the user.
	 */
	String _paswd = "";
	String _uuid = "";
	static String btrandkey = "";
	int _init;
	/**
	 * Set to 1 while the password dialog is pending, so repeated sendValid ticks open only one
	 * dialog. Both dialog buttons reset it.
	 */
	int _clrlock = 0; 
	/**
	 * The one outstanding request. Reply handlers complete it and set it to null; runThread
	 * retries it or times it out.
	 */
	CmdRequest _req,_qreq = new CmdRequest();
	
	/**
	 * Taken with tryLock in sendValid, so a validation already in progress makes the next tick
	 * skip instead of blocking. clear also takes it.
	 */
	private Lock _lock = new ReentrantLock();
	/**
	 * Tick counter for runThread. Its remainders modulo 2, 4 and 8 pace RSSI reads, validation and
	 * distance reports.
	 */
	private int _validseq = 0;
	private long _stimer;
	
	/**
	 * Rebuilds _paswd from the "mode" entry of the BLE config. Mode 01 gives "01" plus the stored
	 * BLE password. Mode 02 gives "02" plus the first 28 hex characters (14 bytes) of the terminal
	 * key, or of the default password when no key exists. Mode 03 gives "03", the first 14
	 * password characters and the client MAC. Any other mode, or an empty BLE password, leaves
	 * _paswd as it was.
	 */
	int getkey() {
		String key = UtilsField.btkey(UtilsField.tid());
		if(key.isEmpty()) {
			key = "02" + UtilsBt.getPaswd("000000");
		}
		_uuid = UtilsUUID.getClientBtMac();
		String mode = BluetoothControl.bleCfg().get("mode");
		if(mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "01"+UtilsBt.getBlePaswd();
			if(_paswd.equals("01")) {
				_paswd = "";
			}
		}else if(mode.equals("02")) {
			_paswd = "02"+key.substring(0, 28);//14byte
		}else if(mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "03"+UtilsBt.getBlePaswd().substring(0, 14)+UtilsUUID.getClientBtMac();
		}
		return 0;
	}
	
	/**
	 * Sets _paswd to the default for the current mode and records it in _defpaswd. Only mode 02
	 * with a terminal key yields a non-empty default; modes 01 and 03 clear it.
	 */
	boolean setkeyDef() {
		String key = UtilsField.btkey(UtilsField.tid());
		String mode = BluetoothControl.bleCfg().get("mode");
		if(mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "";
		}else if(mode.equals("02") && !key.isEmpty()) {
			_paswd = "02" + UtilsBt.getPaswd("000000");
			if(_paswd.equals("02")) {
				_paswd = "";
			}
		}else if(mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "";
		}
		_defpaswd = _paswd;
		return true;
	}
	
	/**
	 * Runs right after validation succeeds. If the device was opened with the default mode-02
	 * password and getkey now yields a different key, command 30 pushes that key to the device.
	 * Returns false only when _paswd is null.
	 */
	boolean checkPaswd() {
		if (_paswd == null) {
			return false;
		}
		if(_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
			getkey();
			if(!_paswd.equals("02" + UtilsBt.getPaswd("000000"))) {
				BluetoothControl.sendCfg(getCmd("30",_paswd, btencode));
			}
		}
		
		return true;
	}
	
	@Override
	public void sendValid() {
		if (btmode >= 3 || btmode == MODE_UNKNOWN||!_lock.tryLock()) {
			return;
		} 
		if (_paswd == null||_paswd.isEmpty()) {
			getkey();
		}
		if(_paswd != null && !_paswd.isEmpty()) {
			BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
		} else if (_clrlock == 0) {
			_clrlock =1;
			sendGetPaswd();
		}
		_lock.unlock();
	}
	
	/**
	 * Shows a modal password prompt on the UI thread of the top activity. Cancel disconnects and
	 * wipes the stored password. Connect accepts four or more characters, rebuilds _paswd through
	 * getkey and resends validation; shorter input only shows an error, so the next sendValid tick
	 * can prompt again.
	 */
	public void sendGetPaswd() {
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText inputServer = new EditText(ConfigActivity.topActivity());
				inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
				builder.setTitle("密码错误,请重新输入连接密码").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BluetoothControl.disconnect();
								UtilsBt.setPaswd("");
								_paswd = "";
								_clrlock = 0;
							}
						});
				builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = inputServer.getText().toString();
						if(s.length()< 4) {
							UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
						}else {
							UtilsBt.setPaswd(s);
							getkey();
							BluetoothControl.sendCfg(getCmd("33",_paswd,btencode));
						}
						_clrlock=0;
					}
				});
				builder.setCancelable(false);
				builder.show();
				}
		});
		
	}
	
	@Override
	public void setConnect(boolean st) {
		if(!st) {
			btmode = 0;
			clear();
			UtilsField.updateBtSt();
		}else{
			btmode = 1;
			checkThread();
			getkey();
			UtilsField.updateBtSt();
		}
	}
	
	public BleOF201(){
		
	}


	/**
	 * Builds a 40-hex-character frame. Example: payload "0300" is padded to 30 characters, and
	 * "FF" + flag + cmd + sequence + data gives 38 characters; two checksum characters make 40,
	 * the length onRecvice expects. The checksum is the byte sum modulo 256 of the plaintext
	 * header and body, even when the body is then encrypted.
	 */
	public String getCmd(String cmd,String sdata,boolean btencode){
		
		UtilsField.btkey(null);
		// Advancing the shared counter first means each frame, including retries built anew,
		// carries a fresh sequence.
		if(++ gsSequence > 255)
		{
			gsSequence = 0; 
		}
		
		String data = sdata+gsFill+gsFill;
		data = data.substring(0,30);
		
		// sendCmd empties _seq before calling getCmd, so only the first frame built for a request
		// records its sequence. Replies of types 11, 14, 35 and others are matched against it.
		if(_req != null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}
		String s = String.format("FF%s%s%02X%s",btencode?(btmode<3?"11":"12"):"00",cmd,gsSequence,data);
		char hs[] = Hex.hex2char(s);
		int crc = 0;
		for(char a:hs){
			crc+=a;//+unsigned char
		}
		crc = crc%256;
		
		
		if(btencode){
			// Sequence plus data is exactly 32 hex characters (16 bytes), one AES block. parseMsg
			// demands the same multiple of 32 when decrypting.
			s = String.format("%02X%s",gsSequence,data);
			String ecd = btmode<3?BluetoothControl.getMask():btrand;
			// The key is stored just before encrypting, as parseMsg does before decrypting. Any
			// change here must keep the mask for modes below 3 and btrand afterwards on both
			// sides.
			SpUtil.getInstance().setBtKey(ecd);
			data =AESEbcHelper.encrypt(s);
			data = btmode<3?String.format("FF11%s%s",cmd,data):String.format("FF12%s%s",cmd,data);
		}else{
			data = String.format("FF00%s%02X%s",cmd,gsSequence,data);
		}
		
		data = String.format("%s%02X",data,crc); 
		return data;
	}
	
	/**
	 * Variant with flag 66 whose payload comes from the terminal id followed by "1234567". Its AES
	 * key is the first 32 hex characters of the id repeated three times. The checksum again covers
	 * the plaintext frame.
	 */
	public String getCmdRs(String cmd,String sdata,boolean btencode){
		
		UtilsField.btkey(null);
		if(++ gsSequence > 255)
		{
			gsSequence = 0; 
		}
		
		String data = Hex.encodeHexStr((UtilsField.tid()+"1234567").getBytes()) + "0000000000000000000000000000";
		data = data.substring(0,30);
		
		if(_req != null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}
		String s = String.format("FF66%s%02X%s",cmd,gsSequence,data);
		char hs[] = Hex.hex2char(s);
		int crc = 0;
		for(char a:hs){
			crc+=a;//+unsigned char
		}
		crc = crc%256;
		
		
		s = String.format("%02X%s",gsSequence,data);
		String key =  UtilsField.tid()+UtilsField.tid()+UtilsField.tid();
		key = Hex.bytesToHex(key.getBytes()).substring(0, 32);
		SpUtil.getInstance().setBtKey(key);
		data =AESEbcHelper.encrypt(s);
		data = String.format("FF66%s%s",cmd,data);
		
		data = String.format("%s%02X",data,crc); 
		return data;
	}
	
	public boolean chkRsp(String s) {
		return true;
	}
	
	/**
	 * Reports the iBeacon distance value as one byte in an unencrypted command 34. runThread sends
	 * it periodically once validated.
	 */
	public String cmdTimer()
	{
		int used = UtilsApp.gsIbeacon().getDis();
		return getCmd("34", String.format("%02X", used),false);
	}
	
	public String cmdValid()
	{
		return getCmd("33", _paswd,btencode);
	}
	
	public String cmdBeacon(String s)
	{
		return getCmd("39",s,btencode);
	}
	
	/**
	 * Appends two bytes to the start pattern: a run time from config 303413 (decimal, defaulting
	 * to and replacing 00 by 1E) and config 303410. Example: 303413 = "45" and 303410 = "3" give
	 * "2D03", and "020000" + "2D03" is 10 characters. A parse failure keeps whatever was built so
	 * far.
	 */
	public String cmdStart(String cmd)
	{
		TreeNode dev = UtilsField.curdev();
		
		String s = "1E";
		try {
			if(dev!= null){
				s = DataHelper.getcfg("config.devcfg.303413");
				s = String.format("%02X", Integer.parseInt(s));
			}
			
			if(s.equals("00")){
				s = "1E";
			}
			
			s += String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		}
		catch(Exception e){
			
		}
		
		return getCmdMake("1A",cmd+s, "303120",50,btencode);
	}
	
	@Override
	public void initFrimUpdate(OnBleMsg m, int retrys) {
	}
	@Override
	public void sendFirm(String data) {
	}
	
	@Override
	public void sendFirmInfo(String data) {
	}
	@Override
	public void sendFirmCheck(String data) {	
	}
	@Override
	public void sendFirmUpdate(String data) {	
	}
	
	/**
	 * Appends incoming hex and, when not already inside a frame, drops one byte at a time until
	 * the buffer starts with FF and a known flag (00, 01, 02, 11 or 12). The drop loop only runs
	 * while at least six characters are present. Returns true once a full 40-character frame was
	 * handed to onMessage.
	 */
	@Override
	public boolean onRecvice(String str){
		//收到
		if(mlen > 0 && buf.length() >= 4 && buf.substring(0, 2).equals("FF") && (
				buf.substring(2, 4).equals("00")||
				buf.substring(2, 4).equals("01")||
				buf.substring(2, 4).equals("02")||
				buf.substring(2, 4).equals("11")||
				buf.substring(2, 4).equals("12")
		)){
			
			buf = buf + str;
		}else{
			buf = buf + str;
			while(buf.length() >= 6 && (
					!buf.substring(0, 2).equals("FF") || 
					(
							!buf.substring(2, 4).equals("00")&&
							!buf.substring(2, 4).equals("01")&&
							!buf.substring(2, 4).equals("02")&&
							!buf.substring(2, 4).equals("11")&&
							!buf.substring(2, 4).equals("12")
							)
					)){
				buf = buf.substring(2);
			}
			if(buf.length()>=2){
				mlen = 40;
			}
		}
		
		if(mlen > 0 && buf.length() >= mlen){
			onMessage();
			return true;
		}
		return false;
	}
	
	/**
	 * Merges a status reply into a copy of the current device's "lloc" node and forwards it. Each
	 * field equal to all FF is treated as absent. Temperature is offset by 40, so 0x50 becomes 40.
	 * A message long enough to pass the length check but too short for a later field, or a mileage
	 * above 0x7FFFFFFF, throws inside the try; the exception is caught and no status is sent.
	 */
	public void parserStatus(BtMsg m){
		TreeNode dev = UtilsField.curdev();
		TreeNode nd = new TreeNode();
		char hs[] = Hex.hex2char(m.msg);
		
		if(dev != null && m.msg.length() >= 10){
			nd.copy(dev.node("lloc"));
			
			try{
				char v = 0x00;
				String ol = nd.get("gsmol");
				String st = nd.get("gsmst");
				String gpsOl = nd.get("gpsol");
				v = hs[0];
				// Reorders the first status bytes: bytes 1–3, then byte 5, then byte 4. The result
				// is 10 characters, and the last 6 characters of the stored vst complete the
				// 16-character value.
				String vst = m.msg.substring(2, 8)+m.msg.substring(10, 12)+m.msg.substring(8, 10);
				String board = nd.get("vst");
				if(board.length() != 16 || board.equals("0000000000000000")) {
					board = "0000001000000000";
				}
				board = board.substring(10);
				nd.set("vst", vst+board);
				UtilsField.parseVstStatus(nd);
				// gsmol, gpsol and gsmst are read before parseVstStatus and written back after, so
				// the stored values win over whatever that call sets.
				nd.set("gsmol", ol);
				nd.set("gpsol",gpsOl);
				nd.set("gsmst",st);
				
				if(!m.msg.substring(12,14).equals("FF")){
					nd.set("volt", ""+(Integer.parseInt(m.msg.substring(12,14), 16)));
					nd.set("fmvolt", UtilsField.getStVoltStr(nd));
				}
				if(!m.msg.substring(14,16).equals("FF")){
					nd.set("speed", ""+(Integer.parseInt(m.msg.substring(14,16), 16)));
				}
				if(!m.msg.substring(16,18).equals("FF")){
					nd.set("fuel", ""+Integer.parseInt(m.msg.substring(16,18), 16));
				}
				if(!m.msg.substring(18,26).equals("FFFFFFFF")){
					nd.set("mileage", ""+(Integer.parseInt(m.msg.substring(18,26), 16)));
				}
				if(!m.msg.substring(26,28).equals("FF")){
					nd.set("temp", ""+(Integer.parseInt(m.msg.substring(26,28), 16)-40));
					nd.set("fmtmp", UtilsField.getStTempStr(nd));
				}
				
				nd.set("tid",UtilsField.tid());
				UtilsField.parseVstStatus(nd);
				SendTcpStatus.onStatusBt(nd);
				
			}catch(NullPointerException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Consumes one frame and dispatches by type. Types 30, 38, 39 and 10 complete the pending
	 * request without a sequence check. Types 11 and 14 require the echoed sequence to match. Type
	 * 35 accepts either a request with no sequence or a matching one. Completion notifies _hbs,
	 * marks the request "suc", sends return code 000000 to its slot and clears _req, all under
	 * _cmdlock.
	 */
	public void onMessage()
	{
		BtMsg m = new BtMsg();
		TreeNode nd = new TreeNode();
		// Copied before any lock is taken. Branches that test cmd act on this snapshot even if
		// sendCmd replaces _req meanwhile.
		CmdRequest cmd = _req;
		
		if(!getResponse(m) || m.trcd == null || m.type == null) return;
		
		if(m.type.equals("69")){
			parserStatus(m);
		}else if(m.type.equals("33"))//取随机数的返回
		{
			// Storing the key and switching to mode 3 before checkPaswd makes any password-change
			// frame it sends use flag 12 with the new session key.
			btrand = m.trsq+m.msg;
			btmode = 3;
			UtilsField.updateBtSt();
			checkPaswd();
		}else if(m.type.equals("30"))
		{
			if(_setpaswd != null){
				UtilsBt.setPaswd(_setpaswd);
			}
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if(cmd != null)
			{
				if(cmd._hbs!= null){
					cmd._hbs.sendEmptyMessage(0);
				}
				cmd._bleparm ="suc";
				
				nd.clear();
				UtilsField.setRetCode(nd, "000000");
				CmdHelper.sendMessage(cmd._slot, 0, nd);
				_req = null;
			}
			_cmdlock.unlock();
		}else if(m.type.equals("38"))
		{
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if(cmd != null)
			{
				if(cmd._trcd.equals("303331")){
					//上锁开锁1分钟不发心跳包
					MyApplication.getInstance().setBtIdle(System.currentTimeMillis()+60*1000);
				}
				if(cmd._hbs!= null){
					cmd._hbs.sendEmptyMessage(0);
				}
				cmd._bleparm ="suc";
				
				nd.clear();
				UtilsField.setRetCode(nd, "000000");
				CmdHelper.sendMessage(cmd._slot, 0, nd);
				_req = null;
			}
			_cmdlock.unlock();
		}else if(m.type.equals("39"))
		{
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			BLESend._tmunlock = System.currentTimeMillis();
			BLESend._tmlock = System.currentTimeMillis();
			if(cmd != null)
			{

				if(cmd._hbs!= null){
					cmd._hbs.sendEmptyMessage(0);
				}
				cmd._bleparm ="suc";
				
				nd.clear();
				UtilsField.setRetCode(nd, "000000");
				CmdHelper.sendMessage(cmd._slot, 0, nd);
				
				_req = null;
			}
			_cmdlock.unlock();
		}else if(m.type.equals("10"))
		{
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if(cmd != null)
			{
				
				nd.clear();
				MediaUtil.onCommand(cmd._trcd);
				UtilsField.setRetCode(nd, "000000");
				if(cmd._trcd.equals("303320")) {
					// Payload characters 4..12 (bytes 2–5) become flag1. A later 303320 request
					// with operator "1" sends that value back.
					if(m.msg.length() >=4+8){
						nd.set("flag1", m.msg.substring(4,4+8));
						Log.i("lzh", "FF0010-"+m.msg.substring(4,4+8));
					}
				}
				CmdHelper.sendMessage(cmd._slot, 0, nd);
				_req = null;
				UtilsDialog.hideWaiting();
			}
			_cmdlock.unlock();
		}
		else if(m.type.equals("11"))
		{
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if(cmd != null && cmd._seq.equals(m.trsq))
			{
				if(cmd._hbs!= null){
					cmd._hbs.sendEmptyMessage(0);
				}
				cmd._bleparm ="suc";
				
				nd.clear();
				MediaUtil.onCommand(cmd._trcd);
				UtilsField.setRetCode(nd, "000000");
				CmdHelper.sendMessage(cmd._slot, 0, nd);
				_req = null;
				UtilsDialog.hideWaiting();
			}
			_cmdlock.unlock();
		}else if(m.type.equals("14")){
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			BLESend._tmunlock = System.currentTimeMillis();
			BLESend._tmlock = System.currentTimeMillis();
			if(cmd != null && cmd._seq.equals(m.trsq))
			{
				if(cmd._hbs!= null){
					cmd._hbs.sendEmptyMessage(0);
				}
				if(cmd._trcd.equals("303437")) {
					DataHelper.setcfg("config.setting.rev2",cmd._keys.get("303437"));
				}
				if(cmd._trcd.equals("303409")) {
					DataHelper.setcfg("config.setting.rev3",cmd._keys.get("303409"));
				}
				cmd._bleparm ="suc";
				cmd._bleparm ="suc";
				
				nd.clear();
				MediaUtil.onCommand(cmd._trcd);
				UtilsField.setRetCode(nd, "000000");
				CmdHelper.sendMessage(cmd._slot, 0, nd);
				_req = null;
				UtilsDialog.hideWaiting();
			}
			_cmdlock.unlock();
		}else if(m.type.equals("35"))
		{
			_cmdlock.lock();
			if(cmd != null)
			{				
				//无流水号
				if(cmd._seq  == null && m.trcd.equals("35"))
				{
					if(cmd._hbs!= null){
						cmd._hbs.sendEmptyMessage(0);
					}
					cmd._bleparm ="suc";
					
					nd.clear();
					UtilsField.setRetCode(nd, "000000");
					CmdHelper.sendMessage(cmd._slot, 0, nd);
					_req = null;
					UtilsDialog.hideWaiting();

				}//需要响应流水号
				else if(cmd._seq.equals(m.trsq))
				{
					if(cmd._hbs!= null){
						cmd._hbs.sendEmptyMessage(0);
					}
					cmd._bleparm ="suc";
					
					nd.clear();
					UtilsField.setRetCode(nd, "000000");
					CmdHelper.sendMessage(cmd._slot, 0, nd);
					_req = null;
					UtilsDialog.hideWaiting();
				}else
				{
					UtilsDialog.hideWaiting();
				}
			}
			_cmdlock.unlock();
		}else 
		{
			_cmdlock.lock();
			if(_req != null)
			{
				_seqlock.lock();
				if(_req._seq  != null && m.trcd.equals("12"))
				{
					if(_req._hbs!= null){
						_req._hbs.sendEmptyMessage(0);
					}
					_req._bleparm = "suc";
					
					nd.clear();
					MediaUtil.onCommand(_req._trcd);
					UtilsField.setRetCode(nd, "000000");
					CmdHelper.sendMessage(_req._slot, 0, nd);
					_req = null;
					UtilsDialog.hideWaiting();

				}
				else if(_req._seq.equals(m.trsq))
				{
					if(_req._hbs!= null){
						_req._hbs.sendEmptyMessage(0);
					}
					_req._bleparm = "suc";
					
					nd.clear();
					MediaUtil.onCommand(_req._trcd);
					UtilsField.setRetCode(nd, "000000");
					CmdHelper.sendMessage(_req._slot, 0, nd);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				_seqlock.unlock();
			}
			_cmdlock.unlock();
			
		}
	}

	/**
	 * Appends four one-byte timing fields to the pattern: key time, power delay, acc and power
	 * off. Each falls back to a default when its config is 0, and the key time defaults to d. An
	 * 8-character pattern first gets "00", so it occupies 10 characters like the start patterns.
	 * The third argument chooses which key time config applies.
	 */
	public String getCmdMake(String c,String sdata,String s,int d,boolean encode)
	{
		String data;
		int powdey = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
		int powoff = DataHelper.getcfgInt("config.devcfg.key_powoff", 0);
		int keytime = DataHelper.getcfgInt("config.devcfg.key_"+s, 0);
		int acc = DataHelper.getcfgInt("config.devcfg.key_303000", 0);
		long t = System.currentTimeMillis();
		if(keytime == 0) {
			keytime = d;
		}
		if(acc == 0) {
			acc = 5;
		}
		if(powdey == 0) {
			powdey = 10;
		}
		if(powoff == 0) {
			powoff = 10;
		}
		if(sdata.length()==8)
		{
			data = sdata+"00"+String.format("%02X%02X%02X%02X", keytime,powdey,acc,powoff);
		}else
		{
			data = sdata+String.format("%02X%02X%02X%02X", keytime,powdey,acc,powoff);
		}
		// Sets the 303 refusal window. Example: key time 30, power delay 10, acc 5 and power off
		// 10 give 55 × 100 = 5500 ms, capped to 2000. A key time of 200 uses (200 − 128) × 2 × 100
		// = 14400 ms, also capped.
		if(keytime > 128) {
			_tcmdlock = t + (keytime-128)*2*100;
		}else
			_tcmdlock = t + (keytime+powdey+powoff+acc)*100;
		if(_tcmdlock > (t + 2*1000)) {
			_tcmdlock = t + 2*1000;
		}
		
		if(c.equals("39"))
		{
			return getCmd("39", data,btencode);
		}else
		{
			
			return getCmd(c, data,btencode);
		}
	}
	
	@Override
	public String getCmd(String cmd,TreeNode node)
	{
		long t = System.currentTimeMillis();
		if(cmd.startsWith("303") && t - _tcmdlock < 100)
		{
			return "-";
		}
		
		if(cmd.equals("303130"))
		{
			return getCmdMake("12","08000000",cmd,30,btencode);
		}else if(cmd.equals("303143"))
		{
			return getCmdMake("12","20000000",cmd,30,btencode);
		}else if(cmd.equals("303144"))
		{
			return getCmdMake("12","00200000",cmd,30,btencode);
		}else if(cmd.equals("303131"))
		{
			return getCmdMake("12","00080000",cmd,30,btencode);
		}
		else if(cmd.equals("303124"))//小灯
		{
			return getCmdMake("12","00002000","303125", 50,btencode);
		}else if(cmd.equals("303125"))//大灯
		{
			return getCmdMake("12","00020000","303125",50,btencode);
		}else if(cmd.equals("303126"))//大灯小灯
		{
			return getCmdMake("12","00030000","303125",50,btencode);
		}else if(cmd.equals("303127"))//大灯小灯喇叭
		{
			return getCmdMake("12","00070000","303125",50,btencode);
		}else if(cmd.equals("303120"))
		{
			return cmdStart("020000");
		}else if(cmd.equals("303121"))
		{
			return cmdStart("030000");
		}else if(cmd.equals("303122"))
		{
			return cmdStart("070000");
		}else if(cmd.equals("303101"))//锁车
		{
			return getCmdMake("12","00000100",cmd,30,btencode);
		}else if(cmd.equals("303103"))//开门
		{
			return getCmdMake("12","00004000",cmd,5,btencode);
		}else if(cmd.equals("303110"))//开车锁
		{
			if(node.get("mode").equals("1")) {
				//软件开车门状态下。使用车门来控制开车锁
				return getCmdMake("12","00800000","303110", 5, btencode);
			}else if(DataHelper.getcfg("config.setting.rev1","0").equals("1")) {
				return getCmdMake("12","00050000","303132", 50, btencode);
			}else {
				return getCmdMake("12","00010000","303110", 5, btencode);
			}
		}else if(cmd.equals("303111"))//开车锁
		{
			return getCmdMake("12","00050000","303132", 50, btencode);
		}
		else if(cmd.equals("303112"))//开车锁
		{
			if(DataHelper.getcfg("config.setting.rev1","0").equals("1")){
				return getCmdMake("39","00050000","303132", 50, btencode);
			}else {
				return getCmdMake("39","00010000","303110", 5, btencode);
			}
		}else if(cmd.equals("303113"))//开车锁
		{
			if(DataHelper.getcfg("config.setting.rev1","0").equals("1")){
				return getCmdMake("39","00050000","303132", 50, btencode);
			}else {
				return getCmdMake("39","00010000","303110", 5, btencode);
			}
		}else if(cmd.equals("303117"))//锁车
		{
			return getCmdMake("39","01000000","303115", 5, btencode);
		}else if(cmd.equals("303118"))//关车门
		{
			return getCmdMake("39","01000000","303115", 5, btencode);
		}
		else if(cmd.equals("303115"))//关车门
		{
			if(node.get("mode").equals("1")) {
				//软件开车门状态下。使用车门来控制开车锁
				return getCmdMake("12","80000000","303115", 5, btencode);
			}else {
				return getCmdMake("12","01000000","303115", 5, btencode);
			}
			
		}else if(cmd.equals("303116"))//行李箱
		{
			return  getCmdMake("12","05000000","303133",50, btencode);
		}else if(cmd.equals("303132"))//行李箱
		{
			return  getCmdMake("12","00040000","303132",50, btencode);
		}
		else if(cmd.equals("303133"))//行李箱
		{
			return  getCmdMake("12","04000000","303133",50, btencode);
		}
		else if(cmd.equals("303330"))//连接密码
		{
			 String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
			 _setpaswd = node.get("paswd");
			// Payload is the configured mode, the first 14 characters of the new password and the
			// client MAC. _setpaswd is kept so the type 30 reply can persist it.
			return  getCmd("30", mode+_setpaswd.substring(0,14)+UtilsUUID.getClientBtMac(), btencode);
		}else if(cmd.equals("303331"))
		{
			// Slot index as two decimal digits after 01, then the first 6 hex characters (3 bytes)
			// of the name padded with "000000", then 14 password characters.
			String idx = "01"+String.format("%02d", node.getInt("idx"));
			String mac = idx + Hex.bytesToHexString((node.get("pname")+"000000").getBytes()).substring(0,6);
			String s = mac+node.get("paswd").substring(0,14);
			return  getCmd("38", s, btencode);
		}else if(cmd.equals("303332"))//添加id
		{
			return  getCmd("38", "02"+String.format("%02d", node.getInt("idx")), btencode);
		}else if(cmd.equals("303333"))
		{
			return  getCmd("38", "0300", btencode);
		}else if(cmd.equals("303339"))
		{
			return  getCmdRs("38", "0400", btencode);
		}else if(cmd.equals("303409"))//修改手机号
		{
			return  getCmd("14", "1003"+node.get("operator"), btencode);
		}else if(cmd.equals("303437"))//修改硬件版本号
		{
			return  getCmd("14", "1004"+String.format("%02X", node.getInt("303437")), btencode);
		}else if(cmd.equals("303419"))//手机模式
		{
			return  getCmd("14", "1005"+String.format("%02X", node.getInt("303419")), btencode);
		}else if(cmd.equals("303320"))//开启信息
		{
			// Operator "1" writes flag1 with an encrypted command 11; otherwise an unencrypted
			// command 10 reads it, and its reply fills flag1 in onMessage.
			return  node.get("operator").equals("1")?getCmd("11", "0006"+node.get("flag1"), btencode):getCmd("10", "000600", false);
		}else if(cmd.equals("303420"))
		{
			return  node.get("303420").equals("1")?getCmd("11", "090108", btencode):getCmd("11", "090100", btencode);
		}else if(cmd.equals("303413"))
		{
			if(_req._hb!= null){
				_req._hb.sendEmptyMessage(0);
				_req = null;
			}
			return "tcp";
		}
		
		return "";
	}
	
	@Override
	public void sendCmd(CmdRequest cmd)
	{
		checkThread();
		if(btmode == 3 && BluetoothControl.isConnected())
		{
			_cmdlock.lock();
			try {
			_req = cmd;
			cmd._seq = "";
			String s = getCmd(cmd._trcd,cmd._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 5*1000;
			_retry  = 0;
			if(s.equals("-"))
			{
				TreeNode nd = new TreeNode();
				nd.clear();
				
				UtilsField.setRetCode(nd, "EC0100");
				
				CmdHelper.sendMessage(cmd._slot, 0, nd);
			}else if(s.isEmpty())
			{
				TreeNode nd = new TreeNode();
				nd.clear();
				
				UtilsField.setRetCode(nd, "EC0179");
				
				CmdHelper.sendMessage(cmd._slot, 0, nd);
			}else if(s.equals("tcp")) {
			}else
			{
				_lscmd = s;
				BluetoothControl.sendCfg(s);
			}
			
			} finally {
				_cmdlock.unlock();
			}
		}else
		{
			if(cmd._hb!= null){
				cmd._hb.sendEmptyMessage(0);
			}
			_req = null;
		}
	}
	
	/**
	 * Fills r from one frame: type at characters 4..6, sequence at 6..8 and payload up to the
	 * checksum. Flag 11 is decrypted with the connection mask and flag 12 with btrand; the
	 * encrypted part must be a multiple of 32 characters. Returns true even after a caught
	 * substring error, and onMessage then drops the message through its null checks.
	 */
	public boolean parseMsg(String msg,BtMsg r)
	{
		String e;
		if(msg.length() < 6)
			return false;
		
		//清除密码
		if(msg.length() >=20){
			// These two repeated-byte frames are consumed as password-clear requests and produce
			// no message.
			if(msg.startsWith("FF010101010101010101")){
				clearPaswd();
				return false;
			}
			if(msg.startsWith("FF020202020202020202")){
				clearPaswd();
				return false;
			}
		}
		
		if(!chkRsp(msg))
			return false;
		
		try{
			r.pack = msg;
			if(btencode){//解密数据
				e = msg.substring(2, 4);
				if(e.equals("11"))
				{
					String emsg = msg.substring(6, msg.length()-2);
					if(emsg.length()%32 != 0)
						return false;
					String ecd = BluetoothControl.getMask();
					SpUtil.getInstance().setBtKey(ecd);
					String dmsg = AESEbcHelper.decrypt(emsg);
					msg = msg.substring(0, 6) + dmsg+ msg.substring(msg.length()-2);
					
				}else if(e.equals("12"))
				{
					String emsg = msg.substring(6, msg.length()-2);
					if(emsg.length()%32 != 0)
						return false;
					SpUtil.getInstance().setBtKey(btrand);
					String dmsg = AESEbcHelper.decrypt(emsg);
					msg = msg.substring(0, 6) + dmsg+ msg.substring(msg.length()-2);
					
				}
			}
			
			r.type = msg.substring(4, 6);
			r.trsq = msg.substring(6, 8);
			r.msg = msg.substring(8, msg.length() - 2);
			r.trcd = r.type;
		}
		catch(StringIndexOutOfBoundsException ie)
		{
			ie.printStackTrace();
		}
		catch(NumberFormatException ie)
		{
			ie.printStackTrace();
		}
		
		return true;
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
		return 0;
	}
	/**
	 * If the default password is active, asks the device itself to reset with the flag 66 command.
	 * Otherwise it resets the stored password to "000000", rebuilds the default and drops to mode
	 * 2. Mode 2 is below 3, so sendValid will validate again.
	 */
	public void clearPaswd() {
		if(!_defpaswd.isEmpty()) {
			if(_defpaswd.equals(_paswd)){
				BluetoothControl.sendCfg(getCmdRs("38", "0400", BleOF201.btencode));
				return;
			}
		}
		UtilsBt.setPaswd("000000"); 
		setkeyDef();
		btmode = MODE_SET_RAND;//2
	}
	@Override
	public boolean getResponse(BtMsg r)
	{
		// Slices exactly mlen characters and resets mlen to 0, so the next onRecvice searches for
		// a new header in the remainder.
		if(buf.length() >= mlen)
		{
			String msg = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(msg,r);
		}
		
		return false;
	}

	private void sendDis() {
		long close;
		// Distance reports go out only in the validated state.
		if(btmode == 3) {
			close = System.currentTimeMillis();
			BluetoothControl.sendCfg(cmdTimer());
		}
	}
	
	private Timer _timer;
	@Override
	public void clear() {
		_lock.lock();
		if(_timer != null){
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	@Override
	public boolean isValid() {
		return btmode == 3;
	}
	public boolean isConnect() {
		return btmode != 0;
	}
	
	@Override
	public String getValid() {
		return cmdValid();
	}
	@Override
	public void checkThread() {
		runThread();
	}
	/**
	 * One maintenance tick, synchronized so ticks never overlap. Validated links with a
	 * 32-character key report distance every 8th tick; other links attempt validation every 4th
	 * tick. RSSI is read every 2nd tick.
	 */
	private synchronized void runThread() {
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()) {
			int tmseq = ++_validseq;
			if(btmode >=3 && btrand.length() == 32) {
				if((tmseq % 8) == 0) {
					sendDis();
				}
			}else {
				if((tmseq % 4) == 0) {
					sendValid();
				}
			}
			if((tmseq % 2) == 0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		try{
			if(_req != null)
			{
				// A pending request is resent once after 1100 ms. Because _retry is then 1, later
				// ticks fall through to the timeout checks. After the five-second deadline the
				// request fails with EC0177; past its own expiry it is dropped without a response.
				if(_stimer - _stime > 1100 && _retry==0)
				{
					_retry ++;
					if(!_lscmd.isEmpty()){
						LogManager.i("lzh send retry", _lscmd);
						BluetoothControl.sendCfg(_lscmd);
					}
				}else if(_stimer > _thtime)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot,_req._mode, "EC0177");
					_req = null;
				}else if(_stimer > _req._expire - 3)
				{
					UtilsDialog.hideWaiting();
					_req = null;
				}
			}
		}catch(Exception e){
			UtilsDialog.hideWaiting();
		}
	}
}

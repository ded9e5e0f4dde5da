/*
 * Runs a Bluetooth link to a device: a handshake state machine in the shared btmode, framing of
 * outgoing hex commands, reassembly and parsing of incoming hex frames, and timeout tracking for
 * one pending request. On connect, setConnect starts at MODE_GET_RAND and sendValid sends the B0
 * frame; a B0 reply moves to MODE_SET_RAND and triggers the B2 frame, and a B2 reply reaches
 * MODE_VALID and marks the device online. Only then does sendCmd turn a CmdRequest into a frame
 * via getCmd and keep it in _req. onRecvice collects fragments until the header length is met,
 * getResponse and parseMsg split out fields, and onMessage matches control replies to _req by
 * sequence or passes mode 01 frames to parserStatus01. checkThread, run on each send and connect,
 * resends handshake steps and expires the pending request.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleNx01 extends IBleCmd {

	/**
	 * Mode values are ordered, so the tests btmode<MODE_VALID in sendValid and runThread mean
	 * "handshake not finished".
	 */
	static final int	MODE_UNKNOWN			= 0;
	static final int	MODE_GET_RAND			= 1;
	static final int	MODE_SET_RAND			= 2;
	static final int	MODE_VALID				= 3;
	/**
	 * Passed as the encrypt flag for the handshake frames, but those use devs "00", so getCmd's
	 * encrypted branch is skipped for them whatever this holds.
	 */
	static public boolean	btencode			= false;
	/**
	 * Static, so the handshake state is shared by every instance of this class.
	 */
	static int		btmode 						= MODE_UNKNOWN;
	static int		gsi							= 0;
	
	/**
	 * Advanced in getCmd before each frame: from 0 it yields 01, 02 … FF, then 0x100 wraps to 0,
	 * so the byte runs 01..FF, 00, 01 …
	 */
	int gsSequence	= 0;			//内部指令序列号
				
	/**
	 * Set by getCmd to the last sequence byte and command type sent.
	 */
	String			_lsseq				= "kk";
	String			_lstrcd				= "00";
	long 			_stime;					//updateTime
	/**
	 * Set by sendCmd to send time plus 10 s; runThread reports EC0174 once the clock passes it.
	 */
	long			_thtime;				//头指令超时
	private long	_stimer;				//上次定时器运行时间
	private Timer   _timer;					//定时器
	String 			buf;
	final String 	gsFill = "00000000000000000000000000000000";
	/**
	 * Expected frame length in hex characters (two per byte) from the header; 0 means no frame is
	 * being collected.
	 */
	int				mlen = 0;
	String 			btrand = "";			// 协商的随机数
	String 			btrandkey = "";			// 使用 btrand 生成的key
	String 			enbtrand = "";			// 协商的随机数
	String 			_paswd = "0000000000000000";			//配对密码
	/**
	 * The single request awaiting a reply; a new sendCmd replaces it, and a reply, a timeout or a
	 * getCmd failure sets it to null.
	 */
	CmdRequest		_req;					//当前发送的请求
	Ntx				ntx	 = new Ntx();
	private Lock	_lock = new ReentrantLock();
	/**
	 * Counts runThread calls made while connected and not yet validated; every fourth value
	 * triggers a resend.
	 */
	private int 	_validseq=0;

	public BleNx01() {
		super();
	}
	
	@Override
	public synchronized void sendCmd(CmdRequest req)
	{
		// Runs the timeout check on the previous request before _req is replaced.
		checkThread();
		if (btmode==MODE_VALID && BluetoothControl.isConnected()) {
			// Must be set before getCmd, which writes the sequence into _req._seq for reply
			// matching and may null _req when the serial or key is missing.
			_req = req;
			String cmd = getCmd(req._trcd,req._keys);
			_stime = System.currentTimeMillis();
			_thtime = _stime + 10000L;
			// Empty means no frame exists for this command or getCmd aborted; if _req survived,
			// the request goes to ConnTcp.putRequest instead.
			if (cmd.isEmpty()) {
				if (_req!=null) ConnTcp.putRequest(_req);
			}
			else {
				BluetoothControl.sendCfg(cmd);
			}
		}
		else {
			// Handshake incomplete or link down: the caller is notified through _hb if present,
			// otherwise with EC0174.
			if (req._hb!=null)		req._hb.sendEmptyMessage(0);
			else					UtilsMsg.response(req._slot, req._mode,"EC0174");
			_req = null;
		}
	}

	@Override
	public void sendValid()
	{
		// Only acts while the handshake is unfinished and connState reports 2. In MODE_SET_RAND
		// the B2 frame goes out, otherwise the B0 pairing frame carrying _paswd.
		if (btmode<MODE_VALID && BluetoothControl.connState()==2) {
			if (btmode==MODE_SET_RAND) {
				BluetoothControl.sendCfg(cmdGetRand());
				// The nested runThread bumps _validseq again, so a resend it triggers does not
				// recurse a second time.
				checkThread();
			}
			else {
				BluetoothControl.sendCfg(cmdValid());
				checkThread();				
			}
		}
	}

	@Override
	public void setConnect(boolean isconnect) {
		if (!isconnect) {
			// Dropping the link resets the handshake, so a reconnect must pair again before
			// sendCmd will send.
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}
		else {
			btmode = MODE_GET_RAND;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
				
	/**
	 * Reassembles a frame split across notifications. A fragment starting with "FF" begins a frame
	 * whose byte count is the next two hex digits: "FF14…" gives 0x14 = 20 bytes, mlen = 40, and
	 * fragments are appended until buf holds 40 characters. With no frame in progress, fragments
	 * not starting with "FF" are dropped. Returns false on every path.
	 */
	@Override
	synchronized public boolean onRecvice(String msg) {
		if (this.mlen > 0 ) {
			this.buf = this.buf + msg;
		}
		else if (msg.substring(0, 2).equals("FF")) {
			this.mlen = Integer.parseInt(msg.substring(2, 4), 16) * 2;
			this.buf = msg;
		}
		if (this.mlen > 0) { // 消息已接收完毕
			if (this.buf.length() >= this.mlen ) {
				this.onMessage();
				// Cleared so the next fragment has to start with a new header.
				this.mlen = 0;
				return false;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Builds its update in ste, filled from devi.node("lloc") by copy, and hands ste to
	 * SendTcpStatus.onStatusBt instead of the device UI. msg must hold at least 10 characters;
	 * fields past that throw inside the try and the update is silently dropped.
	 */
	public void parserStatus01(BtMsg resp) {
		TreeNode devi = UtilsField.curdev();
		TreeNode ste = new TreeNode();
		Hex.hex2char(resp.msg);
		if ( devi != null && resp.msg.length() >= 10 ) {
			ste.copy(devi.node("lloc"));	
			if (resp.trcd.equals("01")) {
				try {
					String vst = ste.get("vst");
					// A missing, wrong-length or all-zero vst is replaced by a default so
					// substring(10) below always has six characters.
					if (vst.length() != 16 || vst.equals("0000000000000000")) vst = "0000001000000000";
					// vst is rebuilt as bytes 0–2 of msg, then byte 4 before byte 3, then the last
					// six characters of the old vst. Example: msg "AABBCCDDEE…" with the default
					// vst gives "AABBCCEEDD000000".
					ste.set("vst", ""+resp.msg.substring(0,6)+resp.msg.substring(8,10)+resp.msg.substring(6,8)+vst.substring(10));	
					UtilsField.parseVstStatus(ste);
					SendTcpStatus.onStatusBt(ste);
				} catch (NullPointerException e) {
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("02")) {
				try {
					// Big-endian hex fields with all-F meaning "no value": volt "0C80" becomes
					// 3200, mileage "0003E8" becomes 1000.
					if (!resp.msg.substring(0,4).equals("FFFF")) ste.set("volt", ""+Integer.parseInt(resp.msg.substring(0,4),16));
					if (!resp.msg.substring(4,6).equals("FF"))   ste.set("speed", ""+Integer.parseInt(resp.msg.substring(4,6),16));
					if (!resp.msg.substring(6,8).equals("FF"))   ste.set("fuel", ""+Integer.parseInt(resp.msg.substring(6,8),16));	
					if (!resp.msg.substring(8,14).equals("FF"))  ste.set("mileage",""+Integer.parseInt(resp.msg.substring(8,14),16));			
					SendTcpStatus.onStatusBt(ste);
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("03")) {
			}
			else if (resp.trcd.equals("04")) {
				try {
					// Code 04 takes temperature from byte 0 and leaves byte 1 unread; the other
					// fields sit where code 02 has them.
					if (!resp.msg.substring(0,2).equals("FF"))	ste.set("temp",  ""+Integer.parseInt(resp.msg.substring(0,2),16));
					if (!resp.msg.substring(4,6).equals("FF"))  ste.set("speed", ""+Integer.parseInt(resp.msg.substring(4,6),16));
					if (!resp.msg.substring(6,8).equals("FF"))  ste.set("fuel",  ""+Integer.parseInt(resp.msg.substring(6,8),16));	
					if (!resp.msg.substring(8,14).equals("FF")) ste.set("mileage", ""+Integer.parseInt(resp.msg.substring(8,14),16));			
					SendTcpStatus.onStatusBt(ste);
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("09")) {
			}
			else if (resp.trcd.equals("0A")) {
			}
			else if (resp.trcd.equals("0B")) {
			}
			else if (resp.trcd.equals("21")) {
			}
			else if (resp.trcd.equals("22")) {
			}
		}
	}
	
	/**
	 * Writes straight into devi.node("lloc") and, for code 01, pushes the result through
	 * parseVstStatus, sendUpdate, parseStatus and updateDevStatus. Code 21 uses the same layout as
	 * 02.
	 */
	public void parserStatus02(BtMsg resp) {
		TreeNode devi = UtilsField.curdev();
		Hex.hex2char(resp.msg);
		if ( devi != null && resp.msg.length() >= 10 ) {
			TreeNode ste = devi.node("lloc");	
			if (resp.trcd.equals("01")) {
				try {
					String vst = ste.get("vst");
					if (vst.isEmpty() || vst.length() != 16 || vst.equals("0000000000000000")) vst = "0000001000000000";
					ste.set("vst", ""+resp.msg.substring(0,6)+resp.msg.substring(8,10)+resp.msg.substring(6,8)+vst.substring(10));	
					UtilsField.parseVstStatus(ste);
					UtilsField.sendUpdate(0, null);
					UtilsField.parseStatus(ste);
					UtilsField.updateDevStatus(ste);
				} catch (NullPointerException e) {
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("02")) {
				try {
					if (!resp.msg.substring(0,4).equals("FFFF")) ste.set("volt", ""+Integer.parseInt(resp.msg.substring(0,4),16));
					if (!resp.msg.substring(4,6).equals("FF"))   ste.set("speed", ""+Integer.parseInt(resp.msg.substring(4,6),16));
					if (!resp.msg.substring(6,8).equals("FF"))   ste.set("fuel", ""+Integer.parseInt(resp.msg.substring(6,8),16));	
					if (!resp.msg.substring(8,14).equals("FF"))  ste.set("mileage",""+Integer.parseInt(resp.msg.substring(8,14),16));			
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("03")) {
			}
			else if (resp.trcd.equals("04")) {
				try {
					if (!resp.msg.substring(0,2).equals("FF"))	ste.set("temp",  ""+Integer.parseInt(resp.msg.substring(0,2),16));
					if (!resp.msg.substring(4,6).equals("FF"))  ste.set("speed", ""+Integer.parseInt(resp.msg.substring(4,6),16));
					if (!resp.msg.substring(6,8).equals("FF"))  ste.set("fuel",  ""+Integer.parseInt(resp.msg.substring(6,8),16));	
					if (!resp.msg.substring(8,14).equals("FF")) ste.set("mileage", ""+Integer.parseInt(resp.msg.substring(8,14),16));			
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("09")) {
			}
			else if (resp.trcd.equals("0A")) {
			}
			else if (resp.trcd.equals("0B")) {
			}
			else if (resp.trcd.equals("21")) {
				try {
					if (!resp.msg.substring(0,4).equals("FFFF")) ste.set("volt", ""+Integer.parseInt(resp.msg.substring(0,4),16));
					if (!resp.msg.substring(4,6).equals("FF"))   ste.set("speed", ""+Integer.parseInt(resp.msg.substring(4,6),16));
					if (!resp.msg.substring(6,8).equals("FF"))   ste.set("fuel", ""+Integer.parseInt(resp.msg.substring(6,8),16));	
					if (!resp.msg.substring(8,14).equals("FF"))  ste.set("mileage",""+Integer.parseInt(resp.msg.substring(8,14),16));			
				} catch (Exception e) {
				}
			}
			else if (resp.trcd.equals("22")) {
			}
		}
	}

	public void onMessage() {
		BtMsg resp = new BtMsg();
		TreeNode rsp = new TreeNode();
		// getResponse consumes the frame from buf even when parsing fails.
		if (!getResponse(resp) ) return;
		if (resp.trcd == null || resp.type == null) return;
		// Pairing reply: the mode moves on and sendValid sends the B2 frame at once.
		if (resp.type.equals("B0") ) { 	// rand get
			btmode = MODE_SET_RAND;
			sendValid();
		}
		else if (resp.type.equals("B2") ) { 	// ok
			btmode = MODE_VALID;
			UtilsField.setBtOnline(UtilsField.tid(),true);
		}
		else if (resp.type.equals("B1")) {
			if (resp.trcd.equals("B0") ) { 	// rand get
				btmode = MODE_SET_RAND;
				sendValid();
			}
			else if (resp.trcd.equals("B2") ) {
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(),true);
			}
			else if ( resp.trcd.equals("07") || 			// 控制指令返回
					  resp.trcd.equals("20") ||
					  resp.trcd.equals("21") ||
					  resp.trcd.equals("28") ||
					  resp.trcd.equals("22")){
				// A reply counts only if its sequence byte equals the one getCmd stored in
				// _req._seq; others just close the waiting dialog.
				if ( _req!=null && _req._seq!=null && _req._seq.equals(resp.trsq) ) {
					// msg starts after the code byte; a first byte of "59" gives return code
					// "000000", any other byte gives EC0101.
					if (resp.msg.substring(0,2).equals("59")) {
						if (_req._hbs!=null)
							_req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
						_req = null;
					}
					else {	// N
						_req._bleparm = "suc";
						rsp.clear();
						UtilsField.setRetCode(rsp, "EC0101");
						CmdHelper.sendMessage(_req._slot, 0, rsp);
					}
					_req = null;
				}
				UtilsDialog.hideWaiting();
			}
		}
		else if (resp.mode.equals("01")) {
			parserStatus01(resp);
		}
		else if (resp.mode.equals("02") ) {
			if (resp.trcd.equals("01") ||
				resp.trcd.equals("20") ||
				resp.trcd.equals("21") ||
				resp.trcd.equals("30") ||
				resp.trcd.equals("31")){
			}
		}
		else if (resp.mode.equals("02") ) {
			if (resp.trcd.equals("01") ||
					resp.trcd.equals("02") ||
					resp.trcd.equals("03") ||
					resp.trcd.equals("04") ||
					resp.trcd.equals("05") ||
					resp.trcd.equals("21") ||
					resp.trcd.equals("22")){
				}
		}
	}

	/**
	 * Splits off the first mlen characters; the remainder stays in buf, but the next "FF" fragment
	 * in onRecvice replaces buf.
	 */
	@Override
	public boolean getResponse(BtMsg resp) {
		String packet = "";
		if (this.buf.length() < this.mlen) return false;
		packet = this.buf.substring(0, this.mlen);
		this.buf = this.buf.substring(this.mlen);
		this.mlen = 0;
		return parseMsg(packet, resp);
	}
			
	/**
	 * Fields are read at fixed offsets: sequence at 8–10 (the position getCmd writes it), mode
	 * 10–12, id 12–20, type 20–22. Under 40 characters, one 20-byte frame, is rejected.
	 */
	public boolean parseMsg(String msg, BtMsg tmpmsg) {
		if (msg.length() < 40) return false;		// 错误格式
		if ( chkRsp(msg) ) {
			tmpmsg.pack = msg;
			tmpmsg.trsq = msg.substring(8, 10);
			tmpmsg.mode = msg.substring(10, 12);
			tmpmsg.id = msg.substring(12, 20);
			tmpmsg.type = msg.substring(20, 22);
			tmpmsg.msg = msg.substring(22, 38);
			tmpmsg.trcd = tmpmsg.type;
			if (tmpmsg.msg == null) tmpmsg.msg = "";
			if (tmpmsg.type.equals("B1")) tmpmsg.trcd = msg.substring(22,24);
			// Since length is at least 40, this always runs: msg becomes everything from offset 24
			// up to, but not including, the trailing checksum byte, for every type.
			if (msg.length() > 24) 		  tmpmsg.msg = msg.substring(24, msg.length() - 2);
			return true;
		}
		return false;
	}
	
	public boolean isConnect() {
		return (btmode!=MODE_UNKNOWN);
	}

	@Override
	public void clear() {
		// The lock keeps cancel and clear of _timer atomic against other callers of clear.
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public synchronized void checkThread() {
		runThread();
	} 

	/**
	 * _stimer stamps each run. Once the mode reaches MODE_VALID, _validseq stops changing: if it
	 * stopped at 8 every later run reads RSSI, if at 7 none does.
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if (btmode<MODE_VALID) {
				_validseq++;
				if ((_validseq%4)==0) {
					sendValid();
				}
			}
			if ((_validseq%4)==0) BluetoothControl.onReadRemoteRssi();
		}
		try {
			if (_req == null) return;
			// The 10 s deadline from sendCmd takes precedence over the request's own _expire.
			if (_stimer > _thtime ) {
				if (_req._hb!=null)		_req._hb.sendEmptyMessage(0);
				else					UtilsMsg.response(_req._slot,_req._mode,"EC0174");		//超时
				_req = null;
			}
			else if (_stimer > _req._expire - 3) {
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot,_req._mode,"EC0177");		//快超时
				_req = null;
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * Accepts every message, so the 40-character minimum is parseMsg's only format check.
	 */
	public boolean chkRsp(String msg) {
			return true;
	}
	
	/**
	 * Frames a command as "FF", length 0x14, level, flag "00" or "11", sequence, a 10-character
	 * serial, type and payload, then one checksum byte. The length byte is fixed at 20 and not
	 * computed from cmd.
	 */
	public String getCmd(String type, String devs, String level, String cmd,boolean isen)
	{
		String key,pack;
		char[] bufc;
		int sum;
		UtilsField.btkey(null);
		TreeNode ctl = UtilsField.curdev();
		// The sequence advances even when the method later returns "".
		++gsSequence;
		if (gsSequence>0xff) gsSequence = 0;
		_lsseq  = String.format("%02X", gsSequence);			//保存指令序列号,便于响应指令确认
		_lstrcd = type;
		if (_req!=null && (_req._seq==null||_req._seq.isEmpty())) _req._seq = String.format("%02X", gsSequence);				//保存指令序列号,便于响应指令确认
		
		if (ctl==null) 	return "";
		String serial = "0000000000";
		// devs "00", used by the handshake frames, needs no serial; any other device reads
		// module.01.serial whatever devs is.
		if (!devs.equals("00")) {
			serial = ctl.get("module.01.serial");
			if (serial.isEmpty()) {
				// On a missing serial the pending request is dropped and the buymod01 action runs
				// with its session_trans value.
				CmdRequest failed = _req;
				_req = null;
				CmdHelper.callAction("actions.device.buymod01", -1, failed != null ? failed._cfg.get("session_trans") : null);
				UtilsDialog.hideWaiting();
				return "";
			}
		}

		if (isen && !devs.equals("00")) {
			// The key is looked up per device under module.<devs>.C6; the encoded payload is
			// framed with flag "11".
			key = ctl.get("module."+devs+".C6");
			if (key.isEmpty()) {
				CmdRequest failed = _req;
				_req = null;
				CmdHelper.callAction("actions.device.buymod01", -1, failed != null ? failed._cfg.get("session_trans") : null);
				UtilsDialog.hideWaiting();
				return "";
			}
			cmd = ntx.NtxEncode(key, cmd);
			pack = String.format("FF%02X%s11%02X%s%s%s%s",20,level,gsSequence,"",serial,type,cmd);
		}
		else {
			pack = String.format("FF%02X%s00%02X%s%s%s%s",20,level,gsSequence,"",serial,type,cmd);
		}
		// Checksum is the sum of the decoded frame bytes mod 256, appended as two hex digits: a
		// byte sum of 0x1234 appends "34".
		bufc = Hex.hex2char(pack);
		sum = 0;
		for (char c:bufc) {
			sum+=c;
		}
		sum = sum % 256;

		return String.format("%s%02X",pack,sum);
	}

	// 1 获取随机数
	public String cmdGetRand()	{
		// Type B2 on devs "00": sent from MODE_SET_RAND, and a B2 reply moves the link to
		// MODE_VALID.
		return getCmd("B2","00","03","0000000000000000",btencode);
	}
	
	// 2、配对
	public String cmdValid()	{
		// Type B0 carrying _paswd: the first handshake frame, answered with B0.
		return getCmd("B0","00","03",_paswd,btencode);
	}
		
	// 1、锁门
	public String cmdLock(String mod)	{
		// These builders target device 01 with encryption, so they need both module.01.serial and
		// module.01.C6.
		return getCmd("21","01","03","214E000000000000",true);
	}
	// 2、解锁
	public String cmdUnLock(String mod)	{
		return getCmd("21","01","03","2159000000000000",true);
	}
	// 3、尾箱打开
	public String cmdTrunkOpen()	{
		return getCmd("21","01","03","2100590000000000",true);
	}
	// 4、尾箱关闭
	public String cmdTrunkClose()	{
		return getCmd("21","01","03","21004E0000000000",true);
	}
	// 5、急停
	public String cmdPainc() {
		return "";
	}
	// 6、普通启动
	public String cmdStart(String ext)	{
		return "";
	}
		
	// 7、普通停止
	public String cmdStop(String ext)	{
		return "";
	}

	@Override
	public boolean isValid() {
		return (btmode==MODE_VALID);
	}

	@Override
	public int bleShake() {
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
	
	@Override
	public String getValid() {
		// Building the frame advances the sequence and may set _req._seq like any other command.
		return cmdUnLock("");
	}

	@Override
	public void sendFirmInfo(String md5)  {
	}

	@Override
	public void sendFirmUpdate(String md5)  {
	}

	@Override
	public void sendFirmCheck(String md5)  {
	}

	@Override
	public void sendFirm(String md5) {
	}
	
	@Override
	public void initFrimUpdate(OnBleMsg callback, int len) {
	
	}

	/*
	 * 通过客户端的指令字构造具体的蓝牙指令
	 * @param cmd, 是与服务器端一致的协议，解析后的字符串格式
	 */
	@Override
	public String getCmd(String cmd,TreeNode node) {
		// Maps client command codes to device frames; node is not read. Each mapped code goes
		// through the five-argument getCmd, so each needs the serial and the C6 key for its
		// device.
		if (cmd.equals("303130")) {
			return getCmd("21","01","03","2100590000000000",true);
		}
		if (cmd.equals("303131")) {
			return getCmd("21","01","03","21004E0000000000",true);
		}
		if (cmd.equals("303101")) {
			return getCmd("21","01","03","2100005900000000",true);
		}
		if (cmd.equals("303103")) {
			return getCmd("21","01","03","2100000059000000",true);
		}
		if (cmd.equals("303110") || cmd.equals("303111")) return getCmd("21","01","03","214E000000000000",true);
		
		if (cmd.equals("303115")) return getCmd("21","01","03","2159000000000000",true);
		if (cmd.equals("303116")) return getCmd("21","01","03","2159000000000000",true);
		
		// These codes share one type 28 frame on device 05.
		if (cmd.equals("303120") || cmd.equals("303121") || cmd.equals("303122"))
			return getCmd("28","05","03","2850640500000000",true);				// 熄火
		
		// These codes share one type 22 frame on device 05.
		if (cmd.equals("303124") || cmd.equals("303125") || cmd.equals("303126") || cmd.equals("303127"))
			return getCmd("22","05","03","2853640500000000",true);				// 点火
		
		if (cmd.equals("303132")) return getCmd("21","08","03","2159000000000000",true);		// 尾箱打开
		if (cmd.equals("303133")) return getCmd("21","08","03","214E000000000000",true);		// 尾箱关闭
		
		if (cmd.equals("303150")) return getCmd("21","03","03","2159000000000000",true);		// 报警器打开
		if (cmd.equals("303151")) return getCmd("21","03","03","214E000000000000",true);		// 报警器关闭
		
		if (cmd.equals("303152")) return getCmd("21","02","03","2159000000000000",true);		// 天窗打开
		if (cmd.equals("303153")) return getCmd("21","02","03","214E000000000000",true);		// 天窗关闭
		
		if (cmd.equals("303154")) return getCmd("21","04","03","2159000000000000",true);		// 车窗打开
		if (cmd.equals("303155")) return getCmd("21","04","03","214E000000000000",true);		// 车窗关闭
		
		if (cmd.equals("303156")) return getCmd("21","04","03","2100005900000000",true);		// 车窗A打开
		if (cmd.equals("303157")) return getCmd("21","04","03","2100004E00000000",true);		// 车窗A关闭

		if (cmd.equals("303158")) return getCmd("21","04","03","2100590000000000",true);		// 车窗B打开
		if (cmd.equals("303159")) return getCmd("21","04","03","21004E0000000000",true);		// 车窗B关闭
		
		
		// Unmapped codes give "", which sendCmd answers by passing the request to
		// ConnTcp.putRequest.
		return "";
	}
}

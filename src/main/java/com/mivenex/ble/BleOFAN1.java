/*
 * Drives one Bluetooth device over a hex-text protocol. It turns app transaction codes into
 * checksummed frames that start with A5, sends them through BluetoothControl, and reassembles
 * incoming hex into frames. sendCmd keeps at most one pending CmdRequest in _req. checkThread
 * expires that request after five seconds or near its own expiry, and the next frame that parses
 * answers it with success. Status frames of type 60 are unpacked bit by bit into the device's
 * state and forwarded over TCP. Connection state lives in the static btmode, set by setConnect,
 * and sendCmd sends only while it is MODE_VALID.
 */
package com.mivenex.ble;

import android.os.Message;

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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFAN1 extends IBleCmd {
	final static int MODE_UNKNOWN = 0;
	final static int MODE_GET_RAND = 1;
	final static int MODE_SET_RAND = 2;
	final static int MODE_VALID = 3;
	
	/**
	 * Hex text received but not yet consumed; onRecvice appends to it and getResponse cuts whole
	 * frames off its front.
	 */
	String buf;
	private Lock _cmdlock = new ReentrantLock(); 
	private Lock _seqlock = new ReentrantLock(); 
	/**
	 * Length in hex characters of the frame at the front of buf, 0 until that frame's header has
	 * been read.
	 */
	int mlen = 0;
	
	/**
	 * Frame sequence shared by all instances; getCmd steps it through 1..255 and then wraps to 0.
	 */
	static int gsSequence = 0;
	
	String _paswd = "";
	
	CmdRequest _req;

	private Timer _timer;
	private long _stimer;
	long _thtime;
	long _stime;

	public static boolean btencode = true;
	/**
	 * Static, so connection state is shared by every instance; isValid and isConnect both read it.
	 */
	static int btmode = 0;
	
	private int _validseq = 0;
	/**
	 * Last frame built or sent, resent when the device answers with a type 70 frame whose payload
	 * starts with FFFF.
	 */
	static String lscmd = "";
	@Override
	public void sendCmd(CmdRequest node) {
		// Expires a stale pending request first, so a timed-out _req gets EC0177 before it is
		// replaced.
		checkThread();
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			_cmdlock.lock();
			_stime = System.currentTimeMillis();
			// Deadline checked by runThread: a request still unanswered 5000 ms after sending gets
			// EC0177.
			_thtime = _stime + 5000;

			this._req = node;
			_req._seq = "";

			String cmd = getCmd(_req._trcd, _req._keys);
			// An empty frame means getCmd(String, TreeNode) has no mapping for the code; the
			// caller gets EC0179, except for 303330, which is dropped silently.
			if (!cmd.isEmpty()) {
				if (!cmd.equals("-")) {
					lscmd = cmd;
					BluetoothControl.sendCfg(cmd);
				}
			} else {
				if (!_req._trcd.equals("303330")) {
					TreeNode ret = new TreeNode();
					UtilsField.setRetCode(ret, "EC0179");
					CmdHelper.sendMessage(_req._slot, 0, ret);
				}
				_req = null;
			}

			_cmdlock.unlock();
		} else {
			// When the device is not valid or not connected, only requests with a handler hear
			// about it, through EC0175 sent as JSON in message 0.
			if (node._hb != null) {
				TreeNode ret = new TreeNode();
				ret.clear();
				UtilsField.setRetCode(ret, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = ret.toJson();
				node._hb.sendMessage(msg);
			}
			this._req = null;
		}
	}

	@Override
	public synchronized void sendValid() {
	}
	
	@Override
	public void setConnect(boolean isconnect) {
		// A disconnect also cancels the timer through clear; both paths refresh the shown
		// Bluetooth status.
		if (!isconnect) {
			btmode = MODE_UNKNOWN;
			
			this.clear();
			
			UtilsField.updateBtSt();
		} else {
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
		}
	}
	
	@Override
	public boolean isValid() {
		return this.btmode == MODE_VALID;
	}
	
	/**
	 * True in any mode except MODE_UNKNOWN, so it can be true while isValid is false.
	 */
	public boolean isConnect() {
		return this.btmode != MODE_UNKNOWN;
	}
	
	@Override
	public String getValid() {
		return this.cmdValid();
	}

	/**
	 * OFAN1 检测到来数据
	 */
	@Override
	public boolean onRecvice(String newdat) {
		// A frame is A5, sequence, length byte N, N payload bytes and a checksum, so it spans
		// N*2+8 hex characters; a length byte of 04 gives mlen 16. The loop drops bytes until A5
		// is at the front, reads the length, and hands each complete frame to onMessage, which
		// consumes it. Partial frames wait for more data, and the method returns false on every
		// path.
		buf += newdat;
		
		while (buf.length()>=6) {
			String sub;
			if (mlen>0 && buf.substring(0, 2).equals("A5")) {
				if (buf.length()<mlen) {
					return false;
				}
			} else {
				// Skips one byte (two hex characters) at a time and stops with fewer than four
				// characters left, so a trailing half header is kept.
				while (buf.length()>=4 && !buf.substring(0, 2).equals("A5")) {
					buf = buf.substring(2);
				}
				if (buf.length()>=6) {
					sub = buf.substring(4, 6);
					mlen = Integer.parseInt(sub, 16)*2 + 8;
				}
			}
			
			if (mlen>0) {
				if (buf.length()>=mlen) {
					this.onMessage();
				} else {
					break;
				}
			}
			
		}
		return false;
	}
	
	public void parserStatus(IBleCmd.BtMsg msg) {
		TreeNode curdev = UtilsField.curdev();
		TreeNode ret = new TreeNode();
		
		char[] bt = Hex.hex2char(msg.msg);
		
		// Needs four payload bytes (eight hex characters) for bt[0] to bt[3].
		if (curdev == null || msg.msg.length()<8) {
			return;
		}
		
		// Starts from the device's stored lloc state, so fields not set below keep their values.
		ret.copy(curdev.node("lloc"));
	    
	    try {
		   ret.set("fs", ((bt[0] & 0x01)>0) ? "1" : "0"); //是否锁车
		   
	       // Bits 0x02 to 0x10 are checked from high level to low: a byte of 0x06 has both 0x02
	       // and 0x04 set and yields st_lev 4.
	       if ((bt[0] & 0x02)>0) {
	    	   ret.set("st_lev","4");
	       } else  if ((bt[0] & 0x04)>0) {
	    	   ret.set("st_lev","3");
	       } else  if ((bt[0] & 0x08)>0) {
	    	   ret.set("st_lev","2");
	       } else  if ((bt[0] & 0x10)>0) {
	    	   ret.set("st_lev","1");
	       } else {
	    	   ret.set("st_lev","0");
	       }
	       
	       ret.set("flz", ((bt[0] & 0x20)>0) ? "1" : "0"); //闪烁状态
	       // Two characters, bit 0x40 first and then bit 0x80; 0x40 alone gives "10".
	       ret.set("auto", (((bt[0] & 0x40)>0) ? "1" : "0") + (((bt[0] & 0x80)>0) ? "1" : "0")); //自动熄火状态
	       
	       if ((bt[1] & 0x01)>0) {
	    	   ret.set("st_lef","4");
	       } else  if ((bt[1] & 0x02)>0) {
	    	   ret.set("st_lef","3");
	       } else  if ((bt[1] & 0x04)>0) {
	    	   ret.set("st_lef","2");
	       } else  if ((bt[1] & 0x08)>0) {
	    	   ret.set("st_lef","1");
	       } else {
	    	   ret.set("st_lef","0");
	       }
	       
	       
	       ret.set("st_elec", ((bt[1] & 0x20)>0) ? "1":"0");
	       // Inverted: a set 0x40 bit gives summer "0".
	       ret.set("summer", ((bt[1] & 0x40)>0) ? "0":"1");
	      
	       // Bytes 2 and 3 are stored in decimal, and getCmd later reads them from lloc to append
	       // to outgoing frames.
	       ret.set("opt_idle", String.valueOf((int) bt[2]));
	       ret.set("opt_work", String.valueOf((int) bt[3]));
	       
	       if (msg.msg.length()>=10) {
	    	   // The optional fifth byte is kept as its two hex characters.
	    	   ret.set("ctrl_bg", msg.msg.substring(8, 10));
	       } else {
	    	   ret.set("ctrl_bg", "00");
	       }
	       
	       ret.set("tid", UtilsField.tid());
	       
	       UtilsField.parseVstStatus(ret);
			 
	       SendTcpStatus.onStatusBt(ret); //发送tcp状态
	    } catch(NullPointerException ex) {
	    	ex.printStackTrace();
	    } catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Handles one complete frame taken from buf and answers the pending request.
	 */
	public void onMessage() {
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
		TreeNode ret = new TreeNode();
		// Read before parsing, so the request that was pending when the frame arrived is the one
		// answered.
		CmdRequest hb = this._req;
		if (this.getResponse(msg) && msg.trcd!=null && msg.type!=null) {
			if (msg.type.equals("60")) {
				this.parserStatus(msg);
			} else if (msg.type.equals("70") && msg.msg.length()>=4 && msg.msg.substring(0, 4).equals("FFFF")) {
				// resend the last command
				BluetoothControl.sendCfg(lscmd);
			}
			
			// Any frame that parses with a type completes the pending request with 000000,
			// whatever its type or sequence.
			if (hb!=null) {
				if (hb._hbs!=null) {
					hb._hbs.sendEmptyMessage(0);
				}
				hb._bleparm = "suc";

				ret.clear();
				UtilsField.setRetCode(ret, "000000");
				CmdHelper.sendMessage(hb._slot, 0, ret);

				MediaUtil.onCommand(hb._trcd);

				_req = null;

				UtilsDialog.hideWaiting();
			}
		}
	}
	
	@Override
	public boolean getResponse(IBleCmd.BtMsg msg) {
		String sub;
		// Takes exactly mlen characters off buf and resets mlen, so onRecvice reads a fresh header
		// next.
		if (buf.length() >= mlen) {
			sub = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(sub, msg);
		}

		return false;
	}
	
	public boolean chkRsp(String trsq) {
		return true;
	}
	
	/**
	 * Splits a frame: characters 2-4 are the sequence, 6-8 the type (also used as trcd), 8 up to
	 * the last two the payload, and the last two the checksum. If a substring fails, the exception
	 * is printed and true is still returned; fields not yet reached keep their earlier values, and
	 * onMessage's null checks filter those frames.
	 */
	public boolean parseMsg(String sub, IBleCmd.BtMsg msg) {
		if (sub.length()<6) {
			return false;
		}
		
		if (!chkRsp(sub)) {
			return false;
		}
		
		try {
			msg.pack = sub;
			msg.type = sub.substring(6, 8);
			msg.trsq = sub.substring(2, 4);
			msg.msg = sub.substring(8, sub.length()-2);
			msg.trcd = msg.type;
		} catch (StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}

		return true;
	}
	
	@Override
	public synchronized void clear() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	@Override
	public void checkThread() {
		runThread();
	}

	private void runThread() {
		this._validseq++;
		this._stimer = System.currentTimeMillis();

		BluetoothControl.isConnected();
		try {
			if (this._req != null) {
				// There are two expiry rules: 5000 ms after sendCmd stored the request, or the
				// request's own _expire minus 3. Either one answers EC0177 and clears _req.
				if (_stimer > this._thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(this._req._slot, _req._mode, "EC0177");
					this._req = null;
				} else if (_stimer > this._req._expire-3) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(this._req._slot, _req._mode, "EC0177");
					this._req = null;
				}
			}
		} catch (Exception ex) {
			UtilsDialog.hideWaiting();
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a frame: A5, sequence, length, command, body, checksum.
	 */
	public String getCmd(String cmd, String body, boolean encl) {
		int i;
		// The sequence advances even for frames that are never sent.
		if (++BleOFAN1.gsSequence > 0xFF) {
			BleOFAN1.gsSequence = 0;
		}
		
		TreeNode dev = UtilsField.curdev();
		
		String ret = cmd + body;
		// A six-character body plus the command byte fills the declared length of 4 bytes; other
		// bodies get the idle and run bytes appended instead.
		if (body.length() == 6) {
			int len = 4;
			ret = cmd + body;
			ret = String.format("A5%02X%02X%s", BleOFAN1.gsSequence, len, ret);
			
			char[] cc = Hex.hex2char(ret);
			int ch = 0;
			// The checksum is the byte sum from the sequence onward, excluding A5, modulo 256.
			for(i=1; i<cc.length; i++) {
				ch += cc[i];
			}
			
			ch %= 256;
			
			ret += String.format("%02X", ch);
		} else {
			int len = 4;
			
			int idle = 180;
			int run = 20;
			// Without a current device the defaults 180 and 20 are used; any value below 1 is
			// raised to 1.
			if (dev!=null) {
				idle = dev.getInt("lloc.opt_idle");
				run = dev.getInt("lloc.opt_work");
			}
			
			if (idle<1) idle = 1;
			if (run<1) run = 1;
			
			ret = cmd + body;
			// Example: sequence 1, command 60, body 08, idle 180 and run 20 give A501046008B414.
			// The bytes after A5 sum to 309, and 309 mod 256 = 53, so the frame ends in 35.
			ret = String.format("A5%02X%02X%s%02X%02X", BleOFAN1.gsSequence, len, ret, idle, run);
			
			char[] cc = Hex.hex2char(ret);
			int ch = 0;
			for(i=1; i<cc.length; i++) {
				ch += cc[i];
			}
			
			ch %= 256;
			
			ret += String.format("%02X", ch);
		}
		
		this.lscmd = ret;
		
		return ret;
	}
	
	public String cmdTimer() {
		return this.getCmd("34", "" , btencode);
	}
	
	public String cmdValid() {
		return this.getCmd("33", this._paswd, btencode);
	}
	
	public String cmdBeacon(String dst) {
		return this.getCmd("39", dst, btencode);
	}
	
	public String cmdLock(String dst) {
		return this.getCmd("12", dst, btencode);
	}
	
	public String cmdUnLock(String dst) {
		return this.getCmd("12", dst, btencode);
	}
	
	public String cmdTrunkOpen() {
		return this.getCmd("12", "08000000", btencode);
	}
	
	public String cmdTrunkClose() {
		return this.getCmd("12", "00080000", btencode);
	}
	
	public String cmdStart(String dst) {
		TreeNode node = UtilsField.curdev();
		
		String tt = "1E";
		if (node != null) {
			node.get("stopdelay");
			tt = String.format("%02X", node.getInt("stopdelay"));
		}
		
		// A stop delay of 0 formats as 00 and is replaced by 1E, the same default used when there
		// is no device.
		dst += !tt.equals("00") ? tt : "1E";
		
		return this.getCmd("12", dst, btencode);
	}
	
	public String cmdStop(String dst) {
		return this.getCmd("12", dst, btencode);
	}
	
	public String cmdPainc() {
		return this.getCmd("12", "00000100", btencode);
	}
	
	/**
	 * The lock, unlock and shake hooks do nothing and return 0.
	 */
	@Override
	public int bleLock() {
		return 0;
	}
	
	@Override
	public int bleUnLock() {
		return 0;
	}
	
	@Override
	public int bleShake() {
		return 0;
	}
	
	@Override
	public String getCmd(String trcd, TreeNode req) {
		String ret = "";
		UtilsField.curdev();
		// Each mapped code becomes a type 60 frame with a one-byte sub-command; unmapped codes
		// return an empty string, which sendCmd reports as EC0179.
		if (trcd.equals("303212")) {
			ret = this.getCmd("60", "08", btencode);
		} else if (trcd.equals("303213")) {
			ret = this.getCmd("60", "09", btencode);
		} else if (trcd.equals("303216")) {
			ret = this.getCmd("60", "02", btencode);
		} else if (trcd.equals("303217")) {
			ret = this.getCmd("60", "03", btencode);
		} else if (trcd.equals("303218")) {
			ret = this.getCmd("60", "0E", btencode);
		} else if (trcd.equals("303219")) {
			ret = this.getCmd("60", "0B", btencode);
		} else if (trcd.equals("303220")) {
			ret = this.getCmd("60", "0A", btencode);
		} else if (trcd.equals("303221")) {
			// The body of 10 plus the idle and work bytes is six characters long, so getCmd sends
			// it without appending the stored idle and run values.
			String valu = String.format("10%02X%02X", req.getInt("opt_idle"), req.getInt("opt_work"));
			ret = this.getCmd("60", valu, btencode);
		} else if (trcd.equals("303222")) {
			ret = this.getCmd("60", "12", btencode);
		} else if (trcd.equals("303223")) {
			ret = this.getCmd("60", "11", btencode);
		} else if (trcd.equals("303291")) {
			ret = this.getCmd("60", "07", btencode);
		} else if (trcd.equals("303292")) {
			ret = this.getCmd("60", "06", btencode);
		} else if (trcd.equals("303293")) {
			ret = this.getCmd("60", "05", btencode);
		} else if (trcd.equals("303294")) {
			ret = this.getCmd("60", "04", btencode);
		} else if (trcd.equals("303295")) {
			ret = this.getCmd("60", "0C", btencode);
		} else if (trcd.equals("303296")) {
			ret = this.getCmd("60", "0D", btencode);
		} else if (trcd.equals("303297")) {
			ret = this.getCmd("60", "0F", btencode);
		}
		
		return ret;
	}
	
	/**
	 * The firmware update hooks have empty bodies here.
	 */
	@Override
	public void initFrimUpdate(IBleCmd.OnBleMsg handler, int npack) {
	}

	@Override
	public void sendFirm(String msg) {
	}

	@Override
	public void sendFirmCheck(String msg) {
	}

	@Override
	public void sendFirmInfo(String msg) {
	}

	@Override
	public void sendFirmUpdate(String msg) {
	}
}

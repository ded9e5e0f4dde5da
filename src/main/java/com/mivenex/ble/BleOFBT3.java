/*
 * Talks to a vehicle Bluetooth LE module using fixed 20-byte hex frames. The class builds outgoing
 * command frames, reassembles and decrypts replies, and runs a handshake from connect to a valid
 * session. setConnect puts btmode at MODE_GET_RAND and loads the password. Periodic checkThread
 * calls then resend the "33" validation frame until a "33" reply sets btrand and reaches
 * MODE_VALID. After that, sendCmd turns app transaction codes into frames and holds the pending
 * CmdRequest in _req. onRecvice, getResponse and parseMsg split the replies, and onMessage
 * completes that request; static fields such as btmode, btrand and gsSequence are shared by every
 * instance.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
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

public class BleOFBT3 extends IBleCmd
{
	/**
	 * When true, getCmd builds AES-encrypted FF11/FF12 frames and parseMsg decrypts 11/12 replies;
	 * when false, getCmd sends plain FF00 frames.
	 */
	public static boolean btencode = true;
	
	/**
	 * Handshake stages held in btmode. Only a "33" reply in onMessage sets MODE_VALID, a
	 * disconnect returns to MODE_UNKNOWN, and clearPaswd sets MODE_SET_RAND.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
		
	/**
	 * Held while _req is replaced in sendCmd and while onMessage completes it, so a reply never
	 * sees a half-set request.
	 */
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	
	/**
	 * One-byte rolling frame counter shared by getCmd and getCmdRs: it runs 1 to 255 and then
	 * wraps to 0.
	 */
	static int gsSequence  = 0;

	static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";
	static String btfirm = "";
	static int btmode = 0;		//0-unchk, 1-getrand, 2-cfgrand, 3-valid
	static String enbtfirm = "";
	/**
	 * Session key taken from the "33" reply as trsq plus body; runThread keeps validating until it
	 * is 32 hex chars (16 bytes) long.
	 */
	static String btrand = "";
	static String enbtrand = "";
	static String btrandkey = "";
	/**
	 * Expected length in hex chars of the frame at the head of buf; 0 means no frame is being
	 * collected. onRecvice sets it to 40 and getResponse resets it to 0.
	 */
	int mlen = 0;
	String buf;
	
	/**
	 * _paswd is the key material sent in "33" and "30" frames: a two-char mode prefix followed by
	 * the secret, or empty when none is known yet. setkeyDef copies it into _defpaswd.
	 */
	String _defpaswd = "", _paswd = "", _uuid = "";
	String _setpaswd;
	long _stime;
	/**
	 * Set to 1 while the password dialog is open so repeated validation failures don't stack
	 * dialogs; either dialog button resets it.
	 */
	int _clrlock = 0;
	private Lock _lock = new ReentrantLock();
    
	private Timer _timer;
	CmdRequest _req;
	/**
	 * Deadline for the current request: 20*1000/4 = 5000 ms after sending. runThread fails the
	 * request with EC0177 once it passes.
	 */
	long _thtime;

	/**
	 * Runs the timeout check first, so a stale request is failed before being replaced. Commands
	 * are only framed once the handshake is valid and the link is up; otherwise the caller's _hb
	 * handler is signalled and the request is dropped.
	 */
	@Override
	public void sendCmd(CmdRequest req)
	{
		checkThread();
		
		if (btmode != MODE_VALID || !BluetoothControl.isConnected())
		{
			if(req._hb!=null)
			{
				req._hb.sendEmptyMessage(0);
			}
			_req = null;
			return;
		}
		_cmdlock.lock();	
		try {
		_req = req;
		
		// An empty _seq lets getCmd stamp the frame's sequence byte into it, so onMessage can
		// match the reply's trsq to this request.
		req._seq = "";

		String cmdStr = getCmd(req._trcd, req._keys);
		
		_stime = System.currentTimeMillis();
		_thtime = _stime + (20*1000/4);
		// getCmd(String, TreeNode) returns "" for an unknown transaction code; that case goes back
		// to the caller's slot as EC0179 without using the radio.
		if (cmdStr.isEmpty())
		{
			TreeNode xml = new TreeNode();
			xml.clear();
			UtilsField.setRetCode(xml, "EC0179");
			CmdHelper.sendMessage(req._slot, 0, xml);
		}
		else
		{
			BluetoothControl.sendCfg(cmdStr);
		}
		} finally {
			_cmdlock.unlock();
		}
	}
	
	/**
	 * Builds _paswd from the BLE config "mode". Mode "01" uses the stored BLE password; "02" uses
	 * the first 28 chars of the terminal's btkey, or a default derived from "000000"; "03" uses
	 * the first 14 password chars plus the client BT MAC. If no branch matches, _paswd is left as
	 * it was. Modes 02 and 03 need secrets at least that long, or substring throws.
	 */
	int getkey()
	{
		String tid = UtilsField.tid();
		String btkey = UtilsField.btkey(tid);
		if (btkey.isEmpty())
		{
			btkey = "02" +UtilsBt.getPaswd("000000");
		}

		_uuid = UtilsUUID.getClientBtMac();
		String btmode = BluetoothControl.bleCfg().get("mode");
		
		if (btmode.equals("01") && !UtilsBt.getBlePaswd().isEmpty())	//密码
		{
			_paswd = "01" + UtilsBt.getBlePaswd();
			if (_paswd.equals("01"))
			{
				_paswd = "";
			}
		}
		else if (btmode.equals("02") && !btkey.isEmpty())
		{
			_paswd = "02" + btkey.substring(0, 28);
			if (_paswd.equals("02"))
			{
				_paswd = "";
			}
		}
		else if (btmode.equals("03") && !UtilsBt.getBlePaswd().isEmpty() )
		{
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
			if (_paswd.equals("03"))
			{
				_paswd = "";
			}
		}

		return 0;
	}
	
	/**
	 * Sets _paswd to the factory default for mode 02 and to empty for modes 01 and 03. It records
	 * the result in _defpaswd so clearPaswd can tell whether the default is already in use.
	 */
	boolean setkeyDef()
	{
		String tid = UtilsField.tid();
		String btkey = UtilsField.btkey(tid);
		String btmode = BluetoothControl.bleCfg().get("mode");
		
		if (btmode.equals("01") && !UtilsBt.getBlePaswd().isEmpty())	//密码
		{
			_paswd = "";
		}
		else if (btmode.equals("02") && !btkey.isEmpty())
		{
			_paswd = "02" + UtilsBt.getPaswd("000000");
			if (_paswd.equals("02"))
			{
				_paswd = "";
			}
		}
		else if (btmode.equals("03") && !UtilsBt.getBlePaswd().isEmpty() )
		{
			_paswd = "";
		}
		
		_defpaswd = _paswd;
		
		return true;
	}
	
	/**
	 * Runs after a successful "33" reply. A password other than the mode-02 default returns true
	 * at once. The default is reloaded through getkey, and if a different key results, it is
	 * pushed to the module in a "30" set-password frame. Only a null _paswd returns false.
	 */
	boolean checkPaswd()
	{
		if (_paswd == null)
		{
			return false;
		}
		
		if (_paswd.equals("02" + UtilsBt.getPaswd("000000")))
		{
			getkey();
		}
		else
		{
			return true;
		}
		
		if (_paswd.equals("02" + UtilsBt.getPaswd("000000")))
		{
			return true;
		}
		
		String str = getCmd("30", _paswd, btencode);
		BluetoothControl.sendCfg(str);
		return true;
	}
	
	@Override
	public void sendValid()
	{
		// Works only in stages 1 to 2, and tryLock skips the call while another thread is
		// validating. With no password, it opens the dialog once; otherwise it sends the "33"
		// frame.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN && _lock.tryLock())
		{
			if (_paswd == null || _paswd.isEmpty())
			{
				getkey();
			}
			
			if (_paswd == null || _paswd.isEmpty())
			{
				if (_clrlock == 0)
				{
					_clrlock = 1;
					sendGetPaswd();
				}
			}
			else
			{
				String str = getCmd("33", _paswd, btencode);
				BluetoothControl.sendCfg(str);
			}
			
			_lock.unlock();
		}
		// The nested runThread increments _validseq past the multiple of four that called here
		// (for example 8 becomes 9), so it doesn't call sendValid again.
		checkThread();	
	}
	
    public void sendGetPaswd() {
        // The dialog must be built on the UI thread because callers may be Bluetooth threads. It
        // can't be cancelled, so one of its two buttons always runs and resets _clrlock.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码").setIcon(
                        android.R.drawable.ic_dialog_info).setView(
                        inputServer).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel drops the link and forgets the password.
                        BluetoothControl.disconnect();
                        UtilsBt.setPaswd("");
                        _paswd = "";
                        _clrlock = 0;
                    }
                });

                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String paswd = inputServer.getText().toString();
                        // Passwords shorter than 4 chars are rejected, and the next failed
                        // validation prompts again.
                        if (paswd.length() < 4) {
                            UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                        } else {
                            UtilsBt.setPaswd(paswd);
                            getkey();
                            String str = getCmd("33", _paswd, btencode);
                            BluetoothControl.sendCfg(str);
                        }
                        _clrlock = 0;
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });
    }
    
	@Override
	public  void setConnect(boolean isConnect)
	{
		// A disconnect resets the handshake and cancels the timer. A connect starts the handshake
		// at MODE_GET_RAND, runs one tick and loads the password.
		if (!isConnect)
		{
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}
		else
		{
			btmode = MODE_GET_RAND;
			checkThread();		
			getkey();
			UtilsField.updateBtSt();
		}
	}

	//处理蓝牙应答
	@Override
	public boolean onRecvice(String str)
	{
		// A frame header is "FF" plus type 00, 01, 02, 11 or 12. With no frame in progress,
		// leading hex pairs are dropped until a header appears or fewer than 6 chars remain. For
		// example, "00FF12…" loses "00". The length is then fixed at 40 hex chars. The method
		// returns true after one whole frame has been dispatched.
		boolean done = false;
		if (mlen <= 0 || !buf.substring(0, 2).equals("FF") || 
				!(buf.substring(2, 4).equals("00") 
			|| buf.substring(2, 4).equals("01") 
			|| buf.substring(2, 4).equals("02")
			|| buf.substring(2, 4).equals("11")
			|| buf.substring(2, 4).equals("12")
			))
		{
			buf += str;
			while (buf.length() >= 6)
			{
				if (!buf.substring(0, 2).equals("FF") || 
					!(buf.substring(2, 4).equals("00") 
						|| buf.substring(2, 4).equals("01") 
						|| buf.substring(2, 4).equals("02")
						|| buf.substring(2, 4).equals("11")
						|| buf.substring(2, 4).equals("12")
					 ))
				{
					buf = buf.substring(2);
				}
				else
				{
					break;
				}
			}	
			if (buf.length() >= 2)
			{
				mlen = 40;
			}
		}
		else
		{
			buf += str;
		}

		if (mlen > 0 && buf.length() >= mlen)
		{
			onMessage();
			done = true;
		}
		
		return done;
	}
	
	/**
	 * Handles type-69 status. The body's chars 2–8 are copied, chars 8–10 and 10–12 are swapped,
	 * and the last six chars of the stored vst are kept. For "00112233445566…" the result is
	 * "112233"+"55"+"44"+old tail.
	 */
	public void parserStatus(BtMsg msg)
	{
		TreeNode xml = UtilsField.curdev();
		TreeNode node = new TreeNode();

		char bt[] = Hex.hex2char(msg.msg);
        if (xml != null && msg.msg.length() >= 10)
        {
        	node.copy(xml.node("lloc"));
			try
			{
				char ctmp = bt[0];
				String tmpstr = node.get("vst");
				if (tmpstr.length() != 16 || tmpstr.equals("0000000000000000"))
				{
					tmpstr = "0000001000000000";
				}
				node.set("vst", msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + tmpstr.substring(10));
				
				// These three fields are restored to their stored values after the first
				// parseVstStatus call.
				String gsmol = node.get("gsmol");
				String gsmst = node.get("gsmst");
				String gpsol = node.get("gpsol");
				UtilsField.parseVstStatus(node);
				node.set("gsmol", gsmol);
				node.set("gpsol", gpsol);
				node.set("gsmst", gsmst);

				// FF (or FFFFFFFF for mileage) means not available, and the stored value is kept.
				// Mileage above 7FFFFFFF makes parseInt throw, and the catch drops the whole
				// update.
				if( !msg.msg.substring(12, 14).equals("FF") ) {
					node.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14),16));
				}
				if( !msg.msg.substring(14, 16).equals("FF") ) {
					node.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16),16));
				}
				if( !msg.msg.substring(16, 18).equals("FF") ) {
					node.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18),16));
				}
				if( !msg.msg.substring(18, 26).equals("FFFFFFFF") ) {
					node.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26),16));
	            }
				
				node.set("tid", UtilsField.tid());
				UtilsField.parseVstStatus(node);
				
				SendTcpStatus.onStatusBt(node);
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	public void onMessage()
	{
		// Reads _req once, so the reply is matched against the request pending on arrival even if
		// runThread clears _req meanwhile.
		BtMsg msg = new BtMsg();
		TreeNode xml = new TreeNode();
		CmdRequest req = _req;
		
		if (getResponse(msg))
		{
			if (msg.trcd == null || msg.type == null)
			{
				;
			}
			else if (msg.type.equals("69"))
			{
				parserStatus(msg);
			}
			else if ( msg.type.equals("33"))
			{
				// The handshake reply; btrand becomes the AES key for every later FF12 frame.
				btrand = msg.trsq + msg.msg;
				btmode = MODE_VALID;
				
				UtilsField.updateBtSt();					
				checkPaswd();
			}
			else if ( msg.type.equals("30"))
			{
				// Acknowledges a set-password "30" frame; the password requested in 303330 is
				// stored only now.
				if (_setpaswd != null)
				{
					UtilsBt.setPaswd(_setpaswd);
				}
				
				UtilsDialog.hideWaiting();
				
				_cmdlock.lock();	
				if(req != null)
				{
					if(req._hbs!=null)
					{
						req._hbs.sendEmptyMessage(0);
					}
					
					req._bleparm = "suc";
					
					xml.clear();
					UtilsField.setRetCode(xml, "000000");
					CmdHelper.sendMessage(req._slot, 0, xml);
				}
				_cmdlock.unlock();

			}
			else if ( msg.type.equals("38"))
			{
				UtilsDialog.hideWaiting();
				
				_cmdlock.lock();	
				if(req != null)
				{
					// After a 303331 key-add, Bluetooth is marked idle for 60 s.
					if(req._trcd.equals("303331"))
					{
						MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
					}
					
					if(req._hbs!=null)
					{
						req._hbs.sendEmptyMessage(0);
					}
					req._bleparm = "suc";
					
					xml.clear();
					UtilsField.setRetCode(xml, "000000");
					CmdHelper.sendMessage(req._slot, 0, xml);
				}
				_cmdlock.unlock();
			}
			else if ( msg.type.equals("39"))
			{
				UtilsDialog.hideWaiting();
				
				// 设上次车控命令操作时间
				_cmdlock.lock();
				// Records the moment of this command in BLESend's lock and unlock times.
				BLESend._tmunlock = System.currentTimeMillis();
				BLESend._tmlock = System.currentTimeMillis();
				if(req != null)
				{
					if(req._hbs!=null)
					{
						req._hbs.sendEmptyMessage(0);
					}
					req._bleparm = "suc";
					
					xml.clear();
					UtilsField.setRetCode(xml, "000000");
					CmdHelper.sendMessage(req._slot, 0, xml);
				}
				_cmdlock.unlock();
			}
			else if ( msg.type.equals("35"))
			{
				_cmdlock.lock();
				if(req != null)
				{
					// Completes only when the reply's sequence byte equals the request's _seq; any
					// other reply just hides the waiting dialog.
					if (req._seq == null && msg.trcd.equals("35"))
					{
						if(req._hbs!=null)
						{
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm = "suc";
						
						xml.clear();
						UtilsField.setRetCode(xml, "000000");
						CmdHelper.sendMessage(req._slot, 0, xml);
						UtilsDialog.hideWaiting();
					}
					else if(req._seq.equals(msg.trsq))
					{
						if(req._hbs!=null)
						{
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm = "suc";
						
						xml.clear();
						UtilsField.setRetCode(xml, "000000");
						CmdHelper.sendMessage(req._slot, 0, xml);
						UtilsDialog.hideWaiting();
					}
					else
					{
						UtilsDialog.hideWaiting();
					}
				}
				_cmdlock.unlock();
			}
			else
			{
				_cmdlock.lock();	
				if(req != null)
				{
					_seqlock.lock();
					// Control replies (code 12) complete the request when _seq is set; other types
					// need a matching sequence byte.
					if (req._seq != null && msg.trcd.equals("12") )
					{
						if(req._hbs!=null)
						{
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm = "suc";
						
						xml.clear();
						MediaUtil.onCommand(req._trcd);
						UtilsField.setRetCode(xml, "000000");
						CmdHelper.sendMessage(req._slot, 0, xml);
						UtilsDialog.hideWaiting();
					}
					else if(req._seq.equals(msg.trsq) )
					{
						if(req._hbs!=null)
						{
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm = "suc";
						
						xml.clear();
						MediaUtil.onCommand(req._trcd);
						UtilsField.setRetCode(xml, "000000");
						CmdHelper.sendMessage(req._slot, 0, xml);
						UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}
				_cmdlock.unlock();
			}
		}
	}

	//从接收缓存中获取一条相应报文
	@Override
	public boolean getResponse(BtMsg msg)
	{
		// Cuts one mlen-long frame off buf and resets mlen so onRecvice looks for the next header.
		// With mlen 0 the frame is empty and parseMsg rejects it.
		if (buf.length() >= mlen)
		{
			String str = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			
			if(parseMsg(str, msg))
				return true;
		}
		return false;
	}

	public void clearPaswd()
	{
		// If the default key is already active, a "0400" clear is sent under the tid-derived key.
		// Otherwise the stored password becomes "000000", the default is reloaded and the
		// handshake goes back to MODE_SET_RAND.
		if (!_defpaswd.isEmpty() && _defpaswd.equals(_paswd))
		{
			String str = getCmdRs("38", "0400", BleOFBT3.btencode);
			BluetoothControl.sendCfg(str);
		}
		else
		{
			UtilsBt.setPaswd("000000");
			setkeyDef();
			btmode = MODE_SET_RAND;
		}
	}
	
	public boolean parseMsg(String str, BtMsg msg)
	{
		if (str.length() < 6  )
		{
			return false;
		}
		
		if (str.length() >= 20)
		{
			// Frames starting with FF and nine repeated 01 or 02 bytes are reset markers, not
			// replies.
			if (str.startsWith("FF010101010101010101"))
			{
				clearPaswd();
				return false;
			}
			else if (str.startsWith("FF020202020202020202"))
			{
				clearPaswd();
				return false;
			}
		}
		
		if (chkRsp (str))
		{
			try
			{
				msg.pack = str;
				if (btencode)
				{
					String s = str.substring(2, 4);
					if (s.equals("11"))
					{
						// The payload between the 3-byte header and the 1-byte checksum must be
						// whole 16-byte AES blocks: a 40-char frame gives 40-8 = 32 chars. Type 11
						// is decrypted with the mask key and type 12 with btrand.
						s = str.substring(6, str.length() - 2);
						if (s.length()%32 != 0)
						{
							return false;
						}
						
						String rd = BluetoothControl.getMask();
						SpUtil.getInstance().setBtKey(rd);
						String ast = AESEbcHelper.decrypt(s);
						str = str.substring(0, 6) + ast + str.substring(str.length() - 2);
					}
					else if (s.equals("12"))
					{
						s = str.substring(6, str.length() - 2);
						if (s.length()%32 != 0)
						{
							return false;
						}
						SpUtil.getInstance().setBtKey(btrand);
						String ast = AESEbcHelper.decrypt(s);
						str = str.substring(0, 6) + ast + str.substring(str.length() - 2);
					}
				}
								
				// Fields are read from the decrypted frame: type at chars 4–6, sequence at 6–8,
				// then the body up to the checksum. An index failure still returns true with some
				// fields null, which onMessage checks.
				msg.type = str.substring(4, 6);
				msg.trsq = str.substring(6, 8);
				msg.msg = str.substring(8, str.length() - 2);
				msg.trcd = msg.type;
			} catch (StringIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		return false;
	}

	@Override
	public void initFrimUpdate(OnBleMsg ui,int type) {}

	public boolean chkRsp(String rsp) {
		return true;
	}

	@Override
	public void sendFirmInfo(String ver) {}

	@Override
	public void sendFirmCheck(String ver) {}

	@Override
	public void sendFirm(String data) {}

	@Override
	public void sendFirmUpdate(String type) {}

	@Override
	public int bleLock() {	return 0; }

	@Override
	public int bleUnLock() { return 0; }

	@Override
	public int bleShake() { return 0; }

	@Override
	public  void clear()
	{
		_lock.lock();
		if(_timer!=null)
		{
			_timer.cancel();
			_timer=null;
		}
		_lock.unlock();
	}
		
	@Override
	public void checkThread() {
		runThread();
	}

	int _init;
	private long _stimer;
	private int _validseq = 0;
	/**
	 * One tick: until the session is valid with a 32-char btrand, every fourth call sends
	 * validation. RSSI is read when _validseq is even.
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		
		if (BluetoothControl.isConnected())
		{
			if (btmode < MODE_VALID || btrand.length() != 32)
			{
				_validseq++;
				if (_validseq % 4 == 0)
				{
					sendValid();
				}
			}
			if (_validseq % 2 == 0)
			{
				BluetoothControl.onReadRemoteRssi();
			}
		}
		
		try {
            if (_req != null) {
				// A request fails with EC0177 after the 5 s deadline or within 3 of its own
				// _expire, whichever comes first.
				if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {                    
                    UtilsDialog.hideWaiting();
                	UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
	}
	
	/**
	 * Pads or truncates keys to 30 hex chars (15 bytes). The checksum is the byte sum of the
	 * plaintext frame mod 256, taken before encryption. For trcd "12", seq 5 and keys "00004000",
	 * the plaintext is "FF1212"+"05"+30 chars (19 bytes). Encrypting seq+keys (one 16-byte block)
	 * gives "FF1212"+32 cipher chars+checksum, 40 chars.
	 */
	public String getCmd(String trcd, String keys, boolean encode)
	{
		String rd = UtilsField.btkey(null);
		int seq = 0;

		if (++gsSequence > 255)
		{
			gsSequence = 0;
		}
		seq = gsSequence;

		keys += ("00000000000000000000000000000000");
		keys = keys.substring(0, 30);
		
		String rst;
		
		// The first frame built for a request fixes its _seq; later frames keep it.
		if ( _req != null && _req._seq.isEmpty() )
		{
			_req._seq = String.format("%02X",seq);
		}
		
		if (encode)
		{
			rst = String.format("FF%s%s%02X%s", btmode < MODE_VALID ? 11 : 12, trcd , seq , keys);
		}	
		else
		{
			rst = String.format("FF00%s%02X%s", trcd , seq , keys);
		}
		
		char[] ss = Hex.hex2char(rst);

		int n = 0;
		for (char c:ss)
		{
			n += c;
		}
		
		n = n % 256;
		
		if (encode)
		{
			String str = String.format("%02X%s",seq , keys);
			if (btmode < MODE_VALID)
			{
				// Before validation the mask key is used; after, btrand. The key is set through
				// setBtKey immediately before encrypt.
				rd = BluetoothControl.getMask();
			}
			else
			{
				rd = btrand;
			}
			SpUtil.getInstance().setBtKey(rd);
			rd = AESEbcHelper.encrypt(str);
			
			if (btmode < BleOFBT3.MODE_VALID)
			{
				rst = String.format("FF11%s%s", trcd, rd);
			}
			else
			{
				rst = String.format("FF12%s%s",trcd, rd);				
			}
		}
		else
			rst = String.format("FF00%s%02X%s",trcd , seq , keys);

		rst += String.format("%02X", n);

		return rst;
	}

	/**
	 * Builds a type-66 frame that is always encrypted. The caller's keys are replaced by the hex
	 * of the terminal id plus a fixed suffix. The AES key is the first 32 hex chars of the id
	 * repeated three times; a 6-char ASCII id gives 18 bytes, or 36 chars.
	 */
	public String getCmdRs(String trcd, String keys, boolean encode)
	{
		String rd = UtilsField.btkey(null);
		int seq = 0;

		if (++gsSequence > 255)
		{
			gsSequence = 0;
		}
		seq = gsSequence;

		keys = Hex.encodeHexStr((UtilsField.tid()+"1234567").getBytes());
		keys += ("00000000000000000000000000000000");

		keys = keys.substring(0, 30);
		
		String rst;
		
		if ( _req != null && _req._seq.isEmpty() )
		{
			_req._seq = String.format("%02X",seq);
		}
		
		rst = String.format("FF66%s%02X%s",trcd, seq , keys);

		char[] ss = Hex.hex2char(rst);
		
		int n = 0;
		for (char c:ss)
		{
			n += c;
		}
		
		n = n % 256;
		
		String str = String.format("%02X%s",seq , keys);

		rd = UtilsField.tid() + UtilsField.tid() + UtilsField.tid();
		rd = Hex.bytesToHex(rd.getBytes());
		rd = rd.substring(0, 32);
		SpUtil.getInstance().setBtKey(rd);
		rd = AESEbcHelper.encrypt(str);
		
		rst = String.format("FF66%s%s", trcd, rd);				
		rst += String.format("%02X", n);

		return rst;
	}
	
	public String cmdTimer()
	{
		return getCmd("34", "" , btencode);
	}
	
	public String cmdValid()
	{
		return getCmd("33", _paswd, btencode);
	}
	
	public String cmdBeacon(String data)
	{
		return getCmd("39", data, btencode);
	}
	
	/**
	 * Lock, unlock, trunk, stop and panic all use control code 12, and the data bytes select the
	 * action.
	 */
	public String cmdLock(String data)
	{
		return getCmd("12", data, btencode);
	}

	public String cmdUnLock(String data)
	{
		return getCmd("12", data, btencode);
	}

	public String cmdTrunkOpen()
	{
		return getCmd("12", "08000000", btencode);
	}
	public String cmdTrunkClose()
	{
		return getCmd("12", "00080000", btencode);
	}
	
	/**
	 * Appends a run-time byte and a second config byte to data. The run time comes from the
	 * request's 303413 if positive, else from device config, with 00 mapped to 1E. For example,
	 * 303413=10 and config 303410=2 give "020000"+"0A02". A parse failure leaves the suffix as
	 * built up to that step.
	 */
	public String cmdStart(TreeNode xml, String data)

	{
		String suffix = "1E";

		TreeNode xml2 = UtilsField.curdev();
		try {
			if (xml.getInt("303413") > 0) {
				suffix = String.format("%02X", xml.getInt("303413"));
			} else {
				if (null == xml2) {
					suffix = "1E";
				}else {
					suffix = DataHelper.getcfg("config.devcfg.303413");
					suffix = String.format("%02X", Integer.parseInt(suffix));
				}
				
				if (suffix.equals("00")) {
					suffix = "1E";
				}
			}

			suffix = suffix
					+ String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		} catch (Exception e) {
		}
		
		return getCmd("12", data+suffix, btencode);
	}
	
	public String cmdStop(String data)
	{
		return getCmd("12", data, btencode);
	}
	public String cmdPainc()
	{
		return getCmd("12", "00000100", btencode);
	}

	@Override
	public boolean isValid()
	{
		return (btmode == MODE_VALID);
	}
	
	/**
	 * True from connect until disconnect, even before validation.
	 */
	public boolean isConnect()
	{
		return (btmode != MODE_UNKNOWN);
	}
	
	@Override
	public String getValid()
	{
		return cmdValid();
	}
	
	/**
	 * Maps app transaction codes to frames and returns "" for unknown ones. The rev1 setting
	 * switches some lock and unlock codes to the 05 variants.
	 */
	@Override
	public String getCmd(String trcd, TreeNode xml)
	{
		if (trcd.equals("303130"))
			return cmdTrunkOpen();
		else if (trcd.equals("303131"))
			return cmdTrunkClose();
		else if (trcd.equals("303124"))
			return cmdStop("00002000");
		else if (trcd.equals("303125"))
			return cmdStop("00020000");
		else if (trcd.equals("303126"))
		    return cmdStop("00030000");
		else if (trcd.equals("303127"))
		    return cmdStop("00070000");
		
		else if (trcd.equals("303120"))
			return cmdStart(xml, "020000");
		else if (trcd.equals("303121"))
			return cmdStart(xml, "030000");
		else if (trcd.equals("303122"))
			return cmdStart(xml, "070000");
		else if (trcd.equals("303101"))
			return cmdPainc();
		else if (trcd.equals("303103"))
			return cmdLock("00004000");
		else if (trcd.equals("303110"))
		{
			if (DataHelper.getcfg("config.setting.rev1", "0").equals("1"))
			{
				return cmdLock("00050000");
			}
			else
			{
				return cmdLock("00010000");
			}
		}
		else if (trcd.equals("303111"))
			return cmdLock("00050000");
		
		else if (trcd.equals("303115"))
		{
			if (DataHelper.getcfg("config.setting.rev1", "0").equals("1"))
			{
				return cmdLock("05000000");
			}
			else
			{
				return cmdUnLock("01000000");
			}
		}	
		else if (trcd.equals("303116"))
			return cmdUnLock("05000000");
        else if (trcd.equals("303132"))
            return cmdLock("00040000");
        else if (trcd.equals("303133"))
            return cmdLock("04000000");

        else if (trcd.equals("303112"))
            return cmdBeacon("00010000");
        else if (trcd.equals("303113"))
            return cmdLock("00010000");

        else if (trcd.equals("303117"))
            return cmdBeacon("01000000");
        else if (trcd.equals("303118"))
            return cmdUnLock("01000000");
        

		else if (trcd.equals("303143"))
		    return cmdLock("200000");
		else if (trcd.equals("303144"))
		    return cmdLock("002000");
		else if (trcd.equals("303330"))			//设置密码
		{
			// This local btmode shadows the static handshake field and is read from app config
			// rather than from the BLE config.
			String btmode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
			
			_setpaswd = xml.get("paswd");
			return getCmd("30", "" + btmode + _setpaswd.substring(0, 14) +  UtilsUUID.getClientBtMac(), btencode);
		}
		else if (trcd.equals("303331"))
		{
			// Key-add body: "01", the index as two decimal digits, the first 3 bytes of the name's
			// hex padded with zeros, then the first 14 password chars. For example, idx 3 gives
			// "0103…"; a password shorter than 14 throws.
			String val = "01" + String.format("%02d",xml.getInt("idx"));
			String name = Hex.bytesToHexString((xml.get("pname") + "000000").getBytes());
			val += name.substring(0, 6);
			val += xml.get("paswd").substring(0, 14);
			
			return getCmd("38", val, btencode);
		}
		else if (trcd.equals("303332"))
		{
			String val = "02" + String.format("%02d",xml.getInt("idx"));
			
			return getCmd("38", val, btencode);
		}
		else if (trcd.equals("303333"))
		{
			String val = "0300";
			
			return getCmd("38", val, btencode);
		}
		else if (trcd.equals("303334"))
		{
			String val = "0400";
			String encodepwd = Password.encode(xml.get("paswd"));
			// Only the first 13 chars of the encoded password are sent after "0400".
			val += encodepwd.substring(0, 13);
			
			return getCmd("38", val, btencode);
		}
		else if (trcd.equals("303339"))			//清除密码
		{
			String val = "0400";

			// Clearing goes through getCmdRs, so it is encrypted with the terminal-id key rather
			// than the session key.
			return getCmdRs("38", val, btencode);
		}
		else if (trcd.equals("303409"))
		{
			return getCmd("14", "1003" + xml.get("operator"), btencode);
		}
		
		return "";
	}
}

/*
 * Drives a Bluetooth device over an ASCII protocol in which frames start with "*HQ" and usually
 * end with '#'. On connect, setConnect sends a handshake. onMessage answers the device's random
 * digits with a code built from the stored 6-digit password, and an "OK" verdict raises btmode to
 * 3. Only in mode 3 does sendCmd turn a request code into a frame through getCmd and keep it in
 * _req until a reply, a timeout in runThread, or a disconnect. onRecvice gathers incoming text in
 * buf and measures one frame into mlen. getResponse and parseMsg then cut it out and classify it
 * before onMessage dispatches it.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFASD01 extends IBleCmd 
{
	static final int MODE_UNKNOWN=0;
	static final int MODE_GET_RAND=1;
	static final int MODE_SET_RAND=2;
	static final int MODE_VALID=3;
	final String gsFill="00000000000000000000000000000000";
	public static boolean btencode=true;
	CmdRequest _req; //蓝牙要发送的命令
	String buf=""; //接收数据缓存
	int mlen=0;
	/**
	 * Send time of the current command; runThread measures both the 600 ms _lscmd window and the
	 * expiry check from it.
	 */
	long _stime;
	/**
	 * Hard deadline, set 5000 ms after _stime.
	 */
	long _thtime;
	static int btmode=0; //模式0：未连接，1：已连接，3：密码正确,可以进行各种操作
	static String btrandkey="";
	static int gsSequence;
	static int gsi;
	/**
	 * Set to 1 while a password dialog is pending so that repeated random or ERR frames do not
	 * open more dialogs; both dialog buttons reset it.
	 */
	int _clrlock=0;
	private Lock _lock=new ReentrantLock();
	/**
	 * Loads the current device's stored password into the shared _paswd, returning -1 when no
	 * device is selected and 0 otherwise.
	 */
	public static int getkey()
	{
		TreeNode dev=UtilsField.curdev();
		if(dev==null)return -1;
		_paswd=dev.get("bld_paswd");
		return 0;
	}
	
	//向硬件发送命令
	@Override
	public synchronized void sendCmd(CmdRequest req) 
	{
		checkThread();
		// Until the password handshake succeeds, requests are dropped, and a handler, if present,
		// is released with an empty message.
		if(btmode!=3||!BluetoothControl.isConnected())
		{
			if(req._hb!=null)req._hb.sendEmptyMessage(0);
			_req=null;
			return;
		}
		// _req must be set before getCmd runs, because the password-change branch reports its
		// error through _req._slot.
		_req=req;
		String cmdput=this.getCmd(req._trcd,req._keys);
		if(cmdput.equals("1"))
		{
			UtilsDialog.hideWaiting();
			return;
		}
		// An empty frame means the code is unsupported; devices whose dtype starts with "OF" get
		// EC0179 on the request slot, others get EC0175 through the handler.
		if(cmdput.isEmpty())
		{
			TreeNode dev=UtilsField.curdev();
			if(dev!=null)
			{
				if(dev.get("dtype").startsWith("OF"))
				{
					TreeNode m=new TreeNode();
					UtilsField.setRetCode(m, "EC0179");
					CmdHelper.sendMessage(req._slot, 0, m);
				} else
				{
					if(req._hb!=null)
					{
						TreeNode m=new TreeNode();
						m.clear();UtilsField.setRetCode(m, "EC0175");
						Message msg=new Message ();
						msg.what=0;
						msg.obj=m.toJson();
						req._hb.sendMessage(msg);
						req._hb.sendEmptyMessage(0);
					}
					_req=null;
				}
			}
			return;
		}
		_stime=System.currentTimeMillis();
		// runThread fails the request once this 5-second deadline passes without a reply.
		_thtime=_stime+5000;
		_lscmd=cmdput;
		BluetoothControl.sendCfgAscii(cmdput);
	} 

	public String cmdValid(String code)
	{
		return getCmd("FF",code,btencode);
	}
	//发送握手
	@Override
	public void sendValid()
	{
		if(btmode<3&&BluetoothControl.isConnected())BluetoothControl.sendCfgAscii("*HQ,S2,hand#");
	}
	String cmdSetPaswd(String newcode)
	{
		return getCmd("07",newcode,btencode);
	}
	/**
	 * Sends the verify frame for "123456" and, 300 ms later on the calling thread, the
	 * set-password frame for _paswd.
	 */
	void sendSetPaswd() 
	{
		
		BluetoothControl.sendCfgAscii(cmdValid("123456"));
		SystemClock.sleep(300);
		BluetoothControl.sendCfgAscii(cmdSetPaswd(_paswd));
	}

	//断开时清理，连接后发送握手
	@Override
	public void setConnect(boolean connect)
	{
		// On disconnect the mode drops to 0 and the timer is cancelled; on connect the password is
		// reloaded before the handshake is sent.
		if(connect==false)
		{
			btmode=0;
			UtilsField.updateBtSt();
			clear();
			return;
		}
		btmode=1;
		getkey();
		checkThread();
		sendValid();
		UtilsField.updateBtSt();
	}
	
	//接收数据并拆分出完整消息
	@Override
	public synchronized boolean onRecvice(String msg)
	{
		// Incoming data is hex text, so it is decoded to characters before being buffered.
		buf+=Hex.hexStringToString(msg);
		Log.i("lzhbt recv", Hex.hexStringToString(msg));
		while(buf.length()>3)
		{
			if(buf.startsWith("*HQ"))
			{
				int i=buf.indexOf("#");
				// With a terminator present, the frame length runs up to and includes '#', e.g.
				// "*HQR,OK#" gives mlen 8.
				if(i>0)mlen=i+1;
				else 
				{
					// An "*HQ,RS" frame with no '#' yet is taken as a fixed 18 characters; any
					// other unterminated frame waits for more data.
					if(buf.startsWith("*HQ,RS")) 
					{
						if(buf.length()>=18)
							mlen = 18;
						else return true;
					}
					else return true;
				}
			} else 
			{
				// Leading bytes that do not begin a frame are discarded one character at a time.
				buf=buf.substring(1);
			}
			if(mlen>0)
			{
				// Only one frame is handled per call; bytes after it stay in buf for a later call.
				if(buf.length()>=mlen)
				{
					onMessage();
					return true;
				}
				else return false;
			}
		}
		return false;
	}
	
	public void parserStatus(BtMsg msg) 
	{
		TreeNode dev=UtilsField.curdev();
		TreeNode lloc=new TreeNode();
		
		Hex.hex2char(msg.msg);
		if(dev==null||msg.msg.length()<8)return;
		lloc.copy(dev.node("lloc"));
		// The state code is the frame's first and sixth characters: "9D" is unlocked (carst 1),
		// "D7" is engine and ACC on (carst 5), "BB" is engine on (carst 3), and anything else is
		// locked (carst 2).
		String pre87=msg.msg.substring(0,1)+msg.msg.substring(5,6);
		int carst=1;
		lloc.set("eng", "0");
		lloc.set("acc", "0");
		if(pre87.equals("9D"))
		{
			lloc.set("lockst", "0");
		}else if(pre87.equals("D7"))
		{
			lloc.set("eng", "1");
			lloc.set("acc", "1");
			carst=5;
		} else if(pre87.equals("BB"))
		{
			carst=3;
			lloc.set("eng", "1");
			lloc.set("acc", "1");
		} else
		{
			lloc.set("lockst", "1");
			carst=2;
		}
		lloc.set("carst",carst+"");
		lloc.set("tid", UtilsField.tid());
		SendTcpStatus.onStatusBt(lloc);
	}

	public void sendGetPaswd() 
	{
		// The prompt must be built on the UI thread. Cancel forgets the device's ble_mac and
		// disconnects, while OK accepts only exactly six digits and stores them as the device
		// password.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				final EditText inputServer = new EditText(MainActivity._mainAct);
				inputServer.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._mainAct);
				builder.setTitle(Lang.get("lang.ble.conn.setmsg"))
						.setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
						.setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								TreeNode dev=UtilsField.curdev();
								if(dev!=null)
								{
									dev.set("ble_mac", "");
									UtilsField.saveDevs();
									BluetoothControl.disconnect();
									BLESend.setConnect(false);
								}
								_clrlock = 0;
							}
						});
				builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						String newRule = inputServer.getText().toString();//密码须为6位数字
						if (!newRule.matches("[0-9]{6}")) UtilsDialog.showAlert("lang.ble.alert.paswd_les6",null);
						else 
						{
							UtilsField.curdev().set("bld_paswd", newRule);
							_paswd = newRule;
						}
						_clrlock = 0;
					}
				});
				builder.show();
			}
		});
	}

	//处理接收到的一条设备消息
	public void onMessage()
	{
		BtMsg msg=new BtMsg();
		TreeNode body = new TreeNode();
		// req is copied first because the RS branch clears _req before it checks the pending
		// request.
		CmdRequest req=_req;
		if(!getResponse(msg)||msg.trcd==null||msg.type==null)return;
		if(msg.trcd.equals("RR"))
		{
			if(btmode!=3)
			{
				getkey();
				//发送密码
				if(msg.msg.length()==6&&_paswd.length()==6)
				{
					String retPas="*HQR";
					for(int i=0;i<6;i++)
					{
						int a=msg.msg.charAt(i);//随机数
						int b=_paswd.charAt(5-i);//密码
						if(a>='A')
						{
							a=a-'A'+10;
						} else a=a-'0';
						b = b -'0';
						a+=b*2;a=(char)a&0xff;
						retPas+=String.format(Locale.US,"%02d", a);
					}
					BluetoothControl.sendCfgAscii(retPas+"#");
				}else if(_clrlock == 0) 
				{
					_clrlock = 1;
					sendGetPaswd();
				}
			}
		}else if(msg.trcd.equals("RP"))
		{
			// "OK" unlocks all commands by setting mode 3; "ERR" asks the user for a new password.
			if(msg.msg.equalsIgnoreCase("OK"))
			{
				btmode=3;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			}else if(msg.msg.equalsIgnoreCase("ERR")&&_clrlock ==0)
			{
				_clrlock=1;
				sendGetPaswd();
			}
		}else if(msg.type.equals("S2"))
		{
			// Any S2 reply completes the pending request with code "000000"; the waiting dialog is
			// hidden even if completing it throws.
			if(req!=null)
			{
				try 
				{
					UtilsField.setRetCode(body, "000000");
					MediaUtil.onCommand(req._trcd);
					ActionBleSync.addResponse(req._trcd);
					CmdHelper.sendMessage(req._slot, 0, body);
					_req=null;
				}catch (NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}else if(msg.type.equals("SB"))
		{
			// An SB reply completes only a pending 303461 request.
			if(req!=null&&req._trcd.equals("303461"))
			{
				body.set("req_rsp", "1");
				UtilsField.setRetCode(body, "000000");
				CmdHelper.sendMessage(req._slot, 0, body);
				ActionBleSync.addResponse(req._trcd,msg.msg);
				_req=null;
			}
		}else if(msg.type.equals("RS"))//信号强度
		{
			// The RS payload is "rssi,P<pke>,<unlock>,S<lock>"; the letter prefixes are stripped
			// before parsing. A parse failure leaves body with whatever fields were set before it.
			String[] ms=msg.msg.split(",");
			if(ms.length>=4)
			{
				try
				{
					UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(ms[0]));
					_req = null;
					body.set("body.btpke", ms[1].substring(1).equals("0")?"0":"1");
					body.set("body.rssi_unlock", "" + Integer.parseInt(ms[2]));
					body.set("body.rssi_lock", "" + Integer.parseInt(ms[3].substring(1)));
				}catch (Exception e){}
			}
			if(req!=null)
			{
				// 303461 gets the parsed thresholds back, while 303463 (the RSSI query) just ends
				// the wait.
				if(req._trcd.equals("303461"))
				{
					body.set("req_rsp", "1");
					UtilsField.setRetCode(body, "000000");
					CmdHelper.sendMessage(req._slot, 0, body);
					ActionBleSync.addResponse(req._trcd,msg.msg);
					_req=null;
				} else if(req._trcd.equals("303463"))
				{
					UtilsDialog.hideWaiting();
					_req=null;
				}
			}
		}
		else if(msg.type.equals("V1"))
		{
			parserStatus(msg);
		}
	}
	//验证回复的指令格式与完整性，是否有效？
	@Override
	public boolean getResponse(BtMsg msg)
	{
		// Cuts the measured frame off the front of buf and resets mlen so that onRecvice measures
		// the next frame afresh.
		int blen=buf.length();
		if(blen<mlen)return false;
		String st=buf.substring(0,mlen);
		buf=buf.substring(mlen);
		mlen=0;
		return parseMsg(st,msg);
	}
	
	public boolean chkRsp(String msg)
	{
		return true;
	}
	//解析一条消息
	public boolean parseMsg(String msg,BtMsg req)
	{
		if(msg.length()<6)return false;
		if(msg.endsWith("#"))msg=msg.substring(0,msg.length()-1);
		if(!chkRsp(msg))return true;
		// "*HQR," must be tested before "*HQR", since every verdict frame also starts with the
		// random-number prefix.
		if(msg.startsWith("*HQR,"))//密码验证结果
		{
			req.type = "RP";
			req.trcd=req.type;
			req.msg=msg.substring(5);
		}else if(msg.startsWith("*HQR"))//随机数
		{
			req.trcd="RR";
			req.msg=msg.substring(4);
			req.type = "RR";
		}else if(msg.startsWith("*HQ,S2"))
		{
			// An S2 reply such as "*HQ,S2,15,tr" yields type "S2" and msg "tr"; V1 and SB take
			// their payload from the third field instead.
			String ms[]=msg.split(",");
			req.msg=ms[3];req.type=ms[1];
			req.trcd=ms[1];
		}
		else if(msg.startsWith("*HQ,V1"))
		{
			String ms[]=msg.split(",");
			req.msg=ms[2];req.type=ms[1];
			req.trcd=ms[1];
		}else if(msg.startsWith("*HQ,RS"))
		{
			String ms[]=msg.split(",");
			// The RS payload is everything after "*HQ,RS,", commas included, for onMessage to
			// split.
			req.msg=msg.substring(7);req.type=ms[1];
			req.trcd=ms[1];
		}else if(msg.startsWith("*HQ,SB"))
		{
			String ms[]=msg.split(",");
			req.msg=ms[2];req.type=ms[1];
			req.trcd=ms[1];
		}else 
		{
			Log.e("lzhADS01", "invalid response:"+msg);
			return false;
		}
		return true;
	}
	@Override
	public void clear()
	{
		// The lock serialises cancelling and clearing the timer.
		_lock.lock();
		if(_timer!=null)
		{
			_timer.cancel();
			_timer=null;
		}
		_lock.unlock();
	}
	static String _trcd="";
	private Timer _timer;
	private long _stimer;
	static String _paswd="";
	static int _spaswd=0;
	static String btrand="";
	static String btfirm="";
	static String enbtfirm="";
	static String enbtrand="";
	static String _cmd="";
	static int _crckey=0;
	private int _validseq=0;
	//每隔一段时间，查询设备有效性
	@Override
	public synchronized void checkThread()
	{
		runThread();
	}
	
	public void runThread()
	{
		// Counts calls: every 6th call resends the handshake while not yet verified, and every 2nd
		// call requests an RSSI read.
		_validseq++;
		_stimer=System.currentTimeMillis();
		if(BluetoothControl.isConnected())
		{
			if(btmode<3&&_validseq%6==0)
			{
				sendValid();
			}
			if(_validseq%2==0)BluetoothControl.onReadRemoteRssi();
			if(_validseq%12==0)
			{
			}
		}
		//如果当前命令超时
		try
		{
			if(_req!=null)
			{
				// After 600 ms the remembered last command is forgotten.
				if(_stimer-_stime>600&&!_lscmd.isEmpty())
				{
					//清除上次发送的命令
					_lscmd="";
				}
				// Past the 5-second deadline the request fails with EC0174, or the handler gets an
				// empty message; otherwise it fails with EC0177 once time passes _expire minus 3.
				if(_stimer>_thtime)
				{
					if(_req._hb!=null)_req._hb.sendEmptyMessage(0);
					else  
					{
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req=null;
				}
				//如果超时
				else if(_stimer>_req._expire-3)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req=null;
				}
			}
		}catch(Exception e) 
		{
			UtilsDialog.hideWaiting();
		}
	}
	
	/*
	 * 锁车
	 */
	public String cmdLock(String code)
	{
		return getCmd("3","5",btencode);
	}
	
	/*
	 * 解锁
	 */
	public String cmdUnLock(String code)
	{
		return getCmd("3","4",btencode);
	}

	@Override
	public String getValid()
	{
		// The validity frame is the unlock frame.
		return cmdUnLock("4");
	}
	@Override
	public boolean isValid(){
		return btmode==3;
	}
	public boolean isConnect(){return btmode!=0;}
	@Override
	public int bleLock() {
		return 0;
	}
	@Override
	public int bleShake() {
		return 0;
	}
	@Override
	public int bleUnLock() {
		return 0;
	}
	@Override
	public void initFrimUpdate(OnBleMsg mi,int step) {
	};
	@Override
	public void sendFirmInfo(String sv){}
	@Override
	public void sendFirmCheck(String sv){}
	@Override
	public void sendFirmUpdate(String sv){}
	@Override
	public void sendFirm(String msg){};

	String _lscmd="";
	@Override
	public String getCmd(String factor, TreeNode tree)
	{
		// Unlisted-but-known codes such as 303463 keep this default RSSI query, and any code that
		// is not handled becomes "", which sendCmd treats as unsupported.
		String sx= "*HQ,RS,15,cx#";
		if(factor.equals("303130"))sx="*HQ,S2,15,tr#";
		else if(factor.equals("303101"))sx="*HQ,S2,15,xc#";
		else if(factor.equals("303125"))sx="*HQ,S2,15,xh#";
		else if(factor.equals("303120"))sx="*HQ,S2,15,qd#";
		else if(factor.equals("303103"))sx="*HQ,S2,15,xx#";
		else if(factor.equals("303110"))sx="*HQ,S2,15,gs#";
		else if(factor.equals("303115"))sx="*HQ,S2,15,ks#";
		else if(factor.equals("303111"))sx="*HQ,S2,15,gl#";
		else if(factor.equals("303116"))sx="*HQ,S2,15,kl#";
		else if(factor.equals("303102"))sx="*HQ,S2,15,xl#";
		else if(factor.equals("303131"))sx="*HQ,S2,15,tl#";
		else if(factor.equals("303330"))
		{
			// A password change is refused with EC0178 unless the supplied old password matches
			// _paswd; otherwise the frame is "*HQM" followed by the old and then the new password.
			if(!_paswd.equals(tree.get("paswd")))
			{
				TreeNode m=new TreeNode();
				UtilsField.setRetCode(m, "EC0178");
				CmdHelper.sendMessage(_req._slot, 0, m);
				return "-";
			}
			sx= "*HQM" + String.format("%s%s", _paswd, tree.get("new_pwd"));//修改密码，前面是旧密码后面为新密码
		}
		else if(factor.equals("303457"))
		{
			// 303457 clears the pending request and the waiting dialog before sending, so no reply
			// is awaited.
			_req=null;
			UtilsDialog.hideWaiting();
			sx="*HQ,SA,15,aa#";
		}
		else if(factor.equals("303463"))//取信号强度
		{
		}
		else if(factor.equals("303461"))
		{
			// Only operator "1" writes settings, e.g. btpke 1, rssi_unlock -60, rssi_lock -70
			// gives "*HQ,SB,P1,-60,S-70#". Any other operator keeps the RSSI query.
			if(tree.get("operator").equals("1"))
			{
				//操作模式，参数为操作设备模式，开锁的rssi阈值，关锁的rssi阈值
				sx=String.format(Locale.US, "*HQ,SB,P%d,%d,S%d#",
						tree.getInt("btpke"),
						tree.getInt("rssi_unlock"),
						tree.getInt("rssi_lock"));
			}
		}
		else sx="";
		// Each non-empty frame is registered with ActionBleSync together with the current request.
		if(!sx.isEmpty())ActionBleSync.addCtrl(_req);
		return sx;
	}

	public String getCmd(String ts, String ot, boolean xor)
	{
		return "";
	}
}

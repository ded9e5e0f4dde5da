/*
 * Runs a Bluetooth command link to a vehicle unit over an ASCII protocol whose frames start with
 * "*HQ" and end with "#". setConnect starts a challenge handshake: the device sends a random code,
 * onMessage answers it using the stored six-digit password, and an "OK" reply moves btmode to
 * MODE_VALID. Only then does sendCmd turn a request's transaction code into a frame via getCmd,
 * send it, and keep the request in _req until a matching reply arrives. onRecvice buffers incoming
 * text and cuts it into frames, and parseMsg splits each frame into type, code and payload.
 * runThread, driven through checkThread, resends the handshake, polls RSSI and fails requests that
 * time out.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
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

public class BleASD01 extends IBleCmd {
	final static int MODE_UNKNOWN = 0;
	final static int MODE_GET_RAND = 1;
	final static int MODE_SET_RAND = 2;
	final static int MODE_VALID = 3;
	/**
	 * Static, so the handshake state is shared by every instance; MODE_UNKNOWN means disconnected
	 * and MODE_VALID means the password challenge was accepted.
	 */
	static int btmode = MODE_UNKNOWN;
	public static boolean btencode = true;
	
	static String _paswd = "";
	static int _spaswd = 0;
	static int _crckey = 0;
	static String _trcd = "";
	static String _cmd = "";
	static int gsSequence;
	static int gsi;
	CmdRequest _req;
	long _thtime;
	long _stime;
	private long _stimer;
	
	final String gsFill = "00000000000000000000000000000000";
	static String btrand = "";
	static String btfirm = "";
	static String enbtrand = "";
	static String enbtfirm = "";
	static String btrandkey="";
	String buf = "";
	int mlen = 0;
	String _lscmd = "";
	/**
	 * Set to 1 while the password dialog is showing, so repeated challenge or error frames open
	 * only one dialog; each dialog button resets it to 0.
	 */
	int _clrlock = 0;
	
	/**
	 * Loads the current device's stored "bld_paswd" into _paswd, or returns -1 and leaves _paswd
	 * unchanged when no device is selected.
	 */
	static public int getkey() {
		TreeNode dev = UtilsField.curdev();
		if (dev==null)
			return -1;
		
		_paswd = dev.get("bld_paswd");
		return 0;
	}
	
	synchronized
	@Override
	public void sendCmd(CmdRequest req) {
		checkThread();
		// Requests made before the handshake succeeds are not queued; the caller's handler gets an
		// empty message 0 and the request is dropped.
		if ((btmode!=MODE_VALID)||!BluetoothControl.isConnected()) {
			if (req._hb!=null)
				req._hb.sendEmptyMessage(0);
			_req = null;
			return;
		}
		
		// _req must be set before getCmd runs, because the password-change branch reports its
		// error through _req._slot and addCtrl records _req.
		_req = req;
		String cmd = getCmd(req._trcd, req._keys);
		// "-" means getCmd has already sent an error reply itself, so only the waiting indicator
		// is closed here.
		if (cmd.equals("-")) {
			UtilsDialog.hideWaiting();
			_req = null;
			return;
		}
		
		// An empty command means the code has no Bluetooth mapping; devices whose "dtype" starts
		// with "OF" get EC0179 through the slot, others get EC0175 as JSON on the handler.
		if (cmd.isEmpty()) {
			TreeNode dev = UtilsField.curdev();
			if (dev!=null) {
				if (dev.get("dtype").startsWith("OF")) {
					TreeNode res = new TreeNode();
					UtilsField.setRetCode(res, "EC0179");
					CmdHelper.sendMessage(req._slot,0, res);
				} else {
					if (req._hb != null) {
						TreeNode dat = new TreeNode();
						dat.clear();
						UtilsField.setRetCode(dat, "EC0175");
						Message msg = new Message();
						msg.what = 0;
						msg.obj = dat.toJson();
						req._hb.sendMessage(msg);
						req._hb.sendEmptyMessage(0);
					}
					_req = null;
				}
			}
			return;
		}
		_stime = System.currentTimeMillis();
		// runThread compares its clock with this five-second deadline to time out a request that
		// gets no reply.
		_thtime = _stime + 5*1000;
		_lscmd = cmd;
		BluetoothControl.sendCfgAscii(cmd);
		return;
	}
	
	public String cmdValid(String input) {
		String chkcode = getCmd("FF", input, btencode);
		return chkcode;
	}
	
	@Override
	public void sendValid() {
		if ((btmode<MODE_VALID)&&BluetoothControl.isConnected()) 
			BluetoothControl.sendCfgAscii("*HQ,S2,hand#");
	}
	
	String cmdSetPaswd(String paswd) {
		String chkcode = getCmd("07", paswd, btencode);
		return chkcode;
	}
	
	void sendSetPaswd() {
		BluetoothControl.sendCfgAscii(cmdValid("123456"));
		
		SystemClock.sleep(300);
		BluetoothControl.sendCfgAscii(cmdSetPaswd(_paswd));
	}

	@Override
	public void setConnect(boolean conn) {
		// On disconnect the mode is reset first, so the status shown by updateBtSt is offline
		// before the timer is cancelled.
		if (!conn) {
			btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
		} else {
			// On connect the password is reloaded before the handshake is sent, so the random-code
			// reply that follows is answered with the current key.
			btmode = MODE_GET_RAND;
			getkey();
			checkThread();
			sendValid();
			UtilsField.updateBtSt();
		}
	}
	
	@Override
	synchronized
	public boolean onRecvice(String msg) {
		buf += Hex.hexStringToString(msg);
		Log.i("lzhbt recv", Hex.hexStringToString(msg));

		// Drops leading characters one by one until the buffer starts with "*HQ"; a frame ends at
		// its first "#", and an "*HQ,RS" frame with no "#" yet is taken as a fixed 18 characters
		// once that many have arrived.
		while (buf.length() > 3) {
			if (buf.startsWith("*HQ")) {
				int ix = buf.indexOf("#");
				if (ix > 0) {
					mlen = ix + 1;
				} else if (buf.startsWith("*HQ,RS")) {
					if (buf.length() >= 18)
						mlen = 18;
					else
						return (true);
				} else
					return (true);
			} else
				buf = buf.substring(1);
			if (mlen > 0)
				break;
		}

		// Only one frame is handled per call; any text after it stays in buf for the next call.
		// Returns true when a frame was handled or a partial frame is waiting, false when at most
		// three unframed characters remain.
		if (mlen > 0) {
			if (buf.length() >= mlen) {
				onMessage();
				return (true);
			}
		}
		return false;
	}
	
	public void parserStatus(BtMsg resp) {
		TreeNode dev = UtilsField.curdev();
		TreeNode ldat = new TreeNode();
		Hex.hex2char(resp.msg);
		int carst = 1;
		if ((dev==null)||(resp.msg.length()<8)) {
			return;
		}		
		ldat.copy(dev.node("lloc"));
		
		// The status key is built from payload characters 0 and 5; "9D" gives carst 1 with lockst
		// 0, "D7" carst 5, "BB" carst 3, and any other pair carst 2 with lockst 1.
		String st = resp.msg.substring(0, 1) + resp.msg.substring(5, 6);
		ldat.set("eng", "0");
		ldat.set("acc", "0");
		if (st.equals("9D")) {
			ldat.set("lockst", "0");
		} else if (st.equals("D7")) {
			ldat.set("eng", "1");
			ldat.set("acc", "1");
			carst = 5;
		} else if (st.equals("BB")) {
			ldat.set("eng", "1");
			ldat.set("acc", "1");
			carst = 3;
		} else {
			carst = 2;
			ldat.set("lockst", "1");
		}
		ldat.set("carst", carst + "");
		ldat.set("tid", UtilsField.tid());

		SendTcpStatus.onStatusBt(ldat);
	}
	
	/**
	 * Shows a password prompt on the UI thread. Cancel removes the saved MAC and disconnects; OK
	 * stores input only if it is exactly six digits. The next challenge, which runThread
	 * re-requests while the link is not yet valid, then uses the new password.
	 */
	public void sendGetPaswd() {
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			public void run() {
				final EditText inputServer = new EditText(MainActivity._mainAct);
				inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity._mainAct);
				builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(android.R.drawable.ic_dialog_info)
						.setView(inputServer).setNegativeButton(Lang.get("lang.common.keys.cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TreeNode dev = UtilsField.curdev();
								if (dev != null) {
									dev.set("ble_mac", "");
									UtilsField.saveDevs();
									BluetoothControl.disconnect();
									BLESend.setConnect(false);
								}
								_clrlock = 0;
							}
						});
				builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String ip = inputServer.getText().toString();
						if (!ip.matches("[0-9]{6}"))
							UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
						else {
							TreeNode dev = UtilsField.curdev();
							dev.set("bld_paswd", ip);
							UtilsField.saveDevs();
							_paswd = ip;
						}
						_clrlock = 0;
					}
				});
				builder.show();
			}
		});
	}

	public void onMessage() {
		BtMsg resp = new BtMsg();
		TreeNode res = new TreeNode();
		CmdRequest req = _req;

		if (!getResponse(resp))
			return;

		if ((resp.trcd == null) || (resp.type == null))
			return;

		// "RR" carries the device's six-character random code; it is ignored once the link is
		// valid, and a code or stored password of the wrong length opens the password prompt
		// instead of answering.
		if (resp.trcd.equals("RR")) {
			if (btmode == MODE_VALID)
				return;
			getkey();
			if ((resp.msg.length()!=6)||(_paswd.length()!=6)) {
				if (_clrlock==0) {
					_clrlock = 1;
					sendGetPaswd();
				}
				return;
			}
				
			// answer the random challenge, mixing each digit with the reversed password
			String cmd = "*HQR";
			// Each challenge character (hex digit 0-F) is added to twice the password digit at the
			// mirrored position. For example, 'B' with password digit 7 gives 11 + 14 = 25, sent
			// as "25". Sums range from 0 to 33, so each pair is always two digits.
			for (int i=0; i<6; i++) {
				int h = resp.msg.charAt(i);
				int p = _paswd.charAt(5-i);
				int mod;
				
				if (h>='A')
					h = h - 'A' + 10;
				else
					h = h -'0';
				p = p-'0';
				mod = h + p*2;
				mod = (char)mod;
				mod = mod&0xFF;
				cmd += String.format(Locale.US, "%02d", mod);
			}
			BluetoothControl.sendCfgAscii(cmd+"#");
		} else if (resp.trcd.equals("RP")){
			if (resp.msg.equalsIgnoreCase("OK")) {
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			} else if (resp.msg.equalsIgnoreCase("ERR")) {
				if (_clrlock==0) {
					_clrlock = 1;
					sendGetPaswd();
				}
			}								
		} else if (resp.type.equals("S2")) {
			if (req != null) {
				try {
					UtilsField.setRetCode(res, "000000");
					MediaUtil.onCommand(req._trcd);
					ActionBleSync.addResponse(req._trcd);
					CmdHelper.sendMessage(req._slot,0, res);
					_req = null;
				} catch (NullPointerException e) {
				}
				UtilsDialog.hideWaiting();
			}
		} else if (resp.type.equals("SB")) {
			if ((req != null)&&(req._trcd.equals("303461"))) {
				res.set("req_rsp", "1");
				UtilsField.setRetCode(res, "000000");
				CmdHelper.sendMessage(req._slot, 0, res);
				ActionBleSync.addResponse(req._trcd, resp.msg);
				_req = null;
			}
		} else if (resp.type.equals("RS")) {
			// The RS payload has the form "rssi,Pn,unlock,Sn". For example, "-60,P1,70,S80" sets
			// the host RSSI to -60, btpke "1", rssi_unlock "70" and rssi_lock "80". Any parse
			// error skips the body fields, but the pending request is still answered below.
			String[] msg = resp.msg.split(",");

			if (msg.length>=4) {
				try {
					int rssi = Integer.parseInt(msg[0]);
					UtilsApp.gsIbeacon().setHostRssi(rssi);
					_req = null;

					res.set("body.btpke", msg[1].substring(1).equals("0")?"0":"1");
					res.set("body.rssi_unlock", ""+Integer.parseInt(msg[2]));
					res.set("body.rssi_lock", ""+Integer.parseInt(msg[3].substring(1)));
				} catch (Exception e) {
				}
			}
			
			if (req != null) {
				if (req._trcd.equals("303461")) {
					res.set("req_rsp", "1");
					UtilsField.setRetCode(res, "000000");
					CmdHelper.sendMessage(req._slot, 0, res);
					ActionBleSync.addResponse(req._trcd, resp.msg);
					_req = null;
				} else if (req._trcd.equals("303463")) {
					UtilsDialog.hideWaiting();
					_req = null;
				}
			}
		} else if (resp.type.equals("V1")) 
			parserStatus(resp);
	}
	
	public boolean chkRsp(String msg) {
		return true;
	}

	@Override
	public boolean getResponse(BtMsg resp) {
		// Cuts the frame length found by onRecvice off the front of buf and resets mlen, so the
		// next call starts framing afresh.
		if (buf.length() >= mlen) {
			String msg = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;

			return parseMsg(msg, resp);
		}
		return (false);
	}
	
	public boolean parseMsg(String msg, BtMsg resp) {
		if (msg.length() < 6)
			return (false);
		
		// The trailing "#" is removed before matching, so payloads never include it.
		if (msg.endsWith("#"))
			msg = msg.substring(0, msg.length()-1);
		if (!chkRsp(msg))
			return (true);
		// "*HQR," must be tested before "*HQR" because the second is a prefix of the first;
		// reversing them would parse every verdict as a challenge.
		if (msg.startsWith("*HQR,")) {
			resp.type = "RP";
			resp.trcd = "RP";
			resp.msg = msg.substring(5);
			return (true);
		} else if (msg.startsWith("*HQR")) {
			resp.trcd = "RR";
			resp.msg = msg.substring(4);
			resp.type = "RR";
			return (true);
		} else if (msg.startsWith("*HQ,S2")) {
			String[] parm = msg.split(",");
			resp.msg = parm[3];
			resp.trcd = parm[1];
			resp.type = resp.trcd;
			return (true);
		} else if (msg.startsWith("*HQ,RS")) {
			String[] parm = msg.split(",");
			// Skips the seven characters "*HQ,RS," so the payload keeps every remaining comma
			// field.
			resp.msg = msg.substring(7);
			resp.trcd = parm[1];
			resp.type = resp.trcd;
			return (true);
		} else if (msg.startsWith("*HQ,V1")) {
			String[] parm = msg.split(",");
			resp.msg = parm[2];
			resp.trcd = parm[1];
			resp.type = resp.trcd;
			return (true);
		} else if (msg.startsWith("*HQ,SB")) {
			String[] parm = msg.split(",");
			resp.msg = parm[2];
			resp.trcd = parm[1];
			resp.type = resp.trcd;
			return (true);
		} else
			Log.e("lzhADS01", "invalid response:" + msg);
		return (false);
	}

	@Override
	public void initFrimUpdate(OnBleMsg _onmsg, int
			fsz) {
	 }

	@Override
	public void sendFirmInfo(String arg) {
	}

	@Override
	public void sendFirm(String arg) {
	}

	@Override
	public void sendFirmUpdate(String arg) {
	}

	@Override
	public void sendFirmCheck(String arg) {
	}

	@Override
	public void clear() {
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

	private Timer _timer;
	private Lock _lock = new ReentrantLock();
	private int _validseq = 0;

	/**
	 * Each call advances _validseq. Every sixth call resends the handshake while the link is not
	 * valid, and every second call requests the remote RSSI.
	 */
	public void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			if ((btmode<MODE_VALID)&&((_validseq%6)==0))
				sendValid();
			
			if ((_validseq%2)==0)
				BluetoothControl.onReadRemoteRssi();
		}
		
		try {
			if (_req != null) {
				if (((_stimer - _stime) > 600)&&!_lscmd.isEmpty()) {
					_lscmd = "";
				}
				
				// The five-second send deadline is checked before the request's own expiry: a
				// missed deadline gets an empty handler message or EC0174, and reaching three
				// milliseconds before _expire gets EC0177.
				if (_stimer > _thtime) {
					if (_req._hb != null) {
						_req._hb.sendEmptyMessage(0);
					} else {
						UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					}
					_req = null;
				} else if (_stimer > (_req._expire-3)) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		} catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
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
	public int bleShake() {
		return 0;
	}

	public String cmdLock(String input) {
		return getCmd("3", "5", btencode);
	}

	public String cmdUnLock(String input) {
		return getCmd("3", "4", btencode);
	}

	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	
	/**
	 * True from the start of the handshake onward, unlike isValid, which needs the challenge to be
	 * accepted.
	 */
	public boolean isConnect() {
		return btmode != MODE_UNKNOWN;
	}
	
	@Override
	public String getValid() {
		return cmdUnLock("4");
	}
	
	/**
	 * Maps transaction codes to fixed device frames. Codes with no mapping return "", and a failed
	 * old-password check returns "-". Each non-empty result is recorded with ActionBleSync.addCtrl
	 * before being returned.
	 */
	@Override
	public String getCmd(String trcd, TreeNode pars) {
		String cmd;
		if (trcd.equals("303130")) {
			cmd = "*HQ,S2,15,tr#";
		} else if (trcd.equals("303101")) {
			cmd = "*HQ,S2,15,xc#";
		} else if (trcd.equals("303125")) {
			cmd = "*HQ,S2,15,xh#";
		} else if (trcd.equals("303120")) {
			cmd = "*HQ,S2,15,qd#";
		} else if (trcd.equals("303103")) {
			cmd = "*HQ,S2,15,xx#";
		} else if (trcd.equals("303110")) {
			cmd = "*HQ,S2,15,GS#";
		} else if (trcd.equals("303115")) {
			cmd = "*HQ,S2,15,KS#";
		} else if (trcd.equals("303111")) {
			cmd = "*HQ,S2,15,gl#";
		} else if (trcd.equals("303116")) {
			cmd = "*HQ,S2,15,kl#";
		} else if (trcd.equals("303102")) {
			cmd = "*HQ,S2,15,xl#";
		} else if (trcd.equals("303131")) {
			cmd = "*HQ,S2,15,tl#";
		} else if (trcd.equals("303330")) {
			// The supplied old password must equal the stored one; the new frame is "*HQM"
			// followed by the old and new passwords with no separator.
			if (!_paswd.equals(pars.get("paswd"))) {
				TreeNode res = new TreeNode();
				UtilsField.setRetCode(res, "EC0178");
				CmdHelper.sendMessage(_req._slot,0, res);				
				return("-");
			}
			cmd = "*HQM"+String.format("%s%s", _paswd, pars.get("new_pwd"));
		} else if (trcd.equals("303457")) {
			// When not bonded, bonding is started 500 ms later on the main looper and an SA frame
			// is sent now; when already bonded, nothing is sent.
			if (!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())) {
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							public void run() {
								try {
									UtilsApp.gsBtCtrl().createBond();
								} catch(RuntimeException e) {
								}
							}
						}, 500);
				cmd = "*HQ,SA,15,aa#";
			} else {
				cmd = "";
			}
			UtilsDialog.hideWaiting();
		} else if (trcd.equals("303463")) {
			cmd = "*HQ,RS,15,cx#";
		} else if (trcd.equals("303461")) {
			// Operator "1" writes settings. For example, btpke 1, rssi_unlock 70 and rssi_lock 80
			// give "*HQ,SB,P1,70,S80#". Any other operator sends the RS query.
			if (pars.get("operator").equals("1")) 
				cmd = String.format(Locale.US, "*HQ,SB,P%d,%d,S%d#", 
						pars.getInt("btpke"), 
						pars.getInt("rssi_unlock"), 
						pars.getInt("rssi_lock"));
			else {
				cmd = "*HQ,RS,15,cx#";
			}
		} else if (trcd.equals("303132")) {
			cmd = "";
		} else if (trcd.equals("303133")) {
			cmd = "";
		} else {
			cmd = "";
		}
		
		if (!cmd.isEmpty()) {
			ActionBleSync.addCtrl(_req);
		}
		return cmd;
	}
	
	public String getCmd(String trcd, String input, boolean encode) {
		return "";
	}
}

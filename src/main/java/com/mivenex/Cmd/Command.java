/*
 * Routes a command code (trcd) to one of several transport senders kept in static fields. send is
 * the gated entry point: it checks login, the BLE link, the current device and terminal id, a
 * pending password reset and an empty code. It then either posts intsend to the main looper after
 * a spacing delay or calls it directly, and intsend picks the sender for _mode through getCmd.
 * sendTcp, sendBt and sendHttp ignore _mode and go straight to one transport. All state is static
 * and shared, including _mode, the last-command clock mLastCmd and the _trcd, _lstime and _sttime
 * markers.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class Command
{
	public final static int MODE_UNKNOWN = 0;
	public final static int MODE_SILENT = 1;
	public final static int MODE_TOAST = 2;

	/**
	 * Transport selectors: setCtrlMode and getCmd test the same numbers as literals (1 Bluetooth,
	 * 2 SMS, anything else TCP).
	 */
	public final static int CTRL_TCP = 0;
	public final static int CTRL_BT = 1;
	public final static int CTRL_SMS = 2;
	public final static int CTRL_DELAY = 1200;
	public final static int CTRL_DELAY_FIND = 5000;
	static int _mode = 0;

	public final static int TIME_OUT = 10;

	static ICommand _tcp;
	static ICommand _tcpst;
	static ICommand _tcpbg;

	static ICommand _https;
	static ICommand _bt;
	static ICommand _sms;

	static ICommand _cmd;
	static CmdBuilder _build;

	public static long _sttime = 0;// 状态上报时间
	public static long _lstime = 0;// 命令时间
	public static String _trcd = "";// 当前命令
	public static String _lstrcd = "";// 最后命令

	/**
	 * Time of the previous command as returned by Utils.currentTimeSecond; getDelay and checkDelay
	 * overwrite it on every call.
	 */
	static long mLastCmd = 0;

	public static boolean _showlogin = false;

	/**
	 * Returns true with no side effects in BLE mode or when a login is held. Otherwise, unless
	 * mode is 1, it ends the session: drops the waiting dialog and the caller's slot, clears the
	 * fields, saves the login runtime and opens the login action. With mode 1 it only returns
	 * false, so the caller stops quietly.
	 */
	public static boolean checkLogin(int mode, int slot)
	{
		if (UtilsField.bleMode())
		{
			_showlogin = false;
			return true;
		}

		if (UtilsField.login() > 0)
		{
			_showlogin = false;
			return true;
		}

		if (mode != 1)
		{
			_showlogin = true;
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(slot);
			// 清除并退出到登录
			UtilsField.clear();
			// 保存登录状态
			SpUtil.getInstance().setLogin(UtilsField.runtime());
			UtilsField.setLogin2(-1);
			SendAction.login();
		}
		return false;
	}

	/**
	 * Delay that keeps consecutive commands at least CTRL_DELAY apart on the
	 * Utils.currentTimeSecond clock. Example: last command at 1000 and now 1500 gives sub 500 and
	 * a delay of 700; at 2500 the delay is 0. mLastCmd moves to now even when a delay is returned,
	 * so the next call measures from this call, not from when the delayed send runs.
	 */
	public static long getDelay(String trcd)
	{
		long delay = 0;
		long now = Utils.currentTimeSecond();
		long sub = now - mLastCmd;
		if (sub < CTRL_DELAY)
			delay = CTRL_DELAY - sub;
		mLastCmd = now;
		return delay;
	}

	public static boolean checkDelay()
	{
		boolean ok = true;

		long now = Utils.currentTimeSecond();
		long sub = now - mLastCmd;
		if (sub < CTRL_DELAY)
		{
			ok = true;
			SystemClock.sleep(CTRL_DELAY_FIND - sub);
		}

		mLastCmd = now;
		return ok;
	}

	/**
	 * Final step for both the immediate and the delayed path of send: getCmd rebuilds the sender
	 * for the current mode before the code is handed over.
	 */
	public static void intsend(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
		getCmd();
		_trcd = trcd;
		ControllerHelper.addLoadingText("lang.tips.command");
		_cmd.send(trcd, node, keys, mode, slot);
	}

	public static void send(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
		if (!checkLogin(mode, slot))
		{// 未登录
			return;
		}

		// In BLE mode every code except those starting 108 or 1014 needs a valid BLE sender; a
		// connected but invalid link answers EC0173, otherwise an offline scan starts. The device
		// check below runs only outside BLE mode.
		if (UtilsField.bleMode() && !trcd.startsWith("108") && !trcd.startsWith("1014"))
		{
			if (!BLESend.isValid())
			{
				UtilsDialog.hideWaiting();
				if (BluetoothControl.isConnected())
					UtilsMsg.response(slot, 1, "EC0173");
				else
					SendAction.bleOflScan();
				return;
			}
		}
		else if (UtilsField.curdev() == null && (trcd.contains("303")))
		{
			UtilsApp.checkAppStatus();
			Log.e("UtilsApp.load ", "Command send ");
			if(UtilsField.curdev() == null)
			{
				UtilsMsg.response(slot, 1, "EC0000");
				return;
			}
		}

		// A pending password reset blocks every command and opens the default-password action
		// instead.
		if (UtilsVar.getResetPaswd() > 0)
		{
			UtilsDialog.hideWaiting();
			SendAction.chkupdateslience();
			CmdHelper.ctrlAction(null, "actions.usr.paswd_default", -1, "");
			return;
		}

		if (trcd == null || trcd.isEmpty())
		{
			UtilsDialog.hideWaiting();
			return;
		}

		if (!UtilsField.bleMode())
		{
			// Tcp 检查后台
			SendTcpStatus.checkConnect(System.currentTimeMillis());
			// A 303 code with no terminal id reloads app status once; if the id is still empty the
			// user is sent to bind a device.
			if (UtilsField.tid().isEmpty() && trcd.length() >= 6 && trcd.substring(0, 3).equals("303")){
				UtilsApp.checkAppStatus();
				Log.e("UtilsApp.load ", "Command send 2");
				if(UtilsField.tid().isEmpty())
				{
					UtilsDialog.hideWaiting();
					SendAction.bindDevice();
					return;
				}
			}
		}

		// With cmddelay positive the send is always posted to the main looper, even for a delay of
		// 0, and this path leaves _lstime and _sttime unchanged.
		if (UtilsApp.gsAppCfg().getInt("application.system.cmddelay") > 0)
		{
			long delay = getDelay(trcd);
			Handler mainhd = new Handler(Looper.getMainLooper());
			mainhd.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					intsend(trcd, node, keys, mode, slot);
				}
			}, delay);
		}
		else
		{
			if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303"))
			{
				_trcd = trcd;
				SendTcpStatus.checkConnect(System.currentTimeMillis());
				// Only the exact code 303120 stamps _sttime, in whole seconds: 12345 ms becomes
				// 12.
				if (trcd.equals("303120"))
				{
					_sttime = System.currentTimeMillis() / 1000l;
				}
			}
			_lstime = System.currentTimeMillis();
			intsend(trcd, node, keys, mode, slot);
		}
	}

	public static void sendTcpBg(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
	}

	public static void sendHttp(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
		if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303"))
		{
			MediaUtil.onCalcel();
		}

		getHttps();
		_trcd = trcd;
		ControllerHelper.addLoadingText("lang.tips.command");
		if (_https == null)
			UtilsMsg.response(slot, mode, "EC0110");
		else
			_https.send(trcd, node, keys, mode, slot);
	}

	/**
	 * Outside BLE mode an empty terminal id reloads the app status; EC0000 ends the call when
	 * there is still no current device.
	 */
	public static void sendBt(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
		if (!checkLogin(mode, slot))
		{// 未登录
			return;
		}

		if (UtilsField.bleMode())
		{
			if (!BLESend.isValid())
			{
				UtilsDialog.hideWaiting();
				SendAction.bleOflScan();
				return;
			}
		}
		else if (UtilsField.tid().isEmpty())
		{
			UtilsApp.checkAppStatus();
			Log.e("UtilsApp.load ", "Command send ");
			if(UtilsField.curdev() == null)
			{
				UtilsMsg.response(slot, 1, "EC0000");
				return;
			}
		}

		if (trcd.length() >= 6 && trcd.substring(0, 3).equals("303"))
		{
			MediaUtil.onCalcel();
		}

		getBt();
		if (_bt == null)
			UtilsMsg.response(slot, mode, "EC0110");
		else
			_bt.send(trcd, node, keys, mode, slot);
	}

	/**
	 * Sends over TCP whatever _mode is. The delay from getDelay is capped at CTRL_DELAY - 150 =
	 * 1050, so a command straight after another (delay 1200) waits 1050. Both branches then build
	 * a fresh SendTcp, check the connection and send.
	 */
	public static void sendTcp(final String trcd, final TreeNode node, final TreeNode keys, final int mode, final int slot)
	{
		if (UtilsField.curdev() == null && (trcd.contains("303")))
		{
			UtilsApp.checkAppStatus();
			Log.e("UtilsApp.load ", "Command send ");
			if(UtilsField.curdev() == null)
			{
				UtilsMsg.response(slot, 1, "EC0000");
				return;
			}
		}

		if (trcd.isEmpty())
		{
			CmdHelper.delSlot(slot);
			return;
		}

		long delay = getDelay(trcd);
		if (delay > CTRL_DELAY - 150)
			delay = CTRL_DELAY - 150;
		if (delay > 0)
		{
			Handler mainhd = new Handler(Looper.getMainLooper());
			mainhd.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					_trcd = trcd;
					getTcp();
					ControllerHelper.addLoadingText("lang.sys.tips.command");
					if (_tcp == null)
						UtilsMsg.response(slot, mode, "EC0110");
					else
					{
						SendTcpStatus.checkConnect(System.currentTimeMillis());
						_tcp.send(trcd, node, keys, mode, slot);
					}
				}
			}, delay);
		}
		else
		{
			_trcd = trcd;
			getTcp();
			ControllerHelper.addLoadingText("lang.sys.tips.command");
			if (_tcp == null)
				UtilsMsg.response(slot, mode, "EC0110");
			else
			{
				SendTcpStatus.checkConnect(System.currentTimeMillis());
				_tcp.send(trcd, node, keys, mode, slot);
			}
		}
	}

	public static void sendTcpStatus(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
		getTcpStatus();
		_tcpst.send(trcd, node, keys, mode, slot);
	}

	public static void sendAlarm(String trcd, TreeNode node, TreeNode keys, int mode, int slot)
	{
		getTcp();
		if (_tcp == null)
			UtilsMsg.response(slot, mode, "EC0110");
	}

	public static void setCtrlMode(int mode)
	{
		if (mode == 1)
			_cmd = _bt;
		else if (mode == 2)
			_cmd = _sms;
		else
			_cmd = _tcp;

		_mode = mode;
	}

	public static int getMode()
	{
		return _mode;
	}

	/**
	 * Builds a new sender for _mode on every call, so setCtrlMode's direct assignment to _cmd is
	 * replaced here and _mode is what takes effect.
	 */
	public static ICommand getCmd()
	{
		if (_mode == 1)
		{
			getBt();
			_cmd = _bt;
		}
		else if (_mode == 2)
		{
			getSms();
			_cmd = _sms;
		}
		else
		{
			getTcp();
			_cmd = _tcp;
		}

		return _cmd;
	}

	/**
	 * Each getter replaces its static field with a new instance on every call, so a sender is
	 * never reused between commands.
	 */
	public static ICommand getTcp()
	{
		_tcp = new SendTcp();
		return _tcp;
	}

	public static ICommand getTcpStatus()
	{
		_tcpst = new SendTcpStatus();
		return _tcpst;
	}

	public static ICommand getBt()
	{
		_bt = new SendBLE();
		return _bt;
	}

	public static ICommand getSms()
	{
		_sms = new SendSms();
		return _sms;
	}

	public static ICommand getHttps()
	{
		_https = new SendHttps();
		return _https;
	}
}

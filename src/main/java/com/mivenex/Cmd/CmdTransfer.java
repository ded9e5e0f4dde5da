/*
 * Routes server notifications and responses into app behaviour. Notifications are dispatched by
 * their sys_head.code; both kinds may carry an app.blecmd block, which either queries offline
 * commands over BLE for the current device or goes to ActionBleCmdOff. Responses can also start a
 * configured action, replace payment info, update and save a device's config, and show a tip.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ble.BLESend;

public class CmdTransfer {

	public static void checkNotify(TreeNode notify) {
		String txn_code = notify.get("sys_head.code");

		// 880010 is matched without action; 880110 goes to the controller with swap storage;
		// 108101 applies its body through ActionUpdateUI.
		if(txn_code.equals("880010")) {
		} else if(txn_code.equals("880110")) {
			ControllerHelper.onNotify(UtilsApp.gsSwap() , notify);
		} else if(txn_code.equals("108101")) {
			new ActionUpdateUI().execute(null, null, notify.node("body"), 0, 0);
		}

		if(!notify.has("app") || !notify.has("app.blecmd")) return;

		// With enable 1, offline commands are queried only when a device is current and its tid
		// equals body.tid; if BLE is not ready a tip shows for 5000 ms instead.
		if(notify.get("app.blecmd.enable").equals("1")) {
			if(UtilsField.curdev() != null) {
				if(UtilsField.tid().equals(notify.get("body.tid")))  {
					if(BLESend.isValid()) {
						SendAction.queryOfflineCmd(true);
					} else {
						MainActivity.topActivity().showTips(Lang.get("lang.sys.code.EC0190"), null, 5000);
					}
				}
			}
		} else {
			ActionBleCmdOff.offlineCmd(notify.node("app.blecmd"));
		}
	}

	public static void checkResp(TreeNode rsp) {
		if (rsp == null) return;

		// The app.actions value names a config path; only when the app config has that path does
		// the app.actions node run as a view action with view id -1 and no widget.
		if(rsp.has("app.actions") && rsp.has("app.actions.action")) {
			String name = rsp.get("app.actions");
			if(UtilsApp.gsAppCfg.has(name)) {
				CmdHelper.viewAction(-1 , null, rsp.node("app.actions") , null , "");
			}
		}

		if(rsp.has("app.blecmd")) {
			if(rsp.get("app.blecmd.enable").equals("1")) {
				if(UtilsField.curdev() != null) {
					if(UtilsField.tid().equals(rsp.get("body.tid")))  {
						if(BLESend.isValid()) {
							SendAction.queryOfflineCmd(true);
						} else {
							MainActivity.topActivity().showTips(Lang.get("lang.sys.code.EC0190"), null, 5000);
						}
					}
				}
			} else {
				ActionBleCmdOff.offlineCmd(rsp.node("app.blecmd"));
			}
		}

		if(rsp.get("app.updpay").equals("1")) {
			UtilsApp.gsAppCfg().node("payinfo").replace(rsp.node("app.pay"));
		}

		// The device is chosen by devcfg's tid; the response's devcfg is merged into it and the
		// config saved.
		if(rsp.get("app.upddevcfg").equals("1")) {
			TreeNode devcfg = rsp.node("devcfg");
			TreeNode dev = UtilsField.getDevice(devcfg.get("tid"));

			if(dev != null && devcfg != null) {
				dev.copy(devcfg);
				UtilsField.saveConfig();
			}
		}

		if(rsp.get("app.tips").equals("1")) {
			TreeNode tips = rsp.node("app.tips");

			String msg = tips.get("msg");
			String type = tips.get("icon");
			// Known icon keywords become bundled image paths; any other value is passed to
			// showTips unchanged.
			switch (type) {
			case "warn":
				type = "images/cmd_warn.png";
				break;
			case "info":
				type = "images/cmd_info.png";
				break;
			case "suc":
				type = "images/cmd_suc.png";
				break;
			default:
				break;
			}

			if(!msg.isEmpty()) {
				UtilsTips.showTips(msg , type);
			}
		}
	}
}

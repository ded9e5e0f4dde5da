/*
 * Registers the app with one vendor push service, chosen by the distribution flavour and by
 * "enable" flags under application.push, and reports the resulting token through
 * ActionDevicePushReg. initApplication sets up vivo, or registers with Xiaomi on other flavours
 * and on OPPO devices without OPPO push support. mainRegPush turns on vivo push or registers with
 * OPPO. An enable flag counts only when it equals "1" exactly.
 */
package com.mivenex.push;

import android.app.Application;

import com.heytap.mcssdk.PushManager;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushUtils {

	/**
	 * Reports to the server only when a non-empty push token is already stored, passing one empty
	 * TreeNode as both parameter arguments.
	 */
	public static void sendXgPush() {

		String token = UtilsVar.pushToken();
		if (token != null && !token.isEmpty()) {
			TreeNode params = new TreeNode();
				ActionDevicePushReg.instance().execute(null, params, params, 0, 0);
		}
	}

	public static void unregXgPush() {
	}

	/**
	 * Only the first flavour whose flag is on is handled, and OPPO registers only when PushManager
	 * reports that the device supports its push.
	 */
	public static void mainRegPush() {
		TreeNode pushcfg = UtilsApp.gsAppCfg().node("application.push");
		if (Distribute.isHuawei() && pushcfg.get("huawei.enable").equals("1")) {
			huaweiToken();
		} else if (Distribute.isVivo() && pushcfg.get("vivo.enable").equals("1")) {
			vivoToken();
		} else if (Distribute.isOPPO() && pushcfg.get("oppo.enable").equals("1")) {
			PushManager.getInstance();
			if(PushManager.isSupportPush(MainActivity._mainAct)){
				oppoToken();
			}
		}
	}

	public static void huaweiToken() {
	}

	/**
	 * The Huawei branch does nothing here. vivo is initialized before push is turned on, and
	 * Xiaomi is used when the OPPO service is unsupported or the flavour matches no other vendor.
	 */
	public static void initApplication(Application app) {
		TreeNode pushcfg = UtilsApp.gsAppCfg().node("application.push");
		if (Distribute.isHuawei() && pushcfg.get("huawei.enable").equals("1")) {
			// nothing to initialize for Huawei
		}else if (Distribute.isVivo() && pushcfg.get("vivo.enable").equals("1")) {
			PushClient.getInstance(MyApplication.getInstance()).initialize();
			PushClient.getInstance(MyApplication.getInstance()).turnOnPush(new IPushActionListener() {
				@Override
				public void onStateChanged(int state) {}
			});
		} else if (Distribute.isOPPO() && pushcfg.get("oppo.enable").equals("1")) {
			PushManager.getInstance();
			if(!PushManager.isSupportPush(MainActivity._mainAct)){
				if (pushcfg.get("xiaomi.enable").equals("1")) {
					xiaoToken();
				}
			}
		}else {
			if (pushcfg.get("xiaomi.enable").equals("1")) {
				xiaoToken();
			}
		}
	}

	/**
	 * Re-checks the vivo flag because it is public, then turns push on with a listener that
	 * ignores the resulting state.
	 */
	public static void vivoToken() {
		TreeNode pushcfg = UtilsApp.gsAppCfg().node("application.push");
		if (pushcfg.get("vivo.enable").equals("1")) {
			String appid = pushcfg.get("vivo.AppID");
			String appkey = pushcfg.get("vivo.AppKey");
			PushClient.getInstance(MyApplication.getInstance()).turnOnPush(new IPushActionListener() {
				@Override
				public void onStateChanged(int state) {
				}
			});
		}
	}

	/**
	 * Registers with the app key and secret and the shared callback, then asks for notification
	 * permission; if register throws, the permission request is skipped and the error is only
	 * printed.
	 */
	public static void oppoToken() {
		TreeNode pushcfg = UtilsApp.gsAppCfg().node("application.push");
		if (pushcfg.get("oppo.enable").equals("1")) {
			String appkey = pushcfg.get("oppo.AppKey");
			String appscrkey = pushcfg.get("oppo.AppSecret");
			try {
				PushManager.getInstance().register(MainActivity._mainAct, appkey, appscrkey, mPushCallback);
				PushManager.getInstance().requestNotificationPermission();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers with the Xiaomi app id and key; any exception is printed and swallowed.
	 */
	public static void xiaoToken() {
		TreeNode pushcfg = UtilsApp.gsAppCfg().node("application.push");
		if (pushcfg.get("xiaomi.enable").equals("1")) {
			String appid = pushcfg.get("xiaomi.AppID");
			String appkey = pushcfg.get("xiaomi.AppKey");
			try {
				MiPushClient.registerPush(MyApplication.getInstance(), appid, appkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * OPPO推送公共回调
	 */
	static PushCallback mPushCallback = new PushCallback() {

		// Stores the token, the "oppo" channel and the update flag before running the report
		// action, so those values are already set when it runs.
		@Override
		public void onRegister(int i, String s) {
			//上报信息
			UtilsVar.setPushToken(s);
			UtilsVar.setPushChnl("oppo");
			UtilsVar.setPushUpdate("1");
			TreeNode params = new TreeNode();
			ActionDevicePushReg.instance().execute(null, params, params, 0, 0);
		}

		@Override
		public void onUnRegister(int i) {
		}

		@Override
		public void onGetPushStatus(int i, int i1) {
		}

		@Override
		public void onGetNotificationStatus(int i, int i1) {
		}

		@Override
		public void onSetPushTime(int i, String s) {
		}

		@Override
		public void onGetTags(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onGetAliases(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onSetTags(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onUnsetTags(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onSetAliases(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onUnsetAliases(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onSetUserAccounts(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onUnsetUserAccounts(int i, List<SubscribeResult> list) {
		}

		@Override
		public void onGetUserAccounts(int i, List<SubscribeResult> list) {
		}
	};

}

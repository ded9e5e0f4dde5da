/*
 * Runs QQ login, binding and web sharing through the social API held by MyApplication. For bind
 * and login, MyAuthListener stores the returned tokens in the swap store and starts a background
 * HTTPS request for the user's profile. The openid handler takes that result on the main thread,
 * stores the nickname and avatar, and reports to the caller's slot. Failures at the two steps
 * report different return codes: EC2100 for OAuth and EC2101 for the profile request. Sharing
 * reports only through toasts from MyShareListener.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.io.InputStream;
import java.util.Map;

public class ActionThirdQQ implements IAction {
	protected int _slot;
	protected TreeNode _cfg;

	Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};
	/**
	 * Main-thread receiver for the HttpsPostThread started in MyAuthListener.onComplete. A what of
	 * 0 means obj holds the response text as a String; any other value is treated as failure.
	 */
	Handler openid = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				TreeNode ret = new TreeNode();
				// Only the nickname and figureurl_qq_2 keys of the parsed JSON are used. A missing
				// key yields whatever TreeNode.get returns for it.
				TreeJson.parse(ret, (String)msg.obj);
				UtilsApp.gsSwap().set("third.qq.nickname", ret.get("nickname"));
				UtilsApp.gsSwap().set("third.qq.avatar", ret.get("figureurl_qq_2"));
				UtilsDialog.showWaiting();
				// The slot is answered with no result node here, unlike the failure path, which
				// carries EC2101.
				CmdHelper.sendMessage(_slot, 0, null,false);
			} else {
				TreeNode ret = new TreeNode();
				UtilsField.setRetCode(ret, "EC2101");
				CmdHelper.sendMessage(_slot, 0, ret);
			}
		}
	};


	@Override
	public int execute(TreeNode widget, TreeNode cfg, TreeNode params, int slot, int vid) {
		String method = cfg.get("method");
		String mode = cfg.get("mode");
		_slot = slot;
		_cfg = cfg;

		// A method other than bind, login or share does nothing, and execute still returns 0.
		if (method.equals("bind")) {
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new MyAuthListener());
		} else if (method.equals("login")) {
			// Login differs from bind only in recording "qq" as the third-party channel before the
			// same OAuth call.
			UtilsApp.gsSwap().set("third.chnl", "qq");
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.QQ, new MyAuthListener());
		} else if (method.equals("share")) {
			String title = Lang.get("lang.auth.share.normal.title");
			String desc  = Lang.get("lang.auth.share.normal.desc");
			String icon  = Lang.get("");
			// The share link is the localized base URL with the user's uid appended directly, with
			// no separator added here.
			String url   = Lang.get("lang.auth.share.normal.url") + UtilsField.uid();
			ShareWebMedia mShareMedia = new ShareWebMedia();
			mShareMedia.setTitle(title);
			mShareMedia.setDescription(desc);
			mShareMedia.setWebPageUrl(url);
			// Reads the icon from ConfigActivity._mainAct, whereas the activity passed to doShare
			// is ConfigActivity.topActivity().
			mShareMedia.setThumb(readBitMap(MyApplication.getInstance(), ConfigActivity._mainAct.getIcon()));
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.QQ, mShareMedia, new MyShareListener());
		}

		return 0;
	}

	/**
	 * Decodes a raw resource as RGB_565, with two bytes per pixel and no alpha, for the share
	 * thumbnail.
	 */
	private Bitmap readBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bitmap= BitmapFactory.decodeStream(is, null, opt);

		return bitmap;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode params) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}

	public class MyAuthListener implements AuthListener {
		@Override
		public void onComplete(PlatformType platform_type, Map<String, String> map) {
			
			// The three tokens are kept in the swap store for later steps. The access_token and
			// openid are also needed for the user-info URL below.
			UtilsApp.gsSwap().set("third.qq.encry_token", map.get("encrytoken"));
			UtilsApp.gsSwap().set("third.qq.open_id", map.get("openid"));
			UtilsApp.gsSwap().set("third.qq.access_token", map.get("access_token"));
			// The QQ user-info request needs the access token, the app's QQ appid from the app
			// config and the openid.
			String url = "https://graph.qq.com/user/get_user_info?access_token="+map.get("access_token")+"&oauth_consumer_key="+UtilsApp.gsAppCfg().get("application.third.qq.appid")+"&openid="+map.get("openid");
			HttpsPostThread ht = new HttpsPostThread(openid, url);
			ht.start();
		}

		@Override
		public void onError(PlatformType platform_type, String s) {
			TreeNode ret = new TreeNode();
			ret.clear();
			UtilsField.setRetCode(ret, "EC2100");
			CmdHelper.sendMessage(_slot, 0, ret);
		}

		@Override
		public void onCancel(PlatformType platform_type) {
			TreeNode ret = new TreeNode();
			ret.clear();
			UtilsField.setRetCode(ret, "EC2100");
			CmdHelper.sendMessage(_slot, 0, ret);
		}
	}
	/**
	 * Share results only show a toast with the platform and outcome; nothing is sent to _slot, so
	 * a share leaves the slot unanswered.
	 */
	public class MyShareListener implements ShareListener {
		@Override
		public void onComplete(PlatformType platformType) {
			Toast.makeText(ConfigActivity.topActivity(), platformType + " share onComplete", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(PlatformType platformType, String s) {
			Toast.makeText(ConfigActivity.topActivity(), platformType + " share onError:"+s, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(PlatformType platformType) {
			Toast.makeText(ConfigActivity.topActivity(), platformType + " share onCancel", Toast.LENGTH_SHORT).show();
		}
	}
}

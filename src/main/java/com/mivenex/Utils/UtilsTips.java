/*
 * Shows a short-lived, centered tip dialog with an icon and a message. The dialog is styled from
 * the app configuration, and the current one is kept in the static field dlg, which all callers
 * share. showTips needs a top activity. On the UI thread it dismisses any earlier tip and calls
 * createLoadingDialog, which builds and styles the dialog, stores it in dlg, and posts its show
 * plus a dismiss 2 seconds later. hideTips hides whatever dlg holds and clears it.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;

import java.util.Timer;

/**
 * Toast的操作类实现封装
 */
public class UtilsTips {
	Activity _act;

	private static Timer _timer;
	private static RelativeLayout _root;
	/**
	 * Reassigned on each createLoadingDialog call, so these refer to the views of the most
	 * recently built tip.
	 */
	private static View _v = null;
	private static ImageView _img = null;
	private static TextView _tiptext = null;
	/**
	 * Current tip. Every path that replaces or hides it first dismisses or hides the old dialog,
	 * so tips replace one another instead of stacking.
	 */
	private static Dialog dlg = null;

	private static long currentTime = 0;
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	static Handler tipsHandler = new Handler(Looper.getMainLooper());

	public UtilsTips(Activity currentActivity) { _act = currentActivity; }

	/**
	 * 隐藏当前显示的Toast提示框
	 */
	public static void hideTips() {
		// Dialog methods must run on the UI thread, so off-thread calls are posted to the main
		// looper.
		if (Utils.isInMainThread()) {
			hideTips2();
		} else {
			tipsHandler.post(new Runnable() {
				@Override
				public void run() {
					hideTips2();
				}
			});
		}
	}
	/**
	 * Hides rather than dismisses and swallows any exception. It clears dlg, so a repeated call
	 * does nothing.
	 */
	private static void hideTips2() {
		if (dlg != null) {
			try {
				dlg.hide();
				dlg = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 显示一个带图标Toast提示框
	 * 
	 * @param tub
	 *            : lang语言库节点名称
	 */
	public static void showTips(String tub) {
		TreeNode tn = Lang.node(tub);
		String image = tn.get("image");
		// An empty image entry falls back to the built-in success icon.
		if (image.isEmpty())
			image = "images/cmd_suc.png";
		showTips(tn.get("message"), image);
	}

	/**
	 * 显示指定的Toast提示框内容
	 * 
	 * @param tip
	 *            : 要显示的字符串
	 * @param defaultImg
	 *            : 要显示的默认图片，当应用配置中没有定义成功图标的情况下使用
	 */
	public static void showTips(final String tip, final String defaultImg) {
		// Without a foreground activity the tip is dropped silently.
		if (ConfigActivity.topActivity() == null)
			return;

		// The lock only orders how concurrent callers dispatch; the dialog work itself may run
		// later on the UI thread.
		synchronized (tipsHandler) {
			if (Utils.isInMainThread()) {
				try {
					if (dlg != null) {
						dlg.dismiss();
						dlg = null;
					}
					createLoadingDialog(tip, defaultImg);
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (dlg != null) {
								dlg.dismiss();
								dlg = null;
							}
							createLoadingDialog(tip, defaultImg);
						} catch (RuntimeException e) {
							e.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		}
	}

	public static Dialog createLoadingDialog(String tip, String defaultImg) {
		final LayoutInflater inflater = LayoutInflater.from(MainActivity.topActivity());
		_v = inflater.inflate(R.layout.dialog_tips, null);
		_root = (RelativeLayout) _v.findViewById(R.id.dialog_view);
		LinearLayout layout = (LinearLayout) _v.findViewById(R.id.dialog_loading_view);
		LinearLayout layout1 = (LinearLayout) _v.findViewById(R.id.dialog_loading);
		_img = (ImageView) _v.findViewById(R.id.img);
		_tiptext = (TextView) _v.findViewById(R.id.tipTextView);

		// With a style block, the bubble is fully opaque and styled from config; without one, the
		// outer layout drops to 70% opacity.
		TreeNode jStyle = UtilsApp.gsAppCfg.node("widget.root.dialog");
		if (jStyle.has("style")) {
			layout.setAlpha(1f);
			IViewCreator.styleBackground(jStyle, layout1);
			if (jStyle.has("style.text.color"))
				_tiptext.setTextColor(DensityUtil.getRgb(jStyle.get("style.text.color")));
		} else {
			layout.setAlpha(0.7f);
		}
		String icon_sucess = defaultImg;
		if (!jStyle.get("icon.success").isEmpty())
			icon_sucess = jStyle.get("icon.success");
		_img.setImageDrawable(ImageLoader.getDrawable(ConfigActivity._mainAct, icon_sucess));
		_tiptext.setText(tip);
		// The white tips mode overrides the text color and background set by the style block
		// above.
		if (UtilsApp.gsAppCfg().get("application.system.tips").equals("white")) {
			_tiptext.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.tips.text.color")));
			layout1.setAlpha(1f);
			layout1.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.tips.layer")));
		}
		// A copy of the existing params gets 20% of the screen width as each side margin. With a
		// width of 1080 that is 216 px per side, leaving 648 px for the bubble.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) layout1.getLayoutParams());
		params.leftMargin = (int)(MainActivity._width * 0.2f);
		params.rightMargin = (int)(MainActivity._width * 0.2f);
		layout1.setLayoutParams(params);

		final Dialog loadingDialog = new Dialog(MainActivity.topActivity(), R.style.MyDialogStyle);
		// Neither the back key nor outside touches close it; only the timed dismiss or hideTips
		// does.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(_root, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(wl);
		window.setWindowAnimations(R.style.PopWindowAnimStyle);

		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
		dlg = loadingDialog;

		// Show is posted, so the dialog is not yet visible when this method returns. The 2000 ms
		// dismiss is queued only once show succeeds, and it always targets this dialog.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					loadingDialog.show();
					// 2秒后自动关闭提示框
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								loadingDialog.dismiss();
							} catch (Exception e) {
							}
						}
					}, 2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return loadingDialog;
	}
}

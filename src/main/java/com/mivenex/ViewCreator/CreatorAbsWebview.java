package com.mivenex.ViewCreator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionThirdWexin;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UrlUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.IMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreatorAbsWebview extends IViewCreator {
	/**
	 * The WebView itself, also exposed through _gv and getView().
	 */
	protected WebView _layout;
	Rect _rect;
	/**
	 * Pending page callback from onShowFileChooser; it is answered and cleared in
	 * onActivityResultAboveL.
	 */
	private ValueCallback<Uri[]> uploadMessageAboveL;
	
    /**
     * Ignores other request codes, and any call with no pending callback. Multi-selection clip
     * items are collected first, but a non-null data string replaces them with a single Uri. A
     * cancelled pick or a null intent delivers null. The callback is cleared afterwards so it is
     * answered only once.
     */
    @SuppressLint("NewApi")
	public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 4609 || uploadMessageAboveL == null) {
            return;
        }

        Uri[] results = null;
        if (resultCode == MainActivity.RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }
	
	/**
	 * Registers this creator on the top MainActivity so that activity can route the result back;
	 * 4609 must match the check in onActivityResultAboveL.
	 */
	private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        MainActivity.topActivity()._abswebview=this;
        MainActivity.topActivity().startActivityForResult(Intent.createChooser(i, "Image Chooser"), 4609);
    }
    

	/**
	 * Reapplies the recomputed geometry to the WebView; needs create to have run.
	 */
	public void onResize() {
		initSize();		

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    rp.leftMargin = (int)il;
	    rp.topMargin = (int)it;
	    rp.width = (int)iw;
	    rp.height = (int)ih;	    
	    _layout.setLayoutParams(rp);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect prect, float dp){
		super.create(idx, layout, node, prect, dp);
		_rect = new Rect();

		// Built with the top ConfigActivity as its context, not the layout's context.
		_layout = new MyWebView(ConfigActivity.topActivity());

		_vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = layout;
		initSize();

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.leftMargin = (int)il;
		rp.topMargin = (int)it;
		rp.width = (int)iw;
		rp.height = (int)ih;

		((ConfigActivity)ConfigActivity.topActivity())._webview = _layout;

		// _gv is the generic view handle the base class works with.
		_gv = _layout;		

		_layout.setWebViewClient(new WebViewClient() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Both overloads share one decision path: the request variant forwards its URL
				// string to the string variant.
				if (Build.VERSION.SDK_INT < 21) {
					return false;
				}
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("url=",url);
				// Calls goBack() first to leave the page that issued the redirect. startActivity
				// throws when no installed app handles the scheme, and the catch then shows a long
				// toast saying the matching client is not installed. The URL is consumed either
				// way.
				if (url.startsWith("weixin://") || url.contains("alipays://platformapi")) {
					_layout.goBack();
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						ConfigActivity.topActivity().startActivity(intent);
					} catch (Exception ugh) {
						Toast.makeText(ConfigActivity.topActivity(), "未安装相应的客户端", Toast.LENGTH_LONG).show();
					}

					return true;
				}
				if(	url.startsWith("wxshare://")) {
					if (url.length() > 10) {
						String tmp = url.substring(10);

						String data[] = tmp.split(";");
						if (data.length == 3) {
							String title = data[0];
							String descrip = data[1];
							String turl = data[2];
							if (data[2].startsWith("http//")) turl = "http://" + data[2].substring(6);
							else if (data[2].startsWith("https//")) turl = "http://" + data[2].substring(7);
							else if (!data[2].startsWith("http")) turl = "http://" + data[2];

							ShareWebMedia shareWebMedia = new ShareWebMedia();
							shareWebMedia.setTitle(title);
							shareWebMedia.setDescription(descrip);
							shareWebMedia.setWebPageUrl(turl);
							shareWebMedia.setThumb(ActionThirdWexin.readBitMap(
									MyApplication.getInstance().getApplicationContext(),
									ConfigActivity.topActivity().getIcon()
							));
							MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareWebMedia, new ActionThirdWexin.MyShareListener());
							return true;
						}
						else if (data.length == 2) {
							String title = data[0];
							String descrip = data[0];
							String turl = data[1];

							ShareWebMedia shareWebMedia = new ShareWebMedia();
							shareWebMedia.setTitle(title);
							shareWebMedia.setDescription(descrip);
							shareWebMedia.setWebPageUrl(turl);
							shareWebMedia.setThumb(ActionThirdWexin.readBitMap(
									MyApplication.getInstance().getApplicationContext(),
									ConfigActivity.topActivity().getIcon()
							));
							MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, shareWebMedia, new ActionThirdWexin.MyShareListener());
							return true;
						}
					}
				} else if (url.startsWith("androidamap://route")) {
					if(IMap.isOPen(ConfigActivity.topActivity())){
						UrlUtil.UrlEntity entity = UrlUtil.parse(url);
						if(entity.params != null){
							TreeNode ts = UtilsApp.gsSwap();
							String slat = entity.params.get("slat");
							String slng = entity.params.get("slon");
							String dlat = entity.params.get("dlat");
							String dlng = entity.params.get("dlon");
							ts.set("navi.mode","1");
							ts.set("navi.start.lat",slat);
							ts.set("navi.start.lng",slng);
							ts.set("navi.target.lat",dlat);
							ts.set("navi.target.lng",dlng);
						}
						
					}
					else
						IMap.showMissingPermissionDialog();
					return true;
				} else if (url.contains("tel:")) {
					String telStr = url.substring(url.lastIndexOf(":") + 1);
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telStr));
					MainActivity._mainAct.startActivity(intent);
					return true;
				} else if (url.contains("app9vcom")) {
					TreeNode ts = UtilsApp.gsSwap().node("h5sale"); //交换结果
					if(url.contains("SetWxpayInfo")){
						String params = url.substring(27);
						String[] mulval = params.split("\\[,\\]");
						ts.set("pay_chnl","wxp");
						if (mulval.length >= 6){
							ts.set("uuid","paydh5"+Distribute.distribute());
							ts.set("name",mulval[0]);
							ts.set("pdesc",mulval[1]);
							ts.set("amt",mulval[3]);
							ts.set("sys_ssn",mulval[4]);
							String uniacid=mulval[5];
							ts.set("uniacid",uniacid);
							CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
						}
					}
					else if(url.contains("SetAli")){
						String params = url.substring(28);
						String[] mulval = params.split("\\[,\\]");
						ts.set("pay_chnl","alip");
						if (mulval.length >= 6){
							ts.set("uuid","paydh5"+Distribute.distribute());
							ts.set("name",mulval[0]);
							ts.set("pdesc",mulval[1]);
							ts.set("amt",mulval[3]);
							ts.set("sys_ssn",mulval[4]);
							String uniacid=mulval[5];
							ts.set("uniacid",uniacid);
							CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
						}
					}
					return true;
				} else if(url.startsWith("http://ditu.amap.com") || url.startsWith("https://ditu.amap.com")) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		_layout.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Hands the origin and callback to the app's own confirmation dialog.
				askLocation(origin, callback);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// The result is cancelled right after the app dialog is shown, so page script
				// resumes without waiting for the user.
				UtilsDialog.showAlert("", message, Lang.get("lang.common.keys.ok"), null);
				result.cancel();
				return true;
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				uploadMessageAboveL = filePathCallback;
				openImageChooserActivity();
				return true;
			}
		});

		// JavaScript and DOM storage are on. LOAD_NO_CACHE together with clearCache makes each
		// load fetch fresh content.
		WebSettings settings = _layout.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setGeolocationEnabled(true);
		_layout.clearCache(true);

		String url="";
		// In "swap" mode, web.loadurl is read once and then cleared. When it is empty, the
		// controller is popped instead.
		if (_node.get("url").equals("swap") ) {
			if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty()) {
				url = UtilsApp.gsSwap().get("web.loadurl");
				UtilsApp.gsSwap().set("web.loadurl", "");
				UtilsApp.gsSwap().get("web.title");
				if (url.length() > 4 && !url.substring(0, 4).equals("http")) {
					url = "http://" + url;
				}
			} else {
				ControllerHelper.popControler(true);
			}
		} else {
			url=_node.get("url");
		}

		// Without a '?', a full query is appended. The server URL is UTF-8 encoded so its own
		// separators don't split the outer query. If encoding fails, the fallback query omits
		// uname and uri.
		if (url.indexOf('?') < 0) {
			try {
				url += "?uid=" + UtilsField.uid()
					+ "&mobile=" + UtilsField.lphone()
					+ "&uname=" + UtilsField.lname()
					+ "&rid=" + UtilsApp.gsRuntime().get("rid")
					+ "&iid=" + UtilsApp.gsRuntime().get("iid")
					+ "&ssk=" + UtilsField.ssk()
					+ "&distribute=" + Distribute.distribute()
					+ "&uri=" + URLEncoder.encode(Server.getUrl(), "utf-8")
					+ "&tid=" + UtilsField.tid()
					;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				url += "?uid=" + UtilsField.uid()
						+ "&mobile=" + UtilsField.lphone()
						+ "&rid=" + UtilsApp.gsRuntime().get("rid")
						+ "&iid=" + UtilsApp.gsRuntime().get("iid")
						+ "&ssk=" + UtilsField.ssk()
						+ "&distribute=" + Distribute.distribute()
						+ "&tid=" + UtilsField.tid()
						;
			}
		} else {
			// When a query already exists and appphone is "1", the raw phone number is appended
			// directly to the existing text, followed by &ssk.
			if(_node.get("appphone").equals("1")) {		    		
				url += UtilsField.lphone()
					+ "&ssk=" + UtilsField.ssk();
			}
		}   	

		_layout.loadUrl(url);

		// With hasspace, the view is placed at the parent rect's top. Its height is returned so
		// the caller can reserve that space; otherwise 0 is returned.
		if(_node.get("hasspace").equals("1")){
			rp.topMargin = prect.top;
			layout.addView(_layout, rp);
			return rp.height;			
		}


		layout.addView(_layout, rp);
		return 0;
	}

	public boolean setField(TreeNode tn) {
		return true;
	}

	public boolean verify() {
		return false;
	}
	
	public String getLabel(){
		return "";
	}

	/**
	 * Same visibility mapping as a field-driven widget, but a view binding is used when no "field"
	 * key is set. When neither gives a value, visibility is left unchanged.
	 */
	public boolean updateField(TreeNode tn) {
		if (_layout == null) return true;

		TreeNode visibile = _node.node("visibile");
		String field = _node.get("field");
		String val = null;
		if (!field.isEmpty()) {
			val = tn.get(field);
		} else if (ViewHelper.hasBind(_node)) {
			val = ViewHelper.getBind(_node);
		}

		if (val != null) {
			if (val.isEmpty()) {
				String key = "default";
				if (!visibile.get("empty").isEmpty())
					key = "empty";
				val = key;
			}
			String vis = visibile.get(val);
			if (vis.isEmpty())
				vis = visibile.get("default");

			if (vis.equals("1") || vis.equalsIgnoreCase("true")) {
				if (_layout.getVisibility() != View.VISIBLE)
					_layout.setVisibility(View.VISIBLE);
			}
			else {
				if (_layout.getVisibility() != View.GONE)
					_layout.setVisibility(View.GONE);
			}
		}

		return true;
	}
	@Override
	public View getView() {
		return _layout;
	}

	/**
	 * WebView subclass that turns off Safe Browsing on API 26 and above.
	 */
	public class MyWebView extends WebView {

		public MyWebView(Context context) {
			super(context);

			if (Build.VERSION.SDK_INT >= 26) {
				getSettings().setSafeBrowsingEnabled(false);
			}
		}
	}

	/** Asks whether the page's origin may use the location, for this time only. */
	public static void askLocation(final String origin, final GeolocationPermissions.Callback callback) {
		// The dialog can't be dismissed by back or an outside touch, so the page gets its answer
		// from one of the two buttons. The origin is shown in front of the localized message.
		new AlertDialog.Builder(ConfigActivity.topActivity())
				.setMessage(origin + " " + Lang.get("lang.common.auth.location_confirm.message"))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
	}
}

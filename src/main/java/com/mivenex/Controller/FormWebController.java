/*
 * Shows a web page inside a controller and links it to native app features. checkView builds the
 * WebView once, sets up URL-scheme interception, JavaScript alerts, image file picking and browser
 * settings, then marks the view as built by setting _vid. On each appearance, showView and
 * checkWeb load a URL assembled from the view config and the current session fields, or first
 * fetch a token over HTTP. JSInterface exposes loading dialogs, sharing, swap-tree reads and BLE
 * commands to page scripts, and answers through javascript: URLs posted from main-thread handlers.
 * openImageChooserActivity and onActivityResultAboveL together complete one pending file-chooser
 * callback.
 */
package com.mivenex.Controller;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionThirdWexin;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UrlUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.WebUtils;
import com.mivenex.ViewCreator.CreatorAbsWebview;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.IMap;
import com.lzy.okgo.utils.HttpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FormWebController extends ConfigController {
    @Override
    public String getName() {
        // getClass() returns the runtime class, so each subclass reports its own simple name, not
        // FormWebController.
        return getClass().getSimpleName();
    }

    /**
     * Holds a flag that no shown method reads.
     */
    protected boolean _setbg = false;
    protected WebView _webview;
    protected View _baseView;
    /**
     * Set to 1 when showView runs before the WebView exists (_vid still -1), marking that the show
     * step was deferred.
     */
    protected int _showView = 0;
    /**
     * Concatenated uid and tid of the session whose URL was last loaded; checkWeb reloads only
     * when this differs from the current pair.
     */
    protected String _luid = "";
    /**
     * Holds first the token endpoint URL and then, once a token arrives, the config URL formatted
     * with that token.
     */
    protected String _url = "";

    public FormWebController(Context context) {
        super(context);
        _context = context;
    }

    private ValueCallback<Uri> mUploadMessage;
    public final static int FshouldOverrideUrlLoadingILECHOOSER_RESULTCODE = 0x1F00;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private Uri imageUri;
    /**
     * Pending callback from onShowFileChooser; it must receive exactly one value, after which it
     * is cleared so a later chooser can start fresh.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Request code 4609 ties this result to openImageChooserActivity, and resultCode -1 is
     * Activity.RESULT_OK. A cancelled pick delivers null, which tells WebView the chooser ended
     * with no files. When the intent carries both clip items and a data string, the single
     * data-string URI replaces the clip list.
     */
    public void onActivityResultAboveL(int requestCode,  int resultCode, Intent data) {
        if (requestCode != 4609 || uploadMessageAboveL == null) return;
        Uri[] results = null;
        if (resultCode == -1 && data != null) {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i=0; i<clipData.getItemCount(); i++) {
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
     * Always asks for openable images with ACTION_GET_CONTENT, whatever the page's
     * FileChooserParams request. Registering this controller as the top activity's _webctrl lets
     * that activity send the result back to onActivityResultAboveL.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        MainActivity.topActivity()._webctrl = this;
        MainActivity.topActivity().startActivityForResult(Intent.createChooser(i, "Image Chooser"), 4609);
    }

    @Override
    public void viewDidLoad() {
        // checkView must run after findView because it replaces the loaded layout with the
        // WebView; initTitleView then wires the title view that checkView may have re-added.
        findView();
        checkView();

        initTitleView();

        setBackground("form");
    }

    protected void release() {
        // _vid is -1 until checkView sets it, and this method sets it back to -1, so a second call
        // does nothing.
        if (_vid == -1) {
            return;
        }
        _webview.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    /**
     * Bridge object whose public methods are callable from page scripts. WebView calls such
     * methods on its own background thread, so any UI work is posted to the main thread.
     */
    class JSInterface {
        private String _fail;
        private String _suc;
        private String _trsq;

        /**
         * Used as the dismiss handler for popWndAlert, so pressing OK on that alert closes the
         * current controller.
         */
        Handler hClose = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ConfigActivity activity = MainActivity.topActivity();
                activity.popController(true);
            }
        };

        private int _bleseq = 0;
        /**
         * Turns a BLE reply into a page call. For example, with _suc "onOk", _trsq "7" and reply
         * "abc" it loads javascript:onOk("7","abc"). A negative msg.what sends the same arguments
         * to _fail instead. JSONObject.quote escapes both strings so they stay valid JavaScript
         * literals.
         */
        Handler hBt = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String result = "";
                if (msg.obj != null)
                    result = (String)msg.obj;
                String args = "(" + JSONObject.quote(_trsq) + "," + JSONObject.quote(result) + ")";
                String callback = "javascript:" + _suc + args;
                if (msg.what < 0) {
                    callback = "javascript:" + _fail + args;
                }
                _webview.loadUrl(callback);
            }
        };

        @JavascriptInterface
        public String saveImage(String png) {
            // Hands the string to WebUtils.url2bitmap and returns the same input string to the
            // page as its key.
            String key = png;
            WebUtils.url2bitmap(png);
            return key;
        }

        @JavascriptInterface
        public void scanCode() {
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void showLoading() {
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilsDialog.showWaiting();
                }
            });
        }

        @JavascriptInterface
        public void hideLoading() {
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilsDialog.hideWaiting();
                }
            });
        }

        @JavascriptInterface
        public void wecharShare(final String title,final String content, final String url) {
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareWebMedia webMedia = new ShareWebMedia();
                    webMedia.setTitle(title);
                    webMedia.setDescription(content);
                    webMedia.setWebPageUrl(url);
                    webMedia.setThumb(Utils.readBitMap(MyApplication.getInstance(),ConfigActivity.topActivity().getIcon()));
                    MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, webMedia, new ActionThirdWexin.MyShareListener());
                }
            });
        }

        @JavascriptInterface
        public void popWnd() {
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfigActivity activity = MainActivity.topActivity();
                    activity.popController(true);
                }
            });
        }

        @JavascriptInterface
        public void popWndAlert(final String title, final String msg) {
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The OK label comes from the language table; hClose runs when the alert is
                    // dismissed.
                    UtilsDialog.showAlert(title, msg, Lang.get("lang.common.keys.ok"), hClose);
                }
            });
        }

        @JavascriptInterface
        public String getSwap(String key) {
            // "llat" and "llng" are aliases for the phone location held in the runtime tree; any
            // other key reads the swap tree directly.
            if (key.equals("llat")) return UtilsApp.gsRuntime().get("location.phlat");
            if (key.equals("llng")) return UtilsApp.gsRuntime().get("location.phlng");
            return UtilsApp.gsSwap().get(key);
        }

        @JavascriptInterface
        public void sendBle(String trcd, String req, String trsq, String suc, String fail) {
            CmdRequest rq = new CmdRequest();
            rq._keys = new TreeNode();
            rq._hb = hBt;
            // Each request gets the next sequence number as its return id, starting from 1.
            rq._ret = ++_bleseq;
            _suc = suc;
            _fail = fail;
            _trsq = trsq;
            rq._trcd = trcd;
            // When req parses as JSON, the request times out after 5000 ms, with _expire as the
            // absolute deadline. Only the "body" subtree of the parsed request is sent. A parse
            // failure calls the page's fail function at once with an empty string.
            if (TreeJson.parse(rq._keys, req)) {
                rq._timeout = 5000;
                rq._expire = System.currentTimeMillis() + rq._timeout;
                rq._mode = 2;
                rq._slot = -1;
                rq._keys = rq._keys.node("body");
                BLESend.sendCmd(rq);
            } else {
                String fix = "javascript:" + _fail + "('')";
                _webview.loadUrl(fix);
            }
        }

        @JavascriptInterface
        public String btol() {
            TreeNode dev = UtilsField.curdev();
            // Returns the current device's "btol" field, or "0" when there is no device or the
            // field is empty.
            if (dev != null && !dev.get("btol").isEmpty()) return dev.get("btol");
            return "0";
        }

        String _jscallback = "";
        /**
         * Runs the stored _jscallback text verbatim as javascript:, so the page must pass a full
         * expression such as "done()", not just a function name.
         */
        Handler blecb = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String callback = "javascript:" + _jscallback;
                _webview.loadUrl(callback);
            }
        };

        @JavascriptInterface
        public void bleSend(String trcd, String jsdata, String jscb) {
            // The result of TreeJson.parse is not checked here, so malformed jsdata still sends a
            // request with whatever keys were parsed.
            CmdRequest rq = new CmdRequest();
            rq._hbs = blecb;
            rq._trcd = trcd;
            rq._keys = new TreeNode();
            TreeJson.parse(rq._keys, jsdata);
            BLESend.sendCmd(rq);
            _jscallback = jscb;
        }

        @JavascriptInterface
        public void onCommand(String content) {

        }
    }

    protected void initTitleView() {
        // The left title button first steps back through the page history and closes the
        // controller only when there is no history left.
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_webview.canGoBack()) {
                    _webview.goBack();
                } else {
                    getTitle();
                    ControllerHelper.popControler(FormWebController.this, true);
                }
            }
        });
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // Registering as _webctrl on each appearance makes the activity deliver chooser results to
        // the controller that is currently visible.
        ConfigActivity.topActivity()._webctrl = this;
        showView();
        checkWeb();
    }

    @Override
    public boolean popController() {// Back
        if (_webview.canGoBack()) {
            _webview.goBack();
            return true;
        } else return false;
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }

    protected void showView() {
        // If the WebView has not been built yet, only the deferred flag is set and nothing is
        // loaded.
        if (_vid==-1) {
            _showView = 1; return;
        }
        if (_cfg != null) {
            String did = _cfg.get("didAppear");
            // Runs the configured "didAppear" action, if any, before refreshing the page.
            if (!did.isEmpty()) CmdHelper.ctrlAction(_widget, did, _vid, _trans);

            checkWeb();
        }
        ((ConfigActivity)ConfigActivity.topActivity())._webview = _webview;
    }

    protected void showWeb() {
    }

    protected void checkView() {
        // Does nothing without a view config. The WebView is built only when loadView returns 0.
        if (_vcfg == null) return;
        int tabheight = 0;
        if (_vcfg.get("tabitem").equals("1")) {
            tabheight = (int)UtilsField.mainTabHeight(getContext(), null);
        }
        boolean blnew = (loadView(tabheight) == 0);
        if (!blnew) return;

        if (_vcfg.get("tabitem").equals("1")) {
            int tbh = tabheight;
            removeView(_layout);
            removeView(_titleView);
            _webview = new WebView(getContext());
            // In the tab layout the WebView sits below the status bar and leaves room for the tab
            // bar, and the title view is not re-added. For example, height 1920 with tab height
            // 150 and _sttop 60 gives 1710.
            playout.topMargin = MainActivity._sttop;
            playout.height = playout.height - tbh - MainActivity._sttop;
            addView(_webview, playout);
        }
        else {
            removeView(_layout);
            removeView(_titleView);
            _webview = new WebView(getContext());
            addView(_webview, playout);
            // The title view is added after the WebView so it is drawn on top.
            addView(_titleView);
        }

        _webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The WebResourceRequest form exists only from API 21. It forwards to the String
                // form so both paths share one set of rules.
                if (Build.VERSION.SDK_INT < 21) {
                    return false;
                }
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("url=", url);
                // For WeChat or Alipay links, the WebView first goes back off the page that issued
                // the link, then opens the link in an external app. If no app handles it, a toast
                // appears instead of a crash.
                if (url.startsWith("weixin://") || url.contains("alipays://platformapi")) {
                    _webview.goBack();
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        ConfigActivity.topActivity().startActivity(intent);
                    } catch (Exception ee) {
                        Toast.makeText(ConfigActivity.topActivity(), "未安装相应的客户端", Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else if (url.startsWith("wxshare://") && url.length() > 10) {
                    String[] data = url.substring("wxshare://".length()).split(";");
                    if (data.length == 3) {
                        String title = data[0], des = data[1], shareUrl = data[2];
                        ShareWebMedia webMedia = new ShareWebMedia();
                        webMedia.setTitle(title);
                        webMedia.setDescription(des);
                        webMedia.setWebPageUrl(shareUrl);
                        webMedia.setThumb(ActionThirdWexin.readBitMap(MyApplication.getInstance().getApplicationContext(),ConfigActivity.topActivity().getIcon()));
                        MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, webMedia, new ActionThirdWexin.MyShareListener());
                        return true;
                    } else if (data.length == 2) {
                        String title = data[0], des = data[0], shareUrl = data[1];
                        ShareWebMedia webMedia = new ShareWebMedia();
                        webMedia.setTitle(title);
                        webMedia.setDescription(des);
                        webMedia.setWebPageUrl(shareUrl);
                        webMedia.setThumb(ActionThirdWexin.readBitMap(MyApplication.getInstance().getApplicationContext(),ConfigActivity.topActivity().getIcon()));
                        MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, webMedia, new ActionThirdWexin.MyShareListener());
                        return true;
                    }
                } else if (url.startsWith("androidamap://route")) {
                    // Route links write the start and target coordinates from the slat, slon, dlat
                    // and dlon parameters into the swap tree under "navi.", with mode "1". Without
                    // map access a permission dialog is shown. Either way the WebView never loads
                    // the link.
                    if (IMap.isOPen(ConfigActivity.topActivity())) {
                        UrlUtil.UrlEntity entity = UrlUtil.parse(url);
                        if(entity.params != null) {
                            TreeNode navi = UtilsApp.gsSwap();
                            String startLatitude =entity.params.get("slat");
                            String startLongitude=entity.params.get("slon");
                            String endLatitude =entity.params.get("dlat");
                            String endLongitude=entity.params.get("dlon");
                            navi.set("navi.mode","1");
                            navi.set("navi.start.lat",startLatitude);
                            navi.set("navi.start.lng",startLongitude);
                            navi.set("navi.target.lat",endLatitude);
                            navi.set("navi.target.lng",endLongitude);
                        }
                    }
                    else IMap.showMissingPermissionDialog();
                    return true;
                } else if (url.contains("app9vcom")) {
                    String kt = url;
                    String key = "";
                    TreeNode node = UtilsApp.gsSwap().node("h5sale");
                    // A fixed number of characters, the marker length plus a set offset, is
                    // dropped from the front before the payload is split. The chosen marker also
                    // sets pay_chnl. URLs with neither marker are swallowed with no other effect.
                    if (kt.contains("SetWxpayInfo")) {
                        key = "SetWxpayInfo(";
                        kt = kt.substring(key.length()+14);
                        node.set("pay_chnl", "wxp");
                    }
                    else if (kt.contains("SetAli")) {
                        key = "SetAli(";
                        kt = kt.substring(key.length()+21);
                        node.set("pay_chnl", "alip");
                    }
                    else return true;
                    // Fields are separated by the literal text "[,]". At least six fields are
                    // needed; field 2 is not stored. A new uuid is written, and then the
                    // configured view action runs on the filled h5sale node.
                    String[] kts = kt.split("\\[,\\]");
                    if (kts.length >= 6) {
                        node.set("uuid", "paydh5" + Distribute.distribute());
                        node.set("name", kts[0]);
                        node.set("pdesc", kts[1]);
                        node.set("amt", kts[3]);
                        node.set("sys_ssn", kts[4]);
                        node.set("uniacid", kts[5]);
                        CmdHelper.viewAction(_vid, _widget, _vcfg, null, _trans);
                    }
                    return true;
                } else if (url.startsWith("http://ditu.amap.com") || url.startsWith("https://ditu.amap.com")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        _webview.setWebChromeClient(new WebChromeClient(){
            //配置权限
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                CreatorAbsWebview.askLocation(origin, callback);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // Shows the page's alert() text in a native dialog. Cancelling the JsResult right
                // away lets the script continue without waiting for OK.
                UtilsDialog.showAlert("", message, Lang.get("lang.common.keys.ok"), null);
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Stores the callback before launching the chooser so onActivityResultAboveL can
                // complete it. Returning true tells WebView the request is being handled.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });

        // 设置WebView属性，能够执行JavaScript脚本
        WebSettings webSettings = _webview.getSettings();
        String UA;
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE together with clearCache(true) below makes every load come from the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        //允许图片自动加载
        webSettings.setLoadsImagesAutomatically(true);
        //禁止脚本自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        //使能地理空间
        webSettings.setGeolocationEnabled(true);

        _webview.clearCache(true);
        // An empty userAgent keeps WebView's default. "CK 2.0" maps to a fixed iPhone-style
        // string, and any other value is used as the user agent as it is.
        if (!_vcfg.get("userAgent").isEmpty()) {
            if(_vcfg.get("userAgent").equals("CK 2.0")){
                UA = "zxy CK 2.0 (iPhone; CPU iPhone OS 11_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15F79";
            }else{
                UA = _vcfg.get("userAgent");
            }
            webSettings.setUserAgentString(UA);
        }

        this.showWeb();
        // A value other than -1 marks the WebView as built, which lets showView and release
        // proceed.
        _vid = 99999999;
    }

    /**
     * Returns the "_data" column of the first matching row, or null when the query gives no cursor
     * or no rows. getColumnIndexOrThrow throws if the provider has no such column. The finally
     * block closes the cursor on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // The constant is compared against the authority, so a URI without an authority returns
        // false rather than throwing.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    protected void checkWeb() {
        String mode = _vcfg.get("mode");
        // The page is (re)loaded only when the uid+tid pair differs from the one last loaded, so a
        // change of logged-in user or terminal triggers a fresh URL.
        if (!_luid.equals(UtilsField.uid()+UtilsField.tid())) {
            if (_vcfg.get ("token").isEmpty()) {
                String url = "";
                if (_vcfg.get ("url").equals("swap")) {
                    if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty()) {
                        url = UtilsApp.gsSwap().get("web.loadurl");
                        UtilsApp.gsSwap().set("web.loadurl", "");
                        String webtitle = UtilsApp.gsSwap().get("web.title");
                        if (!webtitle.isEmpty()) {
                            _titleView.setTitleText (webtitle);
                        }
                        if (url.length()>4 && !url.substring (0, 4).equals ("http")) {
                            url = "http://" + url;
                        }
                    } else {
                        ControllerHelper.popControler (true);
                    }
                } else if (mode.equals ("apph5")) {
                    // With no "page" configured, "/index.html" is appended after the "/". The "t"
                    // timestamp makes each URL unique.
                    url = _vcfg.get ("url") + Distribute.distribute () + "/" +
                            (_vcfg.get ("page").isEmpty () ? "/index.html" : _vcfg.get ("page"));
                    url += "?t=" + System.currentTimeMillis () + "&uid=" + UtilsField.uid () +
                            "&rid=" + UtilsApp.gsRuntime ().get ("rid") +
                            "&iid=" + UtilsApp.gsRuntime ().get ("iid") +
                            "&ssk=" + UtilsField.ssk () + "&tid="+UtilsField.tid() +
                            "&dis=" + Distribute.distribute () +
                            "&dtype=" + UtilsField.getDevType(null) + "&chnl=android&api=ads&req=" +
                            _vcfg.get ("webinv");
                } else {
                    url = _vcfg.get ("url");
                }
                //判断url 是否拼接过
                int find = url.indexOf('?');
                // Session parameters are added only when the URL has no query yet. The server URL
                // is URL-encoded because it contains its own ':' and '/' characters.
                if (find<0) {
                    try {
                        url += "?uid=" + UtilsField.uid() +
                                "&mobile=" + UtilsField.lphone() +
                                "&uname=" + UtilsField.lname() +
                                "&rid=" + UtilsApp.gsRuntime().get("rid") +
                                "&iid=" + UtilsApp.gsRuntime().get("iid") +
                                "&ssk=" + UtilsField.ssk() +
                                "&distribute=" + Distribute.distribute() +
                                "&uri="  + URLEncoder.encode(Server.getUrl(), "utf-8") +
                                "&tid="+UtilsField.tid();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // Fallback used if UTF-8 encoding is reported unsupported; it leaves out
                        // uname and uri.
                        url += "?uid=" + UtilsField.uid() +
                                "&mobile=" + UtilsField.lphone() +
                                "&rid=" + UtilsApp.gsRuntime().get("rid") +
                                "&iid=" + UtilsApp.gsRuntime().get("iid") +
                                "&ssk=" + UtilsField.ssk() +
                                "&distribute=" + Distribute.distribute() +
                                "&tid="+UtilsField.tid();
                    }
                } else {
                    // Appends the raw phone number and then "&ssk=...", so the configured URL must
                    // end where a parameter value can follow, such as "...?phone=".
                    if (_vcfg.get ("appphone").equals ("1")) {
                        url += UtilsField.lphone()+"&ssk="+UtilsField.ssk();
                    }
                }
                _webview.loadUrl (url);
                _webview.reload();
                lsUrl = url;
                // Recording the loaded identity stops later appearances from reloading the same
                // session's page.
                _luid = UtilsField.uid()+UtilsField.tid();
            }
            else {
                initToken (UtilsField.uid());
            }
        }
    }

    String lsUrl = "";
    protected void initToken(final String uid) {
        // The token endpoint is the configured "token" value with the phone number appended.
        _url = _vcfg.get("token")+ UtilsField.lphone();
        OkHttpUtils.get().url(_url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                // A failed request is retried every 2 seconds for as long as the same uid is still
                // logged in; a change of user stops the retries.
                Handler hGo = new Handler();
                hGo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uid.equals(UtilsField.uid())) {
                            initToken(uid);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onResponse(String response, int id) {
                // An HTML reply is shown directly by loading the token endpoint itself in the
                // WebView.
                if (response.contains("html")) {
                    _webview.loadUrl(_url);
                } else {
                    try {
                        String token = new JSONObject(response).getJSONObject("data").optString("token");
                        // The config URL is a format string whose first placeholder takes the
                        // token and whose second takes the phone number.
                        _url = String.format(_vcfg.get("url"), token, UtilsField.lphone());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not the expected JSON shape is retried on the same
                        // 2-second, same-uid rule as a network error.
                        Handler hGo = new Handler();
                        hGo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (uid.equals(UtilsField.uid())) {
                                    initToken(uid);
                                }
                            }
                        }, 2000);
                    }
                }
            }
        });
    }
}

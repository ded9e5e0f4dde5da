/*
 * Shows a configured widget screen, forced to portrait. onCreate and onNewIntent read the widget,
 * layout and controller names and an original view id from the intent, then register the activity
 * with ControllerHelper. The views are built lazily on the first onResume through initMain, which
 * inflates the layout, binds the containers, sizes the tips bar from the "widget.root.tips" config
 * node and creates the controller that fills _main. Later lifecycle and back-key events are
 * forwarded to that controller. Methods marked for JavaScript let a WebView page show or hide the
 * waiting dialog, close the screen and read swap values back through setSwap.
 */
package com.mivenex.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.StatusBarUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class PushActivity extends ConfigActivity {
    private static final String DECODED_CONTENT_KEY = "codedContent";
    /**
     * Page that receives setSwap replies; while it is null, swap requests are dropped.
     */
    public WebView _webview;

    /**
     * Set at the end of init(), so onResume only calls checkLogin once the views exist.
     */
    public boolean _inited = false;
    String _swidget;
    String _slayout;
    String _scontrol;
    /**
     * Passed to the controller through setOriVid; it is 0 when the intent has no "orivid" extra.
     */
    int _orvid;
    //取导航栏状态
    int gsNavbar = 0;
    /**
     * Before API 21 it reads the setting named by ScreenUtil.getDeviceInfo() from Settings.System,
     * otherwise from Settings.Global, with 0 as the default. It stores the value, recomputes the
     * navigation bar height and sizes, then lays the containers out again.
     */
    private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            String NAVIGATION = ScreenUtil.getDeviceInfo();
            int value;
            if (Build.VERSION.SDK_INT < 21) {
                value = Settings.System.getInt(PushActivity.this.getContentResolver(), NAVIGATION, 0);
            } else {
                value = Settings.Global.getInt(PushActivity.this.getContentResolver(), NAVIGATION, 0);
            }

            Log.e("aaa", "onChange: " + value);
            gsNavigationBarIsMin = value;
            gsNavbar = ScreenUtil.getNavHeight(PushActivity.this);
            reinitSize(PushActivity.this);
            onResize();
        }
    };
    /**
     * Set to true in onResume just before checkLogin(true).
     */
    boolean _resume = false;
    /**
     * Bound to the main looper so finish() runs on the UI thread; any message sent to it closes
     * the activity.
     */
    Handler hClose = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With appStatus -1 the activity closes at once and none of the setup below runs.
        if(MyApplication.appStatus == -1){
            finish();
            return;
        }

        // Exceptions from the orientation call are swallowed so startup continues in whatever
        // orientation is current.
        try {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
        }

        StatusBarUtils.transparencyBar(this);    //透明状态栏
        if (UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light"))
            StatusBarUtils.setLightStatusBar(this, true);  //沉浸式 字体黑色

        Intent it = getIntent();
        _swidget = it.getStringExtra("widget");
        _slayout = it.getStringExtra("layout");
        _scontrol = it.getStringExtra("controller");
        _orvid = it.getIntExtra("orivid", 0);
        // An empty layout extra falls back to the config key built from the widget name, e.g.
        // widget "push" reads "push.layout".
        if (_slayout.isEmpty()) _slayout = UtilsApp.gsAppCfg().get(_swidget + ".layout");
        ControllerHelper.showActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come first so getIntent() below returns the new intent rather than the one that
        // started the activity.
        setIntent(intent);
        if(MyApplication.appStatus == -1){
            finish();
            return;
        }

        try {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
        }
        StatusBarUtils.transparencyBar(this);    //透明状态栏
        if (UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light"))
            StatusBarUtils.setLightStatusBar(this, true);  //沉浸式 字体黑色

        Intent it = getIntent();
        _swidget = it.getStringExtra("widget");
        _slayout = it.getStringExtra("layout");
        _scontrol = it.getStringExtra("controller");
        _orvid = it.getIntExtra("orivid", 0);
        if (_slayout.isEmpty()) _slayout = UtilsApp.gsAppCfg().get(_swidget + ".layout");
        // Views and controller are built only in initMain, guarded by _loaded, so these new names
        // reach a new controller only while that flag is clear.
        ControllerHelper.showActivity(this);
    }

    @Override
    public int getIcon() {
        return R.drawable.loading;
    }

    /**
     * Does nothing until both the controller and _main exist. It then sizes login, pop, main and
     * the controller to MainActivity._width by _screen_height with zero margins and lets the
     * controller relayout.
     */
    public void onResize() {

        if(_ctrl!=null && _main != null) {
                RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.width = MainActivity._width;
                lp.height = MainActivity._screen_height;
                _login.setLayoutParams(lp);
                _pop.setLayoutParams(lp);
                RelativeLayout.LayoutParams map = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                map.leftMargin = 0;
                map.topMargin = 0;
                map.width = MainActivity._width;
                map.height = MainActivity._screen_height;
                _main.setLayoutParams(map);

                // The controller shares the same params object as _main.
                _ctrl.setLayoutParams(map);
                _ctrl.onResize();

        }
    }

    private void initMain() {
        // The layout must be set before findView, and the views bound before init uses them;
        // _loaded is set last so onResume does not rebuild.
        setContentView(R.layout.fragment_push);
        findView();
        init();
        initView();
        _loaded = true;
    }

    private void findView() {  //绑定和定义组件
        _root = (RelativeLayout) findViewById(R.id.root);
        _main = (RelativeLayout) findViewById(R.id.main);
        _login = (RelativeLayout) findViewById(R.id.login);
        _pop = (RelativeLayout) findViewById(R.id.pop);
        _tips = (MyRelativeLayout) findViewById(R.id.tips);
        _map = (View) findViewById(R.id.map);
        _push = (MyRelativeLayout)findViewById(R.id.pushctl0);
        _root.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void init() {

        // Only _main starts visible; login, pop and tips stay hidden until shown elsewhere.
        _login.setVisibility(View.GONE);
        _pop.setVisibility(View.GONE);
        _tips.setVisibility(View.GONE);
        _main.setVisibility(View.VISIBLE);

        //tips
        _tips.setClickable(true);

        // The tips bar is scaled from config units to the screen width. For example, with _width
        // 1080, config width 360 and height 100, _sx is 3 and _ih is 300.
        TreeNode tree = UtilsApp.gsAppCfg().node("widget.root.tips");
        Rect rec = new Rect();
        rec.left = 0;
        rec.top = 0;
        rec.right = _width;
        // The build rectangle is fixed at 300 pixels tall, whatever _ih turns out to be.
        rec.bottom = 300;
        _tips._iw = _width;

        // A width of 0 or less keeps the scale at 1 and avoids dividing by zero.
        if (tree.getInt("width") > 0) {
            _tips._sx = (float) _width / (float) tree.getInt("width");
        } else {
            _tips._sx = 1;
        }
        _tips._ih = (int) (_tips._sx * (float) tree.getInt("height"));
        _tips._sy = 1.0f;
        _tips._vw = tree.getInt("width");
        _tips._vh = tree.getInt("height");

        // Builds the tips children from the config node inside _tips and keeps the returned id in
        // _tvid.
        _tvid = ViewHelper.create(_widget, tree, _tips, rec);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        lp.leftMargin = 0;
        lp.width = _width;
        // Places the tips bar at the status bar offset held in _sttop.
        lp.topMargin = ConfigActivity._sttop;
        lp.height = _tips._ih;
        _tips.setLayoutParams(lp);
        _tips.setOnClickListener(tipsClick);
        _inited = true;

        // When no controller can be created, _main stays empty and every later forward to _ctrl is
        // skipped.
        _ctrl = ControllerHelper.createControler(_scontrol,_swidget,this);
        if (_ctrl != null) {
            _main.addView(_ctrl);
            _ctrl._activity = this;
            _ctrl.setOriVid(_orvid);
            _ctrl.viewDidAppear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("lzh" + "MainActivity", "onResume");
        UtilsDialog.hideWaiting();
        ControllerHelper.checkTop(this);
        // The first resume builds the views here, so the _inited check below already sees true.
        if (!_loaded)initMain();
        CmdHelper.restartCheck();
        if(_inited && _root!= null) {
            _resume = true;
            checkLogin(true);
        }
        if (_ctrl != null){
            _ctrl.viewDidAppear();
            _ctrl.onResume();
        }
        // A nonzero _updst starts the device query on each resume; onPause stops it again.
        if (_updst != 0) {
            setDevQuery(_updst);
            startDevQuery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_ctrl != null){
            _ctrl.viewDidDisappear();
            _ctrl.onPause();
        }
        // Records when the screen was left; a missing main activity is ignored so the pause still
        // completes.
        try{
            ConfigActivity._mainAct._leaftime = System.currentTimeMillis();
        }catch (NullPointerException ex){

        }
        if (_updst != 0) {
            stopDevQuery();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the pop layer is visible, any key removes it and is consumed.
        if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
            removeWidget();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The map controller takes back presses before the main controller; when popController
            // returns false there is nothing left to pop, so the activity closes. With neither
            // controller, back is consumed and nothing happens.
            if (_mapctrl != null) {
                if (!_mapctrl.popController()) {
                    finish();
                }
            } else if (_ctrl != null) {
                if (!_ctrl.popController()) {
                    finish();
                }
            }
            return true;
        } else return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_mapctrl != null) _mapctrl.onDestroy();
        hideDialog();
        if (_ctrl != null) {
            // Unregisters the controller from updates and notifications so it stops receiving them
            // after the activity is gone.
            ControllerHelper.unregUpdate(_ctrl);
            ControllerHelper.unregNotify(_ctrl);
        }
        ControllerHelper.finishActivity(this);
    }

    @Override
    public void setCallView(IViewCreator view) {
        _callView = view;
    }

    @Override
    public void invCallView(String field) {
        // One-shot: the field is delivered once and the view is cleared, so later calls do nothing
        // until setCallView runs again.
        if (_callView != null) {
            _callView.setField(field);
            _callView =null;
        }
    }


    public static final int RESULT_FILE = 0x100;
    public static final int RESULT_OTHER = 0x200;
    /**
     * Static, so the callback is shared by all instances and is set before the file picker is
     * started.
     */
    public static FileSelectUtils.Call _fileCall;
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("lzhonActivityResult","@Override");
        // Only a successful RESULT_FILE request is handled; cancelled or other results are
        // ignored.
        if (requestCode == RESULT_FILE && resultCode == RESULT_OK) {

            Uri uri = data.getData();
            // 用户未选择任何文件，直接返回
            if (uri == null) {
                _fileCall.onFileSelect((Uri)null);
                return;

            }
            if(_fileCall!= null){
                _fileCall.onFileSelect(uri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // The superclass handler is reached only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 扫一扫
    @JavascriptInterface
    public void actionFromJsScanCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    // 显示加载动画
    @JavascriptInterface
    public void actionFromJsShowLoading() {
        // JavaScript interface calls arrive on a WebView background thread, so each action is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilsDialog.showWaiting();
            }
        });
    }

    // 隐藏加载动画
    @JavascriptInterface
    public void actionFromJsHideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilsDialog.hideWaiting();
            }
        });
    }

    // 关闭网页
    @JavascriptInterface
    public void actionFromJsCloseWnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    // 提示后关闭网页
    @JavascriptInterface
    public void actionFromJsCloseWnd(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hClose is given to the alert as its handler, so a message it sends closes the
                // activity.
                UtilsDialog.showAlert(title, msg, Lang.get("lang.common.keys.ok"), hClose);
            }
        });
    }

    // 向网页返回交换数据
    @JavascriptInterface
    public void actionFromJsGetSwap(final String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webview != null) {
                    // "llat" and "llng" are answered from the runtime location values and every
                    // other key from the swap store. For example, key "llat" loads
                    // javascript:setSwap('llat','<location.phlat>').
                    if (key.equals("llat")) {
                        _webview.loadUrl("javascript:setSwap('" + key + "','" + UtilsApp.gsRuntime().get("location.phlat") + "')");
                    } else if (key.equals("llng")) {
                        _webview.loadUrl("javascript:setSwap('" + key + "','" + UtilsApp.gsRuntime().get("location.phlng") + "')");
                    } else {
                        _webview.loadUrl("javascript:setSwap('" + key + "','" + UtilsApp.gsSwap().get(key) + "')");
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the three names across recreation; onRestoreInstanceState reads them back under
        // the same keys.
        outState.putString("_swidget", _swidget);
        outState.putString("_slayout", _slayout);
        outState.putString("_scontrol", _scontrol);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        _swidget = outState.getString("_swidget");
        _slayout = outState.getString("_slayout");
        _scontrol = outState.getString("_scontrol");
    }
}

/*
 * Base activity that shows a stack of controller views over a main layout, plus a login overlay, a
 * popup widget and a timed tips banner. Each controller passed to pushController is added to the
 * _push layout and appended to the static _ctrls list. The last entry of that list is the current
 * controller, and it gets viewDidAppear or viewDidDisappear on resume, pause and pop. Screen sizes
 * computed in reinitSize live in static fields shared by every instance and survive instance-state
 * save and restore. The activity also runs a periodic device query while logged in, picks the
 * login or unlock screen in checkLogin, and sends image, crop and file picker results back to the
 * views waiting for them.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLoding;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsWebview;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;
import com.mivenex.payment.WXPayUtil;

import evan.wang.ClipImageActivity;
import evan.wang.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConfigActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener{

    public static final int		RESULT_LOAC		= 705;
    public static final int		RESULT_FILE		= 256;
    public static final int	RESULT_OTHER	= 0x0110;
    public static final int		FILE_CHOOSER_RESULT_CODE = 4609;

    /**
     * Photo file read by the REQUEST_CAPTURE branch of onActivityResult, so it must be set before
     * a capture result comes back.
     */
    public static File		_avatarPath		= null;
    /**
     * Request codes passed to startActivityForResult; onActivityResult handles CAPTURE, PICK and
     * CROP_PHOTO, and gotoClipActivity starts the cropper with REQUEST_CROP_PHOTO.
     */
    public static final int	REQUEST_CAPTURE	= 200, REQUEST_PICK = 201, REQUEST_CROP_PHOTO = 202, READ_EXTERNAL_STORAGE_REQUEST_CODE = 203, WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 204;
    public static final int		REQUEST_CODE_GPS= 0x00000301;

    /**
     * Filled by reinitSize from the "widget.root.tabbar" node of the app config, and read there
     * for its "tabheight" key.
     */
    public static TreeNode			_tcfg = null;
    public static MainActivity		_mainAct = null;
    /**
     * topActivity prefers this over _mainAct whenever it is non-null.
     */
    public static ConfigActivity		_topActivity = null;

    public static int					_width = 0;//默认屏幕宽度
    public static int					_app_height = 0;//默认屏幕高度(无导航栏)
    public static int					_theight = 0;//tabbar高度
    public static int					_tabform_height2 = 0;//无tabbar屏幕高度
    public static int					_twidth = 0;//tabbar宽度
    public static int					_screen_height = 0;//默认屏幕真实高度
    public static int					_nav_height = 0;//默认虚拟导航键高度
    public static int					_sttop = 0;//默认顶部状态栏高度

	/**
	 * Static, so one stack is shared by every instance: pushController appends, popController
	 * removes the last entry, and popAllController empties it from the top down.
	 */
	protected static List<ConfigController> _ctrls = new ArrayList<ConfigController>();//插入的controller  最后一个为当前controller

	/**
	 * Main-looper handler for the tips auto-hide; _r holds the single pending runnable, which
	 * showTips cancels before posting a new one.
	 */
	static Handler _h = new Handler(Looper.getMainLooper());
	static Runnable _r = null;

    /**
     * Handler of the tips currently shown. It gets message 0 when the user taps the tips, -1 when
     * newer tips replace it, and 1 when the delay hides it.
     */
    protected static Handler _htips = null;

    public ConfigActivity _activity = null;

    public Context _context = null;
    public Bundle _savedInstanceState = null;

	public RelativeLayout 	_root = null;

	public RelativeLayout _main	= null;				//主引导页面
	public RelativeLayout _login = null;			//登录、注册
	public RelativeLayout _pop = null;				// 小窗口

    public RelativeLayout    _tabbg  = null;

    public MyRelativeLayout _tab	= null;				//底部菜单
    public TabRelativeLayout _layout0 = null;
    public TabRelativeLayout _layout1 = null;
    public TabRelativeLayout _layout2 = null;
    public TabRelativeLayout _layout3 = null;
    public TabRelativeLayout _layout4 = null;
    public TabRelativeLayout _layout5 = null;
    /**
     * resetUI empties both lists.
     */
    public List<TabRelativeLayout> _used = new ArrayList<>();
    public List<TabRelativeLayout> _unused = new ArrayList<>();

    public MyRelativeLayout _push	= null;				// push controller
    public MyRelativeLayout _push2	= null;

	public ConfigController		_ctrl = null;

    public WebView _webview = null;
    public CreatorAbsWebview _abswebview = null;
    public FormWebController _webctrl = null;

    public IViewCreator _callView = null;

    public FrameLayout framelayout = null;

	/**
	 * _ctrlpop is the controller inside the _pop widget; _ctrlpush is the current top controller,
	 * either in _push or on the _login overlay.
	 */
	protected MyRelativeLayout	_tips = null;				// 提示窗口
	protected ConfigController			_ctrlpop = null;
	protected ConfigController			_ctrlpush = null;

    /**
     * Set by the home-key receiver to the time the app left the screen.
     */
    public long _leaftime = 0;

    public String _maptype = "";

    /**
     * Only one dialog is tracked at a time; showDialog dismisses the previous one first.
     */
    public Dialog _dlg              = null;
    public boolean                 _resume         = false;
    /**
     * View id that showTips refreshes through ViewHelper.updateField; -1 until set elsewhere.
     */
    protected int                  _tvid           = -1;//tips

    public Class getMainClass() { return MainActivity.class; }

    /**
     * Empty hooks; popController calls viewDidAppear on this activity when the controller stack
     * becomes empty.
     */
    public void viewDidAppear() {}
    public void viewDidDisappear() {}
    public void onUpdateStatus() {}

    public void resetUI() {
        _used.clear();
        _unused.clear();
    }

	/**
	 * True only when the activity has initialised and the login overlay is visible. checkLogin
	 * returns early in that case, so the login screen is not shown twice.
	 */
	public boolean lockView() {
		if (_activity == null) //Activity not load success
			return false;

		if (_login != null)
			return (_login.getVisibility() == View.VISIBLE);

		return false;
	}

    /**
     * Same visibility test as lockView, but without the _activity guard.
     */
    public boolean isLocked() {
        boolean locked = false;

        if (_login != null)
            locked = (_login.getVisibility() == View.VISIBLE);

        return locked;
    }

    /**
     * _loaded gates checkShowLogin. _forceground is set true in onResume and set false in onPause
     * or when the home key is pressed.
     */
    public boolean _loaded = false;
    public boolean _forceground = false;

    public void showDialog(Dialog dlg) {
		if (_dlg != null) {
			_dlg.dismiss();
			_dlg = null;
		}

		_dlg = dlg;
		// dlg must be non-null; it becomes the dialog hideDialog will dismiss.
		_dlg.show();
	}

	public void hideDialog() {
        if (_dlg != null) {
            _dlg.dismiss();
            _dlg = null;
        }
	}

    public boolean isForceground() {
        return _forceground;
    }

	public static int appheight() {
		return _app_height;
	}
    public static int screenheight() { return _screen_height; }
	/**
	 * Real screen height minus the navigation bar, for example 2400 - 120 = 2280; unlike
	 * appheight, the status bar is not subtracted.
	 */
	public static int formheight() { return _screen_height - _nav_height; }
    public static int tabFormheight() { return _tabform_height2; }

    /**
     * Fades from 0.2 to full opacity over 500 ms; fillBefore and fillAfter hold the start alpha
     * before it runs and the end alpha after it ends.
     */
    public static Animation getShowAlphaAnimation() {
        AlphaAnimation mAnimation = new AlphaAnimation(0.2f, 1.0f);
        mAnimation.setDuration(500);
        mAnimation.setFillAfter(true);
        mAnimation.setFillBefore(true);
        mAnimation.setRepeatCount(0);
        return mAnimation;
    }

    public static Animation getHideAlphaAnimation() {
        AlphaAnimation mAnimation = new AlphaAnimation(1.0f, 0.2f);
        mAnimation.setDuration(500);
        mAnimation.setFillAfter(true);
        mAnimation.setFillBefore(true);
        mAnimation.setRepeatCount(0);
        return mAnimation;
    }

	/**
	 * Moves X from one parent width to the right back to its place, with Y unchanged;
	 * pushController uses it to slide a new controller in.
	 */
	public static Animation getShowAnimation() {  //controller 显示动画
		TranslateAnimation mAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(500);
		return mAnimation;
	}

	/**
	 * Slides the view out to the right by one parent width; popController uses it for the login
	 * overlay.
	 */
	public static Animation getHideAnimation() {  //controller 隐藏动画
		TranslateAnimation mAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            mAnimation.setDuration(500);
		return mAnimation;
	}

    public static Animation getHideMainAnimation() {  //主菜单左移出去
        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(500);
        return mAnimation;
    }

    public static Animation getShowMainAnimation() {    //主菜单从右边移入
        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(500);
        return mAnimation;
    }

    /**
     * Uses the same deltas as getHideAnimation, moving the view right by one parent width.
     */
    public static Animation getLeftHideMainAnimation() {
        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(500);
        return mAnimation;
    }

    /**
     * Slides in from one parent width to the left.
     */
    public static Animation getLeftShowMainAnimation() {
        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(500);
        return mAnimation;
    }

	/**
	 * Menu hooks are empty here; pushController and popController drive the menu through _mainAct.
	 */
	public void closeMenu(boolean menu) {
	}

	// 菜单lock
	public void lockMenu(boolean lock) {};
	public void openMenu() {};
	public void switchMenu() {};

    // 重新加载界面
    public void reshowMain() {}

    /**
     * Delegates to reshowMain, which does nothing in this class.
     */
    public void updMain() {
        reshowMain();
    }

	public void setCallView(IViewCreator view) {
		_callView = view;
	}

	/**
	 * The callback is used once: it is cleared after delivery, so a later result cannot reach a
	 * stale view. A null result is still passed on.
	 */
	public void invCallView(String result) {
		if (_callView != null) {
			_callView.setField(result);
			_callView = null;
		}
	}

	/**
	 * _main_fg and _main_bg are made visible by pushController when they exist.
	 */
	protected TreeNode _main_fg_cfg = new TreeNode();
	protected int _main_fg_vid = 0;
	protected MyRelativeLayout	_main_fg = null;
	protected MyRelativeLayout	_main_bg = null;

	protected TreeNode _main_cfg = new TreeNode();
	protected int _main_vid = 0;

    /**
     * Created lazily by showWaiting, addText, initLoadView and initFlag; hideWaiting does nothing
     * until one of them has run.
     */
    private UtilsLoding _loading = null;

	protected TreeNode _widget = new TreeNode();
    public View _map = null;
    public ConfigController _mapctrl = null;

    /**
     * Sends 0 to the current handler and clears _htips before hiding. The pending auto-hide
     * runnable then fails its handler == _htips test and does not also send 1.
     */
    public View.OnClickListener tipsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_htips != null) {
                _htips.sendEmptyMessage(0);
                _htips = null;
            }
            hideTips(true);
        }
    };

    public View getMapView() {
        return _map;
    }

    public void showWaiting() {
        if (_loading == null)
            _loading = new UtilsLoding(this);

        _loading.showWaiting();
    }

    public void hideWaiting() {
        if (_loading != null)
            _loading.hideWaiting();
    }

    public void addText(String text) {
        if (_loading == null)
            _loading = new UtilsLoding(this);

        _loading.addText(text);
    }

    public void initLoadView(){
        if (_loading == null)
            _loading = new UtilsLoding(this);

        _loading.initLoadView();
    }

    public void initFlag(){
        if (_loading == null)
            _loading = new UtilsLoding(this);

        _loading.initFlag();
    }
    
	public int getIcon() 		{return R.drawable.loading;}

    public static ConfigActivity topActivity() {
		if (_topActivity != null)
			return _topActivity;

		return _mainAct;
	}

	/**
	 * A tap on the _pop backdrop closes the current widget.
	 */
	public void initView() {
		if (_pop != null) {
			_pop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeWidget();
				}
			});
		}
	}

	/**
	 * Width comes from the window of the root view, and height from ScreenUtil's real screen
	 * height. On API 26+ a zero height falls back to the root view height, and if either value is
	 * still not positive both come from DisplayMetrics. App height is screen height minus the
	 * navigation bar, minus the status bar unless full screen. For example, 2400 - 120 - 80 =
	 * 2200.
	 */
	public void reinitSize(Activity vt) {
        _nav_height = ScreenUtil.getNavHeight(this);
        _sttop = ScreenUtil.getStatusBarHeight(this);

        _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");

        // Needs _mainAct set and its layout holding R.id.root; before layout the width reads 0,
        // which sends it to the DisplayMetrics fallback.
        View root = _mainAct.findViewById(R.id.root);//获取content的根部
        int nScreenW = root.getRootView().getWidth();//window宽度
        int nContentH = ScreenUtil.getScreenRealHeight(ConfigActivity.this);
        if (nContentH==0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            nContentH = root.getHeight();
        }

        if (nContentH <= 0 || nScreenW <= 0) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            vt.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            nScreenW    = outMetrics.widthPixels;
            nContentH   = outMetrics.heightPixels;
        }

        _screen_height = nContentH;

        MainActivity._app_height = nContentH - _nav_height;
        MainActivity._width = nScreenW;

        boolean bFull = ScreenUtil.showFullScreen();
        if (!bFull) {
            MainActivity._app_height -= _sttop;
        }
		UtilsVar.setWidth(_width);
		UtilsVar.setHeight(_app_height);
		UtilsVar.save();

        // The tab bar height is subtracted unless "tabheight" is present and equals 0. An empty or
        // non-zero value gives 2200 - tab height; "0" keeps 2200.
        if (_tcfg.get("tabheight").isEmpty() || _tcfg.getInt("tabheight") != 0)
            _tabform_height2 = (int)(MainActivity._app_height - UtilsField.mainTabHeight(this, null));
        else
            _tabform_height2 = MainActivity._app_height;

        Log.i("lzhreinitSize width"," width="+MainActivity._width+"  height="+MainActivity._app_height);
	}

	/**
	 * Does nothing once login() is above 0 or before _loaded is set. The license dialog appears
	 * only when the app config has application.user.license.
	 */
	public void checkShowLogin() {
		if (UtilsField.login() > 0) return ;

        if (_loaded) {
            checkLogin(false);

            if (UtilsApp.gsAppCfg().has("application.user.license"))
				UtilsDialog.showLience();
        }
	}

    private boolean mLayoutComplete = false;
    @Override
	public void onGlobalLayout() {
		//等到整个activity显示出来才进行处理
        if(!mLayoutComplete) return;

        onNavigationBarStatusChanged();
	}

    protected void onNavigationBarStatusChanged(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this._context = this;
        this._activity = this;

        _savedInstanceState = savedInstanceState;

        // Listens for ACTION_CLOSE_SYSTEM_DIALOGS to detect home and recent-apps presses;
        // onDestroy unregisters it.
        registerReceiver(this.mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        FrameLayout contentFrameLayout = (FrameLayout) this.findViewById(android.R.id.content);
        // The posted runnable runs on a later main-thread message, after onCreate returns, and
        // only then enables onGlobalLayout.
        contentFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                mLayoutComplete = true;
                Log.e("lzhonGlobalLayout","content 布局完成");
            }
        });

        ViewTreeObserver vto = contentFrameLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);
    }

    /**
     * 0 or any other value makes devQruery send neither query, though it may still save the app
     * config.
     */
    public int _updst = 0;

    /*
     *  1 : update device status
     *  2 : update device map
     * */
    public void setDevQuery(int st){
        _updst = st;
        devQruery();
    }

    Handler  _hp2  = null;
    Runnable _hpr  = null;
    /**
     * Creates the loop only once, while _hp2 is null. The first run comes after 10 s, and each run
     * reschedules itself every 8 s before its check, so the loop keeps going while logged out. It
     * queries only when logged in and not in the background.
     */
    public void poststCheck(){
        if(_hp2==null) {
            _hp2 = new Handler(Looper.getMainLooper());//主线程
            _hpr = new Runnable() {
                public void run() {
                    _activity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            _hp2.postDelayed(_hpr,8000);
                            if(UtilsField.login()>0 && !UtilsField.background()) {
                                devQruery();
                            }
                        }
                    });
                }
            };

            _hp2.postDelayed(_hpr,10000);
        }
    }

    long tmdevqry = 0;
    /**
     * Throttled to one query per 2000 ms. Calls at t=0 and t=1500 send once; a call at t=2100
     * sends again. An empty uid returns before the timestamp is updated.
     */
    synchronized public void devQruery() {
        if(UtilsField.uid().isEmpty())
            return;

        long tm = System.currentTimeMillis();
        if((tm-tmdevqry)<2000) return;
        tmdevqry = tm;

        if(_updst==1){
            SendAction.queryDevSt();
        }
        else if(_updst==2){
            SendAction.queryDevMap();
        }

        // Runs for every unthrottled call, whatever _updst is.
        if (UtilsVar.appSave().equals("1"))
            SendAction.saveAppCfg();
    }

    /**
     * Idempotent, because poststCheck returns at once when the loop already exists.
     */
    synchronized public void startDevQuery() {
		poststCheck();
	}

    /**
     * Clearing both fields lets a later startDevQuery build a fresh loop; onPause calls this.
     */
    synchronized public void stopDevQuery() {
		if(_hp2!=null && _hpr!=null) {
			_hp2.removeCallbacks(_hpr);
			_hp2 = null;
			_hpr = null;
		}
	}

    //标识此窗口是否是前台活动窗口
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        Log.e("UtilsApp.checkWnd ", "onWindowFocusChanged ConfigActivity  ");
        // Application-wide flag that follows this window's focus.
        MyApplication.gsActive=hasFocus;
    }

    @Override
    protected void onResume() {
        super.onResume();

        _forceground = true;
    	// Only the top controller in the stack is notified, not the ones below it.
    	if(_ctrls.size()>0) {
            ConfigController bc = _ctrls.get(_ctrls.size() - 1);
            bc.viewDidAppear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        _forceground = false;

        stopDevQuery();

        if(_ctrls.size()>0) {
            ConfigController bc = _ctrls.get(_ctrls.size() - 1);
            bc.viewDidDisappear();
        }
    }

    public int gsNavigationBarIsMin = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An IllegalArgumentException, raised when the receiver is not registered, is ignored so
        // destruction carries on.
        try {
            unregisterReceiver(mHomeKeyEventReceiver);
        }catch (IllegalArgumentException e) {

        }

        UtilsDialog.hideWaiting();

        if(_mapctrl != null)
        {
            _mapctrl.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A "homekey" reason marks the activity as background, records the leave time and resets
     * login2. A "recentapps" reason records the time and resets login2 but leaves _forceground
     * unchanged.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    _forceground = false;
                    _leaftime = System.currentTimeMillis();
                    UtilsField.setLogin2(0);
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键,显示最近使用的程序列表
                    _leaftime = System.currentTimeMillis();
                    UtilsField.setLogin2(0);
                }
            }
        }
    };

    /**
     * Intent extra key holding the scanned text for request code 0 in onActivityResult.
     */
    public final String DECODED_CONTENT_KEY = "codedContent";

    @Override
    protected void onSaveInstanceState(Bundle outState) {//屏幕横竖屏切换时调用
        super.onSaveInstanceState(outState);
        Log.i("lzhrestore", "onSaveInstanceState");

        MyApplication.getInstance().onSaveInstanceState(outState);

        outState.putInt("_iw", _width);
        outState.putInt("_tabform_height2", _tabform_height2);
        outState.putInt("_app_height", _app_height);
        outState.putInt("_twidth", _twidth);
        outState.putInt("_theight", _theight);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        Log.i("lzhrestore", "onRestoreInstanceState");

        MyApplication.getInstance().onRestoreInstanceState(outState);

        _width = outState.getInt("_iw");
        _tabform_height2 = outState.getInt("_tabform_height2");
        _app_height = outState.getInt("_app_height");
        _twidth = outState.getInt("_twidth");
        _theight = outState.getInt("_theight");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Finishes this activity only at the MODERATE or COMPLETE trim levels.
        if(level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {  //内存下降到这种程度才退出程序
            finish();
        }
    }

	private void initMain() {
	}

    /**
     * Login-type titles go to the login overlay of the top activity instead of the stack;
     * "LoginController" is always shown without animation. Any other controller slides into _push
     * full size. The first controller pushed, which makes the stack size 1, hides the main view
     * and closes and locks the menu.
     */
    public void pushController(ConfigController bcc, boolean animate) {
        if (_push == null) return ;

        _mainAct.closeMenu();//关闭菜单

        if(_mainAct == null)
			return;

        String title = bcc.getTitle();

        if (title.equals("LoginController")) {
			topActivity().showLogin(bcc, false);
            return;
        }
        else if (title.equals("RegisgerController") 
        	  || title.equals("UnLockController")
        	  || title.equals("DrawLock")
        	  || title.equals("TouchID")
        	  || title.equals("ResetPaswdController")
        	  || title.equals("UnLockNumberController")) {
        	topActivity().showLogin(bcc, animate);
            return;
        }
        else
        	bcc._activity = this;

        _push.addView(bcc);
        if (_push.getVisibility() == View.GONE)
            _push.setVisibility(View.VISIBLE);

        bcc.startAnimation(getShowAnimation());
        bcc.viewDidAppear();

        bcc.setClickable(true);
        _push.setVisibility(View.VISIBLE);

		// Copies the container's size with zero margins so the controller covers _push.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_push.getLayoutParams());
		lp.leftMargin = 0;
		lp.topMargin = 0;
        bcc.setLayoutParams(lp);

        if(_main_fg!=null)
            _main_fg.setVisibility(View.VISIBLE);
		if(_main_bg!=null)
			_main_bg.setVisibility(View.VISIBLE);

		_ctrlpush = bcc;
		_ctrls.add(bcc);

		if (_ctrls.size() == 1) {
            _mainAct.viewDidDisappear();
			_mainAct.closeMenu();
			_mainAct.lockMenu(true);
		}
	}

    /**
     * Closes the widget and hides the login overlay, logging any exception such as a null _login.
     * It then removes controllers from the top down; the finally block drops each list entry even
     * when removeView throws.
     */
    public void popAllController() {
        removeWidget();

        try {
            if (_login.getVisibility() == View.VISIBLE) {
                _login.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

		while(_ctrls.size()>0) {
			int sz = _ctrls.size()-1;
            try {
				ConfigController ctrl = _ctrls.get(sz);
				_push.removeView(ctrl);
            }
            catch (Exception e) {
                e.printStackTrace();
			}
            finally {
                _ctrls.remove(sz);
            }
		}

	}

    /**
     * Returns _ctrlpush, which may be the login overlay's controller or the top pushed one; null
     * before initialisation.
     */
    public ConfigController topController() {
        if (_activity == null) return null;
        if (_login == null) return null;

        return _ctrlpush;
    }

    /**
     * Runs on the top activity's UI thread. With the login overlay visible and not logged in, it
     * does nothing if there is no _ctrlpush. It shows LoginController again unless the current
     * title is "FormController"; in that case it hides the overlay and sets islogin. After hiding
     * the overlay it goes on to pop the top pushed controller too, if there is one.
     */
    public void popController(boolean animate) {
        final ConfigActivity bac = topActivity();
        bac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_activity == null) return;
                if (_login == null) return;

                if(_ctrls.size()<=1)
                    _mainAct.lockMenu(false);

                boolean islogin = false;

                if(_login.getVisibility() == View.VISIBLE) {
                    if(UtilsField.login()<=0) {
                        if(_ctrlpush==null) {
                            return;
                        }
                        else if (!_ctrlpush._title.equals("FormController")) {
                            ControllerHelper.showLogin("LoginController");
                            return;
                        }
                        else
                            islogin = true;
                    }

                    if (animate) {
                        Animation animation = getHideAnimation();
                        _login.startAnimation(animation);
                        _login.setVisibility(View.GONE);
                    } else
                        _login.setVisibility(View.GONE);
                }

                if (_ctrlpush != null) {
                    _ctrlpush = null;
                }

                // With no pushed controller left, only the widget is closed.
                int sz = _ctrls.size()-1;
                if(sz<0){
                    removeWidget();
                    return;
                }

                if(null == _mainAct){
                    return;
                }

                final ConfigController bcc = _ctrls.get(sz);

                String title = bcc.getTitle();

                // The controller disappears, its notify and update registrations are dropped, and
                // it leaves both the view and the list before the animation choice, so only its
                // visibility waits for the animation to end.
                bcc.viewDidDisappear();
                ControllerHelper.unregNotify(bcc);
                ControllerHelper.unregUpdate(bcc);
                _push.removeView(bcc);
                _ctrls.remove(sz);
                if (animate) {
                    bcc.setAnimationEnd(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bcc.setVisibility(View.GONE);

                        }
                    });
                }
                else
                    bcc.setVisibility(View.GONE);

                // Stack now empty: the main view comes back and the login check runs again. With
                // controllers left, the new top appears, the keyboard is hidden, and a login set
                // up by the FormController case is sent.
                if (_ctrls.size() == 0) {
                    _main.setVisibility(View.VISIBLE);

                    viewDidAppear();
                    checkLogin(false);
                } else {
                    sz = _ctrls.size()-1;
                    _ctrlpush = _ctrls.get(sz);
                    _ctrlpush.viewDidAppear();
                    final View view = _mainAct.getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputManager = (InputMethodManager) _mainAct.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘
                    }
                    if(islogin) {
                        SendAction.login();
                    }
                }
            }
        });
    }

	/**
	 * Does nothing while the current top is ResetPaswdController or RegisgerController; other
	 * login-type screens are replaced. The overlay's contents are replaced by ctl and the menu is
	 * locked.
	 */
	public void showLogin(ConfigController ctl, boolean animate) {
        if (_activity == null) return ;//Activity not load success

        removeWidget();

        ctl._activity = this;
		if (_ctrlpush != null) {
            String title = _ctrlpush.getTitle();
            if (title.equals("LoginController")
					|| title.equals("RegisgerController")
                    || title.equals("UnLockController")
                    || title.equals("DrawLock")
                    || title.equals("TouchID")
                    || title.equals("ResetPaswdController")
                    || title.equals("UnLockNumberController")) {

                if(title.equals("ResetPaswdController")
                    || title.equals("RegisgerController")){
                    return;
                }
            }
		}

        if (_login == null) return;

        ctl.viewDidAppear();
		_ctrlpush = ctl;
		_login.removeAllViews();
		_login.addView(ctl);
		_login.setVisibility(View.VISIBLE);
		
		if (_mainAct != null)
			_mainAct.lockMenu(true);
	}

	// 显示提示框， 只显示标题和 msg
	public void showTips(final String icon, final String msg, final Handler handler, final int delay) {
        if (_tips == null) return;

		final ConfigActivity bac = topActivity();
        bac.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String title = icon;
                _tips.setVisibility(View.GONE);
				TreeNode dri = UtilsApp.gsTrans().node("tips");
				dri.clear();

                if(title.isEmpty())
                    dri.set("title", Lang.get("lang.common.keys.info"));
                else
                    dri.set("title", title);

                dri.set("msg", msg);
				dri.set("sdt",""+System.currentTimeMillis()/1000);
				ViewHelper.updateField(_tvid, dri);
				_tips.setVisibility(View.VISIBLE);
		        Animation mAnimation  = getPopDownAnimation();
		        _pop.startAnimation(mAnimation); 

		        if (_htips != null) _htips.sendEmptyMessage(-1);
                _htips = handler;

				if (_r != null) {
					_h.removeCallbacks(_r);
				}

                _r = new Runnable() {
                    @Override
                    public void run() {
                        // Hides only if no newer tips or tap has replaced this handler in the
                        // meantime.
                        if (handler == _htips) {
                            hideTips(true);
                            if (handler != null)
                                handler.sendEmptyMessage(1);
                        }
                    }
                };

				if (delay > 0) {
					_h.postDelayed(_r, delay);
				}
			}
		});
	}

	/**
	 * Title, message and delay all come from node keys.
	 */
	public void showTips(final TreeNode dr, final Handler handler, final int delay) {
        showTips(dr.get("title"), dr.get("msg"), handler, dr.getInt("delay"));
    }

    // 显示提示框， 只显示 msg
    public void showTips(final String msg, final Handler handler, final int delay) {
        // Uses the localised notify text as the title.
        showTips(Lang.get("lang.common.keys.notify"), msg, handler, delay);
	}

	/**
	 * Does nothing when the tips are already gone; the slide animation plays only when ctl is
	 * true.
	 */
	public void hideTips(boolean ctl) {
        if (_tips == null) return;

        if(_tips.getVisibility() != View.GONE){
            _tips.setVisibility(View.GONE);
            if(ctl) {
                Animation mAnimation = getPopUpAnimation();
                _tips.startAnimation(mAnimation);
            }
		}
	}

	/**
	 * Slides from one parent height below into place over 390 ms; getPopDownAnimation moves from
	 * place down one parent height.
	 */
	public static Animation getPopUpAnimation() {
		TranslateAnimation mAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(390);
		return mAnimation;
	}

	public static Animation getPopDownAnimation() {
		TranslateAnimation mAnimation = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        mAnimation.setDuration(390);

		return mAnimation;
	}

	// 添加小弹出控件
	public void addWidget(ConfigController bcc, boolean animate) {
        if(_ctrlpop != null && bcc.getTitle().equals(_ctrlpop.getTitle())) {
            _ctrlpop.viewDidDisappear();
            _ctrlpop = null;
            _pop.setVisibility(View.GONE);
            return;
        }

        if(_ctrlpop!=null) {
            _ctrlpop.viewDidDisappear();
            _ctrlpop = null;
            _pop.setVisibility(View.GONE);
        }

        _pop.removeAllViews();
        _pop.addView(bcc);
        bcc.viewDidAppear();
		_pop.setVisibility(View.VISIBLE);

		if (animate){
			Animation pin = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_out);
			_pop.startAnimation(pin);
		}

		_ctrlpop = bcc;
	}

	/**
	 * The fade animation plays even when _pop was already hidden.
	 */
	public void removeWidget() {
        if(_ctrlpop != null) {
            _ctrlpop.viewDidDisappear();
            _ctrlpop.removeAllViews();
            _ctrlpop = null;
        }

		if (_pop != null) {
			_pop.setVisibility(View.GONE);
			Animation pin = AnimationUtils.loadAnimation(topActivity(), R.anim.popup_alpha_in);
			_pop.startAnimation(pin);
		}
	}

	public void showMain () {
		hideWaiting();
		removeWidget();
		popController(true);
	}

	// 登录处理
	public boolean checkLogin(boolean nosplash) {
		if (lockView()) {
			return true;
        }

		boolean blogin = true;
        boolean blogin2 = true;

		if (UtilsField.bleMode()) {//蓝牙面板
            if (UtilsField.login() == 0) {
                if (UtilsField.config().get("touchid").equals("1")) {
                    ControllerHelper.showLogin("TouchID");
                } else if (UtilsField.config().get("drawpwd").equals("1")) {
                    ControllerHelper.showLogin("DrawLock");
                } else
                    UtilsField.setLogin(1);
            } else
                UtilsField.setLogin(1);

            return blogin;
        } else {
            int usedExit=0;
            if (UtilsVar.payJump()>0) {

                UtilsVar.setPayJump("0");
                UtilsField.setLogin(1);
                usedExit=1;
                WXPayUtil.payRsp();
            }

            int login_state = UtilsField.login();

			//登录部分
            if (login_state < 0) {
                    if (_login == null || _login.getVisibility() != View.VISIBLE) {
                        blogin = false;//显示登陆界面
                        ControllerHelper.showLogin("LoginController");
                    }
            }
            else if (UtilsField.uid().isEmpty()) {
                blogin2 = false;//显示登陆界面
                ControllerHelper.showLogin("LoginController");
            } else {
                if (login_state == 0) {
                    if (UtilsField.config().get("touchid").equals("1")) {
                        ControllerHelper.showLogin("TouchID");
                    } else if (UtilsField.config().get("drawpwd").equals("1")) {
                        ControllerHelper.showLogin("DrawLock");
                    } else
                        UtilsField.setLogin(1);
                } else
                    UtilsField.setLogin(1);
            }

            // Expiry work runs unless the login screen had to be shown for a negative state; the
            // device expiry query is sent only after a pay jump.
            if(blogin) {
				long tm = System.currentTimeMillis();
				long tmqry = UtilsVar.getLong("device.expquery");
                if(usedExit!=0) {
                    SendAction.devExpireQry(null);
                }

                if (_resume) {
                    _resume = false;
                }

				PayUtils.checkExpire();
            }
		}
        return blogin2;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("lzhonActivityResult","@Override");

        switch (requestCode) {
            // The code scanner (CreatorScanCode) hands its result to the view that started it.
            case 0:
                if (resultCode == RESULT_OK && data != null)
                    invCallView(data.getStringExtra(DECODED_CONTENT_KEY));
                return;
            case REQUEST_CAPTURE:
                break;
            case REQUEST_PICK:
                // A null picked Uri is ignored by gotoClipActivity.
                if (resultCode == RESULT_OK)
                    gotoClipActivity(data.getData());
                return;
            case REQUEST_CROP_PHOTO:
                // The cropped image's Uri is turned into a file path and uploaded as the avatar.
                if (resultCode == RESULT_OK) {
                    Uri imgUri = data.getData();
                    if (imgUri == null) return;

                    String imgPath = FileUtil.getRealFilePathFromUri(getApplicationContext(), imgUri);
                    SendAvatar(imgPath);
                }
                return;
            // A picked Uri goes to _fileCall only when the callback is set, but a null Uri calls
            // _fileCall.onFileSelect(null) without checking _fileCall, so a null callback throws
            // here.
            case RESULT_FILE:
                if (resultCode == RESULT_OK) {
                    Uri fpath = data.getData();
                    if (fpath != null) {
                        if (_fileCall != null)
                            _fileCall.onFileSelect(fpath);
                    }
                    else
                    _fileCall.onFileSelect(null);
                }
                return;
            // The result is forwarded to both web views when present, so each one must ignore
            // results it did not start.
            case FILE_CHOOSER_RESULT_CODE:
                if (null != _webctrl) {
                    _webctrl.onActivityResultAboveL(requestCode, resultCode, data);
                }
                if (null != _abswebview){
                    _abswebview.onActivityResultAboveL(requestCode, resultCode, data);
                }
                return;
            default:
                return;
        }

        // Only REQUEST_CAPTURE breaks out of the switch to reach this point; a captured photo at
        // _avatarPath is sent to cropping, and a null _avatarPath makes Uri.fromFile throw.
        if (resultCode == RESULT_OK) {
            gotoClipActivity(Uri.fromFile(_avatarPath));
        }


	}

	/**
	 * Reads the whole file into an array sized to its length and puts its Base64 form in the swap
	 * node under "context". It then runs the file action and refreshes this view. Any exception is
	 * logged and nothing is sent.
	 */
	public void SendAvatar(String imgPath) {
        try {
            File file = new File(imgPath);
            FileInputStream fs = new FileInputStream(file);
            byte[] args = new byte[(int) file.length()];
            fs.read(args);
            fs.close();

            String base64 = Base64Encoder.encode(args);
            UtilsApp.gsSwap().set("context", base64);

            CmdHelper.callAction("actions.file.205201", -1, "");
            viewDidAppear();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The cropper's result comes back as REQUEST_CROP_PHOTO; "type" is always 1 here.
	 */
	public void gotoClipActivity(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ClipImageActivity.class);
        intent.putExtra("type", 1);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

	/**
	 * Receives the Uri from a RESULT_FILE result.
	 */
	public FileSelectUtils.Call _fileCall;

}

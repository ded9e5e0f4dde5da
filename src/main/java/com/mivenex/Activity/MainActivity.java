/*
 * Runs the app's main screen, which first shows a configurable loading screen and then builds a
 * tab-based UI from the app's configuration tree. On first launch (MyApplication.appStatus -1),
 * onCreate and onNewIntent show the loading views and schedule loadMain two seconds later;
 * otherwise they call loadMain straight away. loadMain goes through reshowMain, which picks a tab
 * bar config from the role prefix and device type, then initMain inflates the layout and builds
 * the background, foreground, push container, tab items with their controllers, and an optional
 * sliding drawer. The static _tabs map, the _ctls list and the _cursel index, together with the
 * _used layout list, stay index-aligned for real tabs. setTabItem, onFling, onResume, onResize and
 * the back key all rely on that alignment.
 */
package com.mivenex.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.StatusBarUtils;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsImLstAmi;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsDialog;
import com.mivenex.push.PushUtils;
import com.mivenex.speech.SpeechRecognizer;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that hosts the whole main UI. The tab configuration, the tab map, the controller list
 * and the selected index are static, so they outlive any single activity instance and are cleared
 * again in init() whenever the main view is rebuilt.
 */
public class MainActivity extends ConfigActivity {

    private static IViewCreator _callView;

    /**
     * Root of the loading layout, found in initLoading; its resize callback can trigger the first
     * loadMain.
     */
    private static MyRelativeLayout _layout;
    /**
     * Bundle passed to the latest onCreate, kept so other code can read it after creation.
     */
    public static Bundle _savedInstanceState;

    /**
     * Tab bar configuration chosen by reshowMain and replaced again in initTabView; onResize reads
     * its "align" key.
     */
    private static TreeNode _tcfg = new TreeNode();
    /**
     * Drawer menu configuration, read from _widget under the name in application.window.drawer.
     */
    private static TreeNode _lmcfg = new TreeNode();
    private static TreeNode _rmcfg = new TreeNode();
    /**
     * Tab items keyed by role: keys 0 and up are real tabs in creation order, -1 is the voice
     * item, and -2, -3 and so on are tabbtn and button items.
     */
    private static Map<Integer, TabItem> _tabs = new ArrayMap<>();
    /**
     * One controller per real tab, at the same index as its key in _tabs and its layout in _used.
     */
    private static List<ConfigController> _ctls = new ArrayList<>();

    /**
     * Index of the selected real tab; -1 means no tab is selected yet, which setTabItem treats as
     * the first selection.
     */
    private static int _cursel = -1;


    private ImageView _imgTop;
    private ImageView _imgLoading;
    private ImageView _imgBottom;
    /**
     * Set to true once init() has reset the containers and built the tips strip.
     */
    public boolean _inited = false;
    /**
     * View id of the drawer menu content built in initMain; it stays 0 when no drawer is
     * configured, and the field refreshes check for that.
     */
    public int _lvid = 0;
    /**
     * Becomes true when the tab config asks for voice at start or holds a voice item; onPause then
     * destroys the speech recognizer.
     */
    public boolean _voice = false;
    private boolean resinit = false;
    /**
     * Guards against building the main UI twice from the loading path: the delayed timer, the
     * resize callback and onCreate's direct path all set it before calling loadMain.
     */
    boolean _initmain = false;

    /**
     * Label colour for unselected tabs; _clrSel below is the colour for the selected one.
     */
    private int _clrNor;
    private int _clrSel;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Sliding drawer wrapper; it stays null unless application.window.drawer_left is above 0.1, so
     * every menu method checks for null first.
     */
    SlidingRootNav sidingNav;
    MyRelativeLayout _menuLeft;



    /**
     * Called when status data changes. It posts to the UI thread because the caller may run on
     * another thread, then refreshes the foreground fields and each tab controller.
     */
    @Override
    public void onUpdateStatus() {
        // With no controller list there is nothing to refresh.
        if (_ctls == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The foreground view id is non-zero only when initForeground built it from a
                // widget file rather than a plain image.
                if(_main_fg_vid!=0){
                    TreeNode devcfg = UtilsField.curdev();
                    if (devcfg != null) {
                        ViewHelper.updateField(_main_fg_vid, devcfg);
                    }
                }

                // Every tab controller refreshes, not just the visible one, so hidden tabs are up
                // to date when selected.
                for (ConfigController ctl : _ctls) {
                    ctl.refreshData(0, null);
                }
            }
        });
    }

    /**
     * Sets up the window, the shared static context fields and the app state. It then either shows
     * the loading screen or builds the main UI at once, depending on MyApplication.appStatus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading layout is inflated first so that the root view exists before its background
        // is set below.
        setContentView(R.layout.fragment_loading);
        decorView = getWindow().getDecorView();
        _context = this;
        _mainAct = this;
        _activity = this;
        // Stored statically so code outside the activity can read it after creation.
        _savedInstanceState = savedInstanceState;
        Log.e("lzhtime", "" + System.currentTimeMillis());
        _root = (RelativeLayout) this.findViewById(R.id.root);
        // Keeps the screen on only when the config value is exactly "1".
        if(UtilsApp.gsAppCfg().get("application.sys.keep_screen_on").equals("1")){
            try {
                decorView.setKeepScreenOn(true);
            }
            catch (Exception e){}
        }
        // Loading background comes from the distribution folder; a missing image leaves the
        // layout's own background.
        Drawable drawable = ImageLoader.getDrawable(this, Distribute.distribute() + "/loading.png");
        if (null != drawable && null != _root) {
            _root.setBackground(drawable);
        }
        // App and field status checks run, and the app data is loaded, before orientation, status
        // bar and Bluetooth are set up from the config.
        UtilsApp.checkAppStatus();
        UtilsField.checkAppStatus();
        UtilsApp.load();
        Utils.canLocal(false);//不允许定位
        try {
            // Forces portrait. On Android O the overridden setRequestedOrientation drops the
            // request, so the orientation stays as the reflection call below leaves it.
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e) {
        }
        StatusBarUtils.transparencyBar(this);
        if(UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light")){
            StatusBarUtils.setLightStatusBar(this,true);
        }
        // Bluetooth is switched on only when the config demands it and isBLEOK reports a non-zero
        // state.
        if(UtilsApp.gsAppCfg().get("application.sys.foceble").equals("1") && BluetoothControl.isBLEOK(MyApplication.getInstance())  != 0){
            BluetoothControl.enableBLE(MyApplication.getInstance());
        }
        registerNavigationBarObserver();

        ControllerHelper.resetStack(this);
        // Resets the declared screen orientation through reflection, only on API 26.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            fixOrientation();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
        }
        // appStatus -1 marks the first start: it shows the loading views, marks the status as 1
        // and defers loadMain by two seconds through startTimer. Any later start builds the main
        // view immediately.
        if (MyApplication.appStatus == -1) {
            initLoading();
            MyApplication.appStatus = 1;
            initPush();
            SendTcpStatus.checkConnect(System.currentTimeMillis());
            startTimer();
        }
        else {
            initPush();
            SendTcpStatus.checkConnect(System.currentTimeMillis());
            _initmain = true;
            loadMain();
        }
        // These run on both paths: a network receiver, a wake-up request, an app check, and
        // clearing the "showctrl" config entry.
        NetStateChangeReceiver.registerReceiver(this);
        SendAction.wakeUp();
        SendAction.appCheck();
        UtilsField.config().set("showctrl","");
    }

    /**
     * Repeats the onCreate setup for an activity instance that is reused by a new intent, then
     * handles the optional action_type extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one.
        setIntent(intent);
        _context = this;
        _mainAct = this;
        _activity = this;
        String type = intent.getStringExtra("action_type");
        try {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e) {
        }
        // Reloads the app configuration before the status bar and Bluetooth settings are read from
        // it again.
        UtilsApp.load();
        StatusBarUtils.transparencyBar(this);
        if(UtilsApp.gsAppCfg().get("application.window.statusbar").equals("light")){
            StatusBarUtils.setLightStatusBar(this,true);
        }
        if(UtilsApp.gsAppCfg().get("application.sys.foceble").equals("1") && BluetoothControl.isBLEOK(MyApplication.getInstance())  != 0){
            BluetoothControl.enableBLE(MyApplication.getInstance());
        }
        registerNavigationBarObserver();

        ControllerHelper.resetStack(this);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
        }
        if (MyApplication.appStatus == -1) {
            initLoading();
            MyApplication.appStatus = 1;
            initPush();
            SendTcpStatus.checkConnect(System.currentTimeMillis());
            startTimer();
        }
        else {
            initPush();
            SendTcpStatus.checkConnect(System.currentTimeMillis());
            _initmain = true;
            loadMain();
        }
        // The extra is handled after the main view may have been rebuilt. setTabItem ignores an
        // index that is not below the number of built tab layouts, so "go_tab1" does nothing when
        // fewer than two real tabs exist.
        if (type != null) {
            // 跳转操作，需要处理业务逻辑
            if (type.equals("go_tab1")) {
                setTabItem(1);
            }
        }
        NetStateChangeReceiver.registerReceiver(this);
        SendAction.wakeUp();
        SendAction.appCheck();
        UtilsField.config().set("showctrl","");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Uses reflection to set the private mActivityInfo.screenOrientation field of Activity to
     * SCREEN_ORIENTATION_UNSPECIFIED. It returns false, after printing the stack trace, if the
     * field cannot be found or set.
     */
    private boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(this);
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On API 26 every orientation request is ignored, so the portrait requests in onCreate,
     * onNewIntent and onResume only take effect on other versions.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Chooses the tab bar config for the current role and device type, then rebuilds the main UI.
     * If the same RoleType_devType pair is already loaded, it returns before any rebuild. For
     * example, an empty role becomes "R02500", so RoleType is "R02"; a device type "AB123" is then
     * looked up as "AB123", then "AB1", then "AB", then "def". When nothing matches, it falls back
     * to widget.root.tabbar.
     */
    @Override
    public void reshowMain() {
        UtilsApp.checkAppStatus();
        UtilsField.checkAppStatus();
        TreeNode widget = UtilsApp.gsAppCfg().node("widget");
        String devType = UtilsField.getDevType(UtilsField.curdev());
        String role = UtilsField.runtime().get("roleid");
        // Roles shorter than three characters get a default so that substring(0, 3) below cannot
        // go out of range.
        if (role.length() < 3) {
            role = "R02500";
        }
        String RoleType = role.substring(0, 3);
        // The per-role table is used only for device types of at least five characters, which
        // keeps the two- and three-character prefixes in range. Shorter types go straight to the
        // default tab bar.
        if (widget.has("root.tab_role") && !devType.isEmpty() && devType.length() >= 5) {
            TreeNode tabcfg = widget.node("root.tab_role");
            // The role prefix table is tried first, then its "def" entry. Inside either one, the
            // lookup order is exact type, three-character prefix, two-character prefix, "def", and
            // finally the global default.
            if (tabcfg.has(RoleType)) {
                TreeNode tab0 = tabcfg.node(RoleType);
                if (tab0.has(devType)) {
                    String wname = tab0.get(devType);
                    // Each branch repeats the same early return, so a pair that is already built
                    // never reloads, whichever branch matched.
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else if (tab0.has(devType.substring(0, 3))) {
                    String wname = tab0.get(devType.substring(0, 3));
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else if (tab0.has(devType.substring(0, 2))) {
                    String wname = tab0.get(devType.substring(0, 2));
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else if (tab0.has("def")) {
                    String wname = tab0.get("def");
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else{
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
                }
            }
            else if (tabcfg.has("def")) {
                TreeNode tab0 = tabcfg.node("def");
                if (tab0.has(devType)) {
                    String wname = tab0.get(devType);
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else if (tab0.has(devType.substring(0, 3))) {
                    String wname = tab0.get(devType.substring(0, 3));
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else if (tab0.has(devType.substring(0, 2))) {
                    String wname = tab0.get(devType.substring(0, 2));
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else if (tab0.has("def")) {
                    String wname = tab0.get("def");
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node(wname);
                }
                else{
                    if(loadtabbar.equals(RoleType +"_" + devType )){
                        return;
                    }
                    _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
                }
            }
            else{
                if(loadtabbar.equals(RoleType +"_" + devType  )){
                    return;
                }
                _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
            }
        }else{
            if(loadtabbar.equals(RoleType +"_" + devType  )){
                return;
            }
            _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
        }

        // Records the built pair so the next call with the same role and device skips the rebuild,
        // then resizes, initialises Bluetooth, builds the UI and checks the login without forcing
        // it.
        loadtabbar = RoleType +"_" +devType ;
        _loaded = true;
        reinitSize(_activity);
        BluetoothControl.init();
        initMain();
        checkLogin(false);

    }

    /**
     * Rebuilds the main view even when role and device type are unchanged, e.g. after new UI or
     * language config was loaded.
     */
    public void forceReshowMain() {
        loadtabbar = "";
        reshowMain();
    }

    /**
     * Rebuilds the main view only when both the new and the stored map type are non-empty and
     * differ. If one of them is empty, nothing happens.
     */
    public void checkMapChange() {
        String type = UtilsField.getMapType();
        if (!type.isEmpty() && !_maptype.isEmpty() && !type.equals(_maptype)) {
            loadMain();
        }
    }

    /**
     * Single entry point used by the start timer, the resize callback and the direct start paths.
     */
    private void loadMain() {
        reshowMain();
    }

    /**
     * Time of the last back press that showed the exit tooltip; onKeyDown compares against it for
     * double-press exit.
     */
    private long currentTime;

    /**
     * Builds the loading screen. A widget.loadview tree is scaled from its design size onto the
     * screen. Without one, a loading icon, optional top and bottom images and an optional image
     * list animation are placed by hand, sized from the display width.
     */
    private void initLoading() {
        UtilsApp.checkLoading();
        setContentView(R.layout.fragment_loading);
        // Screen sizes are computed before the loadview scale below reads _width and
        // _screen_height.
        reinitSize(this);

        this._layout = (MyRelativeLayout) findViewById(R.id.layout);
        this._imgLoading = (ImageView) this.findViewById(R.id.imageView1);
        this._imgBottom = (ImageView) this.findViewById(R.id.img2);
        this._imgTop = (ImageView) this.findViewById(R.id.top);


        this._root = (RelativeLayout) this.findViewById(R.id.root);
        Drawable drawable = ImageLoader.getDrawable(this, Distribute.distribute() + "/loading.png");
        if (null != drawable) {
            _root.setBackground(drawable);
        }
        try {
            if(UtilsApp.gsAppCfg().has("widget.loadview")){
                 TreeNode cfg = UtilsApp.gsAppCfg().node("widget.loadview");
                // The layout maps the design width and height from the config onto the real screen
                // size.
                _layout._iw = _width;
                _layout._ih = _screen_height;
                _layout._vw = cfg.getInt("width");
                _layout._vh = cfg.getInt("height");

                Rect rect = new Rect();
                rect.left = 0;
                rect.top = 0;
                rect.right = _layout._iw;
                rect.bottom = _layout._ih;
                ViewHelper.create(UtilsApp.gsAppCfg(), cfg, _layout, rect);
            }
            else{
                // widget.loading is preferred, with widget.root.loading as the fallback source for
                // the image paths.
                TreeNode cfg;
                if(UtilsApp.gsAppCfg().has("widget.loading")){
                    cfg = UtilsApp.gsAppCfg().node("widget.loading");
                }
                else {
                    cfg = UtilsApp.gsAppCfg().node("widget.root.loading");
                }
                WindowManager wm = getWindowManager();
                int width = wm.getDefaultDisplay().getWidth();
                int height = wm.getDefaultDisplay().getHeight();
                RelativeLayout.LayoutParams params;
                Drawable drawable1 = ImageLoader.getDrawable(this, Distribute.distribute() + "/loading_icon.png");
                if (null != drawable1) {
                    _imgLoading.setBackground(drawable1);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.leftMargin = 0;
                    // Square icon, as wide as the screen and centred vertically. On a 1080 by 2340
                    // display the top margin is (2340 - 1080) / 2 = 630 and the icon is 1080 by
                    // 1080.
                    params.topMargin = (height - width) / 2;
                    params.width = width;
                    params.height = width;
                    _imgLoading.setLayoutParams(params);
                }
                String bpath = "";
                String tpath = "";

                if (!cfg.get("bottom").isEmpty()) {
                    bpath = cfg.get("bottom");
                }
                if (!cfg.get("top").isEmpty()) {
                    tpath = cfg.get("top");
                }

                // The image is loaded once for the check and again to set it; a path that fails to
                // load leaves the view untouched.
                if (!bpath.isEmpty() && ImageLoader.getDrawable(this, bpath) != null) {
                    //bottom
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.leftMargin = 0;
                    // Bottom image is a screen-width square anchored to the bottom edge: with 1080
                    // by 2340 the top margin is 2340 - 1080 = 1260.
                    params.topMargin = height - width;
                    params.width = width;
                    params.height = width;
                    _imgBottom.setBackground(ImageLoader.getDrawable(this, bpath));
                    _imgBottom.setLayoutParams(params);
                }

                if (!tpath.isEmpty() && _imgTop!= null && ImageLoader.getDrawable(this, tpath) != null) {
                    //top
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.leftMargin = 0;
                    params.topMargin = 0;
                    params.width = width;
                    params.height = width;
                    _imgTop.setBackground(ImageLoader.getDrawable(this, tpath));
                    _imgTop.setLayoutParams(params);
                }

                // The image list animation covers the whole display. Its "rflag" is set to "1"
                // before it appears and before its fields are updated from the same node.
                if(cfg.has("imglst")){
                    CreatorAbsImLstAmi creator = new CreatorAbsImLstAmi();
                    Rect rect = new Rect();
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = width;
                    rect.bottom = height;
                    creator.create(0, _layout, cfg.node("imglst"),  rect, 0);
                    cfg.node("imglst").set("rflag","1");
                    creator.viewDidAppear();
                    creator.updateField(cfg.node("imglst"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The resize callback goes on only while _width is still 0. Even then it loads the main
        // view only if that has not happened yet and more than two seconds have passed since the
        // activity was constructed.
        _layout.setCallback(new MyRelativeLayout.onResize() {
            @Override
            public void layoutResize() {
                if (_width > 0) {
                    return;
                }
                Log.i("lzhlayoutResize ", " width=" + _width + "  height=" + _app_height);
                if (!_initmain) {
                    if(System.currentTimeMillis() - _stime > 2000) {
                        _initmain = true;
                        loadMain();
                    }
                }
            }

        });
        // Starts a silent update check while the loading screen is up.
        SendAction.chkupdateslience();
    }
    /**
     * Set when the activity object is constructed, which is before onCreate; the resize callback
     * measures its two-second wait from here.
     */
    long _stime = System.currentTimeMillis();
    /**
     * Handler bound to the looper of the thread that constructs the activity. Its callback returns
     * false and it is used only for postDelayed.
     */
    Handler startTimer = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });
    Runnable startRun = null;
    /**
     * Schedules a single delayed loadMain per instance: the null check on startRun keeps repeat
     * calls from queueing a second run. If the resize callback already loaded the main view, the
     * delayed call returns early in reshowMain as long as the role and device type are unchanged.
     */
    private synchronized void startTimer(){
        if(startRun==null) {
            startRun = new Runnable() {
                @Override
                public void run() {
                    _initmain = true;
                    loadMain();
                }
            };
            startTimer.postDelayed(startRun, 2000);
        }
    }

    /**
     * Key of the built tab bar in the form RoleType_devType; an empty string means nothing is
     * built, and forceReshowMain uses that to force a rebuild.
     */
    private String loadtabbar = "";
    private void initMain() {
        UtilsApp.gsAppCfg().node("widget");
        UtilsField.getDevType(UtilsField.curdev());
        UtilsField.runtime().get("roleid");
        // A tabheight given explicitly as 0 selects the layout without a tab bar container; an
        // empty value counts as having a tab bar.
        if (!_tcfg.get("tabheight").isEmpty() && _tcfg.getInt("tabheight") == 0) {
            setContentView(R.layout.fragment_main);
        } else {
            setContentView(R.layout.fragment_main_tab);
        }
        // findView must come first because init and the optional builders below use the views it
        // looks up.
        findView();
        init();
        initView();
        // Background, foreground and push container are each built only when their flag in the tab
        // config is exactly "1".
        if(_tcfg.get("load_back").equals("1")) {
            initBackground();
        }
        if(_tcfg.get("load_fore").equals("1")) {
            initForeground();
        }
        if(_tcfg.get("load_container").equals("1")) {
            initShowView();
        }
        // The tab items are built only when the inflated layout contains a tab bar view.
        if (_tab != null) {
            initTab();
            initTabView(_tcfg);
        }

        TreeNode wndcfg = UtilsApp.gsAppCfg().node("application.window");
        // A drawer is built only when drawer_left exceeds 0.1; the value is the fraction of screen
        // width the content slides by.
        if (wndcfg.getFloat("drawer_left") > 0.1){
            Rect rect = new Rect();
            UtilsApp.loadFileWidget(_widget, wndcfg.get("drawer"));
            _lmcfg = _widget.node(wndcfg.get("drawer"));
            _menuLeft = new MyRelativeLayout(this);
            _menuLeft._iw = ConfigActivity._width;
            _menuLeft._ih = _screen_height;
            // The drawer layout scales its config's design width and height onto the full screen.
            _menuLeft._vw = _lmcfg.getInt("width");
            _menuLeft._vh = _lmcfg.getInt("height");
            _menuLeft.setClickable(true);
            // Both branches set black first; with a configured drawer background, the image is
            // then drawn over it.
            if(wndcfg.get("drawer_background").isEmpty()) {
                _menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
            }else{
                _menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
                _menuLeft.setBackground(ImageLoader.getDrawable(_menuLeft.getContext(), wndcfg.get("drawer_background")));
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = _width;
            params.height = _screen_height;
            rect = new Rect(0,0, params.width, params.height);
            _lvid = ViewHelper.create(_widget, _lmcfg, _menuLeft, rect);
            // The drawer starts with tab index 0 in the runtime config; setTabItem later updates
            // it before the drawer fields are refreshed.
            UtilsApp.gsRuntime().set("main.idx","0");
            if (_lvid > 0) {
                TreeNode cfg = UtilsField.curdev();
                if (cfg != null) {
                    ViewHelper.updateField(_lvid, cfg);
                }
            }
            // A tap on the decor view closes an open drawer.
            getWindow().getDecorView().setClickable(false);
            getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击空白处隐藏滑动窗口
                    if (sidingNav == null)
                        return;
                    if(!sidingNav.isMenuClosed()){
                        sidingNav.closeMenu(true);
                    }
                }
            });
            // Drag distance is the screen width in dp times drawer_left. For example, 1080 px at
            // density 3 is 360 dp, and with drawer_left 0.75 the content slides 270 dp.
            sidingNav = new SlidingRootNavBuilder(this)
                    .withMenuView(_menuLeft)
                    .withContentClickableWhenMenuOpened(true)
                    .withDragDistance((int)((DensityUtil.px2dip(this, ConfigActivity._width) * wndcfg.getFloat("drawer_left"))))
                    .withRootViewScale(1)
                    .withRootViewYTranslation(3)
                    .inject();

        }
    }

    /**
     * Fills the main background either with a single image or with a widget tree loaded from a
     * file and scaled from its design size to the app area.
     */
    public void initBackground(){
        _main_bg = (MyRelativeLayout) findViewById(R.id.main_bg);
        if(_main_bg == null){
            return ;
        }
        String fname = UtilsApp.gsAppCfg().get("widget.root.main.background.image");
        if (!fname.isEmpty()) {
            Drawable drawable = ImageLoader.getDrawable(_main_bg.getContext(), fname);
            _main_bg.setBackground(drawable);
        }else {
            fname = UtilsApp.gsAppCfg().get("widget.root.main.background");
            Boolean loaded = UtilsApp.loadFileWidget(_main_cfg, fname);
            // If the widget file cannot be loaded, the background stays empty and _main_vid keeps
            // its previous value.
            if (!loaded) {
                return;
            }
            TreeNode cfg = _main_cfg.node("widget.tab.main_bg");
            _main_bg._ih = _app_height;
            _main_bg._iw = _width;
            _main_bg._vh = cfg.getInt("height");
            _main_bg._vw = cfg.getInt("width");
            _main_bg._title_height = 0;
            Rect rect = new Rect(0, 0, _main_bg._iw, _main_bg._ih);
            _main_vid = ViewHelper.create(_main_cfg, cfg, _main_bg, rect);
        }
    }

    /**
     * Same as initBackground for the foreground layer. It also fills the new view's fields from
     * the current device, and keeps its id so onUpdateStatus can refresh them later.
     */
    public void initForeground(){
        _main_fg = (MyRelativeLayout) findViewById(R.id.main_fg);
        if(_main_fg == null){
            return ;
        }
        String fname = UtilsApp.gsAppCfg().get("widget.root.main.foreground.image");
        if (!fname.isEmpty()) {
            Drawable drawable = ImageLoader.getDrawable(_main_fg.getContext(), fname);
            _main_fg.setBackground(drawable);
        }else {
            fname = UtilsApp.gsAppCfg().get("widget.root.main.foreground");
            Boolean loaded = UtilsApp.loadFileWidget(_main_cfg, fname);
            if (!loaded) {
                return;
            }
            TreeNode cfg = _main_cfg.node("widget.tab.main_fg");
            _main_fg._ih = _app_height;
            _main_fg._iw = _width;
            _main_fg._vh = cfg.getInt("height");
            _main_fg._vw = cfg.getInt("width");
            _main_fg._title_height = 0;
            Rect rect = new Rect(0, 0, _main_fg._iw, _main_fg._ih);
            _main_fg_vid = ViewHelper.create(_main_cfg, cfg, _main_fg, rect);
            TreeNode cfg1 = UtilsField.curdev();
            if (cfg1 != null) {
                ViewHelper.updateField(_main_fg_vid, cfg1);
            }
        }
    }

    /**
     * View id of the push container tree, used to find its "container" creator.
     */
    int _push_view_id = 0;

    /**
     * Builds the overlay that holds pushed controllers, only when widget.root.push_view exists and
     * the layout has the pushctl0 view.
     */
    public void initShowView(){
        if (!UtilsApp.gsAppCfg().has("widget.root.push_view")) {
            return;
        }

        _push = (MyRelativeLayout) findViewById(R.id.pushctl0);
        if (_push == null) {
            return;
        }
        // Old content is cleared so a rebuild does not stack a second tree.
        _push.removeAllViews();

        _push2 = (MyRelativeLayout) findViewById(R.id.pushctl1);
        _push2._ih = _app_height;
        _push2._iw = _width;

        TreeNode cfg = UtilsApp.gsAppCfg().node("widget.root.push_view");
        // The push overlay spans the full screen height, while pushctl1 keeps the app area height.
        _push._ih = _screen_height;
        _push._iw = _width;
        _push._vh = cfg.getInt("height");
        _push._vw = cfg.getInt("width");
        _push._title_height = 0;
        Rect rect = new Rect(0, 0, _push._iw, _push._ih);
        _push_view_id = ViewHelper.create(UtilsApp.gsAppCfg(), cfg, _push, rect);
        // The creator registered as "container" supplies the inner view that the push overlay
        // places controllers into. The overlay starts hidden and stays as built when no such
        // creator exists.
        IViewCreator amicreator = ViewHelper.getCreator(_push_view_id, "container");
        if (amicreator != null && amicreator.getView() != null){
            MyRelativeLayout view = (MyRelativeLayout) amicreator.getView();
            _push.setContainer(view);
            _push.setVisibility(View.GONE);
        }

    }


    /**
     * Closes the drawer without animation; it does nothing when there is no drawer or the drawer
     * is not open. setTabItem calls this before switching tabs.
     */
    public void closeMenu() {
        if (sidingNav == null)
            return;
        if (sidingNav.isMenuOpened()){
            sidingNav.closeMenu(false);
        }
    }
    @Override
    public void closeMenu(boolean Animation) {
        if (sidingNav == null)
            return;
        if (sidingNav.isMenuOpened()){
            sidingNav.closeMenu(Animation);
        }
    }

    /**
     * Opens the drawer with animation when one exists.
     */
    @Override
    public void openMenu() {
        if (sidingNav == null)
            return;
        sidingNav.openMenu(true);
    }

    /**
     * true locks the drawer so it cannot be dragged; it is ignored without a drawer.
     */
    @Override
    public void lockMenu(boolean enable) {
        if (sidingNav == null)
            return;
        sidingNav.setMenuLocked(enable);
    }

    /**
     * Toggles the drawer with animation, judged by whether it is fully closed.
     */
    @Override
    public void switchMenu() {
        if (sidingNav == null)
            return;
        if (sidingNav.isMenuClosed()) {
            sidingNav.openMenu(true);
        } else {
            sidingNav.closeMenu(true);
        }
    }

    /**
     * Area of the push overlay, or an empty rectangle when the overlay has not been found.
     */
    public Rect pushRect() {
        if (_push != null) {
            return _push.getRect();
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Window decor view captured in onCreate; the keep-screen-on flag is set on it.
     */
    private View decorView;
    private void initSize() {
        reinitSize(this);
    }

    /**
     * Looks up the views of the inflated main layout. pushctl0 and pushctl1 are used without a
     * null check, so both main layouts must contain them.
     */
    private void findView() {
        _root = (RelativeLayout) this.findViewById(R.id.root);

        _main = (MyRelativeLayout) this.findViewById(R.id.main);

        _layout0 = (TabRelativeLayout) this.findViewById(R.id.layout0);
        _layout1 = (TabRelativeLayout) this.findViewById(R.id.layout1);
        _layout2 = (TabRelativeLayout) this.findViewById(R.id.layout2);
        _layout3 = (TabRelativeLayout) this.findViewById(R.id.layout3);
        _layout4 = (TabRelativeLayout) this.findViewById(R.id.layout4);
        _layout5 = (TabRelativeLayout) this.findViewById(R.id.layout5);

        _login = (RelativeLayout) this.findViewById(R.id.login);
        _pop = (RelativeLayout) this.findViewById(R.id.pop);
        _tips = (MyRelativeLayout) this.findViewById(R.id.tips);
        _tabbg = (RelativeLayout) this.findViewById(R.id.tabbg);
        _tab = (MyRelativeLayout) this.findViewById(R.id.tabbar);
        _map = (View) this.findViewById(R.id.map);
        _push = (MyRelativeLayout) this.findViewById(R.id.pushctl0);
        _push._ih = _app_height;
        _push._iw = _width;

        _push2 = (MyRelativeLayout) this.findViewById(R.id.pushctl1);
        _push2._ih = _app_height;
        _push2._iw = _width;

        // A mainstyle config styles the root view; without one the root is black.
        if (UtilsApp.gsAppCfg().has("widget.root.mainstyle")) {
            TreeNode cfg = UtilsApp.gsAppCfg().node("widget.root.mainstyle");
            IViewCreator.styleBackground(cfg, _root);
        } else {
            _root.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Resets the shared tab state and containers before the tabs are rebuilt, then builds the tips
     * strip.
     */
    private void init() {
        // The static collections are cleared here, so tabs from an earlier build cannot stay in
        // the index-aligned lists.
        _used.clear();
        _unused.clear();
        _ctls.clear();
        _tabs.clear();


        // The free layouts are queued from 5 down to 0 and initTabView takes them from the front,
        // so the first real tab gets layout5, the second layout4, and so on. With six layouts, at
        // most six real tabs can be created.
        _unused.add(_layout5);
        _unused.add(_layout4);
        _unused.add(_layout3);
        _unused.add(_layout2);
        _unused.add(_layout1);
        _unused.add(_layout0);

        _login.setVisibility(View.GONE);
        _pop.setVisibility(View.GONE);
        _layout3.setVisibility(View.GONE);
        _layout2.setVisibility(View.GONE);
        _layout1.setVisibility(View.GONE);
        _layout0.setVisibility(View.GONE);

        _main.setVisibility(View.VISIBLE);
        if (_tab != null) {
            _tab.setVisibility(View.VISIBLE);
        }
        _layout3.removeAllViews();
        _layout2.removeAllViews();
        _layout1.removeAllViews();
        _layout0.removeAllViews();
        _login.removeAllViews();
        _pop.removeAllViews();

        _tips.removeAllViews();

        TreeNode cfg = UtilsApp.gsAppCfg().node("widget.root.tips");
        Rect rect = new Rect();
        // A tips config without width falls back to a 750 by 220 design size.
        if (cfg.getInt("width") == 0) {
            cfg.set("width", "750");
            cfg.set("height", "220");
        }
        rect.left = 0;
        rect.top = 0;
        rect.right = _width;
        // The creation rect is 300 px high no matter what the scaled height turns out to be.
        rect.bottom = 300;
        _tips._iw = _width;
        _tips._vw = cfg.getInt("width");
        _tips._vh = cfg.getInt("height");
        if (_tips._vw < 0.001) {
            _tips._vw = 750;
        }
        if (_tips._vh < 0.001) {
            _tips._vh = 220;
        }
        // Scale from design width to screen width, with the strip height derived from it. For
        // example, _width 1080 and design width 750 give 1.44, so 220 becomes 316 px high.
        _tips._sx = _width / _tips._vw;
        _tips._ih = (int)(_tips._sx * cfg.getInt("height"));
        _tips._sy = _tips._ih / _tips._vh;
        _tips.setBackgroundResource(0);
        _tvid = ViewHelper.create(UtilsApp.gsAppCfg(), cfg, _tips, rect);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.width = _width;
        // The strip is placed below the top offset _sttop.
        params.topMargin = _sttop;
        params.height = _tips._ih;
        _tips.setLayoutParams(params);
        _tips.setClickable(true);
        _tips.setOnClickListener(tipsClick);
        _inited = true;
        // No controller is pushed after a rebuild.
        _ctrlpush = null;
    }



    /**
     * Moves the selection one real tab left (motion 1) or right (motion 2), stopping at either
     * end. Any other motion value re-shows the current tab. Unlike setTabItem, it does not pause
     * or resume controllers, update main.idx or refresh the drawer.
     */
    public void onFling(int motion) {
        // 1:left 2:right
        int idx = _cursel;
        if (motion == 1) {
            --idx;
            // With nothing selected, a left fling gives -2 and returns, while a right fling
            // selects tab 0.
            if (idx < 0) {
                return;
            }
        } else if (motion == 2) {
            ++idx;
            if (idx >= _used.size()) {
                return;
            }
        }

        // The old item gets back its normal colour, normal image and empty background; the normal
        // image is restored only when a selected image exists.
        if (_cursel >= 0) {
            TabItem oldItem = _tabs.get(_cursel);
            oldItem._txt.setTextColor(_clrNor);
            if (!oldItem._cfg.get("image.selected").isEmpty()) {
                oldItem._img.setImageBitmap(ImageLoader.getBitmap(_activity, oldItem._cfg.get("image.normal")));
            }
            if (!oldItem._cfg.get("image.background").isEmpty()) {
                oldItem._lay.setBackgroundResource(0);
            }
        }

        if (_cursel >= 0) {
            _used.get(_cursel).setVisibility(View.GONE);
            _ctls.get(_cursel).viewDidDisappear();
        }

        _used.get(idx).setVisibility(View.VISIBLE);
        _ctls.get(idx).viewDidAppear();
        // Moving to a lower index plays the left-direction animations, and otherwise the forward
        // ones.
        if (_cursel > idx) {
            if (_cursel >= 0) {
                _used.get(_cursel).setAnimation(getLeftHideMainAnimation());
            }
            _used.get(idx).setAnimation(getLeftShowMainAnimation());
        } else {
            if (_cursel >= 0) {
                _used.get(_cursel).setAnimation(getHideMainAnimation());
            }
            _used.get(idx).setAnimation(getShowMainAnimation());
        }
        _cursel = idx;

        TabItem newItem = _tabs.get(_cursel);
        newItem._txt.setTextColor(_clrSel);
        if (!newItem._cfg.get("image.selected").isEmpty()) {
            newItem._img.setImageBitmap(ImageLoader.getBitmap(_activity, newItem._cfg.get("image.selected")));
        }
        if (!newItem._cfg.get("image.background").isEmpty()) {
            newItem._lay.setBackground(ImageLoader.getDrawable(_activity, newItem._cfg.get("image.background")));
        }
    }

    /**
     * Selects a real tab by index. It closes the drawer and pops all pushed controllers first, so
     * tapping the current tab still clears the stack. An index that is not below the number of
     * built layouts is ignored. The old tab is hidden, paused and told it disappeared; the new one
     * is shown, told it appeared and resumed, then main.idx and the drawer fields are updated.
     */
    public void setTabItem(final int _idx) {
        closeMenu();
        popAllController();
        // The equality check comes after the pops, so re-selecting the current tab still returns
        // to its root view.
        if (_cursel == _idx) {
            return;
        }
        if (_idx >= _used.size()) {
            return;
        }

        if (_cursel >= 0) {
            TabItem oldItem = _tabs.get(_cursel);
            oldItem._txt.setTextColor(_clrNor);
            if (!oldItem._cfg.get("image.selected").isEmpty()) {
                oldItem._img.setImageBitmap(ImageLoader.getBitmap(_activity, oldItem._cfg.get("image.normal")));
            }
            if (!oldItem._cfg.get("image.background").isEmpty()) {
                oldItem._lay.setBackgroundResource(0);
            }
        }

        else{
            // 首次选中时延迟 1500 毫秒通知页面显示
            Handler handler = new Handler(Looper.myLooper());
            // The runnable captures the first selected index, so it calls that tab's controller
            // even if another tab has been selected within the delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _ctls.get(_idx).viewDidAppear();
                }
            }, 1500);
        }

        if (_cursel >= 0) {
            _used.get(_cursel).setVisibility(View.GONE);
            _ctls.get(_cursel).viewDidDisappear();
            _ctls.get(_cursel).onPause();
        }

        _used.get(_idx).setVisibility(View.VISIBLE);
        // Animations play only when a previous tab existed; the first selection just becomes
        // visible.
        if (_cursel > _idx) {
            if (_cursel >= 0) {
                _used.get(_cursel).setAnimation(getLeftHideMainAnimation());
                _used.get(_idx).setAnimation(getLeftShowMainAnimation());
            }
        } else {
            if (_cursel >= 0) {
                _used.get(_cursel).setAnimation(getHideMainAnimation());
                _used.get(_idx).setAnimation(getShowMainAnimation());
            }
        }
        _cursel = _idx;

        TabItem newItem = _tabs.get(_cursel);
        newItem._txt.setTextColor(_clrSel);

        // viewDidAppear runs now as well; on the first selection the delayed call repeats it.
        _ctls.get(_cursel).viewDidAppear();
        _ctls.get(_cursel).onResume();

        if (!newItem._cfg.get("image.selected").isEmpty()) {
            newItem._img.setImageBitmap(ImageLoader.getBitmap(_activity, newItem._cfg.get("image.selected")));
        }
        if (!newItem._cfg.get("image.background").isEmpty()) {
            newItem._lay.setBackground(ImageLoader.getDrawable(_activity, newItem._cfg.get("image.background")));
        }
        // Stores the selected index as a string in the runtime config, then refreshes the drawer
        // so it can show the change.
        UtilsApp.gsRuntime().set("main.idx", ""+_cursel);
        if (_lvid > 0) {
            TreeNode cfg = UtilsField.curdev();
            if (cfg != null) {
                ViewHelper.updateField(_lvid, cfg);
            }
        }
    }

    /**
     * Widget tree that draws the tab bar when the tab config names a widget; it falls back to the
     * whole app config.
     */
    TreeNode _tabwidget = new TreeNode();
    int _tab_vid = 0;

    /**
     * Draws the tab bar from the named widget instead of the per-item views. removeAllViews
     * discards any item layouts initTabView already added to the bar. If the loaded file lacks the
     * named node, the app config is searched instead.
     */
    public void loadTabView() {
        UtilsApp.loadFileWidget(_tabwidget, _tcfg.get("widget"));
        onResize();
        // A fresh view id is taken for each rebuild before the widget is created under it.
        _tab_vid = ViewHelper.initVid();
        _tab.removeAllViews();
        if (!_tabwidget.has(_tcfg.get("widget"))) {
            _tabwidget = UtilsApp.gsAppCfg();
        }
        ViewHelper.createView(_tabwidget, _tab, _tabwidget.node(_tcfg.get("widget")), _tab_vid);
    }

    /**
     * Builds the tab bar from the config's items. i numbers real tabs and is their key in _tabs,
     * pos numbers every shown item and sets its horizontal slot, and vo hands out keys -2, -3 and
     * so on to buttons. It then selects the initial tab and lays out either a widget or the item
     * views.
     */
    public void initTabView(TreeNode cfg) {
        _tcfg = cfg;
        TreeNode items = cfg.node("items");
        Iterator<String> keys = items.enumerator(-14).iterator();

        int i = 0;
        int pos = 0;
        int vo = -2;
        int slider = _tcfg.getInt("slider");

        // The config is stored before this check, so onResize still reads it even when there is no
        // tab bar view.
        if (_tab == null) {
            return;
        }
        _ctrlpush = null;
        _tabs.clear();
        if (_tcfg.getInt("initvoice") > 0) {
            _voice = true;
        }
        _twidth = _width;
        // Tab bar height comes from the tab config through UtilsField.mainTabHeight and sets both
        // the bar's internal height and the item sizing below.
        _theight = (int) UtilsField.mainTabHeight(_activity, _tcfg);
        _tab._iw = _width;
        _tab._ih = _theight;
        // Configured label colours replace the gray and red defaults; both colour strings are
        // expected together.
        if (!_tcfg.get("text.color_nor").isEmpty()) {
            _clrNor = DensityUtil.getRgb(_tcfg.get("text.color_nor"));
            _clrSel = DensityUtil.getRgb(_tcfg.get("text.color_sel"));
        } else {
            _clrNor = getResources().getColor(R.color.gray);
            _clrSel = getResources().getColor(R.color.red);
        }
        // Full-screen params for each tab layout. onResize later replaces them with the shared
        // content params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = _width;
        params.height = _screen_height;

        onResize();

        while (keys.hasNext()) {
            TabItem item = new TabItem();
            TreeNode tmp = items.node(keys.next());
            String type = tmp.get("type");
            item._idx = pos;
            item._type = 0;
            // Items the current role may not see are skipped before pos changes, so they leave no
            // gap in the bar.
            if (!ViewHelper.checkRole(tmp)){
                continue;
            }
            if (type.equals("tabitem")) {
                ConfigController ctrl = ControllerHelper.createTabControler(tmp);
                // An item whose controller cannot be created is skipped entirely and takes no
                // index.
                if (ctrl == null) {
                    continue;
                }
                item._cfg = tmp;
                item._img = new ImageView(_activity);
                item._lay = new RelativeLayout(_activity);
                item._txt = new TextView(_activity);
                // The index is copied into a final local so the listener keeps the value the item
                // had when it was created.
                final int idx = i;
                TabClickListener click = new TabClickListener(idx);
                item._lay.setClickable(true);
                item._lay.setOnClickListener(click);
                item._clk = click;
                _tabs.put(idx, item);

                ctrl._activity = this;
                _ctls.add(ctrl);
                ctrl.viewDidLoad();

                // Takes the next free container. Appending to _used here keeps it aligned with
                // _ctls and the _tabs key idx.
                _used.add(_unused.get(0));
                _unused.remove(0);
                _used.get(idx).removeAllViews();
                _used.get(idx).addView(ctrl);
                _used.get(idx).setLayoutParams(params);
                // A slider value of 1 hands the activity to the tab layout.
                if (slider == 1) {
                    _used.get(idx).setActivite(this);
                }
                ++i;

            } else if (type.equals("voice")) {
                item._cfg = tmp;
                item._img = new ImageView(_activity);
                item._lay = new RelativeLayout(_activity);
                item._txt = new TextView(_activity);
                item._type = 1;
                _voice = true;
                item._lay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // The voice item is stored under key -1, its own slot in _tabs.
                        TabItem touched = _tabs.get(-1);
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                SpeechRecognizer.begin();
                                if (!touched._cfg.get("image.selected").isEmpty()) {
                                    touched._img.setImageBitmap(ImageLoader.getBitmap(_activity, touched._cfg.get("image.selected")));
                                }
                                if (!touched._cfg.get("image.background").isEmpty()) {
                                    touched._lay.setBackground(ImageLoader.getDrawable(_activity, touched._cfg.get("image.background")));
                                }
                                return true;
                            case MotionEvent.ACTION_UP:
                                SpeechRecognizer.finish();
                                if (!touched._cfg.get("image.selected").isEmpty()) {
                                    touched._img.setImageBitmap(ImageLoader.getBitmap(_activity, touched._cfg.get("image.normal")));
                                }
                                if (!touched._cfg.get("image.background").isEmpty()) {
                                    touched._lay.setBackgroundResource(0);
                                }
                                return false;
                            case MotionEvent.ACTION_CANCEL:
                                SpeechRecognizer.cancel();
                                if (!touched._cfg.get("image.selected").isEmpty()) {
                                    touched._img.setImageBitmap(ImageLoader.getBitmap(_activity, touched._cfg.get("image.normal")));
                                }
                                if (!touched._cfg.get("image.background").isEmpty()) {
                                    touched._lay.setBackgroundResource(0);
                                }
                                return false;
                        }
                        return false;
                    }
                });
                // A second voice item would overwrite this key, and the touch handler would then
                // act on the newer item.
                _tabs.put(-1, item);
            } else if (type.equals("tabbtn")) {
                item._cfg = tmp;
                item._img = new ImageView(_activity);
                item._lay = new RelativeLayout(_activity);
                item._txt = new TextView(_activity);
                item._type = 0;
                // tabbtn and button items take negative keys counting down from -2 in config
                // order. This keeps them apart from real tabs (0 and up) and from the voice
                // slot (-1). The value is captured per item so each click looks up its own entry.
                final int tbidx = vo;
                // Looks the item up at click time; a missing entry is ignored. The action runs
                // with view id 0 against the app config.
                item._lay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TabItem clicked = _tabs.get(tbidx);
                        if (clicked == null) {
                            return;
                        }
                        CmdHelper.viewAction(0, UtilsApp.gsAppCfg(), clicked._cfg, null, "");
                    }
                });
                _tabs.put(vo, item);
                --vo;
            } else if (type.equals("button")) {
                item._cfg = tmp;
                item._img = new ImageView(_activity);
                item._lay = new RelativeLayout(_activity);
                item._txt = new TextView(_activity);
                item._type = 0;
                final int btidx = vo;
                item._lay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        TabItem touched = _tabs.get(btidx);
                        if (touched == null) {
                            return false;
                        }
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (!touched._cfg.get("image.selected").isEmpty()) {
                                    touched._img.setImageBitmap(ImageLoader.getBitmap(_activity, touched._cfg.get("image.selected")));
                                }
                                if (!touched._cfg.get("image.background").isEmpty()) {
                                    touched._lay.setBackground(ImageLoader.getDrawable(_activity, touched._cfg.get("image.background")));
                                }
                                // Down returns true so the up or cancel event that follows is
                                // delivered here.
                                return true;
                            case MotionEvent.ACTION_UP:
                                if (!touched._cfg.get("image.selected").isEmpty()) {
                                    touched._img.setImageBitmap(ImageLoader.getBitmap(_activity, touched._cfg.get("image.normal")));
                                }
                                if (!touched._cfg.get("image.background").isEmpty()) {
                                    touched._lay.setBackgroundResource(0);
                                }
                                CmdHelper.viewAction(_ctls.get(_cursel).getVid(), _widget, touched._cfg, null, "");
                                return false;
                            case MotionEvent.ACTION_CANCEL:
                                if (!touched._cfg.get("image.selected").isEmpty()) {
                                    touched._img.setImageBitmap(ImageLoader.getBitmap(_activity, touched._cfg.get("image.normal")));
                                }
                                if (!touched._cfg.get("image.background").isEmpty()) {
                                    touched._lay.setBackgroundResource(0);
                                }
                                return false;
                        }
                        return false;
                    }
                });
                _tabs.put(vo, item);
                --vo;
            } else {
                // Unknown item types are skipped without taking a slot.
                continue;
            }
            // Only shown items advance the slot; item._idx, set from pos earlier, decides where
            // onTabAdjustLayout places the item.
            ++pos;

            item._txt.setGravity(Gravity.CENTER);
            item._txt.setText(Lang.get(tmp.get("label")));
            item._txt.setTextColor(_clrNor);

            String font = tmp.get("style.font");
            if (!font.isEmpty()) {
                Typeface typeface = FontUtil.getFont(_activity, font);
                if (typeface != null) {
                    item._txt.setTypeface(typeface);
                }
            }
            // Every item starts with its normal image and the unselected label colour.
            item._img.setImageBitmap(ImageLoader.getBitmap(_activity, tmp.get("image.normal")));

            _tab.addView(item._lay);
            item._lay.addView(item._img);
            item._lay.addView(item._txt);
        }

        // With a background rate above 0.01 the image goes on the separate background view;
        // otherwise it goes on the tab bar itself.
        if (_tcfg.getFloat("backrate") > 0.01) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.width = _width;
            params.height = (int)(_width * _tcfg.getFloat("backrate"));
            params.topMargin = _app_height - params.height;
            _tabbg.setBackground(ImageLoader.getDrawable(_activity, _tcfg.get("background")));
        } else {
            _tab.setBackground(ImageLoader.getDrawable(_activity, _tcfg.get("background")));
        }
        // An explicit tabidx chooses the start tab; otherwise the previous _cursel value is used.
        if(!_tcfg.get("tabidx").isEmpty()) {
            _cursel = _tcfg.getInt("tabidx");
        }
        if (!_used.isEmpty()) {
            // _used holds one layout per real tab, so its size is the real tab count and keys
            // 0 up to that count are all present in _tabs.
            if (_cursel != -1 && _cursel < _used.size()) {
                int curseltmp = _cursel;
                // _cursel is reset before the simulated click, so setTabItem does not treat the
                // start tab as already selected and takes its first-selection path.
                _cursel = -1;
                _tabs.get(curseltmp)._clk.onClick(null);
            } else {
                // An out-of-range or unset start index falls back to the first real tab.
                _cursel = -1;
                _tabs.get(0)._clk.onClick(null);
            }
        }

        // A named widget replaces the item views; it is placed at the top including the status
        // offset, or at the bottom of the app area.
        if (!_tcfg.get("widget").isEmpty()) {
            loadTabView();
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (_tcfg.get("align").equals("top")) {
                params.leftMargin = 0;
                params.width = _width;
                params.height = _tab._ih + _sttop;
                params.topMargin = 0;
            } else {
                params.leftMargin = 0;
                params.width = _width;
                params.height = _tab._ih;
                params.topMargin = _app_height - params.height;
            }
            _tab.setLayoutParams(params);
        } else {
            onTabAdjustLayout();
        }
        // Final pass that places the bar, the content area and every controller using the new tab
        // height.
        onResize();
    }

    /**
     * Splits the bar width evenly across every entry in _tabs, including the voice and button
     * items. Each item goes into its slot, and the item with the last slot index takes the
     * rounding remainder. For 1081 px and four items, each is 270 px and the last is 1081 - 810 =
     * 271 px.
     */
    public void onTabAdjustLayout() {
        Iterator<Integer> iter = _tabs.keySet().iterator();
        int tbsize = _tabs.size();
        int theight = _theight;
        int twidth = 0;
        // An empty map keeps the full width so the division cannot hit zero.
        if (tbsize == 0) {
            twidth = _twidth;
        } else {
            twidth = _twidth / tbsize;
        }
        RelativeLayout.LayoutParams params = null;
        TabItem item = null;
        while (iter.hasNext()) {
            item = _tabs.get(iter.next());
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = item._idx * twidth;
            params.topMargin = 0;
            params.width = twidth;
            params.height = theight;
            if (item._idx == tbsize - 1) {
                params.width = _twidth - params.leftMargin;
            }
            item._lay.setLayoutParams(params);
            onTabAdjustItem(item, params);
        }
    }

    /**
     * Places an item's icon and label. When the app config gives icon size, label size, bar width
     * and bar height, those design values are scaled to the screen. Otherwise fixed fractions of
     * the bar height are used: a large square for the voice item, icon over label when there is
     * text, or a centred icon only.
     */
    protected void onTabAdjustItem(TabItem item, RelativeLayout.LayoutParams params) {
        TreeNode cfg = item._cfg;
        ImageView img = item._img;
        TextView txt = item._txt;

        RelativeLayout.LayoutParams param0;
        RelativeLayout.LayoutParams param1;
        float tab_icon_size = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.icon_size");
        float tab_label_size = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.label_size");
        float tab_width = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.width");
        float tab_height = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.height");
        // All four design values must be positive for the scaled layout; one missing value
        // switches to the fractional layout.
        if (tab_icon_size > 0.001 && tab_label_size > 0.001 && tab_width > 0.001 && tab_height > 0.001) {
            float icon_width = _width / tab_width * tab_icon_size;
            float text_height = _width / tab_width * tab_label_size;
            // The design values are scaled by screen width over bar width, and the spare height is
            // cut into three equal gaps. With 1080 px, a 750 by 98 bar, icon 44 and label 20, the
            // scale is 1.44, the icon 63.36, the label 28.8 and each gap (141.12 - 63.36 - 28.8) /
            // 3 = 16.32.
            float seg_height = (_width / tab_width * tab_height - icon_width - text_height) / 3.0f;
            param0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param0.leftMargin = (int) ((params.width - icon_width) / 2.0f);
            param0.topMargin = (int) seg_height;
            param0.height = param0.width = (int) icon_width;

            param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param1.leftMargin = 0;
            // The label sits under the icon plus one gap, with the third gap left below it.
            param1.topMargin = (int) (icon_width + seg_height);
            param1.width = params.width;
            param1.height = (int) text_height;

            img.setLayoutParams(param0);
            txt.setLayoutParams(param1);

            txt.setGravity(Gravity.CENTER);
            txt.setTextSize(DensityUtil.px2dip(_activity, text_height * 0.8f));
        } else {
            RelativeLayout.LayoutParams paramtmp;
            // The voice item shows only its icon at 90% of the bar height, centred horizontally;
            // its label gets no layout.
            if (item._type == 1) {
                paramtmp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                paramtmp.leftMargin = (int) (params.width / 2 - params.height * 0.45);
                paramtmp.topMargin = (int) (_theight * 0.05);
                paramtmp.width = (int) (_theight * 0.9);
                paramtmp.height = (int) (_theight * 0.9);
                img.setLayoutParams(paramtmp);
                return ;
            }

            if (txt.getText().length() > 0) {
                // This first text size is overridden below by the size derived from the label area
                // height.
                txt.setTextSize(_theight * 0.105f);
                param0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Icon is half the bar height, centred, with 10% top margin; the label fills the
                // bottom 45%.
                param0.leftMargin = (int) (params.width / 2 - params.height * 0.25);
                param0.topMargin = (int) (_theight * 0.1);
                param0.width = (int) (_theight * 0.5);
                param0.height = (int) (_theight * 0.5);

                param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                param1.leftMargin = 0;
                param1.topMargin = (int) (_theight * 0.55);
                param1.width = params.width;
                param1.height = (int) (_theight * 0.45);

                img.setLayoutParams(param0);
                txt.setLayoutParams(param1);
                txt.setGravity(Gravity.CENTER);
                txt.setTextSize(DensityUtil.px2dip(_activity, param1.height * 0.5f));
            } else {
                paramtmp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                paramtmp.topMargin = (int) (_theight * 0.1);
                paramtmp.height = (int) (_theight * 0.8);
                // image.rate, when positive, sets the icon's width to height ratio; otherwise the
                // icon is square.
                if (cfg.getFloat("image.rate") > 0) {
                    paramtmp.width = (int) (paramtmp.height * cfg.getFloat("image.rate"));
                } else {
                    paramtmp.width = paramtmp.height;
                }
                paramtmp.leftMargin = params.width / 2 - paramtmp.width / 2;
                img.setLayoutParams(paramtmp);
            }
        }
    }

    /**
     * Default tab colours, white and red; initTabView sets both colours again when it builds the
     * items.
     */
    public void initTab() {
        _clrNor = getResources().getColor(R.color.white);
        _clrSel = getResources().getColor(R.color.red);
    }

    /**
     * Returns to the main view. The waiting dialog is hidden, and a visible login panel is popped,
     * hidden and followed by an appear notice before every pushed controller is popped.
     */
    @Override
    public void showMain() {
        UtilsDialog.hideWaiting();
        if (_login.getVisibility() == View.VISIBLE) {
            popController(true);
            _login.setVisibility(View.GONE);
            viewDidAppear();
        }
        popAllController();
    }

    /**
     * Watches the system setting whose name ScreenUtil.getDeviceInfo returns. On change it stores
     * the new value and the navigation bar height, recomputes sizes and re-lays out the screen.
     */
    private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            String navigationBarIsMin = ScreenUtil.getDeviceInfo();
            int mNavigationStatus;
            // Below API 21 the value is read from System settings, otherwise from Global settings,
            // matching where the observer is registered.
            if (Build.VERSION.SDK_INT < 21) {
                mNavigationStatus = Settings.System.getInt(getContentResolver(), navigationBarIsMin, 0);
            } else {
                mNavigationStatus = Settings.Global.getInt(getContentResolver(), navigationBarIsMin, 0);
            }

            Log.e("aaa", "onChange: "+mNavigationStatus);
            gsNavigationBarIsMin = mNavigationStatus;
            gsNavbar = ScreenUtil.getNavHeight(MainActivity.this);
            reinitSize(MainActivity.this);
            onResize();
        }
    };

    /**
     * Registers the observer for the same setting name and table that onChange reads, including
     * changes to descendant URIs.
     */
    private void registerNavigationBarObserver() {
        String navigationBarIsMin = ScreenUtil.getDeviceInfo();
        if (Build.VERSION.SDK_INT < 21) {
            getContentResolver().registerContentObserver(Settings.System.getUriFor(navigationBarIsMin),
                    true, mNavigationBarObserver);
        } else {
            getContentResolver().registerContentObserver(Settings.Global.getUriFor(navigationBarIsMin),
                    true, mNavigationBarObserver);
        }
    }

    /**
     * Navigation bar height measured when the watched setting changes.
     */
    int gsNavbar = 0;

    /**
     * Lays out the tab bar, the full-screen login and pop layers, the main area and every
     * controller from the current sizes. A top-aligned bar takes its height plus _sttop from the
     * top and pushes the main area down by that much; a bottom bar sits at the end of the app
     * area.
     */
    public void onResize() {
        if (_ctls == null || _main == null) {
            return;
        }
        if(_tcfg == null){
            return ;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // bottom
        int mtop = 0;
        if (_tab != null) {
            if (_tcfg.get("align").equals("top")) {
                param1.leftMargin = 0;
                param1.width = _width;
                param1.height = _tab._ih + _sttop ;
                param1.topMargin = 0;
                mtop = param1.height;
            } else {
                param1.leftMargin = 0;
                param1.width = _width;
                param1.height = _tab._ih;
                param1.topMargin = _app_height - param1.height ;
            }
            _tab.setLayoutParams(param1);
        }

        // One params object is shared by the login and pop layers, every tab layout and every
        // non-map controller, so all of them get the same full-screen box.
        param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param1.leftMargin = 0;
        param1.topMargin = 0;
        param1.width = _width;
        param1.height = _screen_height ;
        _login.setLayoutParams(param1);
        _pop.setLayoutParams(param1);
        // main
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainParams.leftMargin = 0;
        mainParams.topMargin = mtop ;
        mainParams.width = _width;
        mainParams.height = _screen_height - mtop ;
        _main.setLayoutParams(mainParams);
        // The drawer content is re-laid out only when a drawer exists.
        if (_menuLeft != null) {
            ViewHelper.onResize(_lvid);
        }
        for (RelativeLayout ctl : _used) {
            ctl.setLayoutParams(param1);
        }
        for (ConfigController ctl : _ctls) {
            // The map controller always gets its own full-screen params, apart from the shared
            // object.
            if (_mapctrl == ctl) {
                params.leftMargin = 0;
                params.topMargin = 0;
                params.width = _width;
                params.height = _screen_height;
                ctl.setLayoutParams(params);
                ctl.onResize();
                continue;
            }
            ctl.setLayoutParams(param1);
            ctl.onResize();
        }
        // Pushed controllers are resized with the same full-screen box as the tabs.
        for (ConfigController ctl : _ctrls) {
            ctl.setLayoutParams(param1);
            ctl.onResize();
        }
    }

    /**
     * Records whether the app window has focus; gsFirst is cleared the first time focus arrives.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.e("UtilsApp.checkWnd ", "onWindowFocusChanged MainActivity  ");
        MyApplication.gsActive = hasFocus;
        if(hasFocus && gsFirst){
            gsFirst = false;
        }
    }

    boolean gsFirst = true;


    /**
     * Runs once per activity instance: it loads the third-party modules, plays the optional
     * greeting sound and registers for push.
     */
    boolean initpush = false;
    protected void initPush(){
        if(initpush){
            return ;
        }
        initpush = true;
        MyApplication.getInstance().loadThird(this);
        if(!UtilsApp.gsAppCfg().get("application.sys.hellow").isEmpty()){
            MediaUtil.onMP(UtilsApp.gsAppCfg().get("application.sys.hellow"),this,1);
        }
        PushUtils.mainRegPush();
    }

    /**
     * Refreshes the app state each time the activity returns to the front: status checks, wake-up
     * and BLE scan restart, a connection check and the role-based status listing. Device polling
     * starts, the login is checked, and finally the selected tab is told it is visible and
     * resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UtilsApp.checkAppStatus();
        UtilsField.checkAppStatus();
        Log.i("lzhMainActivity", "onResume" + _width + " : " +_app_height );
        UtilsDialog.hideWaiting();
        ControllerHelper.resetStack(this);
        ControllerHelper.startWakeUp();
        MyApplication.getInstance().restartBleScan();
        SendTcpStatus.checkConnect(System.currentTimeMillis());

        try {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Exception e) {
        }
        // The listing call depends on the role id: ids containing "R025" use listtermst, others
        // use listinstst, and an empty id sends neither.
        if(!UtilsField.roleid().isEmpty()) {
            if(UtilsField.roleid().contains("R025")) {
                SendAction.listtermst();
            }
            else{
                SendAction.listinstst();
            }
        }
        setDevQuery(1);
        startDevQuery();
        SendAction.appCheck();
        // A login value of 0 or below runs checkLogin(true). A logged-in user without a current
        // device goes to the login screen when the session key or user id is empty.
        if (UtilsField.login() <= 0) {
            checkLogin(true);
        } else if (UtilsField.curdev() == null) {
            Log.e("UtilsApp.load ", "Command send ");
            if(UtilsField.ssk().isEmpty() || UtilsField.uid().isEmpty()){
                ControllerHelper.showLogin("LoginController");
            }
        }

        // The range check keeps the resume call from indexing past the built tabs, for example
        // before the first build.
        if (_cursel >= 0 && _cursel < _used.size()) {
            _ctls.get(_cursel).viewDidAppear();
            _ctls.get(_cursel).onResume();
        }
    }

    /**
     * Saves field data and releases speech only once the main view has been loaded. It also pauses
     * the map, records the leave time and stops device polling and wake-up.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (_loaded) {
            UtilsField.save();
            if (_voice) {
                SpeechRecognizer.destory();
            }
        }
        if (_mapctrl != null) {
            _mapctrl.onPause();
        }
        _leaftime = System.currentTimeMillis();
        stopDevQuery();
        ControllerHelper.stopWakeUp();

    }

    /**
     * Forwards the appear notice to the map controller and to the selected tab, when one is
     * selected and in range.
     */
    @Override
    public void viewDidAppear() {
        if (_mapctrl != null) {
            _mapctrl.viewDidAppear();
        }
        if(_ctls.size()>0 && _cursel<_ctls.size()) {
            if(_cursel>=0)
            _ctls.get(_cursel).viewDidAppear();
        }
    }

    @Override
    public void viewDidDisappear() {
        if (_mapctrl != null) {
            _mapctrl.viewDidDisappear();
        }
    }

    /**
     * The back key is handled in priority order: an open drawer closes, a visible pop layer is
     * removed, a pushed controller pops (popping it from the stack when it has no inner page
     * left), and a login layer showing some other controller triggers a login. Then the current
     * tab's own back stack is tried, and last comes the double-press exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sidingNav != null && sidingNav.isMenuOpened()) {
                sidingNav.closeMenu(true);
                return true;
            } else if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
                removeWidget();
                return true;
            } else if (_ctrls.size() > 0 && _ctrlpush != null) {
                if (!_ctrlpush.popController()) {
                    popController(true);
                }
                return true;
            } else if (_login != null && _login.getVisibility() == View.VISIBLE && _ctrlpush != null
                    && !_ctrlpush.getTitle().equals("LoginController")) {
                SendAction.login();
                return true;
            } else {
                if (!_ctls.isEmpty() && _cursel >= 0 && _cursel < _ctls.size()) {
                    if (_ctls.get(_cursel).popController()) {
                        return true;
                    }
                }
                long curClick = System.currentTimeMillis();
                // Exit happens only when the second press comes more than 20 ms and less than 2000
                // ms after the one that showed the tooltip. Presses 500 ms apart exit; presses 10
                // ms or 3 s apart just show the tooltip again and reset the timer.
                if((curClick-currentTime>=2000 ||  curClick-currentTime<=20))
                {
                    ToastUtil.makeText(this, Lang.get("lang.sys.tooltip.exit"), 0, -1);
                    currentTime=curClick;
                    return true;
                }
                // The login flag is set to 0 and saved before the process is ended.
                UtilsField.setLogin(0);
                UtilsField.save();
                System.exit(0);
            }

        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onDestroy() {
        // The network receiver is unregistered before the superclass teardown; speech and the map
        // controller are released after it.
        NetStateChangeReceiver.unRegisterReceiver(this);
        super.onDestroy();
        SpeechRecognizer.destory();
        if (_mapctrl != null) {
            _mapctrl.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass is called only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One entry of the tab bar: the view group holding its icon and label, its config, its click
     * listener (real tabs only), its horizontal slot and its kind.
     */
    class TabItem {
        ImageView _img;
        RelativeLayout _lay;
        TextView _txt;
        TreeNode _cfg;
        TabClickListener _clk;
        int _idx;
        int _type; // 1:voice, otherwise 0
    }

    /**
     * Click listener for a real tab. The index is fixed at creation and is the tab's key in _tabs
     * and its position in _used and _ctls.
     */
    class TabClickListener implements View.OnClickListener {
        int _idx;

        public TabClickListener(int idx) {
            _idx = idx;
        }

        @Override
        public void onClick(View v) {
            MainActivity.this.setTabItem(_idx);
        }
    }

}

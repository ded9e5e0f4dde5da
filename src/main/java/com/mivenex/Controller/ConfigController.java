/*
 * Base page for config-driven screens: it loads a TreeNode description, builds a title bar and a
 * content container from it, asks ViewHelper to create the widgets, and then runs lifecycle and
 * polling hooks for the page. setConfig must run first, because it resolves _vcfg. findView reads
 * _vcfg to build _titleView and _layout. loadView reads both of those to size the areas and store
 * the widget id in _vid, which later calls such as initFormTitleView, checkLang and devQruery rely
 * on. While the page is visible, viewDidAppear and viewDidDisappear publish _trans and start or
 * stop a main-looper Handler that re-sends a device query chosen by _updst.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionModuleTips;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.View.TitleBarWidget;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

/**
 * Controllers sort by _title through compareTo, so pages with equal titles compare as equal.
 */
public class ConfigController extends RelativeLayout  implements Comparable 
{
    /**
     * Each constructor copies this static value into _skin, so setSkin only affects controllers
     * built after the call.
     */
    protected static String _loadskin = "";
    protected String _skin= "";
    protected String _lang = "";
    protected String _skincolor = "";
    protected String _title = "";
    protected String _cfgPath = "";
    /**
     * _cfg holds the node given to setConfig. _vcfg is either that same node or, when _cfg names a
     * "widget" path, the node loaded from that path. Most methods return early while _vcfg is
     * null.
     */
    protected TreeNode _cfg = null;
    protected TreeNode _vcfg = null;
    /**
     * The tree the widgets are built from. It is shared with the title view, CmdHelper actions and
     * module tips, and setConfig(String) replaces it with the app config when loading the file
     * fails.
     */
    protected TreeNode _widget = new TreeNode();
    protected MyApplication  _app;
    protected String _dtype = "";
    /**
     * Stays -1 until loadView stores the id returned by ViewHelper.create.
     */
    protected int _vid = -1;
    protected int _ori_vid;    //view 打开方控件
    protected int _slot = -1;
    public int _loaded = 0;
    protected long _loadsdt = 0;
    protected long _updsdt = 0;
    protected long _updtime = 0;

    protected TitleBarView _titleView;
    public ConfigActivity _activity;

    public  String _trans = "";     //配置创建view之前初始化变量用于_trans取值

    /**
     * Written by ListDeleteOnClickListener just before it runs its action, so it holds the index
     * of the last row clicked.
     */
    int _delrow;
    protected Context _context;
    protected View.OnClickListener _anilistener;
    /**
     * Bounds handed to ViewHelper.create. Afterwards loadView compares their height with the
     * content area to choose the layout height.
     */
    protected Rect _lrect = new Rect();

    TreeNode _title_cfg;
    protected RelativeLayout.LayoutParams    playout;

    /**
     * One-shot callback. onAnimationEnd calls it once and then drops it.
     */
    public void setAnimationEnd(View.OnClickListener listener) {
        _anilistener = listener;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        if (_anilistener != null) {
            // The listener receives a null view, so it must not use its argument.
            _anilistener.onClick(null);
            _anilistener = null;
        }
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not a ConfigController throws ClassCastException. Titles compare by
        // case-sensitive String order.
        ConfigController another1 = (ConfigController) another;

        return _title.compareTo(another1.getTitle());
    }

    /**
     * Returns true only when the configured skin color differs from the cached one. Example: cache
     * "" and config "blue" updates both ImageLoader and the cache and returns true, and the next
     * call returns false.
     */
    public boolean checkSkinColor() {
        String scfg = DataHelper.getcfg("config.setting.skincolor");
        String oskin = _skincolor;
        if (!oskin.equals(scfg))
        {
            _skincolor = scfg;
            ImageLoader.setSkinColor(scfg);
            return true;
        }
        return false;
    }

    /**
     * Base version never reports a skin change, and viewDidAppear ignores its result.
     */
    public boolean checkSkin() {
       return  false;
    }

    /**
     * The first call only records the current language. Later calls re-translate this view and
     * refill its data when the language has changed. The result is always false.
     */
    public boolean checkLang()
    {
        // Records the language on the first call, so an empty _lang does not trigger a needless
        // re-translation.
        if ( _lang.isEmpty()) _lang = Distribute.getLanguage();

        if ( !_lang.equals(Distribute.getLanguage()) )
        {
            _lang = Distribute.getLanguage();

            // Re-translates the widgets of this page's _vid using the "lang" node of the swap
            // tree.
            ViewHelper.changeLang(_vid, UtilsApp.gsSwap().node("lang"));
            // Re-translated fields show their labels; the page's data fills them again.
            refreshData(0, null);
        }

        return false;
    }

    public int getVid() { return _vid; }

    float mPosX, mPosY, mCurPosX, mCurPosY;

    /**
     * Rebuilds the page from scratch, since all children are removed first, and needs a non-null
     * _vcfg. It also sets _root, which setBackground(String) depends on.
     */
    protected void findView() {

        // The dimension is truncated to whole pixels before it is stored as a float.
        float    titleheight=(int)this.getResources().getDimension(R.dimen.fragment_title_head);

        removeAllViews();

        _root=this;

        // Title bar source: with no bglink, either a plain TitleBarView sized here or a
        // TitleBarWidget built from _vcfg. With a bglink, the linked app-config node decides the
        // same choice through its own "widget" entry.
        if ( _vcfg.get("titlebar.bglink").isEmpty() )
        {
            if ( _vcfg.get("titlebar.widget").isEmpty() )
            {
                _titleView = new TitleBarView(getContext());
                _titleView._iw = MainActivity._width;
                _titleView._it = 0;
                _titleView._il = 0;
                int height = (int)titleheight;
                // A negative titlebar.height hides the bar (height 0). A non-empty value goes
                // through DensityUtil.dip2px, and any result of 20 px or less falls back to the
                // default. An empty value keeps the default.
                if (_vcfg.getInt("titlebar.height") < 0) height = 0;
                else if (!_vcfg.get("titlebar.height").isEmpty() ) {
                    height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
                    if (height <= 20) height = (int)titleheight;
                }

                // In full-screen mode the total title height adds ConfigActivity._sttop on top of
                // the bar height. Otherwise it equals the bar height, because _it is 0.
                if (ScreenUtil.showFullScreen()) {
                    _titleView._it = 0;
                    _titleView._ih = height;
                    _titleView._title_height = ConfigActivity._sttop + _titleView._ih;
                } else {
                    _titleView._it = 0;
                    _titleView._ih = height;
                    _titleView._title_height = _titleView._it + _titleView._ih;
                }

            }
            else _titleView = new TitleBarWidget(getContext(),_vcfg);
        }
        else
        {
            // The linked title node is read from the app config, not from _widget.
            _title_cfg = UtilsApp.gsAppCfg().node(_vcfg.get("titlebar.bglink"));

            if (_title_cfg.get("widget").isEmpty()) {
                _titleView = new TitleBarView(getContext());

                {
                    int height = (int)titleheight;
                    if (_vcfg.getInt("titlebar.height") < 0) height = 0;
                    else if ( !_vcfg.get("titlebar.height").isEmpty() ) {
                        height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
                        if (height <= 20) height = (int)titleheight;
                    }

                    if (ScreenUtil.showFullScreen()) {
                        _titleView._it = 0;
                        _titleView._ih = height;
                        _titleView._title_height = ConfigActivity._sttop + _titleView._ih;
                    } else {
                        _titleView._it = 0;
                        _titleView._ih = height;
                        _titleView._title_height = _titleView._it + _titleView._ih;
                    }
                }
            }
            else {
                _titleView = new TitleBarWidget(getContext(),_title_cfg);
                titleheight = _titleView._title_height;
            }
        }

        // The content container is added before the title view, so the title bar is drawn over the
        // content where they overlap.
        _layout = new MyRelativeLayout(getContext());

        addView(_layout);

        // With titlebar.hide set to "1" the title view stays out of the hierarchy, but it is still
        // created, so later methods can use _titleView.
        if ( !_vcfg.get("titlebar.hide").equals("1") )  addView(_titleView);

        _titleView._widget = _widget;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity._screen_height;
        // The same params object is applied to both this view and _layout. loadView and
        // onResizeView later give _layout its own params.
        setLayoutParams(params);
        _layout.setLayoutParams(params);

        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Recomputes the content area from ConfigActivity.appheight(), with bottom reserved below. It
     * reads _titleView before the _vcfg check, so findView must already have run.
     */
    protected void onResizeView(int  bottom) {
        int  width = ConfigActivity._width;
        int  titleheight = (int)_titleView._title_height;

        if ( _vcfg==null ) return ;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.screenheight();
        setLayoutParams(params);

        playout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Three modes: fullstate starts at the top, full starts below _sttop, and otherwise the
        // area starts below the title height. Example: appheight 1920, title 144 and bottom 0 give
        // a content height of 1776.
        if ( _vcfg.get("fullstate").equals("1") ) {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = 0;
            playout.height = ConfigActivity.appheight() - bottom;
        } else if ( _vcfg.get("full").equals("1")  ) {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = ConfigActivity._sttop;
            playout.height = ConfigActivity.appheight() - ConfigActivity._sttop - bottom;
        } else {
            playout.leftMargin = 0;
            playout.topMargin = titleheight;
            playout.width = ConfigActivity._width;
            playout.height = ConfigActivity.appheight() - titleheight - bottom;
        }

        // The logical area size goes into _layout's fields, while the layout's own height is then
        // set to the whole screen height.
        _layout._ih = playout.height;
        _layout._iw = width;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");

        playout.height = MainActivity.screenheight();
        _layout.setLayoutParams(playout);
    }

    /**
     * Returns -1 when no view config is set and 0 otherwise. It needs findView to have built
     * _titleView and _layout.
     */
    protected int loadView(int  bottom) {
        int  width = ConfigActivity._width;
        int  height, titleheight = (int)_titleView._title_height;
        Rect trect = new Rect();

        if ( _vcfg==null ) return -1;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.screenheight();

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.leftMargin = 0;
        params1.topMargin = 0;
        params1.width = ConfigActivity._width;
        params1.height = (int)_titleView._title_height;
        // The title view spans the full width and the full title height, including the _sttop part
        // in full-screen mode.
        _titleView.setLayoutParams(params1);

        playout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same three modes as onResizeView, but based on ConfigActivity._screen_height.
        if ( _vcfg.get("fullstate").equals("1") ) {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = 0;
            playout.height = ConfigActivity._screen_height - bottom;
        } else if ( _vcfg.get("full").equals("1")  ) {
            playout.leftMargin = 0;
            playout.width = ConfigActivity._width;
            playout.topMargin = ConfigActivity._sttop;
            playout.height = ConfigActivity._screen_height - ConfigActivity._sttop - bottom;
        } else {
            playout.leftMargin = 0;
            playout.topMargin = titleheight;
            playout.width = ConfigActivity._width;
            playout.height = ConfigActivity._screen_height - titleheight - bottom;
        }

        trect.left = 0;
        trect.top = 0;
        trect.right = ConfigActivity._width;
        // The rect passed to initView covers only the bar height _ih, not the full _title_height.
        trect.bottom = _titleView._ih;
        _titleView.initView(trect);

        _layout._ih = playout.height;
        _layout._iw = width;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        _layout._title_height = params1.height;

        // A pushed rect with positive width overrides the computed size. Example: a 1080x1800 rect
        // with bottom 0 and title 144 gives 1080x1656, whatever the full mode.
        Rect rect = MainActivity._mainAct.pushRect();
        if (rect.width() > 0) {
            width = playout.width = rect.width();
            height = playout.height = rect.height()-bottom - titleheight;
            _layout._iw = width;
            _layout._ih = height;
        }

        _lrect.set(0, 0, _layout._iw, _layout._ih);

        // The widgets are built inside _layout within _lrect. The title view gets the resulting id
        // before setConfig, and the translation is applied right after creation.
        _vid = ViewHelper.create(_widget,_vcfg,_layout,_lrect);
        _titleView._vid = _vid;
        _titleView.setConfig(this,_vcfg);

        ViewHelper.setTrans(_vid,_trans);

        {
            // If the content fits, the layout takes the screen height. Otherwise its height is the
            // content height plus half the screen width, e.g. 2400 + 1080/2 = 2940.
            if ( _lrect.height() <= playout.height )
            {
                playout.height = ConfigActivity._screen_height;
                _layout.setLayoutParams(playout);
            }
            else {
                params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.leftMargin = playout.leftMargin;
                params1.topMargin = playout.topMargin;
                params1.width = ConfigActivity._width;
                params1.height = _lrect.height() + params1.width / 2;
                _layout.setLayoutParams(params1);
            }
        }

        return 0;
    }

    /**
     * Must run after loadView, because the lookup uses _vid.
     */
    protected void initFormTitleView() {

        IViewCreator vc = ViewHelper.getCreator(_vid, "webview");

        if (vc != null) {
            _iwebview = (WebView) vc.getView();
        }

        // The default back handler is installed only when the config does not define its own
        // titlebar.left.action.
        if ( !_vcfg.has("titlebar.left.action") ) {
            _titleView.setBtnLeftOnclickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Back order: WebView history first, then popController, then a controller
                    // pop. For the listed login and lock titles the pop targets this controller
                    // explicitly.
                    if (_iwebview!=null && _iwebview.canGoBack() ) {
                        _iwebview.goBack();
                        return ;
                    }

                    if ( !popController() ) {
                        String title = ConfigController.this.getTitle();
                        if ( title.equals("LoginController") || title.equals("RegisgerController") || title.equals("ResetPaswdController") || title.equals("DrawLock") ||
                                title.equals("NumberLock") || title.equals("UnLockController") || title.equals("UnLockNumberController") )
                            ControllerHelper.popControler(ConfigController.this,true);
                        else
                            ControllerHelper.popControler(true);
                    }
                }
            });
        }
    }

    RelativeLayout touchLayout;

    WebView _iwebview;
    protected MyRelativeLayout _layout;
    protected RelativeLayout _root;

    protected static final float FLIP_DISTANCE = 50;
    GestureDetector mDetector;

    public ConfigController(Context context) {

        super(context);

        _context = context;

        // Each constructor snapshots the current static skin name.
        _skin = this._loadskin;
    }

    public ConfigController(Context context, AttributeSet attrs) {

        super(context, attrs);

        _context = context;

        _skin = this._loadskin;
    }

    public ConfigController(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        _context = context;

        _skin = this._loadskin;
    }

    public  void onCreate(Bundle savedInstanceState) {}

    public  static void setSkin(String skin) { _loadskin = skin; }

    /**
     * A "background" entry in _vcfg wins over the app-wide widget.root.<name> entry. Within either
     * one, a non-empty image wins over a color, and with neither nothing changes.
     */
    protected void setBackground(String name) {
        TreeNode cfg = null;
        String   item="";

        if ( _vcfg==null ) return ;
        if ( _vcfg.has("background") ) {
            item = _vcfg.get("background.image");
            if (item != null && !item.isEmpty()) {

                // Clears any background resource before the drawable is applied.
                _root.setBackgroundResource(0);
                _root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), item, false));
            }
            else if ( !_vcfg.get("background.color").isEmpty() )
            {
                item = _vcfg.get("background.color");
                _root.setBackgroundColor(DensityUtil.getArgb(item));
            }
        }
        else if (UtilsApp.gsAppCfg().has("widget.root." + name)) {
            cfg = UtilsApp.gsAppCfg().node("widget.root." + name);
            item = cfg.get("background.image");
            if (item!=null && !item.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), item, false));
            }
            else if ( !cfg.get("background.color").isEmpty() )
            {
                item = cfg.get("background.color");
                _root.setBackgroundColor(DensityUtil.getArgb(item));
            }
        }
    }

    /**
     * Static form of the same rules, applied to any view, for callers without a controller
     * instance.
     */
    public static void setBackground(TreeNode vcfg,View root, String prefix ) {
        TreeNode cfg = null;
        String   xitem = "";

        if ( vcfg==null ) return ;
        if ( vcfg.has("background") ) {
            xitem = vcfg.get("background.image");
            if (xitem != null && !xitem.isEmpty()) {

                root.setBackgroundResource(0);
                root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), xitem, false));
            }
            else if ( !vcfg.get("background.color").isEmpty() )
            {
                xitem = vcfg.get("background.color");
                root.setBackgroundColor(DensityUtil.getArgb(xitem));
            }
        }
        else if (UtilsApp.gsAppCfg().has("widget.root." + prefix)) {
            cfg = UtilsApp.gsAppCfg().node("widget.root." + prefix);
            xitem = cfg.get("background.image");
            if (xitem!=null && !xitem.isEmpty()) {
                root.setBackgroundResource(0);
                root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), xitem, false));
            }
            else if ( !cfg.get("background.color").isEmpty() )
            {
                xitem = cfg.get("background.color");
                root.setBackgroundColor(DensityUtil.getArgb(xitem));
            }
        }
    }

    public String getTitle() { return _title; }

    public void setTitle(String title) { _title=title; }

    public void setTrans(String trans) { _trans = trans; }

    public String getTrans() { return _trans; }

    /**
     * A path with no "." returns false, but _cfgPath has already been overwritten. If the file
     * fails to load, the node is taken from the whole app config.
     */
    public boolean setConfig(String path) {
        _cfgPath = path;
        if ( !path.contains(".")) return false;
        if ( !UtilsApp.loadFileWidget(_widget,path) ) _widget = UtilsApp.gsAppCfg();

        setConfig(_cfg=_widget.node(path));
        return true;
    }

    /**
     * When "widget" is set, a load failure returns false and leaves _vcfg at its old value, while
     * _cfg and _cfgPath are already updated.
     */
    public boolean setConfig(TreeNode cfg) {
        _cfg = cfg;
        if (!cfg.get("widget").isEmpty()) {
            _cfgPath = _cfg.get("widget");
            if (!UtilsApp.loadFileWidget(_widget, _cfgPath)) return false;
            _vcfg = _widget.node(_cfgPath);
        }
        else _vcfg=_cfg;

        return true;
    }

    /**
     * Returns null instead of an empty node when the path is absent.
     */
    public TreeNode getAction(String path) { return _widget.has(path)?_widget.node(path):null; }

    public void init() {}

    public void onPause()  {
    }

    public void onDestroy()  {
    }

    public void onResize(){}

    public void onResume()  {
        UtilsField.checkDefaultTid();
    }

    public void viewDidLoad()  {
    }

    public void viewDidUnload()  {
    }

    /**
     * A non-zero _updst starts polling and also sends one query at once. The refresh steps then
     * run, and the page's widget tree is registered for _vid before the module tips.
     */
    public void viewDidAppear()  {

        if ( _updst!=0 ) {
            startDevQuery();

            devQruery();
        }

        checkSkin();
        checkLang();
        UtilsField.checkDefaultTid();

        // _trans is published as the current translation only while this page is visible.
        // viewDidDisappear clears it.
        if ( !_trans.isEmpty() ) UtilsApp.gsTrans().set("cur_trans",_trans);

        ControllerHelper.setWidget(_vid,_widget);

        moduleTips();
    }

    public void viewDidDisappear()  {
        // Polling is stopped only if a handler exists.
        if ( _hp2!=null ) {
            stopDevQuery();
        }

        if ( !_trans.isEmpty() ) UtilsApp.gsTrans().set("cur_trans","");
    }

    public boolean keyBackClicked()  {
        return true;
    }

    public void onSaveInstanceState(Bundle outState)  {

    }

    public void onTrigger(TreeNode cfg)  {
        ViewHelper.sendTrigger(_vid, cfg);
    }

    public void setOriVid( int vid )  {
        _ori_vid = vid;
    }

    /**
     * Ensures the module tips run at most once for each controller instance.
     */
    private boolean showtips = false;
    public  void moduleTips() {
        if ( _vcfg==null ) return;

        // Tips run only when mod_tips is exactly "1".
        if ( !showtips && _vcfg.get("mod_tips").equals("1") ) {
            showtips = true;

            new ActionModuleTips().execute(_widget, _vcfg, UtilsApp.gsTrans(), 0, _vid);
        }
    }

    public void onNotify(TreeNode cfg, TreeNode msg)  {}

    public void refreshData(int vid,TreeNode cfg){}

    class ListDeleteOnClickListener implements OnClickListener {
        public int _idx;
        protected int _vid;
        protected TreeNode _node;
        protected String   _trans;

        public void onClick(View v) {
// 这里处理按钮的响应事件
            _delrow = _idx;
            CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
        }

        ListDeleteOnClickListener(int vid,int idx,TreeNode cfgx,String trans) {
            _idx  = idx;
            _vid  = vid;
            _node = cfgx;
            _trans = trans;
        }
    }

    public int   _updst=0;
    /**
     * Each save runs when its UtilsVar flag is exactly "1".
     */
    public void checkSync( int updst )  {
        if ( UtilsVar.getString("save_usrinf").equals("1") )   SendAction.saveUsrInfo();

        if ( UtilsVar.getString("save_appcfg").equals("1") )   SendAction.saveAppCfg();

        if ( UtilsVar.getString("save_devinf").equals("1") )   SendAction.saveDevInfo();
    }

    /**
     * Sets the query mode and sends one query immediately. It does not start periodic polling.
     */
    public void setDevQuery(int updst )  {
        _updst = updst;
        devQruery();
    }

    /**
     * Both stay null while no polling is active. stopDevQuery resets them, so postCheck can start
     * polling again.
     */
    Handler _hp2 = null;
    Runnable _hpr = null;
    long   ttm = 0;

    /**
     * The first run is 5000 ms after the call. Each run reschedules itself before querying, so
     * polling continues even when the query is skipped. _activity must be set by the time it
     * fires.
     */
    public void postCheck () {
        if ( _hp2==null )
        {
            _hp2 = new Handler(Looper.getMainLooper());
            _hpr = new Runnable(){

                @Override
                public void run() {
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int delay = 8000;

                            if ( _vcfg!=null ) {
                                try {
                                    // qry_delay gives the period in ms. A parse failure or a 0
                                    // falls back to 8000, e.g. "3000" polls every 3 s.
                                    delay = _vcfg.getInt("qry_delay");
                                } catch (Exception e) {
                                    delay = 8000;
                                }
                            }

                            if ( delay==0 ) delay = 8000;

                            _hp2.postDelayed(_hpr, delay);
                            // A query is sent only when logged in and not in the background.
                            if ( UtilsField.login()>0 && !UtilsField.background() ) devQruery();
                        }
                    });
                }
            };

            _hp2.postDelayed(_hpr, 5000);
        }
    }

    /**
     * Does nothing without a uid. Modes: 1 queries status, 2 the map, and 3 lights for this page's
     * _vid. Any other mode sends no query, but the app-save check below still runs.
     */
    public synchronized void  devQruery() {
        if ( UtilsField.uid().isEmpty() ) return ;

        if ( _updst==1 ) SendAction.queryDevSt();
        else if ( _updst==2 ) SendAction.queryDevMap();
        else if ( _updst==3 )
        {
            SendAction.queryDevLight(_vid);
        }

        if (UtilsVar.appSave().equals("1"))    SendAction.saveAppCfg();
    }

    public synchronized void startDevQuery ()  {

        postCheck();
    }

    /**
     * Removes the pending run and drops the handler, so a later startDevQuery creates a fresh one.
     */
    public synchronized void stopDevQuery()  {
        if ( _hp2!=null && _hpr!=null ) {
            _hp2.removeCallbacks(_hpr);
            _hp2  = null;
            _hpr  = null;
        }
    }

    /**
     * Returns true only when the WebView consumed the back step.
     */
    public  boolean popController () {

        if ( _iwebview!=null && _iwebview.canGoBack() ) {
            _iwebview.goBack();
            return true;
        }

        return false;
    }

    /** 设置左右滑动返回事件**/
    public void setTouchBack(View v,  final boolean flag) {
        // A right swipe pops this controller when the finger lifts within 200 ms of touching down.
        // From within 30 px of the left edge it needs more than a sixth of the width, and
        // elsewhere more than width/3.5, e.g. 180 px or about 309 px at 1080 wide.
        if (v==null) return;
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                switch(e.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mPosX = e.getX();
                        mPosY = e.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        // The touch start time is kept in a field shared by every view given this
                        // listener.
                        ttm = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurPosX = e.getX();
                        mCurPosY = e.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        long ts = System.currentTimeMillis() - ttm;
                        if (ts < 200) {
                            // 判断手势滑动距离
                            if (mCurPosX - mPosX > 0) {

                                if (mPosX < 30 && (Math.abs(mCurPosX - mPosX) > ConfigActivity._width / 6)) {
                                    ControllerHelper.unregNotify(ConfigController.this);
                                    ControllerHelper.popControler(ConfigController.this,true);
                                }
                                else
                                    if (Math.abs(mCurPosX - mPosX) > ConfigActivity._width / 3.5) {
                                    ControllerHelper.unregNotify(ConfigController.this);
                                    ControllerHelper.popControler(ConfigController.this,true);
                                }
                            }
                        }
                        break;
                }
                // Returning flag consumes all touch events when it is true, so the view's own
                // click handling is blocked.
                return flag;
            }
        });
    }

    /**
     * The pressed image shows for down, button press, hover enter and move events, and the normal
     * image for all others. Returning false leaves the normal click handling in place.
     */
    public static void setButtonBg(final Button btn, final String imgnor, final String imgsel) {
        btn.setBackground(ImageLoader.getDrawable(btn.getContext(),imgnor));
        btn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction()==MotionEvent.ACTION_DOWN ||
                        e.getAction()==MotionEvent.ACTION_BUTTON_PRESS||
                        e.getAction()==MotionEvent.ACTION_HOVER_ENTER ||
                        e.getAction()==MotionEvent.ACTION_MOVE){
                    btn.setBackground(ImageLoader.getDrawable(btn.getContext(),imgsel));
                }else{
                    btn.setBackground(ImageLoader.getDrawable(btn.getContext(),imgnor));
                }
                return false;
            }
        });
    }

    /**
     * The base version finds nothing and always returns null.
     */
    public View findViewByid(int viewId) { return null;}

    /**
     * Uses the runtime class, so each subclass reports its own name.
     */
    public String getName() { return this.getClass().getSimpleName(); }
}

/*
 * Runs a screen where the user draws an unlock pattern, in one of three modes: check the stored
 * pattern, set a new one, or reset it. viewDidLoad chooses a config node, either from a one-time
 * "drawlock.mode" swap value or from the current _cfg. It then builds the views and picks the set
 * or check layout, which fixes _mode. Each drawn pattern reaches the `pattern` listener, which
 * advances a small step machine kept in _step, _pwd, _npwd and _retury. A successful check or
 * reset marks the user logged in and shows the main screen; a successful set saves the pattern and
 * leaves this screen.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternUtils;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.List;

public class UnLockController extends ConfigController {
	// Config
	
	public static final String MODE = "mode";
	public static final String MODE_CHK = "chk";
	public static final String MODE_SET = "set";
	public static final String MODE_RESET = "reset";
	
	/**
	 * Inflated layout that holds every child view below; findView adds it to this controller.
	 */
	private View _baseView;
	
	private ImageView _topimg;
	private Button _login;
	private TextView _ver;
	private RelativeLayout _root;
	private Context _context;

	// 手势密码配置
	private LockPatternUtils _lutil = new LockPatternUtils();
	private LockPatternView _lock;
	/**
	 * Selects the branch taken in onPatternDetected; viewDidLoad assigns it after the layout is
	 * chosen.
	 */
	private int _mode;
	/**
	 * Progress within a multi-draw flow. In set mode 0 is the first draw and 1 the confirmation;
	 * in reset mode 0 verifies the old pattern, 1 takes the new one and 2 confirms it.
	 */
	private int _step = 0;
	/**
	 * Counts wrong patterns in check mode; at 5 the stored pattern is cleared.
	 */
	private int _retury = 0;
	/**
	 * First drawing of a new pattern, kept until the confirmation draw is compared against it.
	 */
	private String _pwd;
	private String _npwd; 

	
	public UnLockController(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
	public String getName()	{
		return getClass().getSimpleName();
	}

	//查找控件
	 @Override
	 protected void findView()  {
		 // Inflating with a null parent drops the layout root's own layout params, so explicit
		 // params are built below before addView.
		 _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_login_pattern,null);
		 _titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		 _lock = (LockPatternView) _baseView.findViewById(R.id.lpv_lock);
		 _ver = (TextView) _baseView.findViewById(R.id.ver);
		 _login = (Button) _baseView.findViewById(R.id.login);
		 _topimg = (ImageView) _baseView.findViewById(R.id.plogin_top_img);
		 _root = (RelativeLayout) _baseView.findViewById(R.id.lroot);
		 
		 _login.setText(Lang.get("lang.usr.info.change"));
		 _lock.setOnPatternListener(pattern);
		 
		 
		 // Reads _vcfg, so viewDidLoad must assign it before calling findView. With an empty image
		 // name the top image keeps its layout defaults.
		 String tip = _vcfg.get("top.image");
		 float width = _vcfg.getFloat("top.width");
		 float rate = _vcfg.getFloat("top.rate");
		 if (!tip.isEmpty()) {
			 _topimg.setImageBitmap(ImageLoader.getBitmap(getContext(),tip));
			 _topimg.setVisibility(View.VISIBLE);
			 
			 RelativeLayout.LayoutParams centerLayoutParams = (RelativeLayout.LayoutParams) _topimg.getLayoutParams();
			 // Sizes the image as a fraction of the screen width and centres it. For example,
			 // _width 1080, width 0.5 and rate 0.4 give 540 x 216 with a left margin of (1080 -
			 // 540) / 2 = 270.
			 centerLayoutParams.width =  (int)(ConfigActivity._width * width);
			 centerLayoutParams.height = (int)(centerLayoutParams.width * rate);
			 centerLayoutParams.leftMargin = (ConfigActivity._width - centerLayoutParams.width) / 2;
			 _topimg.setLayoutParams(centerLayoutParams);
		 }
		
		 RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 param.leftMargin = 0;
		 param.topMargin = 0;
		 param.width = ConfigActivity._width;
		 param.height = ConfigActivity.appheight();
		 this.addView(_baseView,param);
		 
		 _ver.setText("V"+Distribute.getAppVersion());
		 setClickable(true);
	  }
	 
	 /**
	  * Needs _titleView, so it runs only after findView.
	  */
	 private void initTitleView() {
		Rect rc = new Rect();
		// Height starts at the dimension resource. A configured dp height can only enlarge it: 60
		// dp at density 3 gives 180 px, which replaces 144 px but not 200 px.
		int h = (int) (getResources().getDimension(R.dimen.main_title_bar_height));
		if (_cfg.has("titlebar.layout.height")) {
			int nh = DensityUtil.dip2px(getContext(), _cfg.getInt("titlebar.layout.height"));
			if (nh > h) h = nh;  
		}
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// In full-screen mode the bar also covers the status bar area (_sttop). The rect passed to
		// initView stays h tall either way.
		if (ScreenUtil.showFullScreen()) {
			param.leftMargin = 0;
			param.topMargin = 0;
			param.width = ConfigActivity._width;
			param.height = ConfigActivity._sttop + h;
		} else {
			param.leftMargin = 0;
			param.topMargin = 0;
			param.width = ConfigActivity._width;
			param.height = h;
		}
		_titleView.setLayoutParams(param);
		rc.left = 0;
		rc.top = 0;
		rc.right = ConfigActivity._width;
		rc.bottom = h;
		_titleView.initView(rc);
		_titleView.setCommonTitle(View.GONE, View.VISIBLE,
				View.GONE, View.GONE);
	 }

    /**
     * Check layout; the login button switches to the password login screen as an alternative to
     * drawing.
     */
    protected void loadCheckView() {
        _titleView.setCommonTitle(
                View.GONE, View.VISIBLE,
                View.GONE, View.GONE);
        _titleView.setTitleText(Lang.get("lang.usr.pattern.title_pattern_check"));
        _login.setOnClickListener(login);
        _ver.setText("V"+Distribute.getAppVersion());
    }

    /**
     * Set and reset layout; the login button and version are hidden, and the left title button
     * pops this controller without saving anything.
     */
    protected void loadSetView() {
        _login.setVisibility(View.GONE);
        _ver.setVisibility(View.GONE);
        _titleView.setCommonTitle(
                View.VISIBLE, View.VISIBLE,
                View.GONE, View.GONE);
        _titleView.setTitleText(Lang.get("lang.usr.pattern.title_pattern_set"));
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {

            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
    }
	 
	 /**
	  * The screen's own "background" config wins. Otherwise the app-wide "widget.root.login" node
	  * supplies the image. The resource is cleared before the drawable is set, and an empty image
	  * name leaves the background unchanged.
	  */
	 public void initView() {
		 _titleView.setConfig(this, _vcfg);
		 if (_vcfg.has("background")) {
			String value = _vcfg.get("background.image");
			if (!value.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), value));
			}
		 } else if (UtilsApp.gsAppCfg().has("widget.root.login")) {
			String value = UtilsApp.gsAppCfg().node("widget.root.login").get("background.image");
			if (!value.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), value));
			}
		 }
	}
	 
    @Override
    public void viewDidLoad() {
        // Defaults to check mode; it changes only if the chosen config says "set" or "reset".
        _mode = 1;
        int mode;
        // _mode: 0 设置手势密码 1 校验 2 重置
        if (UtilsApp.gsSwap().get("drawlock.mode").equals("set")) {
            UtilsApp.gsSwap().set("drawlock.mode","");
            _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockset");
            _vcfg = _cfg;
        } else if (UtilsApp.gsSwap().get("drawlock.mode").equals("check")) {
            UtilsApp.gsSwap().set("drawlock.mode","");
            _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
            _vcfg = _cfg;
        } else if (UtilsApp.gsSwap().get("drawlock.mode").equals("reset")) {
            UtilsApp.gsSwap().set("drawlock.mode","");
            _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockreset");
            _vcfg = _cfg;
        } else  {
            // With no request, the current _cfg is kept only if its mode is "set"; any other mode,
            // or a null _cfg, is replaced by the check node.
            if (_cfg != null) {
                mode = UtilsField.getMode(_cfg).equals("set") ? 1 : 0;
                if (mode == 0) {
                    _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
                    _vcfg = _cfg;
                }
            } else {
                _cfg = UtilsApp.gsAppCfg().node("widget.model.drawlockcheck");
                _vcfg = _cfg;
            }
        }
        // findView reads the _vcfg chosen above, and initTitleView then sizes the title bar that
        // findView found.
        findView();
	    initTitleView();
	    if (_cfg != null) {
	        // Maps "set" to _mode 0 and "reset" to _mode 2. Both use the set layout; every other
	        // mode keeps the check layout and _mode 1.
	        mode = UtilsField.getMode(_cfg).equals("set") ? 1 : 0;
	        if (mode == 1) {
	            loadSetView();
	            _mode = 0;
	        } else if (UtilsField.getMode(_cfg).equals("reset")) {
	            loadSetView();
	            _mode = 2;
	        } else {
                loadCheckView();
	        }
        }
        else {
            loadCheckView();
        }
	    UtilsDialog.hideWaiting();
	    initView();
	    
	    loadTitleLabel();
	    // 延迟检查权限
	    _hp.postDelayed(new Runnable() {
            public void run() {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.checkPermission();
                    }
                });
                
            }
        }, 2000);            
    }

    /**
     * Bound to the main looper, so posted tasks run on the UI thread. As a field initializer it is
     * ready before viewDidLoad runs.
     */
    Handler _hp = new Handler(Looper.getMainLooper());
	void loadTitleLabel() {
		
	}
	
	@Override
	public void viewDidAppear() {
		
	}
	
	@Override
	public void viewDidUnload() {
	}
	
	
    /********************************************************************** 手势密码 **********************************************************************/
    private OnClickListener login = new OnClickListener() {

        // Opens the password login screen, bypassing the pattern.
        public void onClick(View v) {
            ControllerHelper.showLogin("LoginController");
        }
        
    };
    
    LockPatternView.OnPatternListener pattern = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            
        }

        public void onPatternCleared() {
            
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            
            
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // Rejects a pattern whose string form is shorter than 4 characters. The drawing is not
            // cleared and _step is left unchanged, so the same step is retried.
            if (LockPatternUtils.patternToString(pattern).length() < 4) {
                ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.set_step_less"), Toast.LENGTH_SHORT, -1);
                return;
            }
            String s = "";
            if (_mode == 1) {
                // A result of 0 is treated as a match, 1 as a wrong pattern, and any other value
                // as an error that only clears the drawing.
                int rc = _lutil.checkPattern(pattern);
                if (rc == 0) {
                    _lock.clearPattern();
                    // Persists the logged-in flag before switching to the main screen.
                    UtilsField.setLogin(1);
                    UtilsField.save();
                    ConfigActivity.topActivity().showMain();
                } else if (rc == 1) {
                    _lock.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    _retury++;
                    // The fifth wrong attempt clears the stored pattern and forces password login.
                    // Earlier failures report the attempts left; after 2 failures the toast shows
                    // 5 - 2 = 3.
                    if (_retury >= 5) {
                        // 清除手势密码
                        UtilsField.setPattern("");
                        ControllerHelper.showLogin("LoginController");
                    } else {
                        s = String.format(Lang.get("lang.usr.pattern.retry"), 5 - _retury);
                        ToastUtil.makeText(_context, s, Toast.LENGTH_SHORT, -1);
                    }
                } else {
                    _lock.clearPattern();
                    ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.error"), Toast.LENGTH_SHORT, -1);
                }
            } else if (_mode == 2) {
                // Reset first requires the current pattern. A match only advances to step 1, with
                // no clearing or title change; a mismatch stays at step 0.
                if (_step == 0) {
                    int rc = _lutil.checkPattern(pattern);
                    if (rc == 0) {
                        _step = 1;
                    } else {
                        _lock.clearPattern();
                        ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.error"), Toast.LENGTH_SHORT, -1);
                    }
                } else if (_step == 1) {
                    // Stores the new pattern and asks the user to draw it again for confirmation.
                    _pwd = LockPatternUtils.patternToString(pattern);
                    _titleView.setTitleText(Lang.get("lang.usr.pattern.set_step3_title"));
                    ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.title_pattern_times"), Toast.LENGTH_SHORT, -1);
                    _lock.clearPattern();
                    _step = 2;
                } else {
                    _npwd = LockPatternUtils.patternToString(pattern);
                    // The two drawings must give identical strings. On success the pattern is
                    // saved and the user enters the main screen as logged in.
                    if (_pwd.compareTo(_npwd) == 0) {
                        ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.title_register_success"), Toast.LENGTH_SHORT, -1);
                        _lutil.saveLockPattern(_pwd);
                        _lock.clearPattern();
                        UtilsField.setLogin(1);
                        ConfigActivity.topActivity().showMain();
                    } else {
                        _titleView.setTitleText(Lang.get("lang.usr.pattern.title_pattern_notfit"));
                        ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.title_pattern_notfit"), Toast.LENGTH_SHORT, -1);
                        _lock.clearPattern();
                        // A mismatch restarts from step 0, which in reset mode means verifying the
                        // old pattern again.
                        _step = 0;
                    }
                }
            } else {
                // Set mode: step 0 records the first drawing and any other step compares the
                // confirmation against it.
                if (_step == 0) {
                    _pwd = LockPatternUtils.patternToString(pattern);
                    _titleView.setTitleText(Lang.get("lang.usr.pattern.set_step3_title"));
                    ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.title_pattern_times"), Toast.LENGTH_SHORT, -1);
                    _lock.clearPattern();
                    _step = 1;
                } else {
                    _npwd = LockPatternUtils.patternToString(pattern);
                    if (_pwd.compareTo(_npwd) == 0) {
                        ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.title_register_success"), Toast.LENGTH_SHORT, -1);
                        _lutil.saveLockPattern(_pwd);
                        _lock.clearPattern();
                        // Turns the pattern lock on and touch ID off, persists the config, then
                        // returns to the previous screen instead of showing main.
                        UtilsField.config().set("touchid", "0");
                        UtilsField.config().set("drawpwd", "1");
                        UtilsField.saveConfig();
                        ControllerHelper.popControler(true);
                    } else {
                        _titleView.setTitleText(Lang.get("lang.usr.pattern.title_pattern_notfit"));
                        ToastUtil.makeText(_context, Lang.get("lang.usr.pattern.title_pattern_notfit"), Toast.LENGTH_SHORT, -1);
                        _lock.clearPattern();
                        // A mismatch discards _pwd's role, and the next draw becomes a new first
                        // drawing.
                        _step = 0;
                    }
                }
            }
        }
    };
    
    
}

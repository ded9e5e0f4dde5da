/*
 * Shows a modal loading dialog on the top activity. When the app config defines a layout for the
 * current load step, it also animates step images inside that dialog. showWaiting builds the
 * dialog through createLoadingDialog and starts a one-second Timer. Each tick closes the dialog
 * once the timeout has passed, then calls checkStatus, which blinks the current step image and
 * moves on to the configured next step. addText switches the step from outside, under the lock
 * shared with the timer thread, and hideWaiting dismisses the dialog and stops the timer.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UtilsLoding {
    /**
     * Sets which picture the current step shows on the next tick: true shows "image.selected",
     * false shows "image.normal".
     */
    private boolean _flag;
    private String _state = "";
    /**
     * Counts the blink cycles left before checkStatus moves to the step's "next".
     */
    private int _loop;
    /**
     * Guards _state, _flag and _loop between the timer thread (checkStatus) and addText.
     */
    private Lock _lock = new ReentrantLock();
    private ImageView _img;
    private ImageView _bgimg;
    private RelativeLayout _root;
    private MyRelativeLayout _layout;
    private TextView _tiptext;
    private View _v;
    /**
     * At 0, showWaiting may build a dialog. createLoadingDialog and initFlag set it to 1 and
     * initLoadView to 2. hideWaiting and initTip reset it to 0.
     */
    private int _tini = 0;
    private String _tips = "";
    Activity _act;
    private Dialog dlg;
    private TreeNode _bgcfg;
    private TreeNode _cfg;
    private Timer _timer;
    /**
     * Holds the auto-close timeout in milliseconds, where 0 means none; showtm is when the dialog
     * was shown.
     */
    private int autoclose = 0;
    private long showtm = 0;
    /**
     * Both maps are keyed by an item's "state" value and filled by initCustLoad.
     */
    private Map<String, ImageView> _imgs = new TreeMap<>();
    private Map<String, TreeNode> _cfgs = new TreeMap<>();

    public UtilsLoding(Activity act)
    {
        _act = act;
    }

    /**
     * The task runs on the Timer's own thread, first after one second and then every second, so
     * hideWaiting and checkStatus are also reached from that thread.
     */
    public void check()
    {
        _timer = new Timer();
        _timer.schedule(new TimerTask()
        {
            public void run()
            {
                // With autoclose 30000, the first tick more than 30 s after showtm closes the
                // dialog.
                if (autoclose > 0) {
                    if (System.currentTimeMillis() - showtm > autoclose)
                        hideWaiting();	//超时自动关闭
                }
                checkStatus();
            }
        }, 1000, 1000);
    }

    public synchronized void showWaiting()
    {
        try {
            // A value of 0 falls back to Server.getTimeout(). Values below 100 count as seconds,
            // so 30 becomes 30000 ms, while 5000 stays as milliseconds.
            autoclose = UtilsApp.gsAppCfg().getInt("application.sys.loadingtimeout");
            if (autoclose == 0) autoclose = Server.getTimeout(); else
            if (autoclose < 100) autoclose = autoclose * 1000;

            _act = ConfigActivity.topActivity();
            // While a dialog is marked as shown, a call only refreshes the timeout and _act.
            if (_tini == 0) {
                _tini = 1;
                try {
                    // This sets _tini back to 0, and createLoadingDialog then sets it to 1 again.
                    hideWaiting();

                    dlg = createLoadingDialog();
                    dlg.show();
                    showtm = System.currentTimeMillis();

                    check();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex)
        {

        }
    }

    public synchronized void hideWaiting()
    {
        _tini = 0;
        try {
            if (dlg != null) {
                dlg.dismiss();
                dlg = null;
            }
            if (_timer != null)
            {
                _timer.cancel();
                _timer = null;
            }
        } catch (IllegalArgumentException ex)
        {
        }
    }

    /**
     * Returns true only when a load step is set and the config has a "widget.loading.<step>" node.
     * It needs _root and _img from createLoadingDialog.
     */
    public boolean initCustom()
    {
        String sLoadStep = CmdHelper.getLoadStep();
        if (sLoadStep.isEmpty())
            return(false);

        TreeNode cfg;
        if (!sLoadStep.isEmpty()) {
            String st = "widget.loading." + sLoadStep;
            if (!UtilsApp.gsAppCfg().has(st)) return false;
            cfg = UtilsApp.gsAppCfg().node(st);
            initCustLoad(cfg);
        } else
        {
            if (!UtilsApp.gsAppCfg().has("widget.loading.default")) return false;
            cfg = UtilsApp.gsAppCfg().node("widget.loading.default");
            initCustLoad(cfg);
        }
        // The default indicator is hidden unless the step config sets "loading" to "1".
        if (!cfg.get("loading").equals("1"))
            _img.setVisibility(View.GONE);

        return true;
    }


    /**
     * Adds a background image and a layout to _root, both covering the same centred area. The
     * layout gets one hidden ImageView for each item with a non-empty "state", placed by
     * MyRelativeLayout from design coordinates relative to the config's "width"/"height". _state
     * is reset to the tip key, which drives checkStatus only if some item uses that key.
     */
    @SuppressWarnings("deprecation")
    public void initCustLoad(TreeNode cfg)
        {
            TreeNode o;

            _state = "lang.tips.loading";
            _cfg = cfg;

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // With screen width 1080 and swidth 0.5 the width is 540. If sheight gives 0, a 300 by
            // 200 design gives 540 * 200 / 300 = 360, or 540 when either design size is missing.
            lp.width = (int)(ConfigActivity._width * cfg.getFloat("swidth"));
            lp.height = (int)(ConfigActivity.appheight() * cfg.getFloat("sheight"));
            if (lp.height <= 0) {
                if (cfg.getFloat("height") > 0 && cfg.getFloat("width") > 0)
                    lp.height = (int)(lp.width * cfg.getFloat("height") / cfg.getFloat("width"));
                else lp.height = lp.width;
            }
            // Centres the area, for example (1080 - 540) / 2 = 270.
            lp.leftMargin = (ConfigActivity._width - lp.width) / 2;
            lp.topMargin = (ConfigActivity.appheight() - lp.height) / 2;

            _bgcfg = cfg.node("background");
            cfg.getFloat("swidth");


            String sImg = _bgcfg.get("init");
            _bgimg = new ImageView(_root.getContext());
            _bgimg.setBackground(ImageLoader.getDrawable(_root.getContext(), sImg));
            _root.addView(_bgimg, lp);

            _layout = new MyRelativeLayout(_root.getContext());
            _layout._vw = _cfg.getInt("width");
            _layout._vh = _cfg.getInt("height");
            _layout._ih = lp.height;
            _layout._iw = lp.width;

            _root.addView(_layout, lp);
            TreeNode itms = cfg.node("items");
            for (String it : itms.enumerator(-1))
            {
                o = itms.node(it);

                String sStep = o.get("state");
                if (sStep.isEmpty()) continue;

                float itmleft = o.getFloat("left");
                float itmtop = o.getFloat("top");
                float itmw = o.getFloat("width");
                float itmh = o.getFloat("height");

                float left = _layout.getX(itmleft, itmw, itmh);
                float rw = _layout.getW(itmw, itmw, itmh);
                float topy = _layout.getY(itmtop, rw, itmw, itmh);
                float rh = _layout.getH(itmh, rw, itmw, itmh);

                lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                lp.width = (int)rw;
                lp.height = (int)rh;
                lp.leftMargin = (int)left;
                lp.topMargin = (int)topy;

                ImageView imgv = new ImageView(_root.getContext());
                String sImgLen = o.get("image.init");
                imgv.setBackground(ImageLoader.getDrawable(_root.getContext(), sImgLen));
                _layout.addView(imgv, lp);
                // Stays hidden until updateImage first shows a picture for its step.
                imgv.setVisibility(View.GONE);

                // A repeated state replaces the map entries, so the earlier view stays in the
                // layout, hidden and never updated.
                _imgs.put(sStep, imgv);
                _cfgs.put(sStep, o);
            }
        }

    /**
     * Each tick shows the picture for _flag and then flips it. With loop 2 the ticks go: normal,
     * selected (loop drops to 1), normal, selected. On that fourth tick, if "next" names a
     * configured step, that step takes over with its own loop: it shows normal at once and
     * selected on the next tick.
     */
    public void checkStatus()
    {
        String sTip = _state;
        // A state with no item config stops the animation.
        if (sTip.isEmpty() || _cfgs.get(sTip) == null) return;

        _lock.lock();
        try {

        updateImage(_state, _flag);

        if (_flag) {
            // Without a valid "next", _loop stays at 1 and the step keeps blinking. A loop of 0 or
            // less only counts down, so that step never advances.
            if (_loop - 1 == 0) {
                TreeNode cfg = _cfgs.get(_state);
                if (!cfg.get("next").isEmpty() && _cfgs.get(cfg.get("next")) != null) {
                    _state = cfg.get("next");
                    _loop = _cfgs.get(_state).getInt("loop");
                    _flag = false;
                    updateImage(_state, _flag);
                }
            } else --_loop;
        }
        _flag = !_flag;

        } finally {
            _lock.unlock();
        }
    }

    /**
     * This also resets _tini to 0, so createLoadingDialog sets it again afterwards.
     */
    public void initTip()
    {
        _tini = 0;
        _tips = Lang.get("lang.tips.loading");
        _state = "lang.tips.loading";
        if (_tiptext != null)
            _tiptext.setText(_tips);
    }

    /**
     * The picture is checked on the calling thread only to skip phases that have none. The view
     * change is posted to the UI thread, which reads the config again and makes the view visible
     * on its first update.
     */
    public void updateImage(final String st, final boolean flag)
    {
        if (_cfgs.get(st) == null || _imgs.get(st) == null) return;

        TreeNode cfg = _cfgs.get(st);
        String imgs = "";
        if (flag)
            imgs = cfg.get("image.selected"); else
            imgs = cfg.get("image.normal");
        if (imgs.isEmpty()) return;

        _act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try {
                    TreeNode cfg = _cfgs.get(st);
                    String sImg = flag ? cfg.get("image.selected") : cfg.get("image.normal");
                    ImageView v = _imgs.get(st);
                    if (v != null) {
                        if (v.getVisibility() == View.GONE) v.setVisibility(View.VISIBLE);
                        v.setBackground(ImageLoader.getDrawable(_root.getContext(), sImg));
                    }
                } catch (Exception ex)
                {

                }
            }
        });
    }

    public void initFlag()
    {
        _tini = 1;
    }

    /**
     * When no step config applies, the custom state is cleared, so addText falls back to text and
     * checkStatus stops.
     */
    public void initLoadView()
    {
        _tini = 2;
        boolean bbb = initCustom();

        //非定制的加载页
        if (!bbb) {
            _bgimg = null;
            _bgcfg = null;
            _imgs.clear();
            _cfgs.clear();
            initDefault();
        }
    }

    /**
     * With a custom layout, s is a step key: the previous step is left showing selected, then s
     * becomes current with its own loop and shows selected, and the next tick shows it normal.
     * Unknown keys are ignored. Without a custom layout, s is a language key whose text is posted
     * to the tip view.
     */
    public void addText(final String s)
    {
        if (_bgimg != null)
        {
            if (_cfgs.get(s) != null)
            {
                TreeNode cfg = _cfgs.get(s);
                // The timer cannot run checkStatus between these changes to _state, _flag and
                // _loop.
                _lock.lock();
                if (!_state.isEmpty()) updateImage(_state, true);
                _state = s;
                _flag = false;
                _loop = cfg.getInt("loop");
                updateImage(_state, true);

                _lock.unlock();
            }
        } else
        {
            if (_tiptext == null) return;
            _tips = Lang.get(s);
            Log.i("lzhtips", Lang.get(s));
            _act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        _tiptext.setText(_tips);
                    } catch (Exception ex) {
                    }
                }
            });
        }

    }

    public void initView()
    {
        if (!UtilsApp.gsAppCfg().get("widget.root.loading.indicator").equals("0")) {
            Animation operatingAnim = AnimationUtils.loadAnimation(_act, R.anim.loading_animation);
            _img.startAnimation(operatingAnim);
        }
    }

    /**
     * Sets _root, _tiptext and _img, which initCustom and initCustLoad depend on, so this must run
     * before them. The dialog ignores back-key and outside-touch cancelling, spans the width, is
     * centred, and is already showing when returned.
     */
    @SuppressWarnings("deprecation")
    public Dialog createLoadingDialog()
    {
        _v = LayoutInflater.from(_act).inflate(R.layout.dialog_loading, null);
        _root = (RelativeLayout) _v.findViewById(R.id.dialog_view);
        LinearLayout layout = (LinearLayout) _v.findViewById(R.id.dialog_loading_view);
        _tiptext = (TextView) _v.findViewById(R.id.tipTextView);
        _img = (ImageView) _v.findViewById(R.id.img);

        _tiptext.setVisibility(View.GONE);
        // When the indicator is off, its whole container is hidden, not just the icon.
        if (!UtilsApp.gsAppCfg().get("widget.root.loading.indicator").equals("0")) {
            String img = UtilsApp.gsAppCfg().get("widget.root.loading.icon");
            if (!img.isEmpty())
                _img.setImageDrawable(ImageLoader.getDrawable(ConfigActivity.topActivity(), img));
        } else
            ((LinearLayout)_v.findViewById(R.id.dialog_loading)).setVisibility(View.GONE);

        UtilsApp.gsAppCfg().get("widget.root.loading.text");
        // With _tiptext null, initTip only resets the state and addText's text path returns at
        // once.
        _tiptext = null;
        initTip();

        initView();

        // Set after initTip, which had reset it to 0.
        _tini = 1;

        Dialog dlg = new Dialog(_act, R.style.MyDialogStyle);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(_root,new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        Window window=dlg.getWindow();
        WindowManager.LayoutParams lp=window.getAttributes();
        lp.width= RelativeLayout.LayoutParams.FILL_PARENT;
        lp.height= RelativeLayout.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);

        dlg.show();
        return dlg;
    }

    /**
     * Time of the last key event that showed the exit toast, 0 before any.
     */
    private long currentTime = 0;
    /**
     * A first key event shows the exit toast and records the time. A further event between 150 and
     * 2000 ms later logs out, finishes the activity and returns false. For example, events at
     * 10000 and 10800 exit, while one at 10100 only shows the toast again and restarts the window.
     */
    DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener()
    {
        @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
        {
            long qqq = System.currentTimeMillis();
            Log.i("lzhOnKeyListener", qqq + "");
            if(qqq - currentTime < 2000 && qqq - currentTime > 150){
                UtilsField.setLogin(0);
                _act.finish();
                return false;
            }else {
                ToastUtil.makeText(_act,
                        Lang.get("lang.device.tooltip.exit"),
                        0, -1);
                currentTime = qqq;
                return true;
            }
        }
    };

    public void initDefault()
    {
    }
}

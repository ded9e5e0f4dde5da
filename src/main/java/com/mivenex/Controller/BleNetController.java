/*
 * Runs a learning screen that records sampled values into six lists, one per mode code read from
 * its form, and turns two of them into distance thresholds. The check button starts capture by
 * handing the chosen list to UtilsApp.gsIbeacon().setCapture. Its next press stops capture and
 * marks in the form which lists hold more than 20 samples. A main-thread timer re-posts itself
 * every second to show the sizes of _carin and _carnear in the label. The commit button filters
 * those two lists around their averages through getDetl, which shares the min and max fields with
 * onClickCommit, and sends the four resulting thresholds as a comma-separated string.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Locale;

public class BleNetController extends ConfigController {
    protected MyApplication _app;
    protected Context _context;
    protected boolean _setbg = false;
    protected int _showView = 0;

    protected View _baseView;
    protected RelativeLayout _root;
    protected MyRelativeLayout _layout;
    private String _mode = "";
    /**
     * Holds the mode code of the capture in progress; empty means no capture is running, and both
     * the check and stop handlers branch on it.
     */
    private int _finish = 0;

    /**
     * Capture targets, one per mode code: _carin for "11", _cardor for "12", _carnear for "13",
     * and _carleaf1 to _carleaf3 for "21" to "23". Only _carin and _carnear feed the thresholds in
     * onClickCommit.
     */
    private ArrayList<Double> _carin = new ArrayList<Double>();
    private ArrayList<Double> _cardor = new ArrayList<Double>();
    private ArrayList<Double> _carnear = new ArrayList<Double>();
    private ArrayList<Double> _carleaf1 = new ArrayList<Double>();
    private ArrayList<Double> _carleaf2 = new ArrayList<Double>();
    private ArrayList<Double> _carleaf3 = new ArrayList<Double>();

    public BleNetController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void findView() {
        // Clears existing children first so that calling findView again doesn't stack a second
        // title bar and form layout.
        removeAllViews();
        _root = this;

        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(getContext());


        addView(_titleView);
        addView(_layout);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = 0;
        rl.topMargin = 0;
        // The controller itself takes the full screen width and the application height reported by
        // ConfigActivity.
        rl.width = ConfigActivity._width;
        rl.height = ConfigActivity.appheight();
        setLayoutParams(rl);
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
    }

    /**
     * Bound to the main looper, so _hpr and every re-post of it run on the UI thread.
     */
    Handler _hp2 = new Handler(Looper.getMainLooper());
    /**
     * Updates the sample counts and then re-posts itself, so the refresh repeats every second until
     * viewDidDisappear removes it.
     */
    Runnable _hpr = new Runnable() {
        @Override
        public void run() {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_label != null) {
                        // Shows the current sizes of _carin and _carnear, the two lists that
                        // onClickCommit turns into thresholds.
                        _label.setText(String.format("车内样本[%d],周边样本[%d]", _carin.size(), _carnear.size()));
                    }

                    postCheck();
                }
            });
        }
    };
    @Override
    public void postCheck() {
        // Each call queues one more run of _hpr; viewDidAppear and viewDidDisappear remove all
        // pending runs first, so repeated calls don't start parallel refresh chains.
        _hp2.postDelayed(_hpr, 1000);
    }
    public long queryTime =0;
    protected TextView _label;
    protected Button _btnchk, _btncmt, _btnstop;

    /**
     * Builds the form only once: it returns early without a context or view config, or when _vid
     * is already set, so release must reset _vid to -1 before it can build again.
     */
    protected void checkView() {
        Rect rs = new Rect();
        int th = (int) getResources().getDimension(R.dimen.fragment_title_head);

        if (_context == null) {
            Log.i("lzhTrackFragment gmap", "null");
            return;
        }
        if (_vcfg == null)
            return;
        if (_vid != -1)
            return;

        // A configured title height replaces the dimension resource only when its pixel value
        // exceeds 20, so a missing or tiny value keeps the default.
        if (_vcfg.has("titlebar.height")) {
            int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
            if (h > 20)
                th = h;
        }

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar also spans the status bar area, so its height grows by
        // ConfigActivity._sttop; the bounds passed to initView keep only th.
        if (ScreenUtil.showFullScreen()) {
            rl.leftMargin = 0;
            rl.topMargin = 0;
            rl.width = ConfigActivity._width;
            rl.height = ConfigActivity._sttop + th;
        } else {
            rl.leftMargin = 0;
            rl.topMargin = 0;
            rl.width = ConfigActivity._width;
            rl.height = th;
        }
        _titleView.setLayoutParams(rl);
        rs.left = 0;
        rs.top = 0;
        rs.right = ConfigActivity._width;
        rs.bottom = th;
        _titleView.initView(rs);

        // The form's own background wins; the app-wide widget.root.form image is used only when
        // the form config has no "background" entry at all, so an empty background.image on the
        // form leaves the background unchanged.
        if (_vcfg.has("background")) {
            String s = _vcfg.get("background.image");
            if (!s.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), s));
            }
        } else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
            TreeNode node = UtilsApp.gsAppCfg().node("widget.root.form");
            String s = node.get("background.image");
            if (!s.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), s));
            }
        }

        _vid = ViewHelper.getViewId();
        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.leftMargin = 0;
        // The form layout sits directly below the title bar and takes the rest of the application
        // height; with appheight 1800 and th 150 it is 1650 pixels tall.
        rl.topMargin = th;
        rl.width = ConfigActivity._width;
        rl.height = ConfigActivity.appheight() - th;
        rs.set(0, 0, ConfigActivity._width, rl.height);

        _layout._iw = ConfigActivity._width;
        _layout._ih = rl.height;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");

        _layout.setClickable(true);
        rs.set(0, 0, rl.width, rl.height);

        // The returned id is what every later getCreator, setField, updateField and release call
        // uses.
        _vid = ViewHelper.create(_widget, _vcfg, _layout, rs);
        _titleView.setConfig(this, _vcfg);

        ViewHelper.setTrans(_vid, _trans);
        _layout.setLayoutParams(rl);

        // The label and the three buttons are each optional; a form without one of these widgets
        // leaves that field null and its handler unset.
        IViewCreator creator = ViewHelper.getCreator(_vid, "label");
        if (creator != null) {
            _label = (TextView) creator.getView();
        }

        creator = ViewHelper.getCreator(_vid, "check");
        if (creator != null) {
            _btnchk = (Button) creator.getView();
            if (_btnchk != null) {
                _btnchk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the current form values into a fresh node to learn the selected
                        // mode code.
                        TreeNode node = new TreeNode();
                        ViewHelper.setField(_vid, node);

                        String m = node.get("mode");
                        // First press starts capture into the list matching the mode and relabels
                        // the button; an unmatched code still sets _mode, so the next press takes
                        // the finishing branch with no list having been captured.
                        if (_mode.isEmpty()) {
                            _mode = m;

                            if (_mode.equals("11")) {
                                UtilsApp.gsIbeacon().setCapture(_carin);
                            }
                            else if (_mode.equals("12")) {
                                UtilsApp.gsIbeacon().setCapture(_cardor);
                            }
                            else if (_mode.equals("13")) {
                                UtilsApp.gsIbeacon().setCapture(_carnear);
                            }
                            else if (_mode.equals("21")) {
                                UtilsApp.gsIbeacon().setCapture(_carleaf1);
                            }
                            else if (_mode.equals("22")) {
                                UtilsApp.gsIbeacon().setCapture(_carleaf2);
                            }
                            else if (_mode.equals("23")) {
                                UtilsApp.gsIbeacon().setCapture(_carleaf3);
                            }
                            _btnchk.setText(Lang.get("lang.common.keys.end"));
                            return;
                        }

                        // Second press stops capture, then flags each list holding more than 20
                        // samples with "1" in dis0 to dis2 or go1 to go3 and writes them back;
                        // lists with 20 or fewer keep whatever value the form already had.
                        UtilsApp.gsIbeacon().setCapture(null);
                        TreeNode save = new TreeNode();
                        ViewHelper.setField(_vid, save);

                        if (_carin.size() > 20) {
                            save.set("dis0", "1");
                        }
                        if (_cardor.size() > 20) {
                            save.set("dis1", "1");
                        }
                        if (_carnear.size() > 20) {
                            save.set("dis2", "1");
                        }

                        if (_carleaf1.size() > 20) {
                            save.set("go1", "1");
                        }
                        if (_carleaf2.size() > 20) {
                            save.set("go2", "1");
                        }
                        if (_carleaf3.size() > 20) {
                            save.set("go3", "1");
                        }

                        ViewHelper.updateField(_vid, save);
                        _mode = "";
                        _btnchk.setText(Lang.get("lang.common.keys.learn"));
                    }
                });
            }
        }

        creator = ViewHelper.getCreator(_vid, "stop");
        if (creator != null) {
            _btnstop = (Button) creator.getView();
            if (_btnstop != null) {
                _btnstop.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TreeNode node = new TreeNode();
                        ViewHelper.setField(_vid, node);

                        String m = node.get("mode");
                        // Clearing is refused while a capture is running, so the list that is the
                        // current capture target is never emptied.
                        if (!_mode.isEmpty())
                            return;

                        // The cleared mode stays in _mode, so the next check press takes the
                        // finishing branch (stopping capture and writing flags) instead of
                        // starting a new capture.
                        _mode = m;
                        if (_mode.equals("11")) {
                            _carin.clear();
                        }
                        else if (_mode.equals("12")) {
                            _cardor.clear();
                        }
                        else if (_mode.equals("13")) {
                            _carnear.clear();
                        }
                        else if (_mode.equals("21")) {
                            _carleaf1.clear();
                        }
                        else if (_mode.equals("22")) {
                            _carleaf2.clear();
                        }
                        else if (_mode.equals("23")) {
                            _carleaf3.clear();
                        }
                    }
                });
            }
        }

        creator = ViewHelper.getCreator(_vid, "commit");
        if (creator != null) {
            _btncmt = (Button) creator.getView();
            if (_btncmt != null) {
                _btncmt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickCommit();
                    }
                });
            }
        }

        postCheck();
    }

    /**
     * Scratch results of getDetl; the caller must reset min to 100 and max to 0 before each call,
     * since getDetl only widens them.
     */
    double max;
    double min;
    /**
     * Keeps samples closer to the average than ds times the average and widens min and max with
     * them. Example: [2, 3, 4] with ds 0.5 gives average 3 and band 1.5, all three pass, so min 2
     * and max 4. An empty list gives a NaN average but the loop doesn't run; a zero or negative
     * average gives a band no sample can pass.
     */
    private void getDetl(ArrayList<Double> it, double ds) {
        double d3 = 0;
        for (double d1: it) {
            d3 += d1;
        }

        double aver = d3/it.size();
        double dis = aver * ds;

        for (double d1: it) {
            double d2 = aver-d1;
            if (Math.abs(d2) < dis) {
                if (d1 > max) {
                    max = d1;
                }
                if (d1 < min) {
                    min = d1;
                }
            }
        }
    }

    private void onClickCommit() {
        TreeNode node = UtilsField.curdev();

        min = 100;
        max = 0;
        getDetl(_carin, 0.5);
        double car_min = min;
        double car_max = max;

        min = 100;
        max = 0;
        getDetl(_carnear, 0.45);
        double near_min = min;
        double near_max = max;
        // True exactly when each list had at least one sample inside its band, because otherwise
        // min stays 100 and max stays 0.
        boolean learnt = car_min <= car_max && near_min <= near_max;

        // A single in-car value becomes a range from half of it up to it, e.g. 4 and 4 become 2
        // and 4.
        if (car_min == car_max) car_min = car_max/2;

        double x;

        // The swaps keep the in-car bounds no greater than the nearby ones, then any overlap
        // collapses to its midpoint. Example: car 2 to 4 and nearby 3 to 7 overlap, so car_max and
        // near_min both become 3.5, giving "2.00,3.50,3.50,7.00".
        if (near_max < car_max) {
            x = car_max;
            car_max = near_max;
            near_max = x;
        }

        if (car_min > near_min) {
            x = car_min;
            car_min = near_min;
            near_min = x;
        }

        if (car_max > near_min) {
            car_max = (car_max+near_min)/2;
            x = car_max;
            near_min = x;
        }

        // Locale.US keeps the decimal point a dot, so it can't be confused with the comma
        // separators.
        String ps = String.format(Locale.US, "%2.2f,%2.2f,%2.2f,%2.2f", car_min, car_max, near_min, near_max);
        // The thresholds go into the shared swap tree under pke.bt_dev before the device action
        // runs.
        UtilsApp.gsSwap().set("pke.bt_dev", ps);
        CmdHelper.ctrlAction(_widget, "actions.device.103017", -1, _trans);

        _finish = 1;
        // The thresholds are stored on the device and the distance list is refreshed only when a
        // current device exists and both lists gave samples; the action above is sent either way.
        if (node != null && learnt) {
            node.set("bt_dev", ps);
            UtilsField.save();
            BluetoothControl.updateDisList();
        }
    }

    /**
     * Frees the form only when it was built (_vid is not -1), and then resets _vid to -1.
     */
    protected void release() {
        if (_vid == -1)
            return;

        _layout.removeAllViews();

        ViewHelper.release(_vid);
        _vid = -1;
    }

    /* common event */

    @Override
    public void viewDidLoad() {
        // findView must run before checkView, which sizes the title bar and layout it creates;
        // initTitleView then attaches the back handler to that title bar.
        findView();
        checkView();

        initTitleView();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // Removing pending runs before posting keeps a single one-second refresh chain even though
        // checkView already started one.
        _hp2.removeCallbacks(_hpr);
        postCheck();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        // Stops the label refresh while the screen is hidden.
        _hp2.removeCallbacks(_hpr);
        ViewHelper.viewDidAppear(_vid);
    }

    @Override
    public void refreshData(int tid, TreeNode node) {

    }
}

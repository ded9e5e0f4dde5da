/*
 * Shows a vehicle's recorded track for one chosen day on a map and plays it back as an animation,
 * with an optional list panel when the widget config sets mode to "list". viewDidLoad must run
 * first: it reads the config, inflates the layout, builds the title bar, map area and list through
 * ViewHelper, binds the controls to the created views, and only then creates the map inside the
 * view found as "mapview". Choosing a day sends command 901011. The hDtl callback loads the
 * returned rows into UtilsMapPath and starts a Handler loop that advances the position every 100
 * ms and moves the slider and info text with it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.map.HistoryListView;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.Date;

public class HistoryController extends ConfigController {

    public  View               _mapview;
    protected View              _baseView;
    protected IMap              _map;
    protected Button            _satellite;
    protected Button            _traffic;
    protected Button            _up;
    protected Button            _down;
    protected Button            _play;
    protected Button            _query;
    protected Button            _swlist;
    protected TextView          _info;
    protected TextView          _date;
    protected RelativeLayout    _root;
    private MyRelativeLayout    _list;
    protected MyRelativeLayout  _layout;
    protected Context           _context;
    protected SeekBar           _process;
    /**
     * _bgdt and _eddt hold the queried range in epoch seconds, covering one day from midnight.
     */
    protected boolean           _setbg  = false;
    protected long              _bgdt   = 0;
    protected long              _eddt   = 0;
    /**
     * These three are static, so every instance of this controller shares the play flag (1
     * running, 0 stopped) and the current position.
     */
    protected static int        _running= 0;
    protected static int        _pos    = 0;
    protected static int        _count  = 0;
    protected long              _timebase;
    /**
     * Set to 1 after the date picker has opened automatically once, so later appearances do not
     * open it again.
     */
    private   int               _init   = 0;
    private   int               _lstvid = 0;
    public    HistoryController(Context context) {
        super(context);
        _context = context;
    }
    
    public String getName() {
        return getClass().getSimpleName();
    }
    
    /**
     * Needs _vcfg to be set, because mode is read from it here; viewDidLoad sets it just before
     * the call.
     */
    protected void findView() {
        _baseView   = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_history, null);
        _titleView  = _baseView.findViewById(R.id.title_bar);
        _root       = _baseView.findViewById(R.id.root);
        _layout     = _baseView.findViewById(R.id.frame);
        _list       = _baseView.findViewById(R.id.list);

        // The inflated layout replaces any earlier children and fills the full width and app
        // height.
        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(-1, -1);
        vp.leftMargin = 0;
        vp.topMargin  = 0;
        vp.width      =  ConfigActivity._width;
        vp.height     =  ConfigActivity.appheight();
        removeAllViews();
        addView(_baseView, vp);
        mode = _vcfg.get("mode");
        // Outside list mode the list panel stays hidden from the start; the title bar and swlist
        // buttons can still reveal it.
        if (!mode.equals("list"))
            _list.setVisibility(View.GONE);
    }
    
    /**
     * Each control is looked up by name among the views created for _vid in initTitleView, so that
     * method must have run. A name the config does not define is skipped, and its field stays
     * null.
     */
    public void initView() {
        IViewCreator vc= ViewHelper.getCreator(_vid, "btnsatellite");
        if (vc != null) {
            _satellite = (Button)vc.getView();
            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.normal")));
            _satellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's selected flag is the only record of the satellite state. The
                    // icon, the flag and the map are changed together, and nothing changes while
                    // no map exists.
                    boolean sel = _satellite.isSelected();
                    if (_map != null) {
                        if (sel)
                            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.normal")));
                        else
                            _satellite.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.satellite.selected")));
                        _satellite.setSelected(!sel);
                        _map.setSatellite(!sel);
                    }
                }
            });
        }
        vc    = ViewHelper.getCreator(_vid, "btntraffic");
        if (vc != null) {
            _traffic = (Button)vc.getView();
            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.normal")));
            _traffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works like the satellite toggle, but for the traffic layer.
                    boolean sel = _traffic.isSelected();
                    if (_map != null) {
                        if (sel)
                            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.normal")));
                        else
                            _traffic.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.icon.traffic.selected")));
                        _traffic.setSelected(!sel);
                        _map.setTraffic(!sel);
                    }
                }
            });
        }
        vc = ViewHelper.getCreator(_vid, "slider");
        if (vc != null) {
            _process = (SeekBar)vc.getView();
            _process.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the thumb moves the path to that position and restarts playback
                    // from there, even if it had been paused.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    restartPlay();
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This also fires when the playback loop calls setProgress, so each tick
                    // redraws at the same position a second time.
                    _pos = seekBar.getProgress();
                    UtilsMapPath.setPos(_pos);
                    onPlayNext();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid, "backward");
        if (vc != null) {
            _up = (Button)vc.getView();
            _up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The step buttons only move the position in UtilsMapPath; the map and slider
                    // follow on the next playback tick.
                    UtilsMapPath.up();
                }
            });
            _up.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.forward")));
        }
        vc = ViewHelper.getCreator(_vid, "forward");
        if (vc != null) {
            _down = (Button)vc.getView();
            _down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilsMapPath.down();
                }
            });
            _down.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.backward")));
        }
        vc = ViewHelper.getCreator(_vid, "onplay");
        if (vc != null) {
            _play = (Button)vc.getView();
            _play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The play button toggles between running and stopped.
                    setRunning();
                }
            });
            _play.setBackground(ImageLoader.getDrawable(_context, _widget.get("widget.map.config.his.stop")));
        }
        vc = ViewHelper.getCreator(_vid, "info");
        if (vc != null) {
            _info = (TextView)vc.getView();
        }
        vc = ViewHelper.getCreator(_vid, "submit");
        if (vc != null) {
            _query = (Button)vc.getView();
            TimePickerView.Builder b = new TimePickerView.Builder(_activity, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // Clearing hours, minutes and seconds gives local midnight, and the leftover
                    // milliseconds vanish in the division by 1000. For example, 14:30 on a day
                    // whose midnight is T seconds gives _bgdt = T and _eddt = T + 86400.
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    _bgdt = date.getTime() / 1000;
                    _eddt = _bgdt + 24 * 3600;
                    onQueryHis(_bgdt, _eddt);
                }
                @Override
                public void onCancel() {
                    // _bgdt stays 0 until a day or a trip has been queried once. Cancelling the first
                    // picker therefore leaves the controller, while a later cancel keeps the data
                    // already shown.
                    if (_bgdt == 0) {
                        ControllerHelper.popControler(true);
                    }
                }
            }).setOutSideCancelable(false);
            // The flags select the year, month and day wheels and hide the hour, minute and second
            // wheels.
            b.setType(new boolean[]{true, true, true, false, false, false});
            _pvTime = b.build();
            _query.setText(Lang.get("lang.common.keys.hisqry"));
            _query.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _pvTime.show();
                }
            });
        }
        vc = ViewHelper.getCreator(_vid, "swlist");
        if (vc != null) {
            _swlist = (Button)vc.getView();
            _swlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_list.getVisibility() == View.GONE)
                        _list.setVisibility(View.VISIBLE);
                }
            });
        }
        vc = ViewHelper.getCreator(_vid, "date");
        if (vc != null) {
            _date = (TextView)vc.getView();
        }
        vc= ViewHelper.getCreator(_vid, "mapview");
        if (vc != null) {
            _mapview= vc.getView();
        }
    }
    
    /**
     * Does nothing while no map exists. Otherwise it flips the shared _running flag and applies
     * the new state through doRun.
     */
    public void setRunning() {
        if (_map != null) {
            if (_running == 0) {
                _running = 1;
                doRun(true);
            }
            else {
                _running = 0;
                doRun(false);
            }
        }
    }
    
    /**
     * The button shows the stop icon while playing and the start icon while stopped, then the loop
     * is started or cancelled.
     */
    public void doRun(boolean run) {
        if (run) {
            _play.setBackground(ImageLoader.getDrawable( _context, _widget.get("widget.map.config.his.stop")));
            restartPlay();
        } else {
            _play.setBackground(ImageLoader.getDrawable( _context, _widget.get("widget.map.config.his.start")));
            stopPlay();
        }
    }
    
    /**
     * Lets the slider maximum grow when the path gets longer, asks the map to draw the current
     * position, and writes time, speed and mileage into the info line. The mileage value is
     * divided by 1000 before it is formatted. When the point has no time (tdt not above 0), the
     * line is cleared.
     */
    protected void onPlayNext() {
        if (_map!=null) {
            int mp = UtilsMapPath.maxPos();
            if (_process.getMax() <= mp) {
                _process.setMax(mp);
            }
            _map.onPlay();
            int  tdt = UtilsMapPath.tdt();
            int  spd = UtilsMapPath.speed();
            double mil = UtilsMapPath.mileage();
            if (tdt>0) {
                String tstr = DateTime.format(tdt, "Y-m-d h:i:s", 0);
                _info.setText(String.format(Lang.get("lang.map.history.hisfmt"),tstr,spd,mil/1000.0));
            }
            else _info.setText("");
        }
    }
    
    protected Handler  handler = new Handler( Looper.getMainLooper());
    // Advances the playback every 100 ms; stops rescheduling once the end of the path is reached
    protected Runnable runnable = new Runnable() {
        public void run() {
            // Reaching or passing the last position calls setRunning, which stops the loop and
            // removes pending callbacks. The return then skips the repost, so playback ends there.
            // While _running is 0 the runnable keeps reposting itself without moving.
            if(_running > 0) {
                UtilsMapPath.next();
                _pos = UtilsMapPath.pos();
                if (_pos>=UtilsMapPath.maxPos()) {
                    setRunning();
                    return;
                }
                onPlayNext();
                _process.setProgress(_pos);
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Removing pending callbacks first keeps a single chain of the runnable alive, even when this
     * is called many times. The first tick comes after 50 ms and later ones every 100 ms.
     */
    protected void restartPlay() {
        if(handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 50);
            _running = 1;
            Log.i("trace" + "stopPlay","restartPlay");
        }       
    }

    protected void stopPlay() {
        handler.removeCallbacks(runnable);
        _running = 0;
        Log.i("trace" + "stopPlay","stopPlay");
    }

    /**
     * Receives the answer to the 901011 query. Every callback hides the waiting dialog, and
     * finishExecute also releases the command slot.
     */
    IAction.Delegate hDtl = new IAction.Delegate() {
        public void finishExecute(int serial, TreeNode result) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            // Only serial 0 is handled. More than one row is needed to load a path; zero or one
            // row shows the empty-result alert instead.
            if (serial == 0) {
                TreeNode row = result.node("body.rows");
                if (row.size() > 1) {
                    if (_list != null) {
                        _list.setVisibility(View.GONE);
                    }
                    UtilsMapPath.setPath(row);
                    UtilsMapPath.setRunning(2);
                    // The path is reset to its start before the UI thread resets the slider,
                    // switches the map to mode 2, starts playback, sets the slider maximum from
                    // the new path and shows the queried day.
                    UtilsMapPath.setPos(0);
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            _process.setProgress(0);
                            _map.setMode(2);
                            doRun(true);
                            _process.setMax(UtilsMapPath.maxPos());
                            _date.setText(DateTime.format(_bgdt,"Y-m-d",0));
                        }
                    });
                } else
                    UtilsDialog.showAlert("lang.device.alert.901011_empty", null);
            }
        }
        public void endExecute(int serial, TreeNode result) {
        }
        public void beginExecute(int serial, TreeNode result) {
        }
        public void exceptinExecute(int serial, TreeNode result) {
            UtilsDialog.hideWaiting();
        }
    };
    
    /**
     * Both time ranges in the request carry the same second values, formatted as plain decimal
     * strings.
     */
    public void onQueryHis(long bgdt, long eddt) {
        _bgdt = bgdt;
        UtilsDialog.showWaiting();
        String bft = String.format("%d", bgdt);
        String eft = String.format("%d", eddt);
        TreeNode tree = new TreeNode();
        tree.set("tid",   UtilsField.tid());
        tree.set("bgdt",  "" + bft);
        tree.set("eddt",  "" + eft);
        tree.set("bgsdt", "" + bft);
        tree.set("edsdt", "" + eft);
        // The slot ties the reply to hDtl, which releases it in finishExecute.
        _slot = CmdHelper.getSlot(hDtl, true);
        // The shared swap rows are cleared and made the current path, so the map has no old track
        // while the reply is pending.
        UtilsApp.gsSwap().node("rows").clear();
        UtilsMapPath.setPath(UtilsApp.gsSwap().node("rows"));
        Command.send("901011", tree, tree, 0, _slot);
    } 
    
    TimePickerView  _pvTime;
    /**
     * Lays out the title bar, the map area and the list panel, and creates the view trees for _vid
     * and _lstvid. The title height is the larger of the dimension resource and the configured
     * titlebar height in dip.
     */
    private void initTitleView() {
        Rect rect = new Rect();
        int titleHeight       = (int) getResources().getDimension(R.dimen.fragment_title_head);
        RelativeLayout.LayoutParams lp;
        if (_vcfg.has("titlebar.layout.height"))
        {
            int th = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (th > titleHeight)
                titleHeight = th;
        }

        lp = new RelativeLayout.LayoutParams(-1, -1);
        // In full-screen mode the title bar also covers the status bar strip, so its height grows
        // by _sttop.
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin  = 0;
            lp.width      =  ConfigActivity._width;
            lp.height     = ConfigActivity._sttop + titleHeight;
        } else {
            lp.leftMargin = 0;
            lp.topMargin  = 0;
            lp.width      =  ConfigActivity._width;
            lp.height     = titleHeight;}
        _titleView.setLayoutParams(lp);
        rect.left     = 0;
        rect.top      = 0;
        rect.right    = ConfigActivity._width;
        rect.bottom   = titleHeight;
        _titleView.initView(rect);
        _titleView.setCommonTitle(0, 0, 8, 8);
        _titleView.setConfig(this, _vcfg);
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In list mode, back closes the controller only while the list is visible.
                // Otherwise it reveals the list first, so the user returns from the map to the
                // list.
                if (_vcfg.get("mode").equals("list")) {
                    if (_list.getVisibility() == View.VISIBLE)
                        ControllerHelper.finishControler(_activity);
                    else
                        _list.setVisibility(View.VISIBLE);
                } else
                    ControllerHelper.finishControler(_activity);
            }
        });
        _titleView.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button toggles the list panel, and only in list mode.
                if (_list != null && mode.equals("list")) {
                    if (_list.getVisibility() == View.GONE)
                        _list.setVisibility(View.VISIBLE);
                    else
                        _list.setVisibility(View.GONE);
                }
            }
        });
    
        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(-1, -1);
        if (ScreenUtil.showFullScreen()) {
            // With full set to "1", the map area covers the whole app height, status bar included.
            // Otherwise it starts below the status bar.
            if (_vcfg.get("full").equals("1")) {
                vp.leftMargin = 0;
                vp.topMargin  = 0;
                vp.width      =  ConfigActivity._width;
                vp.height     =  ConfigActivity._app_height;
            } else {
                vp.leftMargin = 0;
                vp.topMargin  = ConfigActivity._sttop;
                vp.width      = ConfigActivity._width;
                vp.height     = ConfigActivity._app_height - ConfigActivity._sttop;
            }
        } else {
            vp.leftMargin = 0;
            vp.topMargin  = 0;
            vp.width      =  ConfigActivity._width;
            vp.height     =  ConfigActivity._app_height;
        }
        // _iw/_ih take the actual on-screen size, and _vw/_vh take the width and height from the
        // widget node.
        _layout._iw = vp.width;
        _layout._ih = vp.height;
        TreeNode node = _widget.node("widget.map.mapHistoryList");
        _layout._vw = node.getInt("width");
        _layout._vh = node.getInt("height");
        _layout.setLayoutParams(vp);

        rect.set(0, 0, vp.width, vp.height);
        _vid = ViewHelper.create(_widget, node, _layout, rect);
        ViewHelper.setTrans(_vid, _trans);

        vp = new RelativeLayout.LayoutParams(-1, -1);
        vp.leftMargin = 0;
        // The list always starts below status bar plus title. For example, _app_height 2000,
        // _sttop 60 and title 120 give a list 1820 high, starting at 180.
        vp.topMargin  = ConfigActivity._sttop + titleHeight;
        vp.width      = ConfigActivity._width;
        vp.height     = ConfigActivity._app_height - ConfigActivity._sttop - titleHeight;
        _list._iw = vp.width;
        _list._ih = vp.height;
        node = _widget.node("widget.map.historyListView");
        _list._vw = node.getInt("width");
        _list._vh = node.getInt("height");
        _list.setLayoutParams(vp);

        rect.set(0, 0, vp.width, vp.height);
        _lstvid= ViewHelper.create(_widget, node, _list, rect);
        ViewHelper.setTrans(_lstvid, _trans);
        _listview = new HistoryListView(getContext(), _widget, node, this);
        _listview.initView(_lstvid, _list);
    }
    
    public void refreshData(final int what, final TreeNode node) {
        // Nothing is refreshed until a current device exists and _title is set. The update always
        // uses the current device, posted to the UI thread.
        if (UtilsField.curdev() == null || _title == null)
            return;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TreeNode item = UtilsField.curdev();
                ViewHelper.updateField(_vid, item);
                if (_titleView != null)
                    _titleView.refreshData(item);
            }
        });
    }
    
    public void viewDidLoad() {
        ControllerHelper.regNotify(this);
        _vcfg = _widget.node("widget.map.mapHistoryList");
        findView();
        initTitleView();
        initView();
        // The map is built inside _mapview, which initView found, so the order of the calls above
        // matters.
        _map = MapUtils.getMapView(_widget, UtilsField.getMapType(), _mapview);
        _map.onCreate(((ConfigActivity)_activity)._savedInstanceState);
        _map.setMode(2);
    }
    
    public void viewDidAppear() {
        ControllerHelper.regNotify(this);
        if (_vcfg != null) {
            // List mode hands appearance to the list view. Otherwise the first appearance opens
            // the date picker once, so the user picks a day straight away.
            if (_vcfg.get("mode").equals("list")) {
                if (_listview != null)
                    _listview.viewDidAppear();
            } else if (_init == 0 && _pvTime != null) {
                _init = 1;
                _pvTime.show();
            }
        }
    }
    
    /**
     * Unregisters from notifications, matching the regNotify calls in viewDidLoad and
     * viewDidAppear.
     */
    public void viewDidDisappear() {
        ControllerHelper.unregNotify(this);
        if (_listview != null)
            _listview.viewDidDisappear();
    }
    
    HistoryListView _listview;
    public void onNotify(TreeNode item, TreeNode node) {
        if (_listview != null)
            _listview.onNotify(item, node);
    }
    
    String mode;
    /**
     * Returns true to consume a back press when list mode has the list hidden; the press only
     * reveals the list again.
     */
    public boolean popController() {
        if (mode.equals("list") && _list != null) {
            if (_list.getVisibility() == View.GONE) {
                _list.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_map != null)
           _map.onSaveInstanceState(outState);
    }
    @Override
    public void onResume() {
        if (_map !=null) {
            _map.onResume();
            // _lastst records that playback was running at pause time. Playback is restarted only
            // in that case.
            if(_lastst > 0) {
                _lastst = 0;
                doRun(true);
                restartPlay();
            }
        }
    }
    int  _lastst = 0;
    @Override
    public void onPause() {
        if (_map != null)
            _map.onPause();
        // The running state is saved before setRunning turns playback off, so onResume can tell
        // whether to start it again.
        if (_running > 0) {
            _lastst  = _running;
            setRunning();
        }
    }
    @Override
    public void onDestroy() {
        if (_map != null)
            _map.onDestroy();
    }
}

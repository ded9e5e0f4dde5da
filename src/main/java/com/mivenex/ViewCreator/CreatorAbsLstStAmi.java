/*
 * Shows a configured image whose visibility and static picture follow device data, and which can
 * run a timed frame animation when a trigger event arrives. create adds the image hidden.
 * updateField maps device values to a visibility and a static image. onTrigger with action "begin"
 * loads the event's frame list, sets an absolute deadline and starts a Timer. Each tick hops to
 * the UI thread to show the next frame. Once the deadline passes, the tick shows or hides the
 * static image and stopTimer re-runs updateField. _run, _simg, visible, _ppos and _timeout are
 * shared between the timer callbacks and updateField.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsLstStAmi extends IViewCreator {
    ImageView _image;
    Timer timer;
    /**
     * Tick interval in milliseconds for the frame timer, read from "delay" and raised to at least
     * 100 in create.
     */
    int _delay;
    /**
     * Index of the frame currently shown by the timer, reset to 0 on each "begin" trigger.
     */
    int _ppos = 0;
    /**
     * True while an animation is active; while set, updateField neither hides the image nor
     * changes its background and only records the static image.
     */
    boolean _run = false;
    int mode = 0;

    ArrayList<String> _imglst;
    String _hidden_field;
    String _simg; // current static image
    TreeNode  _imgs;
    int _pos;
    /**
     * Last visibility decided by updateField; the timer uses it when an animation ends to show the
     * static image or hide the view.
     */
    boolean visible;
    /**
     * Absolute deadline in epoch milliseconds, set to the trigger time plus the trigger's
     * "timeout".
     */
    long _timeout;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(vidx, parent, node, prect, trans);
        _image = new ImageView(parent.getContext());
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        _delay = node.getInt("delay");

        _simg = node.get("image.default");
        _image.setBackground(ImageLoader.getDrawable(parent.getContext(), _simg));
        _image.setVisibility(View.GONE);

        // The visibility value is read from "visibile.field" when configured, otherwise from the
        // display "field".
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // Floors the tick interval, so a configured delay of 40 or a missing delay (0) becomes 100
        // ms.
        if (_delay < 100) {
            _delay = 100;
        }

        _imglst = new ArrayList<>();

        _image.setVisibility(View.GONE);
        _run = false;
        parent.addView(_image, params);

        return 0;
    }

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        _image.setLayoutParams(params);
    }

    @Override
    public boolean updateField(TreeNode dev) {
        TreeNode visibile = _node.node("visibile");
        String field = _node.get("field");

        if (dev == null)
            return false;

        boolean updated = false;

        // When "style.dimage.mode" is configured, the visibility rules are skipped and the code
        // goes straight to choosing the image, leaving visible unchanged.
        if (!_node.get("style.dimage.mode").isEmpty()) {
            updated = true;
        } else if (!field.isEmpty()) {
            String val = "";
            int i = 0;
            // With "sys_sync", the values of field, field1, field2… are joined until the next
            // field's device value is empty; for example a="1", b="2" and an empty c give "12".
            if (!visibile.get("field").equals("sys_sync"))
                val = dev.get(_hidden_field);
            else {
                // concatenate field, field1, field2, ... until an empty value
                String syncField = _node.get("field");
                do {
                    val += dev.get(syncField);
                    ++i;
                    syncField = _node.get("field" + i);
                } while (!dev.get(syncField).isEmpty());
            }
            // Collapses the value to "1" when it parses to a positive integer and to "0"
            // otherwise, so "5" gives "1", "-3" gives "0", and "abc" or an empty value give "0".
            if (visibile.get("compare").equals("bool")) {
                try {
                    val = "" + ((Integer.parseInt(val) > 0) ? 1 : 0);
                } catch (Exception ex) {
                    val = "0";
                }
            }
            if (val.isEmpty()) {
                if (!visibile.get("empty").isEmpty()) {
                    val = "empty";
                } else {
                    val = "default";
                }
            }
            // The value is used as a key into the "visibile" map, falling back to its "default"
            // entry when that key has no setting.
            String vis = visibile.get(val);
            if (vis.isEmpty()) {
                vis = visibile.get("default");
            }
            if (vis.equals("1") || vis.equalsIgnoreCase("true")) {
                if (_image.getVisibility() != View.VISIBLE) {
                    _image.setVisibility(View.VISIBLE);
                }
                visible = true;
                updated = true;
            } else {
                // A running animation keeps the view on screen; the timer hides it after the
                // deadline if visible is false.
                if (!_run && _image.getVisibility() != View.GONE) {
                    _image.setVisibility(View.GONE);
                }
                visible = false;
                // Returns before choosing an image, so a hidden view keeps whatever background it
                // had.
                return true;
            }
        }

        if (!updated)
            return true;

        // The image key is built from field, field1, field2… in the same way as the sync value,
        // then looked up in the "image" map with "default" as the fallback.
        TreeNode iconField = _node.node("image");
        String _ficon = _node.get("field");
        int i = 0;

        field = "";
        do {
            field += dev.get(_ficon);
            ++i;
            _ficon = _node.get("field" + i);
        } while (!dev.get(_ficon).isEmpty());
        if (field.isEmpty()) {
            field = "default";
        }

        field = iconField.get(field);
        if (field.isEmpty()) {
            field = iconField.get("default");
        }
        // Only when idle is the background changed, and only if the chosen image differs from
        // _simg; an empty result clears the background.
        if (!_run) {
            if (!field.isEmpty()) {
                if (!field.equals(_simg)) {
                    _simg = field;
                    _image.setBackground(ImageLoader.getDrawable(_image.getContext(), _simg));
                }
            } else {
                _simg = "";
                _image.setBackgroundResource(0);
            }
        } else
            _simg = field;
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public void onTrigger(TreeNode node) {
            String event = node.get("event");
            String action = node.get("action");
            TreeNode animate = _node.node("animate");
            // Triggers for events with no entry under "animate" are ignored.
            if (!animate.has(event))
                return;

            if (action.equals("begin")) {
                _timeout = System.currentTimeMillis() + node.getInt("timeout");
                // Frames are read from keys "0", "1", "2"… and loading stops at the first missing
                // key, so keys 0, 1 and 3 load only two frames.
                TreeNode imageList = animate.node(event + ".image");
                _imglst.clear();
                int i = 0;
                while (true) {
                    String img = String.format("%d", i++);
                    if (!imageList.has(img))
                        break;
                    _imglst.add(imageList.get(img));
                }
                // The first tick increments before drawing, so with three frames the order is 1,
                // 2, 0, 1…; with a single frame it stays at 0.
                _ppos = 0;
                _run = true;
                // If a timer is already running, startTimer does nothing, so a repeated "begin"
                // only replaces the frame list and the deadline.
                startTimer();
            } else {
                // Any action other than "begin" stops the animation at once; stopTimer then
                // reapplies the static image.
                _run = false;
                Log.e("imglst", "end");
                stopTimer();
            }
    }

    @Override
    public void viewDidAppear() {
        // Restarts ticking after the view returns, but only if the animation had not ended.
        if (_run) {
            startTimer(); //延时启动
            Log.e("imglst", "viewDidAppear");
        }
    }

    @Override
    public void viewDidDisappear() {
        if (_run) {
            // Pauses ticking while hidden; _run stays true, so the updateField called by stopTimer
            // only records the static image.
            stopTimer();
            Log.e("imglst", "viewDidDisappear");
        }
    }

    Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Advances its own index _pos, which is separate from the timer's _ppos, and wraps it
            // to 0 at the end of the list; an empty list leaves the image unchanged.
            _pos++;
            if (_pos >= _imglst.size()) {
                _pos = 0;
            }
            if (_imglst.size() > 0) {
                _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _imglst.get(_pos)));
            }
        }
    };

    public synchronized void startTimer() {
        // Synchronized together with stopTimer, so a single Timer exists at a time.
        if (timer == null && _delay > 0) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Frame index advances on the main thread and wraps to 0 at the list end; an
                    // empty list skips the UI post.
                    Log.e("imglst", "" + _imglst.size());
                    if (_imglst.isEmpty())
                        return;

                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("imglst", "" + _run);
                            long now = System.currentTimeMillis();
                            // _run is cleared before the branch, so the tick that sees the
                            // deadline draws the static image or hides the view instead of another
                            // frame, and then stops the timer.
                            if (now > _timeout) {
                                _run = false;
                            }
                            if (_run) {
                                _ppos++;
                                if (_ppos >= _imglst.size()) {
                                    _ppos = 0;
                                }
                                if (_ppos < _imglst.size()) {
                                    _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _imglst.get(_ppos)));
                                    Log.e("imglst", _imglst.get(_ppos));
                                }
                            } else if (visible){
                                _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _simg));
                                _image.setVisibility(View.VISIBLE);
                            } else {
                                _image.setVisibility(View.GONE);
                            }
                            if (now > _timeout) {
                                stopTimer();
                                Log.e("imglst", "_timeout");
                            }
                        }
                    });
                }
            };
            // The first tick comes one interval after the start, then one each interval.
            timer.schedule(task, _delay, _delay);
        }
    }

    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Clearing _simg makes updateField see the chosen image as changed, so it redraws the
            // static image over the last animation frame even if the choice is the same.
            _simg = "";
            TreeNode node = UtilsField.curdev();
            if (node != null)
                updateField(node);
        }
        Log.e("imglst", "stop");
    }
}

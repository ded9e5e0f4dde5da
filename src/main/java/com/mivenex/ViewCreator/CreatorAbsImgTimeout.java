/*
 * Builds an image widget on a MyRelativeLayout that shows a static image (node key "image") and
 * can cycle through numbered frames ("image1", "image2", …). Frames advance in two ways: a
 * fixed-rate Timer started by flashing(), or, when "scroll" is "1", horizontal drags, where a
 * release can continue as a decaying fling driven by hRotate. Both paths move the shared index
 * _ppos and call updateImage, which posts the frame change to the UI thread of
 * ConfigActivity.topActivity(). create must run first, since it builds _image and the frame list.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImgTimeout extends IViewCreator {
    LImageView _image;
    TreeNode _imgs;
    String _hidden_field;
    /**
     * Non-null only between startTimer and stopTimer; both are synchronized, and startTimer
     * returns early when this is set, so at most one timer runs.
     */
    Timer timer;
    private String _simg = "";
    /**
     * Frame names read from "image1", "image2", … up to the first key with an empty value.
     */
    ArrayList<String> _imglst;
    int _pos;
    /**
     * Set to the frame count by flashing and decremented on each timer tick; updateImage shows
     * frames while this is positive, _run is set, or scroll speed is above 1.
     */
    int _loop;
    boolean _run=false;

    @Override
    public boolean updateField(TreeNode field) {
        TreeNode node_vi = _node.node("visibile");
        String fname = _node.get("field");

        // The visibility binding applies only while no timer is cycling frames and a static image
        // exists; otherwise the view is left alone and true is returned.
        if(timer==null && !_simg.isEmpty()) {
            if (field == null) return false;

            if (!fname.isEmpty()) {
                String value = "";
                // With visibile.field "sys_sync", the value is the concatenation of the fields
                // named by "field", "field1", "field2", …, continuing while the next named field
                // holds a non-empty value.
                if (node_vi.get("field").equals("sys_sync")) {
                    String f = _node.get("field");
                    int idx = 0;
                    do {
                        value += field.get(f);
                        ++idx;
                        f = _node.get("field" + idx);
                    } while (!field.get(f).isEmpty());
                }
                else
                    value = field.get(fname);

                //boolean
                if (node_vi.get("compare").equals("bool")) {
                    // In "bool" mode, any number above zero becomes "1", and zero, negatives or
                    // unparsable text become "0"; for example "5" gives "1" and "abc" gives "0".
                    try {
                        int dat = Integer.parseInt(value);
                        value = dat > 0 ? "1" : "0";
                    } catch (Exception e) {
                        value = "0";
                    }
                }

                // An empty value becomes "empty" or "default"; neither equals "1" or "true", so
                // the image ends up hidden.
                if (value.isEmpty()) {
                    if (!node_vi.get("empty").isEmpty())
                        value = "empty";
                    else
                        value = "default";
                }

                if (value.equals("1") || value.equalsIgnoreCase("true")) {
                    // The static background is reset only on the transition to visible, not on
                    // every update.
                    if (_image.getVisibility() != View.VISIBLE) {
                        _image.setVisibility(View.VISIBLE);
                        _image.setBackground(ImageLoader.getDrawable(_image.getContext(), _simg));
                    }
                } else {
                    if (_image.getVisibility() != View.GONE) {
                        _image.setVisibility(View.GONE);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean setField(TreeNode field) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void viewDidAppear() {
    }

    @Override
    public void viewDidDisappear() {

    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onResize() {
        // initSize recomputes il, it, iw and ih, which are then reapplied as margins and a fixed
        // size.
        initSize();
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param1.leftMargin = (int) il;
        param1.topMargin = (int) it;
        param1.width = (int) iw;
        param1.height = (int) ih;
        _image.setLayoutParams(param1);
    }


    @Override
    public int create(int widx, MyRelativeLayout view, TreeNode node, Rect rect, float scale) {
        super.create(widx,view,node,rect,scale);

        _image = new LImageView(view.getContext());
        _vidx = widx;
        _trans = view.trans();

        _prect = new Rect(rect);
        _node = node;
        _parent = view;
        initSize();

        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        param1.leftMargin = (int) il;
        param1.topMargin = (int) it;
        param1.width = (int) iw;
        param1.height = (int) ih;

        // Timer interval in milliseconds; anything below 10 is raised to 10.
        _delay = node.getInt("delay");
        if(_delay<10) _delay = 10;

        _simg = node.get("image");
        int idx = 0;
        _imglst = new ArrayList<>();
        do {
            ++idx;
            String bg = "image" + idx;
            bg = _node.get(bg);
            if(bg.isEmpty()) break;
            _imglst.add(bg);
        }
        while (true);

        // Without a static image the view starts gone and becomes visible only when updateImage
        // shows a frame.
        if (!_simg.isEmpty()) {
            _image.setBackground(ImageLoader.getDrawable(_image.getContext(),_simg));
        }
        else
            _image.setVisibility(View.GONE);

        if(_node.get("scroll").equals("1"))
            initScroll();

        view.addView(_image, param1);

        return 0;
    }

    float mCurrentPosX;
    float mCurrentPosY;
    float mPosX;
    float mPosY;

    /**
     * _rotate holds twice the horizontal offset from touch-down; for example, a touch at x=100
     * moved to x=160 gives 120. A frame step fires only when that value changed by more than 1 and
     * at least 300 ms passed since the last step.
     */
    private void initScroll(){

        _image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                long ctime = System.currentTimeMillis();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        // Zeroing _lastrot lets the first qualifying move after touch-down step at
                        // once.
                        _lastrot = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurrentPosX = event.getX();
                        mCurrentPosY = event.getY();
                        // A move counts as horizontal only while vertical drift stays under 10 px.
                        if (mCurrentPosX - mPosX > 0 && Math.abs(mCurrentPosY - mPosY) < 10) {
                            float st = (mCurrentPosX - mPosX)*2;
                            // onScrollMove reads _rotate before the next line updates it, so the
                            // step direction follows the previous move's sign.
                            if(Math.abs(_rotate-st)>1 && ctime - _lastrot>300) {
                                _lastrot = ctime;
                                onScrollMove();
                            }
                            _rotate = st;

                        } else if (mCurrentPosX - mPosX < 0 && Math.abs(mCurrentPosY - mPosY) < 10) {
                            float st = (mCurrentPosX - mPosX)*2;
                            if(Math.abs(_rotate-st)>1 && ctime - _lastrot>300) {
                                _lastrot = ctime;
                                onScrollMove();
                            }
                            _rotate = st;
                        } else if (mCurrentPosY - mPosY > 0 && Math.abs(mCurrentPosX - mPosX) < 10) {
                            // vertical drags are ignored
                        } else if (mCurrentPosY - mPosY < 0 && Math.abs(mCurrentPosX - mPosX) < 10) {
                            // vertical drags are ignored
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release hands the last drag speed to the fling logic.
                        onAnimateStart();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Clamps the speed to 500 and starts a fling only above 30, with a first delay of
     * 500-|_rotate| ms; for example, 400 gives a step after 100 ms. Leftward drags give a negative
     * _rotate, which never exceeds 30, so they start no fling.
     */
    private void onAnimateStart(){
        if(_rotate>500) _rotate = 500;
        if(_rotate>30) {
            hRotate.sendEmptyMessageDelayed(0, (int)(500-Math.abs(_rotate)));
        }
    }

    /**
     * Advances _pos circularly and shows that frame through setImage; an empty list leaves the
     * view unchanged.
     */
    Handler h = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _pos++;
            if(_pos>=_imglst.size()) _pos = 0;
            if(_imglst.size()>0)
                _image.setImage(_imglst.get(_pos));
        }
    };

    float _rotate = 0;
    float _calCount = 0;
    long _lastrot = 0;
    /**
     * Each tick cuts the speed by 10%, steps one frame and reschedules while it stays above 80, so
     * steps slow down as the speed decays. For example, 400 becomes 360 with the next step after
     * 140 ms; the chain ends once the speed drops to 80 or below.
     */
    Handler hRotate = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            _rotate *= 0.9f;
            onScrollMove();
            if(_rotate>80) {
                hRotate.sendEmptyMessageDelayed(0, (int)(500-Math.abs(_rotate)));
            }
        }
    };

    int _ppos = 0;
    /**
     * Steps forward for positive speed and backward otherwise, wrapping into 0..size-1; with an
     * empty list _ppos resets to 0 and updateImage draws nothing.
     */
    private void onScrollMove() {
        if(_rotate>0)
            _ppos++;
        else
            _ppos--;
        if(_ppos>=_imglst.size()) _ppos = 0;
        if(_ppos<0) _ppos = _imglst.size()-1;
        updateImage();
    }
    @Override
    public void flashing(int delay, int pause) {
        // Stopping first keeps a repeated call from leaving a second timer running.
        stopTimer();

        if(delay>0) {
            // Starting at -1 makes the first tick show frame 0. The delay argument only switches
            // flashing on; the interval comes from _delay.
            _ppos = -1;
            _loop = _imglst.size();
            _run = true;
            startTimer();
        }
        else {
            _run = false;
            stopTimer();
        }
    }

    int _delay;

    /**
     * Does nothing while a timer exists or _delay is not positive. The first tick comes after
     * _delay ms and later ticks every _delay ms, on the Timer thread.
     */
    public synchronized void startTimer(){
        if(timer!=null)
            return;

        if(_delay>0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    --_loop;
                    ++_ppos;
                    if (_ppos >= _imglst.size()) _ppos = 0;
                    updateImage();

                }
            }, _delay, _delay);
        }
    }

    public synchronized  void stopTimer(){
        if(timer!=null){
            timer.cancel();
            timer = null;
        }

        // Runs on every call. A visible view gets its static image back, or is hidden when there
        // is none.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(_image.getVisibility() == View.VISIBLE) {
                    if (!_simg.isEmpty()) {
                        _image.setBackground(ImageLoader.getDrawable(_image.getContext(), _simg));
                    } else {
                        _image.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from the Timer thread as well as from touch and
     * handler code.
     */
    public void updateImage(){
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frames are shown only while flashing, while loop count remains, or while scroll
                // speed exceeds 1; nothing is shown when _imglst is empty.
                if((_loop>0 || _run || Math.abs(_rotate)>1) && !_imglst.isEmpty()) {
                    if(_image.getVisibility() == View.GONE)
                        _image.setVisibility(View.VISIBLE);
                    // _ppos must be in range here; every caller wraps it before calling.
                    _image.setBackground(ImageLoader.getDrawable(_parent.getContext(), _imglst.get(_ppos)));
                }
            }
        });
    }


}

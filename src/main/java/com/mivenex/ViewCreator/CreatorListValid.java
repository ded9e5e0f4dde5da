/*
 * Builds a list row for entering a numeric code: a label, a number-only EditText and a send
 * button. Pressing the button runs the node's view action with hSend as its delegate. A finish
 * reported by sender 0 starts a 60-second countdown, during which further presses are ignored and
 * the button shows the seconds left. _flag and _timer hold that countdown state, shared by the
 * click handler, the main-thread runnable and the delegate. When "rssi_check" is "1", a press also
 * starts a one-second poll that copies the host RSSI into the text field until a reading arrives
 * or the view disappears.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 事件列表：验证标签
 */
public class CreatorListValid extends IViewCreator {

    RelativeLayout _layout;
    TextView _label;
    EditText _text;
    Button _button;
    int _input;

    /**
     * _flag is non-zero while a countdown runs; _timer is its start time in milliseconds.
     */
    long _flag = 0;
    long _timer = 0;
    //定时器
    private final Timer timer = new Timer();
    private TimerTask task;

    /**
     * Posts the countdown runnable on the main thread, so the runnable may update the button.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private View.OnClickListener btnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Presses within 60 seconds of a started countdown are dropped. If the countdown
            // started at t, a press at t+30s returns here, while one at t+61s goes through even if
            // _flag is still set.
            long curTime = System.currentTimeMillis();
            long xxTime = curTime - _timer;
            if( _flag > 0 && xxTime < (long)(1000*60) )
                return;

            CmdHelper.viewAction(_vidx, _widget, _node, hSend, _trans);

            if(_node.get("rssi_check").equals("1")) {
                getRssi();
            }
        }
    };

    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            // Counts whole seconds elapsed, rounded down: 12.5s gives 12 and the button shows
            // "48". The runnable reposts itself each second until 60 seconds pass, then clears
            // _flag and restores the button text.
            long xx = (curTime - _timer)/1000;
            if( _flag > 0 && xx < 60 )
            {
                _button.setText( ""+(60-xx) );
                handler.postDelayed(this,1000);
            }
            else
            {
                _flag = 0;
                _button.setText( Lang.get(_node, "valid") );
            }
        }
    };

    IAction.Delegate hSend = new IAction.Delegate()
    {
        public void beginExecute( int sender, TreeNode result ) {
        }
        public void endExecute(int sender, TreeNode result) {
        }
        // A failed send clears the countdown state so the button accepts presses again.
        public void exceptinExecute(int sender, TreeNode result) {
            _flag = 0;
            _timer = 0;
        }
        public void finishExecute(int sender, TreeNode result) {
            // Only a finish reported by sender 0 starts the countdown; any other sender clears the
            // state instead.
            if( sender == 0 )
            {
                onStart();
            }
            else {
                _flag = 0;
                _timer = 0;
            }
        }
    };

    @Override
    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));

        // The node's hint value is used as a language key for the hint text.
        if (!_node.get("hint").isEmpty()) {
            _text.setHint(Lang.get(_node.get("hint")));
        }

        _button.setText(Lang.get(_node, "valid"));
    }

    @Override
    public int create(int ownerX, MyRelativeLayout myParent, TreeNode node, Rect rect, float defRate)
    {
        _vidx = ownerX;
        _trans = myParent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = myParent;

        initSizeFlat();

        float rate = defRate;
        // A node "rate" overrides defRate; below 0.01 the label is hidden.
        if (node.has("rate")) {
            rate = node.getFloat("rate");
        }

        // Ratio passed to setListTextBottomLayout for the button; it is 2 unless the node gives
        // button_width.
        float button_width = 2f;
        if (node.has("button_width")) {
            button_width = node.getFloat("button_width");
        }

        _layout = new RelativeLayout(myParent.getContext());
        _label = new TextView(myParent.getContext());
        _text = new EditText(myParent.getContext());

        if (!_node.get("hint").isEmpty()) {
            _text.setHint( Lang.get(_node.get("hint")) );
        }

        if (rate < 0.01) {
            _label.setVisibility(View.GONE);
        }

        _button = new Button(myParent.getContext());
        _button.setText(Lang.get(node, "valid"));

        styleLabel(_label);
        styleFieldLabel(_text);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);

        ih = 0;
        styleSmallButton(_button);

        _label.setText(Lang.get(node, "label"));
        // Input type 2 is InputType.TYPE_CLASS_NUMBER, so the keyboard offers digits.
        _text.setInputType(2);

        addListIcon(_layout, rect);
        setListLabelLayoutParams(_layout, _label, rect, rate);
        setListTextBottomLayout(_layout, _text, _button, rect, rate, button_width);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        myParent.addView(_layout, params);

        _button.setOnClickListener(btnClick);

        return rect.height();
    }

    @Override
    public boolean setField(TreeNode field) {
        // Returns false without writing when the text box or target field is missing. Otherwise it
        // stores the typed text under "field", the same key getLabel returns.
        if (_text == null) {
            return false;
        }
        if (field == null) {
            return false;
        }

        field.set(_node.get("field"), _text.getText().toString());

        return true;
    }

    @Override
    public boolean updateField(TreeNode field) {
        // Incoming fields are ignored, so the text keeps what was typed or polled.
        return true;
    }

    @Override
    public String getLabel() {
        return _node.get("field");
    }

    @Override
    public void viewDidAppear() {

    }

    @Override
    public boolean verify() {
        return false;
    }

    /**
     * Shows "60" at once and schedules the first tick one second later. The runnable then works
     * from elapsed time rather than by decrementing.
     */
    void onStart() {
        //1分钟不能重发
        _timer = System.currentTimeMillis();
        _flag = 1;
        _button.setText("60");
        handler.postDelayed( runnable, 1000 );
    }

    public void getRssi() {
        if(_node.get("rssi_check").equals("1")) {
            // The null check stops a second press from scheduling a second poll while one is
            // running.
            if (task == null) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        MainActivity._mainAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checked on the main thread because viewDidDisappear or an
                                // earlier tick may have cancelled and cleared task after this tick
                                // was queued.
                                if (task == null) {
                                    return;
                                }
                                int rssi = UtilsApp.gsIbeacon().getHostRssi();
                                // -1 means no reading yet. The first other value is shown as its
                                // absolute value (for example, -67 shows "67") and ends the poll.
                                if (rssi != -1) {
                                    _text.setText("" + Math.abs(rssi));
                                    task.cancel();
                                    task = null;
                                }
                            }
                        });
                    }
                };
                // The first run comes after one second, then one every second.
                timer.schedule(task, 1 * 1000, 1 * 1000);
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        // Cancels a pending poll when the view goes away, so no later tick writes into the text.
        if(_node.get("rssi_check").equals("1")) {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }
    }

    @Override
    public void onDestroy() {

    }
}

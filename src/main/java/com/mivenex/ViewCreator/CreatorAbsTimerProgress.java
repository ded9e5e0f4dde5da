package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Timer shown as a horizontal progress bar, placed by design coordinates ("abstimerprog"). While
 * the page is on screen a 1 s ticker moves the bar on by 100 / "delay" percent (delay in seconds,
 * no ticking when unset) until it is full. A record sets the position: its "process" value (0..100,
 * decimals allowed, as sent by the update actions to the item with id "process") or else the
 * formatted "field" value; the ticker then goes on from there.
 */
public class CreatorAbsTimerProgress extends CreatorAbsFrame {
    /**
     * The bar counts in tenths of a percent, so "%.1f" values keep their decimal.
     */
    static final int SCALE = 10;

    ProgressBar _bar;
    /**
     * Bar position in percent, 0..100.
     */
    float _value = 0;
    boolean _run = false;
    Handler _h = new Handler(Looper.getMainLooper());
    Runnable _tick = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick already queued after viewDidDisappear stops here.
            if (!_run)
                return;
            // Example: delay 20 adds 5% per second, so the bar fills after 20 ticks.
            setValue(_value + 100f / _delay);
            // Once full the ticker stops; only start can schedule it again.
            if (_value >= 100)
                _run = false;
            else
                _h.postDelayed(_tick, 1000);
        }
    };

    public CreatorAbsTimerProgress()
    {
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        _delay = _node.getInt("delay");
        _gv = _bar = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Example: 37.5% becomes progress 375.
        _bar.setMax(100 * SCALE);
        _bar.setProgress(0);
        if (!_node.get("visibile.default").equals("1"))
            _bar.setVisibility(View.GONE);
        parent.addView(_bar, layoutParams());

        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    void setValue(float value)
    {
        if (value < 0)
            value = 0;
        if (value > 100)
            value = 100;
        _value = value;
        _bar.setProgress((int)(value * SCALE));
    }

    void start()
    {
        // No second ticker, no ticking without a positive delay, and none on a full bar. A record
        // that lowers a finished bar does not restart it until the page appears again.
        if (_run || _delay <= 0 || _value >= 100)
            return;
        _run = true;
        _h.postDelayed(_tick, 1000);
    }

    @Override
    public boolean updateField(final TreeNode node)
    {
        if (node == null)
            return false;
        String val;
        // "process" takes precedence over the formatted field; values that are not numbers are
        // ignored.
        if (node.has("process"))
            val = node.get("process");
        else if (!_node.get("field").isEmpty())
            val = FormatterHelper.get(_node, node);
        else
            return true;
        try
        {
            final float v = Float.parseFloat(val);
            // The bar is changed on the main looper.
            _h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setValue(v);
                }
            });
        }
        catch (NumberFormatException e)
        {
        }
        return true;
    }

    @Override
    public void viewDidAppear()
    {
        start();
    }

    @Override
    public void viewDidDisappear()
    {
        _run = false;
        // The flag stops a tick that is already running; removeCallbacks drops the queued one.
        _h.removeCallbacks(_tick);
    }

    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public String getLabel()
    {
        return null;
    }
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;

/**
 * Simple looping image animation placed by design coordinates ("absani"). The frames are
 * "image1", "image2", ... up to the first empty key; one frame is shown every "delay" ms (at least
 * 100) while the page is on screen and the item is visible. Visibility starts from
 * visibile.default and follows the visibile rules for the record's "field".
 */
public class CreatorAbsImgAmi extends CreatorAbsFrame {
    LImageView _image;
    ArrayList<String> _imglst = new ArrayList<>();
    int _pos = 0;
    boolean _run = false;
    /**
     * Uses the main looper, so frame changes run on the UI thread.
     */
    Handler _h = new Handler(Looper.getMainLooper());
    Runnable _tick = new Runnable()
    {
        @Override
        public void run()
        {
            // A tick still queued after stopAmi ends here and does not post again.
            if (!_run)
                return;
            nextFrame();
            // period() is read on every tick, so a new rate takes effect from the next frame.
            _h.postDelayed(_tick, period());
        }
    };

    public CreatorAbsImgAmi()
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

        initLayout();

        _delay = _node.getInt("delay");
        // Delays under 100 ms are raised to 100.
        if (_delay < 100)
            _delay = 100;
        // Stops at the first missing number: image1, image2 and image4 give two frames.
        for (int i = 1; !_node.get("image" + i).isEmpty(); i++)
            _imglst.add(_node.get("image" + i));

        // createView sets _gv, which the visibility check below needs.
        parent.addView(createView(), layoutParams());
        if (!_node.get("visibile.default").equals("1"))
            _gv.setVisibility(View.GONE);
        else
            startAmi();

        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    /**
     * Sets il/it/iw/ih from the design coordinates.
     */
    void initLayout()
    {
        initSize();
    }

    /**
     * Builds the view that shows the frames and sets _gv to it.
     */
    View createView()
    {
        _image = new LImageView(_parent.getContext());
        if (!_imglst.isEmpty())
            _image.setImage(_imglst.get(0));
        _gv = _image;
        return _image;
    }

    /**
     * Time in ms until the next frame.
     */
    long period()
    {
        return _delay;
    }

    /**
     * Shows the next frame, wrapping to the first after the last.
     */
    void nextFrame()
    {
        if (_imglst.isEmpty())
            return;
        _pos++;
        if (_pos >= _imglst.size())
            _pos = 0;
        _image.setImage(_imglst.get(_pos));
    }

    void startAmi()
    {
        // The _run check prevents a second post chain, which would double the frame rate; fewer
        // than two frames leaves nothing to animate.
        if (_run || _imglst.size() < 2)
            return;
        _run = true;
        _h.postDelayed(_tick, period());
    }

    void stopAmi()
    {
        // Both are needed: the flag ends a tick that is already running, and removeCallbacks drops
        // the queued one.
        _run = false;
        _h.removeCallbacks(_tick);
    }

    @Override
    public void onResize()
    {
        initLayout();
        _gv.setLayoutParams(layoutParams());
    }

    /**
     * Applies the visibile rule for value: an empty value looks up "empty" when configured, else
     * "default"; a value with no rule uses "default"; only "1" or "true" shows the view.
     */
    boolean isVisible(String value)
    {
        TreeNode vsbl = _node.node("visibile");
        if (value.isEmpty())
            value = vsbl.get("empty").isEmpty() ? "default" : "empty";
        String vsb = vsbl.get(value);
        if (vsb.isEmpty())
            vsb = vsbl.get("default");
        return vsb.equals("1") || vsb.equalsIgnoreCase("true");
    }

    void show(boolean visible)
    {
        if (visible)
        {
            if (_gv.getVisibility() != View.VISIBLE)
                _gv.setVisibility(View.VISIBLE);
            startAmi();
        }
        else
        {
            stopAmi();
            if (_gv.getVisibility() != View.GONE)
                _gv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean updateField(TreeNode dev)
    {
        if (dev == null)
            return false;
        String field = _node.get("field");
        // Without a field the visibility stays as create set it.
        if (!field.isEmpty())
            show(isVisible(dev.get(field)));
        return true;
    }

    @Override
    public void viewDidAppear()
    {
        // Coming back on screen restarts only a visible item.
        if (_gv != null && _gv.getVisibility() == View.VISIBLE)
            startAmi();
    }

    @Override
    public void viewDidDisappear()
    {
        stopAmi();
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

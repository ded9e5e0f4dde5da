/*
 * Builds two image views stacked on the same rect, a base image and a rotating overlay, and
 * switches between them by state. create adds both views with the same layout params. setStatus is
 * the single place that loads images and starts or stops the spin, and it is called from create,
 * updateField and viewDidAppear. _st keeps the last applied state so that viewDidAppear can
 * restart a rotation that viewDidDisappear stopped.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

/**
 * Image placed by design coordinates with a rotating overlay ("absimgro"). The state is the
 * record's "field" value: status.<value> (or status.default when that state has no image) gives
 * the "normal" image and an optional "rotate" image; while the state has a rotate image it is
 * shown over the normal one and turns 0-360 degrees once every "delay" ms (1000 when unset).
 * Visibility follows visibile.default and the visibile rules for the field.
 */
public class CreatorAbsImgRotate extends CreatorAbsFrame {
    LImageView _view;
    LImageView _rotate;
    Animation _animation;
    TreeNode _st;

    public CreatorAbsImgRotate()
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

        _gv = _view = new LImageView(parent.getContext());
        _rotate = new LImageView(parent.getContext());
        // The overlay starts hidden, and only startRotate makes it visible.
        _rotate.setVisibility(View.GONE);

        // Visibility is set before setStatus runs, so a hidden default state loads its images but
        // does not start rotating.
        if (!_node.get("visibile.default").equals("1"))
            _view.setVisibility(View.GONE);

        parent.addView(_view, layoutParams());
        // The overlay is added after the base view, so it is drawn above it; both use
        // layoutParams() and cover the same rect.
        parent.addView(_rotate, layoutParams());
        setStatus(_node.node("status.default"));

        // With hasspace set to "1" the item height ih is returned, otherwise 0.
        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    void setStatus(TreeNode st)
    {
        _st = st;
        // An empty "normal" keeps the image that is already shown.
        if (!st.get("normal").isEmpty())
            _view.setImage(st.get("normal"));
        String ro = st.get("rotate");
        // Rotation runs only while the base view is visible and the state has a rotate image;
        // otherwise the overlay is stopped and hidden.
        if (ro.isEmpty() || _view.getVisibility() != View.VISIBLE)
        {
            stopRotate();
            return;
        }
        _rotate.setImage(ro);
        startRotate();
    }

    void startRotate()
    {
        // A running animation is kept, so reapplying a rotating state does not restart it from 0
        // degrees.
        if (_animation != null)
            return;
        int delay = _node.getInt("delay");
        // Pivot 0.5 relative to self makes the overlay spin about its own centre.
        _animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        _animation.setDuration(delay > 0 ? delay : 1000);
        _animation.setRepeatCount(Animation.INFINITE);
        _animation.setInterpolator(new LinearInterpolator());
        _rotate.setVisibility(View.VISIBLE);
        _rotate.startAnimation(_animation);
    }

    void stopRotate()
    {
        if (_animation != null)
        {
            _animation.cancel();
            _animation = null;
        }
        _rotate.clearAnimation();
        _rotate.setVisibility(View.GONE);
    }

    @Override
    public void onResize()
    {
        initSize();
        _view.setLayoutParams(layoutParams());
        _rotate.setLayoutParams(layoutParams());
    }

    @Override
    public boolean updateField(TreeNode data)
    {
        if (data == null)
            return false;
        String field = _node.get("field");
        if (field.isEmpty())
            return true;
        String val = data.get(field);

        TreeNode vsbl = _node.node("visibile");
        String key = val;
        // An empty value uses the "empty" rule when one is configured, else "default". For
        // example, val "" with visibile.empty = "0" gives key "empty", so the view is hidden.
        if (key.isEmpty())
            key = vsbl.get("empty").isEmpty() ? "default" : "empty";
        String vsb = vsbl.get(key);
        // A value without its own rule falls back to visibile.default; only "1" or "true" (any
        // case) shows the view.
        if (vsb.isEmpty())
            vsb = vsbl.get("default");
        if (!vsb.equals("1") && !vsb.equalsIgnoreCase("true"))
        {
            // _st is left unchanged here, and because setStatus checks visibility, a later
            // viewDidAppear reloads images but does not rotate.
            _view.setVisibility(View.GONE);
            stopRotate();
            return true;
        }
        _view.setVisibility(View.VISIBLE);

        TreeNode its = _node.node("status");
        // For example, val "3" with no status.3.normal uses status.default, even when
        // status.3.rotate is set.
        if (val.isEmpty() || its.get(val + ".normal").isEmpty())
            val = "default";
        setStatus(its.node(val));
        return true;
    }

    @Override
    public void viewDidAppear()
    {
        if (_st != null)
            setStatus(_st);
    }

    @Override
    public void viewDidDisappear()
    {
        stopRotate();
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

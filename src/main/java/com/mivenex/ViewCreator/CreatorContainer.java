package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Empty region at the item's design position that other views are put into. getView() returns
 * the MyRelativeLayout, whose pixel size (_iw, _ih) and design size (_vw, _vh, from the item's
 * width and height) are set, so it can serve as a push container.
 */
public class CreatorContainer extends CreatorAbsFrame
{
    MyRelativeLayout _view;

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

        _view = new MyRelativeLayout(parent.getContext());
        _gv = _view;
        // The design size (_vw, _vh) and pixel size (_iw, _ih) are both kept, so views pushed in
        // later are laid out against this container.
        _view._vw = w;
        _view._vh = h;
        styleLayout(_view);
        setActions(_view);

        RelativeLayout.LayoutParams params = layoutParams();
        _view._iw = params.width;
        _view._ih = params.height;
        parent.addView(_view, params);
        // Only with "hasspace" does the container push the following items down. Otherwise it
        // overlays the flow and returns 0.
        if (_node.has("hasspace"))
            return params.height;
        return 0;
    }

    @Override
    public void onResize()
    {
        initSize();
        RelativeLayout.LayoutParams params = layoutParams();
        // On resize, only the pixel size is refreshed; the design size stays as set in create.
        _view._iw = params.width;
        _view._ih = params.height;
        _view.setLayoutParams(params);
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        return true;
    }
}

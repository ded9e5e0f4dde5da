package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Blank row in the vertical flow. It fills its row rect (item height, else the page line height)
 * with an empty view that takes the item's background style, and returns the row height so the
 * next item moves down. It has no data.
 */
public class CreatorSpace extends IViewCreator {
    View _space;

    public CreatorSpace()
    {
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        // No initSize is done; the row rect is used as given.
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        _space = new View(parent.getContext());
        // A plain View with the layout style, so only background settings have an effect.
        styleLayout(_space);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        parent.addView(_space, params);

        // Returning the row height moves the next item down.
        return rect.height();
    }

    @Override
    public boolean setField(TreeNode node)
    {
        // A space has no value to read or write.
        return true;
    }

    @Override
    public boolean updateField(TreeNode node)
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

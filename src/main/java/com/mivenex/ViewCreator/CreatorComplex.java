package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Row made of several items side by side: each entry of "items" is built by its own creator and
 * takes "rate" percent of the row width. The sub-items join the page, so field updates reach them
 * directly.
 */
public class CreatorComplex extends IViewCreator
{
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        // The row height is whatever createHorizontal returns for the sub-items.
        return ViewHelper.createHorizontal(_widget, vidx, node, parent, rect);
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

    /**
     * The row has no value of its own; its fields live in the sub-items.
     */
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

package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Column of the entries of "items", stacked top to bottom inside the item's design rectangle
 * with the page rules ("linespace", "lineheight", each entry's "height" and "space"). The
 * entries join the page, so field updates reach them directly; create returns the stacked height.
 */
public class CreatorAbsVerticalView extends IViewCreator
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
        initSize();

        // il, it, iw and ih are the pixel position and size that initSize has just set.
        Rect area = new Rect((int) il, (int) it, (int) (il + iw), (int) (it + ih));
        // Entries are added to the same parent as this item, so they are placed in page
        // coordinates.
        ViewHelper.create(_widget, node, parent, area, vidx);
        // create moves area.bottom to the end of the last entry.
        return area.bottom - (int) it;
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
     * The column holds no value of its own; its entries are read and filled as page items.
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

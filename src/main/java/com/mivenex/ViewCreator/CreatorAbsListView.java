/*
 * Builds and places a styled ListView and nothing more. updateField and setField return true
 * without reading or writing data, so the list's content comes entirely from whoever sets its
 * adapter.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Empty ListView at the item's design position, exposed through getView(); the screen that owns
 * the item sets its adapter. The divider is "separator.color" when "separator.enable" is "1",
 * otherwise transparent.
 */
public class CreatorAbsListView extends CreatorAbsFrame
{
    ListView _view;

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

        _view = new ListView(parent.getContext());
        _gv = _view;
        styleListBackground(_view, null);
        // The divider is coloured only when it is enabled and a colour is given; "1" without a
        // colour gives a transparent divider.
        if (_node.get("separator.enable").equals("1") && !_node.get("separator.color").isEmpty())
        {
            _view.setDivider(new ColorDrawable(DensityUtil.getRgb(_node.get("separator.color"))));
            // Divider height is 2 pixels.
            _view.setDividerHeight(2);
        }
        else
            _view.setDivider(new ColorDrawable(Color.TRANSPARENT));

        // The result of addFrame becomes create's return value.
        return addFrame(parent, _view);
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

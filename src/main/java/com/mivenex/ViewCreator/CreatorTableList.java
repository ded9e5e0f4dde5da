package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableListView;

/**
 * Table-style list in the list flow (TableListView): one row per entry of "items" with its icon,
 * title and arrow, sized by "section.height"/"section.space"; a tap runs that row's command.
 * create returns the height of all rows.
 */
public class CreatorTableList extends IViewCreator
{
    TableListView _view;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        _view = new TableListView(parent.getContext(), _widget);
        _gv = _view;
        // The width is set before listInit and listHeight run.
        _view._width = rect.width();
        _view.listInit(node);
        styleLayout(_view);

        // The height comes from the list's rows, not from rect, and the following items move by
        // it.
        int height = (int) _view.listHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = height;
        parent.addView(_view, params);
        return height;
    }

    @Override
    public void viewDidAppear()
    {
        // Forwards the page's appear event to the list view.
        _view.viewDidAppear();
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
        // The list holds no form value; row taps run commands instead.
        return true;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        return true;
    }
}

/*
 * create reads the node's type once to choose between inherited design-coordinate sizing and the
 * rect from the list flow. That choice, kept in _abs, also decides whether onResize repositions
 * the grid and how much height create reports. The ButtonSelectView does the work of the other
 * methods.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonSelectView;
import com.mivenex.View.MyRelativeLayout;

/**
 * Grid of buttons of which exactly one is selected (ButtonSelectView); setField writes the
 * selected value to "field". Type "absbtnsel" takes its place from the design coordinates,
 * "btnsel" fills its row in the list flow.
 */
public class CreatorAbsBtnSelect extends CreatorAbsFrame
{
    ButtonSelectView _view;
    boolean _abs;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        _abs = node.get("type").equals("absbtnsel");

        RelativeLayout.LayoutParams params;
        if (_abs)
        {
            initSize();
            params = layoutParams();
        }
        else
        {
            // MATCH_PARENT is overwritten just below by the rect's size, with the rect's top-left
            // corner used as margins.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            params.width = rect.width();
            params.height = rect.height();
        }

        _view = new ButtonSelectView(parent.getContext());
        _gv = _view;
        styleLayout(_view);
        // The view lays itself out in its own coordinates, from (0,0) to the chosen size.
        _view.initView(_widget, parent, node, new Rect(0, 0, params.width, params.height));
        parent.addView(_view, params);

        // The return value is the height used in the flow: the rect's height for btnsel, and for
        // absbtnsel nothing unless the node has "hasspace".
        if (!_abs)
            return rect.height();
        if (_node.has("hasspace"))
            return params.height;
        return 0;
    }

    @Override
    public void onResize()
    {
        // Flow-placed grids keep the rect they were given; only absbtnsel is recalculated.
        if (!_abs)
            return;
        super.onResize();
    }

    @Override
    public void changeLang(TreeNode info)
    {
        _view.changeLang(info);
    }

    @Override
    public boolean setField(TreeNode node)
    {
        if (node == null)
            return false;
        String val = _view.getValue();
        // First writes the selection under the configured field name, skipped when there is no
        // field or no selection, then lets the view add its own fields.
        if (!_node.get("field").isEmpty() && val != null)
            node.set(_node.get("field"), val);
        return _view.setField(node);
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        return true;
    }

    @Override
    public String getLabel()
    {
        return _node.get("field");
    }

    @Override
    public boolean verify()
    {
        return false;
    }
}

/*
 * Builds a clickable Button for a page item and places it either in the row flow or in the
 * bottom-button queue. create styles it at the row height, sets its text through changeLang and
 * wires the click and the optional long click to CmdHelper.viewAction. resetRect then fixes the
 * layout params before create picks where the button goes. The button carries no data, so setField
 * and updateField do nothing.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Button in the list flow that runs its action on click. Without "align.mode" it fills its row,
 * inset by "offset"; the bottom-aligned modes place it against the page bottom and queue it to be
 * added after all items, so it takes no row space.
 */
public class CreatorButton extends IViewCreator
{
    Button _view;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSizeFlat();

        _view = new Button(parent.getContext());
        _gv = _view;
        // The row height replaces the height from initSizeFlat before styling, so the button style
        // is sized to its row.
        ih = rect.height();
        styleButton(_view);
        changeLang(null);

        _view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The action runs with the page's translation key plus the item's "trans_subfix".
                CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
            }
        });
        if (_node.has("longclick"))
        {
            _view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans + _node.get("trans_subfix"));
                    // Returning true consumes the long press, so the normal click action does not
                    // also run.
                    return true;
                }
            });
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        resetRect(_view, _node, parent, rect, params);
        String mode = _node.get("align.mode");
        // Only these exact mode strings count as bottom-aligned; any other value, empty included,
        // keeps the button in the flow.
        if (mode.equals("leftBottom") || mode.equals("rightBottom") || mode.equals("rightBotton") || mode.equals("centerBotton"))
        {
            ViewHelper.addBtn(_view, params);
            return 0;
        }
        // Returning the row height moves the next item down.
        parent.addView(_view, params);
        return rect.height();
    }

    @Override
    public void changeLang(TreeNode info)
    {
        String txt = Lang.get(_node, "label");
        // Falls back to "text" when "label" is empty; with prefix "* " and text "Save" the button
        // shows "* Save".
        if (txt.isEmpty())
            txt = Lang.get(_node, "text");
        _view.setText(Lang.get(_node, "label_prefix") + txt);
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

/*
 * Creates a CheckBox over the item's rectangle, sets its starting state through updateField, then
 * attaches the change listener. updateField and the listener share the _updating flag, so state
 * pushed in from records is not treated as a user toggle. setField reads the box back into a
 * record as "1" or "0".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Check box at the item's design position, checked when "field" (or its binding) is "1". A user
 * toggle writes "1"/"0" to the binding and runs "action", or "actionon"/"actionoff".
 */
public class CreatorAbsCheck extends CreatorAbsFrame
{
    CheckBox _view;
    /**
     * True only while updateField calls setChecked; the listener returns at once while it is set.
     */
    boolean _updating = false;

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

        _view = new CheckBox(parent.getContext());
        _gv = _view;
        styleCheck(_view);
        // Must come after _view is built, because changeLang writes the label straight onto it.
        changeLang(null);

        // A binding takes precedence over "defval". Either one is wrapped in a record keyed by the
        // item's own field, so it takes the same path as page data. Both run before the listener
        // exists.
        TreeNode rec = new TreeNode();
        if (ViewHelper.hasBind(node))
        {
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }
        else if (!_node.get("defval").isEmpty())
        {
            rec.set(_node.get("field"), _node.get("defval"));
            updateField(rec);
        }

        _view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Values set by updateField are not user toggles.
                if (_updating)
                    return;
                if (ViewHelper.hasBind(_node))
                    ViewHelper.setBind(_vidx, _node, isChecked ? "1" : "0");
                // When "action" is set it wins and "actionon"/"actionoff" are ignored, but the
                // binding has already been written.
                if (_node.has("action"))
                {
                    CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
                    return;
                }
                String act = isChecked ? _node.get("actionon") : _node.get("actionoff");
                if (!act.isEmpty())
                    CmdHelper.ctrlAction(_widget, act, _vidx, _trans);
            }
        });

        return addFrame(parent, _view);
    }

    @Override
    public void changeLang(TreeNode info)
    {
        _view.setText(Lang.get(_node, "label"));
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (node == null)
            return true;
        // A record that lacks this item's field leaves the box as it is and still reports true.
        if (_node.get("field").isEmpty() || !node.has(_node.get("field")))
            return true;
        String v = FormatterHelper.get(_node, node);
        _updating = true;
        // Only "1", or "Y" in any case after formatting, checks the box; anything else, empty
        // included, unchecks it.
        _view.setChecked(v.equals("1") || v.equalsIgnoreCase("Y"));
        _updating = false;
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        if (node != null && !_node.get("field").isEmpty())
            node.set(_node.get("field"), _view.isChecked() ? "1" : "0");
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

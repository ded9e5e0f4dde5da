/*
 * Builds a list row as a RelativeLayout and keeps its label and value views for later updates.
 * create calls createRow and layoutRow, which subclasses reuse with their own value view and
 * gravity, then sets the first value and adds the row at the given rect. updateField stores the
 * raw value in _sval and shows the formatted text; setField writes nothing back, so the value is
 * display-only here.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Generic list row: icon, label, the formatted value of "field" and an arrow; a tap on the row
 * runs the item's action.
 */
public class CreatorListItem extends IViewCreator
{
    /**
     * Row container; subclasses add their own views to it.
     */
    RelativeLayout _layout;
    TextView _label;
    TextView _text;
    /**
     * Raw value from the last update or from "defval"; empty until one of them sets it.
     */
    String _sval = "";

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

        rx = createRow(parent, node, rect, rx, new TextView(parent.getContext()), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutRow(rect, rx);
        changeLang(null);

        if (_node.has("action"))
        {
            // The row is tappable only when the item has an "action"; the action runs with the
            // whole item node.
            _layout.setClickable(true);
            _layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
                }
            });
        }
        if (_node.has("longclick"))
        {
            _layout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // A long press runs the "longclick" sub-node as its own action and returns
                    // true, so the tap action does not also fire.
                    CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans + _node.get("trans_subfix"));
                    return true;
                }
            });
        }

        // A bound value is shown at once; otherwise "defval" until the first update.
        if (ViewHelper.hasBind(node))
        {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }
        else if (!_node.get("defval").isEmpty())
        {
            _sval = _node.get("defval");
            _text.setText(_sval);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The row fills the rect exactly; returning its height moves the next item down.
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        parent.addView(_layout, params);
        return rect.height();
    }

    /**
     * Builds the row's layout, label and value view with the list styles, background, separator
     * and icon; returns the label ratio, "rate" when the node has one.
     */
    protected float createRow(MyRelativeLayout parent, TreeNode node, Rect rect, float rx, TextView text, int gravity)
    {
        if (node.has("rate"))
            rx = node.getFloat("rate");
        _layout = new RelativeLayout(parent.getContext());
        _label = new TextView(parent.getContext());
        // The caller's view becomes the value view, so subclasses can pass an EditText or another
        // TextView.
        _text = text;

        styleLabel(_label);
        styleFieldLabel(_text);
        _text.setGravity(gravity);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        return rx;
    }

    /**
     * Adds the arrow and places the label and the value view.
     */
    protected void layoutRow(Rect rect, float rx)
    {
        addListArrow(_layout, rect);
        setListLabelLayoutParams(_layout, _label, rect, rx);
        setListTextLayoutParams(_layout, _text, rect, rx);
    }

    @Override
    public void changeLang(TreeNode info)
    {
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // Returns true without change when no field is set or the record lacks it, so a partial
        // record keeps the current value.
        if (node == null || _node.get("field").isEmpty())
            return true;
        if (!node.has(_node.get("field")))
            return true;
        _sval = node.get(_node.get("field"));
        // The formatter gets the whole record; with prefix "Total: " and suffix " kg" around a
        // formatted "12" the row shows "Total: 12 kg".
        _text.setText(Lang.get(_node, "field_prefix") + FormatterHelper.get(_node, node) + Lang.get(_node, "field_subfix"));
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        // Display-only: nothing is written to the record.
        return true;
    }

    @Override
    public String getLabel()
    {
        // The field name serves as the label.
        return _node.get("field");
    }

    @Override
    public boolean verify()
    {
        return false;
    }
}

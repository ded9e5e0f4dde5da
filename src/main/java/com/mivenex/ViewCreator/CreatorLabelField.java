package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * List row with a label and a read-only value: the formatted "field" of the last update, or
 * "defval" before one; setField writes the raw value back under "field".
 */
public class CreatorLabelField extends IViewCreator
{
    RelativeLayout _layout;
    TextView _label;
    TextView _text;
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

        if (node.has("rate"))
            rx = node.getFloat("rate");
        _layout = new RelativeLayout(parent.getContext());
        _label = new TextView(parent.getContext());
        _text = new TextView(parent.getContext());

        styleLabel(_label);
        styleFieldLabel(_text);
        _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        addListArrow(_layout, rect);
        setListLabelLayoutParams(_layout, _label, rect, rx);
        setListTextLayoutParams(_layout, _text, rect, rx);
        setActions(_layout);
        changeLang(null);

        _sval = _node.get("defval");
        _text.setText(_sval);
        if (ViewHelper.hasBind(node))
        {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        parent.addView(_layout, params);
        return rect.height();
    }

    @Override
    public void changeLang(TreeNode info)
    {
        _label.setText(Lang.get(_node, "label"));
        _text.setHint(Lang.get(_node, "hint"));
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (node == null || _node.get("field").isEmpty())
            return true;
        if (!node.has(_node.get("field")))
            return true;
        _sval = node.get(_node.get("field"));
        _text.setText(Lang.get(_node, "field_prefix") + FormatterHelper.get(_node, node) + Lang.get(_node, "field_subfix"));
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        if (node != null && !_node.get("field").isEmpty())
            node.set(_node.get("field"), _sval);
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

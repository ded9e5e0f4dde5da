/*
 * Reuses CreatorListItem's row building with a left-aligned value and keeps the raw value in
 * _sval. create sets the shared fields itself instead of calling the parent creators' create, so
 * taps are wired by setActions rather than by the parent's action listeners. The shown text is
 * formatted by the inherited updateField, while setField writes back only _sval.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * List row with a label and a read-only value: the formatted "field" of the last update, or
 * "defval" before one; setField writes the raw value back under "field".
 */
public class CreatorLabelField extends CreatorListItem
{
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSizeFlat();

        rx = createRow(parent, node, rect, rx, new TextView(parent.getContext()), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        layoutRow(rect, rx);
        setActions(_layout);
        changeLang(null);

        // "defval" is shown raw first; a bound value then replaces it through updateField, which
        // formats the text and overwrites _sval.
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
        super.changeLang(info);
        // The hint shows while the value text is empty.
        _text.setHint(Lang.get(_node, "hint"));
    }

    @Override
    public boolean setField(TreeNode node)
    {
        // Writes the raw value, not the displayed text with its prefix and suffix.
        if (node != null && !_node.get("field").isEmpty())
            node.set(_node.get("field"), _sval);
        return true;
    }
}

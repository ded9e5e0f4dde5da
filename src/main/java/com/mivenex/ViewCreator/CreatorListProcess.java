/*
 * Builds a progress row on CreatorListItem's createRow, but places the label, bar and percentage
 * itself instead of calling layoutRow, so no arrow is added. create sets the bar to the range
 * 0..100 and the text to "0%", and updateField moves both from the record. The inherited setField
 * writes nothing back.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * List row with a label, a horizontal progress bar and the percentage. updateField takes the value
 * 0..100 (for example "25" or "25.0") from "field", or from "process" when no field is set.
 */
public class CreatorListProcess extends CreatorListItem
{
    ProgressBar _bar;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSizeFlat();

        rx = createRow(parent, node, rect, rx, new TextView(parent.getContext()), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        _bar = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        _bar.setMax(100);
        _bar.setProgress(0);
        setListLabelLayoutParams(_layout, _label, rect, rx);
        // With no label area the bar's left offset becomes half the height over the width, e.g. ih
        // 60 and iw 600 give 0.05.
        if (rx < 0.01)
            rx = (float) ((ih / iw) * 0.5);

        // The bar runs from the label ratio to 1.5 x height before the right end, where the
        // percentage is shown.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // For a 600x60 rect with rx 0.3: bar at left 180, top 18, width 600 × 0.7 − 96 = 324,
        // height 24, ending at 504; the percentage starts at 510, 78 wide and 48 high.
        lp.leftMargin = (int) (rect.width() * rx);
        lp.topMargin = (int) (rect.height() * 0.3);
        lp.width = (int) (rect.width() * (1 - rx) - rect.height() * 1.6);
        lp.height = (int) (rect.height() * 0.4);
        _layout.addView(_bar, lp);
        RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lt.leftMargin = (int) (rect.width() - rect.height() * 1.5);
        lt.topMargin = (int) (rect.height() * 0.1);
        lt.width = (int) (rect.height() * 1.3);
        lt.height = (int) (rect.height() * 0.8);
        _layout.addView(_text, lt);
        changeLang(null);
        // Shows 0 until the first update.
        _text.setText("0%");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        parent.addView(_layout, params);
        return rect.height();
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (node == null)
            return true;
        String fld = _node.get("field");
        // Without a field the row reads the "process" key.
        if (fld.isEmpty())
            fld = "process";
        if (!node.has(fld))
            return true;
        // Rounds to nearest: "25.4" gives 25 and "25.5" gives 26; the text shows the rounded
        // number as it is.
        int pos = Math.round(node.getFloat(fld));
        _bar.setProgress(pos);
        _text.setText(pos + "%");
        return true;
    }

    @Override
    public String getLabel()
    {
        return null;
    }
}

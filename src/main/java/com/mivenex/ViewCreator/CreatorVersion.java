/*
 * Builds a list row that shows a label and the app version, and fills the version text again on
 * each language change. create records the row's context in the inherited fields, builds and lays
 * out the row through the base class, sets its text through changeLang and only then attaches it
 * to the parent at rect. The row has no label value to report, and updateField accepts any node.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * List row showing its label and the app version: field_prefix, "V" and the version, field_subfix.
 */
public class CreatorVersion extends CreatorListItem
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

        // The TextView passed in becomes the row's value view, aligned right and centred
        // vertically; createRow returns the x position that layoutRow then uses.
        rx = createRow(parent, node, rect, rx, new TextView(parent.getContext()), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutRow(rect, rx);
        setActions(_layout);
        // Called with null so the text is in place before the row is added to the parent.
        changeLang(null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        parent.addView(_layout, params);
        // The row takes exactly the height of rect.
        return rect.height();
    }

    @Override
    public void changeLang(TreeNode info)
    {
        super.changeLang(info);
        // With field_prefix "Ver " and app version 1.2, the text reads "Ver V1.2" followed by
        // field_subfix.
        _text.setText(Lang.get(_node, "field_prefix") + "V" + Distribute.getAppVersion() + Lang.get(_node, "field_subfix"));
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        return true;
    }
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Label placed by design coordinates that shows the app version ("absver"): field_prefix, "V" and
 * the version, field_subfix. Layout, style and visibility are those of CreatorAbsLabel; the text
 * stays the version after record updates.
 */
public class CreatorAbsVersion extends CreatorAbsLabel {

    public CreatorAbsVersion()
    {
    }

    @Override
    public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect prect, float scale)
    {
        // super.create builds the label first, so _label and _node are set before the version text
        // is applied.
        int n = super.create(vid, parent, node, prect, scale);
        changeLang(null);
        return n;
    }

    @Override
    public void changeLang(TreeNode root)
    {
        // changeLang ignores its argument. This is why create and updateField can pass null.
        _label.setText(Lang.get(_node, "field_prefix") + "V" + Distribute.getAppVersion() + Lang.get(_node, "field_subfix"));
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // The base update runs first; whatever text it writes is then replaced by the version
        // text.
        super.updateField(node);
        changeLang(null);
        return true;
    }
}

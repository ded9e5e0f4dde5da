package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Status image with a text drawn over it, on the same rect ("absimglab"). Image and visibility
 * work as in CreatorAbsImgSt; the text is the Lang "label" when one is configured, otherwise the
 * formatted "field" value between field_prefix and field_subfix.
 */
public class CreatorAbsImgLab extends CreatorAbsImgSt {

    public CreatorAbsImgLab()
    {
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float dpi)
    {
        // The image, the _label view and visibility are set up by CreatorAbsImgSt; this only
        // centres and styles the text over the same rect.
        int n = super.create(idx, parent, node, rect, dpi);
        _vidx = idx;
        _label.setGravity(Gravity.CENTER);
        styleAbsLabel(_label);
        // Fills a configured label at creation; without one the text stays empty until the first
        // record reaches updateField.
        changeLang(null);
        return n;
    }

    @Override
    public void onResize()
    {
        super.onResize();
        // The label reuses the image's layout params so the text keeps covering exactly the image
        // rect after a resize.
        _label.setLayoutParams(_view.getLayoutParams());
    }

    @Override
    public void changeLang(TreeNode info)
    {
        if (!_node.get("label").isEmpty())
            _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public boolean updateField(TreeNode data)
    {
        super.updateField(data);
        // A configured "label" always wins; the field text is written only when there is no label.
        if (data != null && _node.get("label").isEmpty() && !_node.get("field").isEmpty())
        {
            String val = FormatterHelper.get(_node, data);
            _label.setText(Lang.get(_node, "field_prefix") + val + Lang.get(_node, "field_subfix"));
        }
        return true;
    }
}

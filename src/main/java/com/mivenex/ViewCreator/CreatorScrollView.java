/*
 * Places one image, loaded from the node's "path", centred in rc on the parent layout, and returns
 * its height. The view takes no input, so setField and updateField succeed without doing anything
 * and getLabel gives null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorScrollView extends IViewCreator {
    ImageView _image;
    int _input;
    TreeNode _node;

    public CreatorScrollView() {}

    /**
     * A scale below 0.01 falls back to 0.5, and both sides are taken from the rect width; e.g. a
     * 400px-wide rect gives a 200 by 200 image.
     */
    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rc, float rate) {
        float scalex;
        float scaley;
        float scale = node.getFloat("scale");
        _node = node;

        _image = new ImageView(ll.getContext());
        if (_image == null) return -1;

        // 创建并居中
        if (scale < 0.01)
            scale = 0.5f;
        float iw, ih;
        if (scale > 0.01) {
            iw = rc.width() * scale;
            ih = rc.width() * scale;
            if (rc.height() < ih)
                ih = iw;
        } else {
            scalex = node.getFloat("scalex");
            scaley = node.getFloat("scaley");
            iw = rc.width() * scalex;
            ih = rc.height() * scaley;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Centres horizontally: rc.left 0, width 400 and iw 200 give a left margin of 100.
        layoutParams.leftMargin = (int) (rc.left + rc.width()/2 - (iw/2));
        // The vertical center uses rc.height(), so the image is centered in any rect.
        layoutParams.topMargin = (int) (rc.top + rc.height()/2 - (ih/2));
        layoutParams.width = (int) iw;
        layoutParams.height = (int) ih;

        _image.setImageBitmap(ImageLoader.getBitmap(ll.getContext(), node.get("path")));
        ll.addView(_image, layoutParams);

        // Returns the image height rather than the rect height, so the caller advances by the
        // image size.
        return (int) ih;
    }

    public boolean verify() {
        return false;
    }

    public boolean setField(TreeNode node) {
        return true;
    }

    public boolean updateField(TreeNode node) {
        return true;
    }

    public String getLabel() {
        return null;
    }
}

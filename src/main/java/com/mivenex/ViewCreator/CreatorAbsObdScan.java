/*
 * Shows a scanning effect: an optional background image and an optional line image that slides
 * down repeatedly over the area. create clears the current device's "scanfin" flag. Each later
 * updateField checks that flag on the global current device, not on the passed node, and once it
 * reads "1" the line's animation stops and the line is hidden. onResize repositions both images
 * when they exist.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsObdScan extends IViewCreator {
    TranslateAnimation mAnimation;

    ImageView _imgbg;
    ImageView _imgline;

    String _hidden_field;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(vidx, parent, node, prect, trans);
        TreeNode main = UtilsField.curdev();
        // Resetting "scanfin" to "0" makes a newly built scan view animate until the flag is set
        // to "1" again.
        if (main != null)
            main.set("scanfin", "0");
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        String def = node.get("visibile.default");

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // This runs before the images are created, so updateField must tolerate a null _imgline at
        // this point.
        if (ViewHelper.hasBind(node)) {
            TreeNode tmp = new TreeNode();
            tmp.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(tmp);
        }

        String line = _node.get("image.line");
        String bg = _node.get("image.default");
        if (!bg.isEmpty()) {
            _imgbg = new ImageView(parent.getContext());
            _imgbg.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bg));
            parent.addView(_imgbg, params);
        }
        line = _node.get("image.line");
        if (!line.isEmpty()) {
            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            p2.topMargin = (int) params.topMargin;
            p2.width = params.width;
            // The line height is taken from "lineheight" in raw pixels, without the scaling
            // applied to the other sizes.
            p2.height = (int) _node.getInt("lineheight");
            p2.leftMargin = (int) params.leftMargin;
            _imgline = new ImageView(parent.getContext());
            _imgline.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), line));
            parent.addView(_imgline, p2);
            // scan line moves down over 90% of the parent's height, repeating
            mAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.9f);
            // One sweep takes 1500 ms at constant speed; a repeat count of -1 (Animation.INFINITE)
            // restarts it indefinitely.
            mAnimation.setDuration(1500);
            mAnimation.setRepeatCount(-1);
            mAnimation.setRepeatMode(Animation.RESTART);
            mAnimation.setInterpolator(new LinearInterpolator());
            _imgline.setAnimation(mAnimation);
        }

        if (_node.has("hasspace"))
            return params.height;

        return 0;
    }

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int)il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        if (_imgbg != null)
            _imgbg.setLayoutParams(params);
        if (_imgline != null) {
            // The line keeps its configured height and only takes the new width and the top-left
            // position.
            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(params.width, _node.getInt("lineheight"));
            p2.leftMargin = params.leftMargin;
            p2.topMargin = params.topMargin;
            _imgline.setLayoutParams(p2);
        }
    }

    @Override
    public boolean updateField(TreeNode dev) {
        // The passed dev node is ignored; the flag is read from the current device, so any creator
        // that writes "scanfin" there ends the scan on the next update.
        TreeNode main = UtilsField.curdev();
        if (main != null)
            if (main.get("scanfin").equals("1") && _imgline != null) {
                // Skipped when image.line was not configured, since _imgline is created only then.
                _imgline.clearAnimation();
                _imgline.setVisibility(View.GONE);
            }
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    public final class ListHolder {
        public TextView info;
    }
}

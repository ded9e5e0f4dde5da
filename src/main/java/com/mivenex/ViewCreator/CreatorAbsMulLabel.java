/*
 * Shows a text label whose content is a device field formatted with a localized prefix and suffix.
 * The label's visibility follows a "visibile" value map, and its style can be switched by a second
 * device field. create sizes and styles the TextView and can seed it from a binding. updateField
 * sets visibility, text and style in that order. The stored params field is shared by create,
 * onResize and updateField, and updateField reapplies it after each text change.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsMulLabel extends IViewCreator {
    TextView _label;
    String _hidden_field;
    /**
     * Layout kept so updateField can reapply it; create fills it with padding and onResize
     * replaces it.
     */
    RelativeLayout.LayoutParams params;
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(vidx, parent, node, prect, trans);
        _label = new TextView(parent.getContext());
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        // The label reaches 10 px above the configured top and, with height ih + 20, 10 px below
        // the bottom; for example it = 50 and ih = 30 give top 40 and height 50.
        params.topMargin = (int)(it - 10);
        params.width = (int)iw;
        if (_node.get("height").equals("match"))
            params.bottomMargin = 0;
        else
            params.height = (int)ih + 20;

        float ftsize = node.getFloat("fontheight");
        // A fontheight below 1 is a fraction of the item height (0.5 with ih 40 gives 20 px);
        // larger values are scaled by the parent's horizontal factor.
        if (ftsize < 1)
            ftsize *= ih;
        else
            ftsize *= parent._sx;
        _label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
        _label.setText(Lang.get(node, "label"));
        int align = UtilsField.getTextAlignment(_node.node("style.label"));
        _label.setGravity(align);

        if (_node.has("style.label")) {
            String color = _node.get("style.label.color");
            if (!color.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(color));
            }
        }
        String font = _node.get("style.label.font");
        if (!font.isEmpty()) {
            Typeface tf = FontUtil.getFont(parent.getContext(), font);
            if (tf != null)
                _label.setTypeface(tf);
        }

        String size = _node.get("style.label.size");
        if (!size.isEmpty()) {
            // style.label.size overrides fontheight. Below 1.0 it is a fraction of the parent rect
            // height in dp, passed in the default SP unit: 200 dp × 0.1 gives 20. Otherwise it is
            // used directly in dip.
            if (_node.getDouble("style.label.size") < 1.0)
                _label.setTextSize((float) (DensityUtil.px2dip(parent.getContext(), prect.height()) * _node.getDouble("style.label.size")));
            else
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)_node.getDouble("style.label.size"));
        } else {
            _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ftsize);
        }

        String def = node.get("visibile.default");
        // Starts hidden unless "visibile.default" is exactly "1"; updateField later also accepts
        // "true".
        if (!def.equals("1"))
            _label.setVisibility(View.GONE);


        // 样式关联
        if (!_node.get("stylelink_color").isEmpty()) {
            // Runs after the label's own style.label.color, so a color from the linked app-config
            // style wins.
            String styles = _node.get("stylelink_color");
            String color = UtilsApp.gsAppCfg().node(styles).get("style.label.color");
            if (!color.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(color));
            }
        }

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // A bound value is routed through updateField under the node's own field name, so it is
        // formatted like device data before the label is added to the parent.
        if (ViewHelper.hasBind(node)) {
            TreeNode tmp = new TreeNode();
            tmp.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(tmp);
        }

        parent.addView(_label, params);

        // Reports the padded height to the caller only when "hasspace" is present; with a "match"
        // height this is the MATCH_PARENT constant.
        if (_node.has("hasspace"))
            return params.height;

        return 0;
    }

    @Override
    public void onResize() {
        initSize();
        // These params drop the 10-px padding and the "match" case, and they replace the stored
        // field.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        _label.setLayoutParams(params);
    }

    @Override
    public void changeLang(TreeNode node) {

    }

    @Override
    public boolean updateField(TreeNode dev) {
        TreeNode visibile = _node.node("visibile");
        String field = _node.get("field");

        // Same mapping as other creators: an empty value becomes "empty" or "default", an
        // unmatched value falls back to "default", and only "1" or lowercase "true" shows the
        // label.
        if (!_hidden_field.isEmpty()) {
            String val = dev.get(_hidden_field);
            if (val.isEmpty()) {
                if (!visibile.get("empty").isEmpty()) {
                    val = "empty";
                } else {
                    val = "default";
                }
            }
            String vis = visibile.get(val);
            if (vis.isEmpty()) {
                vis = visibile.get("default");
            }
            if (vis.equals("1") || vis.equals("true")) {
                if (_label.getVisibility() == View.GONE)
                    _label.setVisibility(View.VISIBLE);
            } else {
                if (_label.getVisibility() == View.VISIBLE)
                    _label.setVisibility(View.GONE);
            }
        }
        // With no display field only visibility changes, and the text stays as set in create.
        if (field.isEmpty()) {
            return true;
        }

        if (_label != null) {
            String text;
            if (ViewHelper.hasBind(_node)) {
                String bind = ViewHelper.getBind(_node);
                // Writes the bound value into the caller's dev node, so the formatter reads the
                // binding instead of the device value.
                dev.set(_node.get("field"), bind);
                text = Lang.get(_node, "field_prefix") + FormatterHelper.get(_node, dev);
                text += Lang.get(_node, "field_subfix");
                _label.setText(text, TextView.BufferType.NORMAL);
                // Reapplies the current params, which onResize replaces with unpadded
                // ones.
                _label.setLayoutParams(params);
            } else {
                text = Lang.get(_node, "field_prefix") + FormatterHelper.get(_node, dev);
                text += Lang.get(_node, "field_subfix");
                _label.setText(text, TextView.BufferType.NORMAL);
                _label.setLayoutParams(params);
            }
            String styf = _node.get("stylefield"); // 样式绑定字段
            String styvf = dev.get(_node.get("stylefield")); // 样式绑定字段
            // A style switch happens only when "stylefield" is configured and the device has a
            // non-empty value for it.
            if (!_node.get("stylefield").isEmpty() && !dev.get(_node.get("stylefield")).isEmpty()) {
                updateStyle(dev.get(_node.get("stylefield")));
            }
        }

        return true;
    }

    public void updateStyle(String style) {
        // Looks up "style" plus the value, so a value of "2" selects the "style2" subtree; an
        // unknown value changes nothing.
        String prefix = "style" + style;
        if (_node.has(prefix)) {
            TreeNode lst = _node.node(prefix);
            if (!lst.has("label")) {
                // Color falls back to black when the style has no label section or no label.color.
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            } else {
                String color = lst.get("label.color");
                if (!color.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(color));
                } else {
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            }

            String font = lst.get("label.font");
            // Unlike color, font and background keep their previous settings when the selected
            // style leaves them out.
            if (!font.isEmpty()) {
                Typeface tf = FontUtil.getFont(_label.getContext(), font);
                if (tf != null)
                    _label.setTypeface(tf);
            }

            String image = lst.get("label.background");
            // A background image takes precedence over a layer description.
            if (!image.isEmpty()) {
                _label.setBackground(ImageLoader.getDrawable(_label.getContext(), image));
            } else if (lst.has("label.layer")) {
                _label.setBackground(DensityUtil.getLayer(lst.node("label.layer")));
            }

        }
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
}

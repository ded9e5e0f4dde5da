/*
 * Builds a single-line label, optionally with a leading icon, whose bound field and affixes are
 * chosen per record from var.<value> entries, keyed by the value the record holds under varfield.
 * create sizes, colours and positions the label from the style.label settings and adds it to the
 * parent. updateField then applies the visibility rules, rewrites the node's field, field_prefix
 * and field_subfix for the current variant, formats the text, and picks a style from the
 * stylefield value. Because updateField overwrites those keys in the shared configuration node,
 * changeLang and later updates see the most recently selected variant.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabelVariant extends IViewCreator {
    AutoFitTextView _label;
    ImageView _img;
    String _hidden_field;

    @Override
    public void changeLang(TreeNode root)
    {
        // Reads the value from the configuration node under its field name, which after
        // updateField is the last variant's field, and falls back to the localized label.
        if (!Lang.get(_node, "field").isEmpty())
        {
            String val = _node.get(_node.get("field"));
            if (!val.isEmpty())
            {
                _label.setText(val);
            }
            else
            {
                val = Lang.get(_node, "label");
                _label.setText(val);
            }
        }
        else
        {
            String val = Lang.get(_node, "label");
            _label.setText(val);
        }
    }


    @Override
    public void onResize()
    {
        initSize();

        RelativeLayout.LayoutParams lpRelative = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpRelative.leftMargin  = (int)il;
        lpRelative.topMargin = (int)it;
        lpRelative.width = (int)iw;
        lpRelative.height = (int)ih;
        if (_img != null)
        {
            RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Here the icon's top is aligned with the label's top; size and horizontal offsets are
            // 0.6 × rect height square, left+0.1 × height, with the label shifted right by 0.7 ×
            // height.
            lpLabel.topMargin = (int)(lpRelative.topMargin + _prect.height() * 0.0f) ;
            lpLabel.width = (int)(_prect.height() * 0.6 );
            lpLabel.height = (int)(_prect.height() * 0.6f);
            lpLabel.leftMargin  = (int)(lpRelative.leftMargin + _prect.height() * 0.1);
            _img.setLayoutParams(lpLabel);
            lpRelative.leftMargin = (int)(lpRelative.leftMargin + _prect.height() * 0.7 );
        }

        _label.setLayoutParams(lpRelative);
    }

    @Override
    public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect d, float scale) {
        super.create(vid, parent, node, d, scale);

        _label = new AutoFitTextView(parent.getContext());

        _vidx = vid;

        _trans = parent.trans();
        _prect = new Rect(d);
        _node = node;
        _parent = parent;

        initSize();

        RelativeLayout.LayoutParams lpRelative = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpRelative.leftMargin  = (int)il;
        lpRelative.topMargin = (int)it;
        lpRelative.width = (int)iw;
        lpRelative.height = (int)ih;

        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        // This size is provisional; it is replaced a few steps below.
        _label.setTextSize(DensityUtil.px2dip(parent.getContext(), ih));

        // 1. Initialize Label Display
        if(!Lang.get(node, "field").isEmpty())
        {
            String val = node.get(node.get("field"));
            if (!val.isEmpty())
            {
                _label.setText(val);
            }
            else
            {
                String name = Lang.get(node, "label");
                _label.setText(name);
            }
        }
        else
        {
            String name = Lang.get(node, "label");
            _label.setText(name);
        }



        // label size
        if (!_node.get("style.label.size").isEmpty())
        {
            // style.label.size is a fraction of the rect height in dp, defaulting to 0.7; a rect
            // 40 dp high gives 28 dp text.
            double s = _node.getDouble("style.label.size");
            _label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), d.height()) * s));
        }
        else
            _label.setTextSize((float)(DensityUtil.px2dip(parent.getContext(), d.height()) * 0.7));

        if(_node.has("style.label"))
        {
            String color = _node.get("style.label.color");
            if (!color.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(color));
            }
            else {
                _label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
            }
        }
        else {
            _label.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
        }

        String font = _node.get("style.label.font");
        if (!font.isEmpty())
        {
            Typeface tf = FontUtil.getFont(parent.getContext(), font);
            if(tf != null) {
                _label.setTypeface(tf) ;
            }
        }

        // 是否隐藏
        if (!node.get("visibile.default").equals("1"))
        {
            _label.setVisibility(View.GONE);
        }

        // The visibility key is captured here, before updateField rewrites field, so visibility
        // keeps following the original field name.
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // The bound value goes through updateField as a one-key record; it changes the text only
        // if varfield names the key present in that record.
        if(ViewHelper.hasBind(node)) {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }

        final String icon = _node.get("icon");
        if (!icon.isEmpty()) {
            RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            lpLabel.topMargin = (int)(lpRelative.topMargin + d.height() * 0.0f) ;
            lpLabel.width = (int)(d.height() * 0.6 );
            lpLabel.height = (int)(d.height() * 0.6f);
            lpLabel.leftMargin  = (int)(lpRelative.leftMargin + d.height() * 0.1);

            lpRelative.leftMargin = (int)(lpRelative.leftMargin + d.height() * 0.7 );

            _img = new ImageView(parent.getContext());
            _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));

            parent.addView(_img, lpLabel);
        }

        parent.addView(_label, lpRelative);
        // Returns the label height in px when hasspace is set, otherwise 0.
        if (_node.has("hasspace"))
            return (int)lpRelative.height;
        return 0;
    }

    /////////////////////////////////////////////////

    public void updateStyle(String style_rt)
    {
        // Nothing changes unless a node named style plus the suffix exists, with no fallback to
        // the plain style node; within it the colour falls back to black when label.color is
        // missing.
        if (_node.has("style" + style_rt))
        {
            TreeNode cfg_style = _node.node("style" + style_rt);

            if(cfg_style.has("label"))
            {
                String color = cfg_style.get("label.color");
                if (!color.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(color));
                }
                else {
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            }
            else {
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }

            String font = cfg_style.get("label.font");
            if (!font.isEmpty())
            {
                Typeface tf = FontUtil.getFont(_label.getContext(), font);
                if(tf != null) {
                    _label.setTypeface(tf) ;
                }
            }

            String background = cfg_style.get("label.background");
            if (!background.isEmpty()) {
                _label.setBackground(ImageLoader.getDrawable(_label.getContext(), background));
            }
            else if (cfg_style.has("label.layer"))
                _label.setBackground(DensityUtil.getLayer(cfg_style.node("label.layer")));
        }
    }

    //////////////////////// Basic Functions

    @Override
    public boolean setField(TreeNode node)
    {
        // Writes nothing into the record and returns true.
        return true;
    }

    /////////////////////////////////////////////////

    @Override
    public String getLabel()
    {
        return null;
    }

    /////////////////////////////////////////////////
    @Override
    public boolean verify()
    {
        return false;
    }

    /////////////////////////////////////////////////
    @Override
    public boolean updateField(TreeNode node)
    {
        TreeNode update_roles = _node.node("visibile");
        // varfield names the record key whose value selects the variant.
        String field_a = _node.get("varfield");

        if (node == null)
            return true;

        String field_value = node.get(field_a);

        // visiable
        if (!_hidden_field.isEmpty())
        {
            // Visibility follows the same empty, matched and default rule lookup as the plain
            // label, but hiding here does not stop the text update below.
            String hidden_value = node.get(_hidden_field);
            if (hidden_value.isEmpty())
            {
                if (!update_roles.get("empty").isEmpty())
                    hidden_value = "empty";
                else
                    hidden_value = "default";
            }

            String visiable = update_roles.get(hidden_value);
            if (visiable.isEmpty())
                visiable = update_roles.get("default");

            if (!visiable.equals("1") && !visiable.equals("true"))
            {
                // Hidden
                if (_label.getVisibility() == View.VISIBLE)
                    _label.setVisibility(View.GONE);

            }
            else
            {
                // View
                if (_label.getVisibility() == View.GONE)
                    _label.setVisibility(View.VISIBLE);

            }
        }

        // Without a variant value, the text stays as it was.
        if (field_value.isEmpty())
            return true;

        // update label value
        if(_label != null)
        {

            // A bound value is copied into the record under the current field and formatted with
            // the current affixes, bypassing variant selection.
            if(ViewHelper.hasBind(_node))
            {
                String bind_field = ViewHelper.getBind(_node);
                node.set(_node.get("field"), bind_field);

                // Set label
                String val = FormatterHelper.get(_node, node);
                String label = Lang.get(_node, "field_prefix");
                label += val;
                label += Lang.get(_node, "field_subfix");
                _label.setText(label);
            }
            else
            {
                // select the field and affixes configured for this variant
                _node.set("field", _node.get("var." + field_value + ".field"));
                // These writes change the configuration node permanently: record value 2 reads
                // var.2.field, var.2.field_prefix and var.2.field_subfix, and each key is
                // overwritten with that lookup's result even when the variant defines no entry.
                _node.set("field_prefix", _node.get("var." + field_value + ".field_prefix"));
                _node.set("field_subfix", _node.get("var." + field_value + ".field_subfix"));

                String val = FormatterHelper.get(_node, node);
                String label = Lang.get(_node, "field_prefix");
                label += val;
                label += Lang.get(_node, "field_subfix");
                _label.setText(label);
            }

            // The raw stylefield value is used as the style suffix, so value 2 selects node style2
            // through updateStyle.
            if (!_node.get("stylefield").isEmpty()) {
                String t = node.get(_node.get("stylefield"));
                if(!t.isEmpty())
                    updateStyle(node.get(_node.get("stylefield")));
            }
        }

        return true;
    }

}

/*
 * Builds a multi-line text entry with a caption above it, adding both views straight to the parent
 * layout. create sizes the caption and edit box from "labelheight" and applies optional colours,
 * fonts, a length limit and a background. These come from the node itself or from an app config
 * node named by "stylelink", and any bound value is loaded through updateField before the views
 * are added. setField and saveField copy the edit text out to a record or the binding; updateField
 * fills it in.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextArea extends IViewCreator {
    TextView _label;
    EditText _text;
    int _input;

    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
    }

    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rc, float labelHeightRatio/* = 0.45f*/) {
        float rate = node.getFloat("scale");
        // "labelheight" is in dp and converted to px; every offset derives from it, e.g. 100px
        // with rc at 0,0 sized 600 by 500 puts the caption at left 30, width 540, height 70 and
        // the edit box at top 80, height 370.
        float labelHeight = DensityUtil.dip2px(ll.getContext(), node.getFloat("labelheight"));
        _node = node;

        if (rate < 0.01) {

        } else if (rate == 0.01) {

        } else {

        }

        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fl.leftMargin = (int) (rc.left + labelHeight*0.3);
        fl.topMargin = rc.top;
        fl.width = (int) (rc.width() - labelHeight * 0.6);
        fl.height = (int) (labelHeight * 0.7);

        RelativeLayout.LayoutParams fl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fl2.leftMargin = (int) (rc.left + labelHeight*0.3);
        fl2.width = (int) (rc.width() - labelHeight * 0.6);
        fl2.topMargin = (int) (rc.top + labelHeight*0.8);
        fl2.height = (int) (rc.height() - labelHeight * 1.3);

        _label = new TextView(ll.getContext());
        _text = new EditText(ll.getContext());
        _label.setTextColor(ll.getContext().getResources().getColor(R.color.black));
        _label.setText(Lang.get(node, "label"));
        // The px height goes back to dp and is scaled by 0.32, so a 50dp label height gives text
        // size 16.
        _label.setTextSize((float)(DensityUtil.px2dip(ll.getContext(), labelHeight) * 0.32));
        _label.setGravity(Gravity.LEFT|Gravity.CENTER);
        _text.setTextSize((float)(DensityUtil.px2dip(ll.getContext(), labelHeight) * 0.32));
        _text.setGravity(Gravity.LEFT|Gravity.TOP);
        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        _text.setMinLines(10);

        // 绑定样式
        TreeNode stylenode;
        // An empty "stylelink" means the node styles itself; otherwise the named node of the app
        // config supplies the style keys.
        if (_node.get("stylelink").isEmpty())
            stylenode = _node;
        else
            stylenode = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        if (stylenode.has("style.label")) {
            String color = stylenode.get("style.label.color");
            if (!color.isEmpty())
                _label.setTextColor(DensityUtil.getRgb(color));
            String tf = stylenode.get("style.label.font");
            if (!tf.isEmpty()) {
                Typeface tp = FontUtil.getFont(ll.getContext(), tf);
                if (tp != null)
                    _label.setTypeface(tp);
            }
        }
        if (stylenode.has("style.text")) {
            // A non-empty "style.text.length" caps the number of characters through a
            // LengthFilter.
            String slen = stylenode.get("style.text.length");
            if (!slen.isEmpty()) {
                _text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(slen))});
            }
            String color = stylenode.get("style.text.color");
            if (!color.isEmpty())
                _text.setTextColor(DensityUtil.getRgb(color));
            String background = stylenode.get("style.text.background");
            // Background precedence: a drawn layer wins, then "transparent" in any letter case,
            // then an "@" resource name (applied only when its id is above 0), and otherwise an
            // image loaded through ImageLoader.
            if (stylenode.get("style.layer.mode").equals("draw")) {
                Drawable layer = DensityUtil.getLayer(stylenode.node("style.layer"));
                _text.setBackground(layer);
            } else if (background.equalsIgnoreCase("transparent")) {
                _text.setBackgroundResource(R.drawable.transparent);
            } else if (!background.isEmpty()) {
                if (background.charAt(0) == '@') {
                    int idb = ResUtil.getDraw(background);
                    if (idb > 0)
                        _text.setBackgroundResource(idb);
                } else {
                    Drawable dbg = ImageLoader.getDrawable(ConfigActivity.topActivity(), background);
                    _text.setBackground(dbg);
                }
            }

            String tf = stylenode.get("style.text.font");
            if (!tf.isEmpty()) {
                Typeface tp = FontUtil.getFont(ll.getContext(), tf);
                if (tp != null)
                _text.setTypeface(tp);
            }
        }

        // 加载模板内容
        if (ViewHelper.hasBind(node)) {
            // The bound value goes through a scratch node under the field name so updateField
            // loads it like a record.
            TreeNode buf = new TreeNode();
            buf.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(buf);
        }

        ll.addView(_label, fl);
        ll.addView(_text, fl2);

        return rc.height();
    }

    public boolean verify() {
        return false;
    }

    /**
     * Returns false only before create; for a password input, text under 6 characters is stored as
     * typed and longer text through Password.encode.
     */
    public boolean setField(TreeNode node) {
        if (_text != null) {
            if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                if (_text.getText().length() < 6)
                    node.set(_node.get("field"), _text.getText().toString());
                else
                    node.set(_node.get("field"), Password.encode(_text.getText().toString()));
            } else
                node.set(_node.get("field"), _text.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * The binding gets the raw text, never the encoded form.
     */
    public void saveField() {

        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_vidx, _node, _text.getText().toString());
        }
    }

    /**
     * A password input is cleared instead of showing the stored value; a null node returns false.
     */
    public boolean updateField(TreeNode node) {
        if (_text != null && node != null) {
            if (_input != InputType.TYPE_TEXT_VARIATION_PASSWORD)
                _text.setText(node.get(_node.get("field")));
            else
                _text.setText("");
            return true;
        }
        return false;
    }

    public String getLabel() {
        return _node.get("field");
    }
}

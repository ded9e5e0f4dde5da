/*
 * Builds a text label, optionally preceded by an icon, that shows trip or notification information
 * for the device returned by UtilsField.curdev(). create styles the label from "style.label" keys,
 * sets its initial text and visibility, and applies any bound value through updateField before
 * adding the views. updateField first decides visibility from the "visibile" node, then writes
 * either a localized message chosen by "noti_code" or a formatted timestamp. Clicking the label
 * runs the "actions.map.showHistory" action.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabTips extends IViewCreator {
    TextView _label;
    ImageView _img;
    /**
     * Field that drives visibility: "visibile.field", or "field" when that is empty.
     */
    String _hidden_field;

    @Override
    public boolean updateField(TreeNode field) {
        TreeNode node_vi = _node.node("visibile");
        String fname = _node.get("field");

        // A null field leaves the views unchanged and still reports success.
        if(field==null) return true;

        if(!_hidden_field.isEmpty()) {
            String bind = field.get(_hidden_field);
            // The field value selects a key under "visibile". An empty value maps to "empty" if
            // configured, else "default", and a key with no value falls back to visibile.default.
            // For example, value "3" with visibile.3 = "1" shows the label.
            if(bind.isEmpty()) {
                if (!node_vi.get("empty").isEmpty())
                    bind = "empty";
                else
                    bind = "default";
            }
            String v = node_vi.get(bind);
            if(v.isEmpty()) v = node_vi.get("default");
            if(v.equals("1") || v.equals("true")){
                if (_label.getVisibility() == View.GONE) {
                    _label.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (_label.getVisibility() == View.VISIBLE) {
                    _label.setVisibility(View.GONE);
                }
                // A hidden label returns early, so its text is not refreshed.
                return true;
            }
        }

        if(_label!=null) {
            TreeNode dev = UtilsField.curdev();
            String value = "";
            String mode = _node.get("mode");
            // When the trip start is not positive, value stays empty and the label is cleared.
            if(dev.getLong("lloc.trip.bgsdt")>0) {
                String code = dev.get("noti_code");
                if(mode.equals("lab")){
                    // In "lab" mode, a notification newer than the trip start picks a message by
                    // code, with unknown codes falling back to the mileage tip; an older
                    // notification also shows the mileage tip.
                    if(dev.getLong("lloc.trip.bgsdt")<dev.getLong("noti_sdt")){
                        value = code.equals("303110") ? Lang.get("lang.device.info.doorclose")
                                : code.equals("303115") ? Lang.get("lang.device.info.dooropen")
                                : code.equals("303120") ? Lang.get("lang.device.info.start")
                                : code.equals("303125") ? Lang.get("lang.device.info.stop")
                                : code.equals("303130") ? Lang.get("lang.device.info.trunkopen")
                                : Lang.get("lang.device.info.mileagetip");

                        dev.get("noti_clr","1");
                    }
                    else
                        value = Lang.get("lang.device.info.mileagetip");
                }
                else {
                    // In other modes, the notification time is shown when a code exists and is not
                    // earlier than the trip start; otherwise the trip start time is shown.
                    if (!code.isEmpty() && dev.getLong("lloc.trip.bgsdt") <= dev.getLong("noti_sdt"))
                        value = DateTime.format(dev.getLong("noti_sdt"), "Y-m-d h:i:s", 0);
                    else
                        value = DateTime.format(dev.getLong("lloc.trip.bgsdt"), "Y-m-d h:i:s", 0);
                }
            }

            _label.setText(value);
        }

        return true;
    }

    @Override
    public void changeLang(TreeNode person){
        // Uses the same text rule as create: the node's value under the name held in "field", else
        // the localized "label".
        if(!Lang.get(_node,"field").isEmpty()){
            String e = _node.get(_node.get("field"));
            if(!e.isEmpty()){
                _label.setText(e);
            }
            else
                _label.setText(Lang.get(_node,"label"));
        }
        else
            _label.setText(Lang.get(_node,"label"));
    }

    @Override
    public boolean setField(TreeNode field) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param1.leftMargin = (int) il;
        param1.topMargin = (int) it;
        param1.width = (int) iw;
        param1.height = (int) ih;
        // Mirrors the icon layout in create; _prect is a copy of the create rect, so the results
        // match. For example, a parent height of 100 and a left margin of 20 put a 60×60 icon at
        // 30 and the label at 90.
        if(_img!=null){
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param2.topMargin = (int)(param1.topMargin+_prect.height()*0.0f);
            param2.width = (int)(_prect.height()*0.6);
            param2.height = (int)(_prect.height()*0.6f);
            param2.leftMargin = (int)(param1.leftMargin+_prect.height()*0.1);
            param1.leftMargin = (int)(param1.leftMargin+_prect.height()*0.7);
            _img.setLayoutParams(param2);
        }
        _label.setLayoutParams(param1);
    }

    @Override
    public int create(int widx, MyRelativeLayout view, TreeNode node, Rect rect, float scale) {

        super.create(widx,view,node,rect,scale);

        _label = new TextView(view.getContext());
        _vidx = widx;
        _trans = view.trans();

        _prect = new Rect(rect);
        _node = node;
        _parent = view;
        initSize();

        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        param1.leftMargin = (int) il;
        param1.topMargin = (int) it;
        param1.width = (int) iw;
        param1.height = (int) ih;

        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
        // Provisional size; one of the branches below always replaces it.
        _label.setTextSize(DensityUtil.px2dip(view.getContext(), ih));

        if(!Lang.get(node,"field").isEmpty()){
            String e = node.get(node.get("field"));
            if(!e.isEmpty()){
                _label.setText(e);
            }
            else
                _label.setText(Lang.get(node,"label"));
        }
        else
            _label.setText(Lang.get(node,"label"));

        // A style.label.size below 1.0 is a fraction of the height in dp, 1.0 or more is an
        // absolute dp size, and when absent the height is scaled by 0.85. For example, a height of
        // 20 dp with size 0.5 gives 10.
        if(!_node.get("style.label.size").isEmpty()) {
            if(_node.getDouble("style.label.size")<1.0)
                _label.setTextSize((float)(DensityUtil.px2dip(view.getContext(), ih)*_node.getDouble("style.label.size")));
            else
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(float)_node.getDouble("style.label.size"));
        }
        else
            _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(view.getContext(), ih)*0.85f);

        if(_node.has("style.label")) {
            String color = _node.get("style.label.color");
            if(!color.isEmpty()){
                _label.setTextColor(DensityUtil.getRgb(color));
            }
            else
                _label.setTextColor(view.getContext().getResources().getColor(android.R.color.black));
        }
        else
            _label.setTextColor(view.getContext().getResources().getColor(android.R.color.black));

        String font = _node.get("style.label.font");
        if (!font.isEmpty()) {
            Typeface type = FontUtil.getFont(view.getContext(), font);
            if (type != null) {
                _label.setTypeface(type);
            }
        }

        if(_node.get("style.label.bold").equals("1")){
            _label.getPaint().setFakeBoldText(true);
        }

        // A background image name takes precedence over a layer description.
        font = node.get("style.label.background");
        if(!font.isEmpty()){
            _label.setBackground(ImageLoader.getDrawable(_label.getContext(),font));
        }
        else   if(node.has("style.label.layer")){
            _label.setBackground(DensityUtil.getLayer(node.node("style.label.layer")));
        }

        // The label starts hidden unless visibile.default is exactly "1".
        if(!node.get("visibile.default").equals("1")){
            _label.setVisibility(View.GONE);
        }

        _hidden_field = node.get("visibile.field");
        if(_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // apply the bound value right away
        if(ViewHelper.hasBind(node)){
            TreeNode field = new TreeNode();
            field.set(_node.get("field"),ViewHelper.getBind(node));
            updateField(field);
        }

        String icon = _node.get("icon");
        if(!icon.isEmpty()){
            // Icon margins use param1 before the label is shifted right by 0.7 of the height; the
            // shift takes effect because the label is added afterwards.
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            param2.topMargin = (int)(param1.topMargin+rect.height()*0.0f);
            param2.width = (int)(rect.height()*0.6);
            param2.height = (int)(rect.height()*0.6f);
            param2.leftMargin = (int)(param1.leftMargin+rect.height()*0.1);
            param1.leftMargin = (int)(param1.leftMargin+rect.height()*0.7);

            _img = new ImageView(view.getContext());
            _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));

            view.addView(_img, param2);
        }

        _label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TreeNode dev = UtilsField.curdev();
                if(dev!=null){
                    String type = dev.get("noti_code");
                    // The action uses this widget's _widget and _trans; the -1 argument is passed
                    // as is.
                    CmdHelper.ctrlAction(_widget,"actions.map.showHistory",-1,_trans);
                }
            }
        });

        view.addView(_label, param1);
        // With "hasspace", the label height ih in pixels is returned instead of 0.
        if(_node.has("hasspace")){
            return (int) (param1.height);
        }

        return 0;
    }
}

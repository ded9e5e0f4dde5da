/*
 * Builds a list row with a label, an icon and a SwitchButton, and keeps the switch in step with
 * form fields, bound values and commands. create sets the initial state from a device formatter,
 * then the "grpsel" flag, then the first of a binding, a stored "initload" variable or "defval",
 * all before the change listener is attached. The gsUpdate flag is raised around programmatic
 * setChecked calls so the listener skips its sound, binding write and actions. Switches sharing a
 * "grpid" act like radio buttons: checking one writes its "grpval" into the group field and pushes
 * the fields back through ViewHelper.updateField, and this class's updateField turns a grouped
 * switch on only when that field equals its own grpval.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * 事件列表：开关
 */
public class CreatorListSwitch extends IViewCreator implements IAction.Delegate {
    RelativeLayout _layout;
    TextView _label;
    SwitchButton _switch;

    /**
     * True while code, not the user, changes the switch; the listener returns at once while it is
     * set.
     */
    public boolean gsUpdate = false;

    @Override
    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public int create(int ownerX, MyRelativeLayout myParent, TreeNode node, Rect rect, float defRate)
    {
        TreeNode field = new TreeNode();
        _vidx = ownerX;
        _trans = myParent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = myParent;

        initSizeFlat();

        // The label ratio is at least 0.5; a larger defRate is used as given.
        float rate = 0.5f;
        if (defRate >= rate) {
            rate = defRate;
        }
        _label = new TextView(myParent.getContext());
        _layout = new RelativeLayout(myParent.getContext());
        _switch = new SwitchButton(myParent.getContext());

        styleLabel(_label);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);

        addListIcon(_layout, rect);

        setListLabelLayoutParams(_layout, _label, rect, rate);

        _label.setText(Lang.get(node, "label"));

        _layout.setClickable(true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();

        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The switch sits 70dp left of the row's right edge, with a 15% margin above and below.
        // For a 100px row it is 70px high, 15px from the top and 126px wide, which is 1.8 times
        // its height.
        layParam.leftMargin = rect.width() - DensityUtil.dip2px(myParent.getContext(), 70);
        layParam.topMargin = (int)(rect.height() * 0.15);
        layParam.height = (int)(rect.height() * 0.7);
        layParam.width = (int)(layParam.height * 1.8f);
        _switch.setThumbMargin(-1, -1, -1, -1);
        _switch.setAnimationDuration(300);//滑动动画持续时长

        _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
        _switch.setBackDrawableRes(R.drawable.ios_back_drawable);

        myParent.addView(_layout, params);
        _layout.addView(_switch, layParam);

        // When a "format" is configured and a current device exists, the formatter's value for
        // that device sets the initial state, with "1" meaning on. Any exception is swallowed, so
        // a bad value leaves the switch as it was.
        if (_node.has("format")) {
            TreeNode dev = UtilsField.curdev();
            if (dev != null) {
                String value = FormatterHelper.get(_node, dev);
                try {
                    gsUpdate = true;
                    _switch.setChecked(value.equals("1"));
                    gsUpdate = false;
                }
                catch (Exception e) {

                }
            }
        }

        // A "grpsel" of "1" forces the switch on. The listener is not attached yet, so this
        // triggers no group update or action.
        if (_node.get("grpsel").equals("1")) {
            _switch.setChecked(true);
        }

        // Only the first available source applies: a bound value, then the variable saved under
        // "field." plus the initload name (see finishExecute), then defval. Each is wrapped in a
        // temporary field node and applied through updateField.
        if(ViewHelper.hasBind(node))
        {
            String v = ViewHelper.getBind(node);
            field.set( _node.get("field"), v );
            this.updateField(field);
        }
        else if(!_node.get("initload").isEmpty())
        {
            String v = UtilsVar.getString( "field." + node.get("initload") );
            field.set( _node.get("field"), v );
            this.updateField(field);
        }
        else if( !_node.get("defval").isEmpty() )
        {
            field.set( _node.get("field"), _node.get("defval") );
            this.updateField(field);
        }

        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (gsUpdate) {
                    return;
                }

                // The sound plays only when the switch turns on.
                if (isChecked) {
                    MediaUtil.onMP("fob_sound2", _label.getContext(), 1);
                }

                // A bound switch writes "1" or "0" back to its binding unless autosave is "0".
                if (ViewHelper.hasBind(_node)) {
                    if (!_node.get("autosave").equals("0")) {
                        ViewHelper.setBind(_vidx, _node, isChecked ? "1" : "0");
                    }
                }

                // Radio-group step: collect the view's current fields, set the group key to this
                // switch's grpval, and push them back so the other members' updateField can
                // compare against it.
                if( isChecked && !_node.get("grpid").isEmpty() ) {
                    TreeNode field = new TreeNode();
                    ViewHelper.setField(_vidx, field);
                    field.set(_node.get("grpid"), _node.get("grpval"));
                    ViewHelper.updateField(_vidx, field);
                }

                // An "action" node takes precedence and ends the handler; actionon and actionoff
                // run only when it is absent.
                if (_node.has("action")) {
                    CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
                    return;
                }

                if (isChecked) {
                    if (!_node.get("actionon").isEmpty()) {
                        CmdHelper.ctrlAction(_widget, _node.get("actionon"), _vidx, _trans);
                    }
                } else {

                    if (!_node.get("actionoff").isEmpty()) {
                        CmdHelper.ctrlAction(_widget, _node.get("actionoff"), _vidx, _trans);
                    }
                }
            }});
        return rect.height();
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode field) {
        // Writes nothing when the switch or field is missing or "field" is empty, yet still
        // returns true. Without grpid, the state goes out as "1" or "0" through FormatterHelper
        // and, when no format.type is set, also directly under the field key. With grpid, only a
        // checked switch writes, so the group key ends up holding the checked member's grpval.
        String key = _node.get("field");

        if (_switch != null && field != null) {
            if(!key.isEmpty()) {
                if(_node.get("grpid").isEmpty()) {
                    if (_node.get("format.type").isEmpty()) {
                        if (_switch.isChecked()) {
                            FormatterHelper.set(_node, field, "1");
                            field.set(key, "1");
                        } else {
                            FormatterHelper.set(_node, field, "0");
                            field.set(key, "0");
                        }
                    } else {
                        if (_switch.isChecked()) {
                            FormatterHelper.set(_node, field, "1");
                        } else {
                            FormatterHelper.set(_node, field, "0");
                        }
                    }
                }
                else {
                    if (_switch.isChecked()) {
                        field.set(_node.get("grpid"), _node.get("grpval"));
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean updateField(TreeNode field) {
        // While gsUpdate is raised, a non-grouped switch takes its state from the binding if there
        // is one, otherwise from the formatter reading field, and is on only for "1". A grouped
        // switch is on only when the group value equals its grpval; an empty group value leaves it
        // unchanged. gsUpdate is lowered again before returning, so later user taps reach the
        // listener.
        if( _switch != null )
        {
            gsUpdate = true;
            String value = field.get( _node.get("grpid") );
            if(_node.get("grpid").isEmpty()) {
                String v = "";
                if( ViewHelper.hasBind(_node) )
                    v = ViewHelper.getBind(_node);
                else
                    v = FormatterHelper.get(_node, field);
                gsUpdate = true;
                _switch.setChecked(v.equals("1"));
                gsUpdate = false;
                Log.i("FF0010-", v);
            }
            else {
                if (!value.isEmpty()) {
                    String v = _node.get("grpval");
                    gsUpdate = true;
                    if (value.equals(v)) {
                        _switch.setChecked(true);
                    }
                    else {
                        _switch.setChecked(false);
                    }
                    gsUpdate = false;
                }
                else {
                }
            }
            gsUpdate = false;
        }
        else {
            gsUpdate = false;
        }

        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void beginExecute(int sender, TreeNode result) {

    }

    @Override
    public void endExecute(int sender, TreeNode result) {
    }

    @Override
    public void exceptinExecute(int sender, TreeNode result) {

    }

    /**
     * When "initsave" names a field, the shared swap node is cleared and filled with the view's
     * current fields. That field's value is then stored in UtilsVar under "field." plus the name,
     * which is the key form create reads back for "initload".
     */
    @Override
    public void finishExecute(int sender, TreeNode result) {
        if (!_node.get("initsave").isEmpty()) {
            TreeNode val = UtilsApp.gsSwap().node("swap") ;
            val.clear();
            ViewHelper.setField( _vidx, val);
            UtilsVar.setString("field." + _node.get("initsave"), val.get(_node.get("initsave")));
        }
    }
}

/*
 * Builds a SwitchButton over the item's rect and keeps its state, the databind and the node's
 * actions in step. create styles the switch, loads any bound state through updateField, then
 * installs the listener and sets _click to 1, so the listener stays inactive until setup is done.
 * The shared _click flag lets updateField and exceptinExecute change the switch from data without
 * the listener running an action or rewriting the bind. Without a bind, the switch starts off
 * until a record arrives through updateField.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.CompoundButton;

import com.kyleduo.switchbutton.SwitchButton;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

/**
 * On/off switch placed by design coordinates ("absswitch"); the switch alone fills the item's
 * rect. The state comes from the databind or the record's "field" ("1" or "Y" is on), a user
 * toggle runs actionon/actionoff (else the node's action) and stores "1"/"0" in the bind, and a
 * failed action flips the switch back.
 */
public class CreatorAbsSwitch extends CreatorAbsFrame implements IAction.Delegate {
    SwitchButton _switch;
    /**
     * 0 while the state is set from data, so the listener ignores that change.
     */
    int _click = 0;

    public CreatorAbsSwitch()
    {
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        _gv = _switch = new SwitchButton(parent.getContext());
        _switch.setThumbMargin(-1, -1, -1, -1);
        _switch.setAnimationDuration(300);
        _switch.setBackRadius(1.6f);
        _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
        _switch.setBackDrawableRes(R.drawable.ios_back_drawable);

        if (!node.get("visibile.default").equals("1"))
            _switch.setVisibility(View.GONE);

        // When a bind exists, updateField reads the bind itself, so this record only has to be
        // non-null to load the stored state.
        if (ViewHelper.hasBind(node))
        {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }

        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // This skips changes made by setChecked in updateField or exceptinExecute, so data
                // loads never trigger an action.
                if (_click == 0)
                    return;
                // The checks run in order: actionon when turning on and it is set, actionoff when
                // turning off and it is set, otherwise the node's "action" if present. For
                // example, turning on a node that has only "action" falls through to viewAction.
                if (isChecked && !_node.get("actionon").isEmpty())
                    CmdHelper.ctrlAction(_widget, _node.get("actionon"), CreatorAbsSwitch.this, _vidx, _trans);
                else if (!isChecked && !_node.get("actionoff").isEmpty())
                    CmdHelper.ctrlAction(_widget, _node.get("actionoff"), CreatorAbsSwitch.this, _vidx, _trans);
                else if (_node.has("action"))
                    CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSwitch.this, _trans);
                // The bind is written at once, before the action reports back. A failed action
                // later rewrites it in exceptinExecute.
                if (ViewHelper.hasBind(_node))
                    ViewHelper.setBind(_vidx, _node, isChecked ? "1" : "0");
            }
        });
        // From here on, every checked change comes from the user.
        _click = 1;

        parent.addView(_switch, layoutParams());

        // The return value is the height taken in the page flow: the item height only when
        // "hasspace" is "1", otherwise nothing.
        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (_switch == null || node == null)
            return true;
        String sw;
        // A bind takes priority over the record, so a bound switch ignores the record's field
        // value.
        if (ViewHelper.hasBind(_node))
            sw = ViewHelper.getBind(_node);
        else
            sw = node.get(_node.get("field"));
        _click = 0;
        // Only exactly "1" or "Y" turns the switch on. Empty, "0", "y" and any other value turn it
        // off.
        _switch.setChecked(sw.equals("1") || sw.equals("Y"));
        _click = 1;
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        if (_switch == null || node == null || _node.get("field").isEmpty())
            return true;
        // The output is always "1" or "0", whatever form the input value used.
        node.set(_node.get("field"), _switch.isChecked() ? "1" : "0");
        return true;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public void beginExecute(int vidx, TreeNode node)
    {
    }

    @Override
    public void endExecute(int vidx, TreeNode node)
    {
    }

    @Override
    public void finishExecute(int vidx, TreeNode node)
    {
    }

    @Override
    public void exceptinExecute(int vidx, TreeNode node)
    {
        // The switch and the bind are changed on the UI thread.
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _click = 0;
                // Flipping the switch undoes the user toggle that started the failed action. With
                // _click at 0, the flip does not send another action.
                _switch.setChecked(!_switch.isChecked());
                if (ViewHelper.hasBind(_node))
                    ViewHelper.setBind(_vidx, _node, _switch.isChecked() ? "1" : "0");
                _click = 1;
            }
        });
    }
}

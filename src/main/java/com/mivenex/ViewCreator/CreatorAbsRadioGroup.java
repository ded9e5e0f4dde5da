package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Option group placed by design coordinates ("absradio"), a RadioGroup with one button per child
 * of "options" (the key is the value, the Lang text the caption), side by side. Single choice by
 * default; with "mode" = "multi" the buttons are check boxes and the value is the chosen keys
 * joined by ",". The value is read from the databind or the record's "field", written by setField,
 * stored in the bind on a user change, and a user change runs the node's action when it has one.
 */
public class CreatorAbsRadioGroup extends CreatorAbsFrame {
    RadioGroup _group;
    List<String> _keys = new ArrayList<>();
    List<CompoundButton> _buttons = new ArrayList<>();
    boolean _multi;
    /**
     * 0 while buttons are set from data, so the listeners ignore those changes.
     */
    int _click = 0;

    public CreatorAbsRadioGroup()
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

        // Only the exact value "multi" makes check boxes; anything else means single choice.
        _multi = _node.get("mode").equals("multi");
        _gv = _group = new RadioGroup(parent.getContext());
        _group.setOrientation(RadioGroup.HORIZONTAL);
        styleLayout(_group);

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // A single choice reports the new button only, not the one it cleared, and
                // only its key: the group clears the old button after this listener.
                if (_click == 0 || (!_multi && !isChecked))
                    return;
                if (ViewHelper.hasBind(_node))
                    ViewHelper.setBind(_vidx, _node, _multi ? getValue() : _keys.get(_buttons.indexOf(button)));
                if (_node.has("action"))
                    CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
            }
        };

        TreeNode options = _node.node("options");
        // Buttons and keys are added in the same order, so index i of _keys belongs to index i of
        // _buttons.
        for (String key : options.enumerator(-1))
        {
            CompoundButton bt = _multi ? new CheckBox(parent.getContext()) : new RadioButton(parent.getContext());
            // RadioGroup.check works by view id, so every button needs its own id.
            bt.setId(View.generateViewId());
            styleAbsLabel(bt);
            bt.setText(Lang.get(options, key));
            bt.setOnCheckedChangeListener(listener);
            _keys.add(key);
            _buttons.add(bt);
            // Width 0 and weight 1 give every option an equal share of the group's width.
            _group.addView(bt, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1));
        }

        if (!_node.get("visibile.default").equals("1"))
            _group.setVisibility(View.GONE);

        // A bound value wins over the configured "default"; the listeners stay silent for this
        // initial value.
        String val = ViewHelper.hasBind(_node) ? ViewHelper.getBind(_node) : _node.get("default");
        setValue(val);
        _click = 1;

        parent.addView(_group, layoutParams());

        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    String getValue()
    {
        // Keys come out in option order, not click order: with a, b and c, checking c and then a
        // gives "a,c".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _buttons.size(); i++)
        {
            if (!_buttons.get(i).isChecked())
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(_keys.get(i));
        }
        return sb.toString();
    }

    void setValue(String val)
    {
        // "a,b" gives [a, b]; an empty value gives [""], which matches only an option whose key is
        // empty.
        List<String> vals = Arrays.asList(val.split(","));
        // Set to 0 before any change, so the listeners do not store or act on values that come
        // from data.
        _click = 0;
        if (!_multi)
            _group.clearCheck();
        for (int i = 0; i < _buttons.size(); i++)
        {
            boolean on = vals.contains(_keys.get(i));
            if (_multi)
                _buttons.get(i).setChecked(on);
            else if (on)
                _group.check(_buttons.get(i).getId());
        }
        // Always set back to 1, also during create.
        _click = 1;
    }

    @Override
    public void changeLang(TreeNode info)
    {
        TreeNode options = _node.node("options");
        for (int i = 0; i < _buttons.size(); i++)
            _buttons.get(i).setText(Lang.get(options, _keys.get(i)));
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (node == null)
            return false;
        // The bind wins over the record; a record without the field keeps the current choice.
        if (ViewHelper.hasBind(_node))
            setValue(ViewHelper.getBind(_node));
        else if (!_node.get("field").isEmpty() && node.has(_node.get("field")))
            setValue(node.get(_node.get("field")));
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        if (node != null && !_node.get("field").isEmpty())
            node.set(_node.get("field"), getValue());
        return true;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public String getLabel()
    {
        return _node.get("field");
    }
}

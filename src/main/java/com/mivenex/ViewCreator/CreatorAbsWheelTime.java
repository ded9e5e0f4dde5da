/*
 * Shows a time of day on two or three wheels and keeps it in a record under the item's "field".
 * create builds the wheel row and the value lists, fills the wheels through updateField from the
 * bind or "defval", and wraps the row in a frame. updateField and setField then convert between
 * "HH:mm" (or "HH:mm:ss") text and wheel positions. Each position equals its number, because the
 * lists start at "00", so neither direction needs a lookup.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.WheelOptions;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Time of day on wheels: hours and minutes, plus seconds when "mode" is "hms". The value of
 * "field" is "HH:mm" (or "HH:mm:ss"); updateField turns the wheels to it and setField writes the
 * selected time back.
 */
public class CreatorAbsWheelTime extends CreatorAbsFrame
{
    LinearLayout _layout;
    WheelOptions _wheels;
    /**
     * True only in "hms" mode; it decides whether the third wheel gets items and whether setField
     * writes seconds.
     */
    boolean _seconds;
    /**
     * "00".."23" and "00".."59"; the minutes list also serves as the seconds list.
     */
    List<String> _hours = new ArrayList<String>();
    List<String> _minutes = new ArrayList<String>();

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

        _seconds = node.get("mode").equals("hms");
        _layout = new LinearLayout(parent.getContext());
        styleLayout(_layout);
        // WheelOptions finds its wheels by the ids options1..3, so all three are added; the
        // seconds wheel stays empty unless mode is "hms".
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Equal weights split the row width evenly among the three wheels.
        lp.weight = 1.0f;
        int[] ids = {R.id.options1, R.id.options2, R.id.options3};
        for (int i = 0; i < 3; i++)
        {
            WheelView wheel = new WheelView(parent.getContext());
            wheel.setId(ids[i]);
            wheel.setTextColorCenter(DensityUtil.getRgb(_node.get("style.label.color")));
            _layout.addView(wheel, lp);
        }

        // Zero-padded, so position 7 shows as "07"; setField reuses these strings for the value it
        // writes.
        for (int i = 0; i < 24; i++)
            _hours.add(String.format("%02d", i));
        for (int i = 0; i < 60; i++)
            _minutes.add(String.format("%02d", i));

        _wheels = new WheelOptions(_layout, false);
        // Text size is 11% of the item height, e.g. 27 for a 250-pixel item, since the cast drops
        // the .5.
        _wheels.setTextContentSize((int) (ih * 0.11));
        _wheels.setCyclic(true, true, true);
        changeLang(null);
        // Both minutes and seconds run 0..59, so one list serves both; null leaves the third wheel
        // without items.
        _wheels.setNPicker(_hours, _minutes, _seconds ? _minutes : null);

        // A bound value wins over "defval"; either goes through updateField as a one-key record,
        // so both must be in "HH:mm" form.
        if (ViewHelper.hasBind(node))
        {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }
        else if (!_node.get("defval").isEmpty())
        {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), _node.get("defval"));
            updateField(rec);
        }

        return addFrame(parent, _layout);
    }

    @Override
    public void onResize()
    {
        initSize();
        _layout.setLayoutParams(layoutParams());
    }

    @Override
    public void changeLang(TreeNode info)
    {
        // One language label per wheel, taken from label0, label1 and label2.
        _wheels.setLabels(Lang.get(_node, "label0"), Lang.get(_node, "label1"), Lang.get(_node, "label2"));
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // Returns true without change when the record lacks this field, so a partial record leaves
        // the wheels where they are.
        if (node == null || _node.get("field").isEmpty() || !node.has(_node.get("field")))
            return true;
        String[] parts = node.get(_node.get("field")).split(":");
        int[] vals = new int[3];
        // Missing parts stay 0 and unparsable parts become 0: "8:30" gives 8, 30, 0 and "12:x"
        // gives 12, 0, 0; parts past the third are ignored.
        for (int i = 0; i < parts.length && i < 3; i++)
        {
            try
            {
                vals[i] = Integer.parseInt(parts[i].trim());
            }
            catch (NumberFormatException e)
            {
                vals[i] = 0;
            }
        }
        _wheels.setCurrentItems(vals[0], vals[1], vals[2]);
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        if (node == null || _node.get("field").isEmpty())
            return true;
        // Positions map back to padded text: positions 9, 5, 7 give "09:05", or "09:05:07" in
        // "hms" mode.
        int[] items = _wheels.getCurrentItems();
        String val = _hours.get(items[0]) + ":" + _minutes.get(items[1]);
        if (_seconds)
            val += ":" + _minutes.get(items[2]);
        node.set(_node.get("field"), val);
        return true;
    }

    @Override
    public String getLabel()
    {
        return _node.get("field");
    }

    @Override
    public boolean verify()
    {
        return false;
    }
}

/*
 * Builds one list row that shows a repeat cycle: a label, an auto-fitting value text, an icon and
 * an arrow, all inside a RelativeLayout placed at the given rect. The cycle is kept in `cycle` as
 * a weekday bit mask (bit 0 is day 1 through bit 6 is day 7, so 127 means every day) or as -1 for
 * a one-time event. Tapping the row opens SelectRemindCyclePopup, and its answer updates both the
 * shown text and `cycle`. setField writes `cycle` out under the node's "field" key and updateField
 * reads it back, so the value round-trips through those two calls. parseRepeat turns a mask into
 * the text that is shown.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.popup.SelectRemindCyclePopup;

/**
 * 事件列表：重复周期
 */
public class CreatorListRepeat extends IViewCreator {
    RelativeLayout _layout;
    TextView _label;
    AutoFitTextView _text;
    public ImageView _arrow;

    String _mode = "";
    String _hidden_field;

    //重复周期
    int cycle = 127;

    @Override
    public void changeLang(TreeNode node) {
        // Uses only the plain "label" key, so a row whose label came from "html" in create loses
        // that markup when the language changes.
        _label.setText(Lang.get(_node, "label"));
    }

    @Override
    public int create(int ownerX, MyRelativeLayout myParent, TreeNode node, Rect rect, float defRate)
    {
        _vidx = ownerX;
        _trans = myParent.trans();
        _node = node;
        _parent = myParent;
        _prect = new Rect(rect);
        _label = new TextView(myParent.getContext());
        _layout = new RelativeLayout(myParent.getContext());
        _text = new AutoFitTextView(myParent.getContext());
        _text.setSizeToFit(true);

        initSizeFlat();

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty()) {
            _hidden_field = node.get("field");
        }

        //标签<值>
        float rate = defRate;
        // A defRate under 0.1 is treated as unset, and 0.33 is passed to the value text layout
        // instead.
        if (defRate < 0.1) {
            rate = 0.33f;
        }

        styleLabel(_label);
        styleFieldLabel(_text);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        addListArrow(_layout, rect);

        setListLabelLayoutParams(_layout, _label, rect, 1);
        setListTextLayoutParams(_layout, _text, rect, rate);

        // The whole row is the tap target; MyViewClicker opens the cycle picker.
        _layout.setClickable(true);
        _layout.setOnClickListener(new MyViewClicker());

        // A non-empty "html" entry takes precedence over "label" and is rendered through
        // Html.fromHtml.
        if (!Lang.get(node, "html").isEmpty()) {
            _label.setText(Html.fromHtml(Lang.get(node, "html")));
        }
        else {
            _label.setText(Lang.get(node, "label"));
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin = rect.top;
        layoutParams.width = rect.width();
        layoutParams.height = rect.height();
        myParent.addView(_layout, layoutParams);

        _mode = _node.get("mode");
        updateInfo();

        // A hidden row is still added to the parent but collapsed with GONE. Returning 0 tells the
        // caller it takes no height, and the initial text below is then never set.
        if (_node.get("hide").equals("1")) {
            _layout.setVisibility(View.GONE);
            return 0;
        }

        // Shows the every-day text to match the 127 default of `cycle`; updateField replaces it
        // when a stored value exists.
        _text.setText(parseRepeat(127, 0));

        return rect.height();
    }

    private void updateInfo() {
        if (_mode == null) {
        }
    }

    /**
     * Turns a weekday mask into either localized day names or, when id_cycle is non-zero, the day
     * numbers, joined with commas in day order. A cycle of 0 is treated as 127. Any value whose
     * low seven bits are all set returns the every-day text or "1,2,3,4,5,6,7". That includes -1,
     * which is why updateField checks for -1 before calling here. Otherwise each test reads one
     * bit through a remainder: cycle 5 (binary 101) passes the %2 and %8 tests, giving the w1,w3
     * names or "1,3".
     */
    public static String parseRepeat(int cycle, int id_cycle) {
        String ret = "";
        String id = "";
        if( cycle == 0 )cycle = 127;
        if( (cycle & 0x7f) == 0x7f )
        {
            ret += Lang.get( "lang.device.schedule.wall" );
            if( id_cycle != 0 )ret = "1,2,3,4,5,6,7";
            return ret;
        }
        else
        {
            if( cycle%2 == 1 )
            {
                ret += Lang.get( "lang.device.schedule.w1" );
                id = "1";
            }
            if( cycle%4 >= 2 )
            {
                // The first day found sets the text with no leading comma; each later day appends
                // "," and its name, and `id` grows in step.
                if( ret.equals("") )
                {
                    ret += Lang.get( "lang.device.schedule.w2" );
                    id = "2";
                }
                else
                {
                    ret += "," + Lang.get( "lang.device.schedule.w2" );
                    id += ",2";
                }
            }
            if( cycle%8 >= 4 )
            {
                if( ret.equals("") )
                {
                    ret += Lang.get( "lang.device.schedule.w3" );
                    id = "3";
                }
                else
                {
                    ret += "," + Lang.get( "lang.device.schedule.w3" );
                    id += ",3";
                }
            }
            if( cycle%16 >= 8 )
            {
                if( ret.equals("") )
                {
                    ret += Lang.get( "lang.device.schedule.w4" );
                    id = "4";
                }
                else
                {
                    ret += "," + Lang.get( "lang.device.schedule.w4" );
                    id += ",4";
                }
            }
            if( cycle%32 >= 16 )
            {
                if( ret.equals("") )
                {
                    ret += Lang.get( "lang.device.schedule.w5" );
                    id = "5";
                }
                else
                {
                    ret += "," + Lang.get( "lang.device.schedule.w5" );
                    id += ",5";
                }
            }
            if( cycle%64 >= 32 )
            {
                if( ret.equals("") )
                {
                    ret += Lang.get( "lang.device.schedule.w6" );
                    id = "6";
                }
                else
                {
                    ret += "," + Lang.get( "lang.device.schedule.w6" );
                    id += ",6";
                }
            }
            // Day 7 is bit 6, tested by division, so this holds only for cycle values from 64 to
            // 127.
            if( cycle/64 == 1 )
            {
                if( ret.equals("") )
                {
                    ret += Lang.get( "lang.device.schedule.w7" );
                    id = "7";
                }
                else
                {
                    ret += "," + Lang.get( "lang.device.schedule.w7" );
                    id += ",7";
                }
            }
        }
        // Both strings are always built; the id list replaces the names only at this point.
        if( id_cycle != 0 )ret = id;
        
        return ret;
    }

    public class MyViewClicker implements View.OnClickListener {
        MyViewClicker() {
        }

        public void onClick(View v) {
            selectRemindCycle();
        }
        //提醒时间
        public void selectRemindCycle() {
            // Each tap builds a new popup shown against MainActivity._mainAct._main; the listener
            // below dismisses it after any of the three handled answers.
            final SelectRemindCyclePopup popup = new SelectRemindCyclePopup(CreatorListRepeat.this._parent.getContext());
            popup.showPopup(MainActivity._mainAct._main);
            popup.setOnSelectRemindCyclePopupListener(new SelectRemindCyclePopup.SelectRemindCyclePopupOnClickListener() {
                @Override
                public void obtainMessage(int type, String value) {
                    // Type 0 carries a mask as decimal text in value, -1 means every day and -2
                    // means once. Any other type leaves the popup open and changes nothing.
                    switch (type) {
                        case 0:
                            // Integer.valueOf throws NumberFormatException if value is not a
                            // decimal integer.
                            int id = Integer.valueOf(value);
                            _text.setText(parseRepeat(id, 0));
                            if (cycle == 0) {
                                cycle = 127;
                            }
                            cycle = id;
                            popup.dismiss();
                            break;
                        case -1:
                            _text.setText(Lang.get("lang.device.schedule.wall"));
                            cycle = 127;
                            popup.dismiss();
                            break;
                        case -2:
                            _text.setText(Lang.get("lang.device.schedule.one"));
                            // -1 is the once marker that setField writes out and updateField
                            // recognises.
                            cycle = -1;
                            popup.dismiss();
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void viewDidAppear() {

    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode field) {
        // Writes the mask or -1 as decimal text; for example, days 1 and 3 (mask 5) store "5". A
        // null field or an empty key skips the write but still returns true.
        String key = _node.get("field");

        if (field == null) {
            return true;
        }
        if (key.isEmpty()) {
            return true;
        }

        field.set(_node.get("field"), cycle + "");
        return true;
    }

    @Override
    public boolean updateField(TreeNode field) {
        String key = _node.get("field");

        TreeNode visibile = _node.node("visibile");

        if (field == null) {
            return true;
        }
        // A missing key leaves the current cycle and text untouched, so a new record keeps the 127
        // default.
        if (key.isEmpty() || !field.has(key)) {
            return true;
        }
        // The stored cycle is shown and kept: -1 once, otherwise the weekday mask.
        cycle = field.getInt(key);
        _text.setText(cycle == -1 ? Lang.get("lang.device.schedule.one") : parseRepeat(cycle, 0));
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }
}

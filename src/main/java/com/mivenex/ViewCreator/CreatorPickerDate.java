/*
 * Builds a list-row date or time picker from a TreeNode template: a label, a clickable text
 * showing the current value, and on the right either an on/off switch or an arrow. create lays out
 * the row and seeds the shared Calendar dateAndTime from the clock plus an optional offset, or
 * from a device or bound field. It then builds a TimePickerView whose selection updates the
 * Calendar and the shown text and, when the value changed, runs the node's action. fmtVal renders
 * dateAndTime according to "mode", setField writes it out and updateField/updateValue reload it
 * from epoch seconds. create must run first, since the other methods use the views and _pvTime it
 * builds.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Calendar;
import java.util.Date;

public class CreatorPickerDate extends IViewCreator {
    RelativeLayout _layout;
    AutoFitTextView _label;
    TextView _picker;
    ImageView _arrow;
    SwitchButton _switch;
    TimePickerView _pvTime;
    /**
     * _date and dateAndTime carry the same instant; each update changes _date and then copies it
     * into the Calendar, and fmtVal and setField read only the Calendar.
     */
    Date _date;
    /**
     * _lastval is the text last loaded by updateField; it stays null until a field is loaded.
     */
    String _val, _lastval = null;
    /**
     * Holds the moment of construction until create applies an offset or a loaded value.
     */
    Calendar dateAndTime = Calendar.getInstance();

    public CreatorPickerDate() {
        _val = "";
    }

    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
    }

    /**
     * Returns rc.height(), the vertical space the row uses; labelHeightRatio only goes to the
     * label and text layout helpers.
     */
    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rc, float labelHeightRatio/* = 0.45f*/) {
        float rate = node.getFloat("scale");
        _vidx = idx;
        _trans = ll.trans();
        _prect = new Rect(rc);
        _node = node;
        _parent = ll;
        initSizeFlat();

        // 获取当前系统日期
        _date = dateAndTime.getTime();
        // Calendar.getTime returns a new Date, so shifting _date does not move the Calendar, which
        // is why it is set again below; "offset" is in seconds, e.g. 3600 starts the picker one
        // hour ahead, and 1000L keeps the product in long range.
        if (_node.getInt("offset") != 0) {
            _date.setTime(_date.getTime() + _node.getInt("offset")*1000L);
            dateAndTime.setTime(_date);
        }

        _layout = new RelativeLayout(ll.getContext());
        _label = new AutoFitTextView(ll.getContext());
        _picker = new TextView(ll.getContext());
        _arrow = new ImageView(ll.getContext());
        _picker.setPadding(5, 0, 0, 0);

        // 样式
        this.styleLabel(_label);
        this.styleFieldLabel(_picker);
        this.styleListBackground(_layout, rc);
        this.styleSeparator(_layout, rc);
        this.addListIcon(_layout, rc);
        this.setListLabelLayoutParams(_layout, _label, rc, labelHeightRatio);
        this.setListTextLayoutParams(_layout, _picker, rc, labelHeightRatio);

        if (_node.get("switch").equals("1")) {
            _switch = new SwitchButton(ll.getContext());
            RelativeLayout.LayoutParams fl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The switch sits 70dp in from the right edge and its width is 1.8 times its height;
            // e.g. a 100px row gives top 15, height 70, width 126.
            fl2.leftMargin = rc.width() - DensityUtil.dip2px(ll.getContext(), 70);
            fl2.topMargin = (int) (rc.height() * 0.15);
            fl2.height = (int) (rc.height() * 0.7);
            fl2.width = (int) (fl2.height * 1.8f);
            _switch.setThumbMargin(-1,-1,-1,-1);
            _switch.setAnimationDuration(300);
            _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
            _switch.setBackDrawableRes(R.drawable.ios_back_drawable);
            _layout.addView(_switch, fl2);

            // The switch state comes from the device value named by "format_enable", falling back
            // to "def"; a positive integer turns it on, zero or less turns it off, and text that
            // does not parse leaves it as created.
            if (_node.has("format_enable")) {
                TreeNode cur = UtilsField.curdev();
                if (cur != null) {
                    String fieldVal = FormatterHelper.get(_node, _node.node("format_enable"), cur);
                    if (fieldVal.isEmpty())
                        fieldVal = _node.get("def");
                    try {
                        int enable = Integer.parseInt(fieldVal);
                        if (enable > 0)
                            _switch.setChecked(true);
                        else
                            _switch.setChecked(false);
                    } catch (Exception ex){}
                }
            }
        } else {
            this.addListArrow(_layout, rc);
        }

        // Picking a value stores it in _date and the Calendar, reformats the shown text and may
        // trigger the node's action.
        TimePickerView.Builder pvb = new TimePickerView.Builder(ll.getContext(), new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                _date = date;
                dateAndTime.setTime(_date);
                _val = fmtVal();
                _picker.setText(_val);
                // The action runs only when the picked text differs from _lastval; while _lastval
                // is null every pick runs it.
                if (_node.has("action")) {
                    if (!_val.equals(_lastval))
                        CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
                }
            }
            @Override
            public void onCancel() {
            }
        });
        // Each flag enables one wheel column: "datetime" shows all six, "fmt" only the fourth and
        // fifth (hour and minute), and any other mode the first three (the date).
        if (_node.get("mode").equals("datetime"))
            pvb.setType(new boolean[]{true, true, true, true, true, true});
        else if (_node.get("mode").equals("fmt"))
            pvb.setType(new boolean[]{false, false, false, true, true, false});
        else
            pvb.setType(new boolean[]{true, true, true, false, false, false});
        _pvTime = pvb.build();

        // 从模板获取内容
        _label.setText(Lang.get(node, "label"));
        _picker.setClickable(true);
        // Only the "fmt" mode uses the loaded value here; with fmt_set "day_min" it is minutes
        // since midnight, e.g. 510 becomes 8:30 on a fixed day, and a value that does not parse
        // gives 0, i.e. 00:00.
        if (_node.has("format")) {
            TreeNode cur = UtilsField.curdev();
            if (cur != null) {
                String fieldVal = FormatterHelper.get(_node, cur);
                if (fieldVal.isEmpty())
                    fieldVal = _node.get("def");
                long sec = 0;
                try { sec = Integer.parseInt(fieldVal);}catch (Exception e){}

                if (_node.get("mode").equals("fmt")) {
                    if (_node.get("fmt_set").equals("day_min")) {
                        dateAndTime.set(2020, 1, 1, (int)sec / 60, (int)sec % 60);
                    }
                    _pvTime.setDate(dateAndTime);
                }
            }
        }
        // Shows the starting value, which is the clock time unless the "fmt" branch above moved
        // the Calendar.
        _val = fmtVal();
        _picker.setText(_val);
        _picker.setGravity(Gravity.LEFT|Gravity.CENTER);

        // With "disabled" set to "1" no click listener is attached, so the picker can never open.
        if (!node.get("disabled").equals("1")) {
            _picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _pvTime.show();
                }
            });
            _arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _pvTime.show();
                }
            });
        }

        // The row fills rc inside the parent layout.
        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fl.leftMargin = rc.left;
        fl.topMargin = rc.top;
        fl.width = rc.width();
        fl.height = rc.height();
        ll.addView(_layout, fl);

        // The bound value is put in a scratch node under the field name so updateField loads it
        // the same way as a device record, which also sets _lastval.
        if (ViewHelper.hasBind(node)) {
            TreeNode buf = new TreeNode();
            buf.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(buf);
        }

        return rc.height();
    }

    /**
     * Calendar.MONTH counts from zero, hence the +1 (March is 2, printed as 03); "fmt" mode hands
     * the pattern in "fmt_ui" to DateTime.format.
     */
    public String fmtVal() {
        if (_node.get("mode").equals("datetime")) {
            return String.format("%04d-%02d-%02d %02d:%02d:%02d", dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH) + 1, dateAndTime.get(Calendar.DAY_OF_MONTH), dateAndTime.get(Calendar.HOUR_OF_DAY), dateAndTime.get(Calendar.MINUTE), dateAndTime.get(Calendar.SECOND));
        } else if (_node.get("mode").equals("fmt")) {
            return DateTime.format(dateAndTime.getTime().getTime(), _node.get("fmt_ui"), 0);
        } else {
            return String.format("%04d-%02d-%02d", dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH) + 1, dateAndTime.get(Calendar.DAY_OF_MONTH));
        }
    }

    public boolean verify() {
        return false;
    }

    /**
     * Returns false only before create has built the views; with a null node nothing is written
     * but true is still returned.
     */
    public boolean setField(TreeNode node) {
        if (_picker != null) {
            if (node != null) {
                // The switch state is written under "<field>_enable" as "1" or "0".
                if (_node.get("switch").equals("1") && _switch != null)
                    node.set(_node.get("field") + "_enable", _switch.isChecked() ? "1" : "0");

                if (_node.get("mode").equals("fmt")) {
                    String val;
                    // "day_min" stores minutes since midnight, e.g. 8:30 gives 8*60+30 = 510; any
                    // other fmt_set value is used as a DateTime.format pattern.
                    if (_node.get("fmt_set").equals("day_min"))
                        val = "" + (dateAndTime.get(Calendar.HOUR_OF_DAY)*60+dateAndTime.get(Calendar.MINUTE));
                    else
                        val = DateTime.format(dateAndTime.getTime().getTime(), _node.get("fmt_set"), 0);
                    node.set(_node.get("field"), val);
                } else {
                    // Non-"fmt" modes store epoch seconds; the division drops the milliseconds.
                    node.set(_node.get("field"), "" + dateAndTime.getTime().getTime()/1000);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The binding always receives epoch seconds, whatever the mode.
     */
    public void saveField() {

        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_vidx, _node, "" + dateAndTime.getTime().getTime()/1000);
        }
    }

    /**
     * The field is read as epoch seconds; 0 makes updateValue keep the current time, and setting
     * _lastval makes the next pick of the same value skip the action.
     */
    public boolean updateField(TreeNode node) {
        if (_picker != null) {
            long sec = node.getLong(_node.get("field"));
            updateValue(sec*1000);
            _picker.setText(_val);
            _lastval = _val;
            return true;
        }
        return false;
    }

    public String getLabel() {
        return _node.get("field");
    }

    /**
     * A zero argument means keep the current _date; the method syncs _date, the Calendar, the
     * picker wheels and _val but leaves the shown text to the caller.
     */
    public void updateValue(long timemills) {
        if (timemills == 0)
            timemills = _date.getTime();
        _date.setTime(timemills);
        dateAndTime.setTime(_date);
        _pvTime.setDate(dateAndTime);

        // 根据Mode类型格式化输出
        _val = fmtVal();
    }
}

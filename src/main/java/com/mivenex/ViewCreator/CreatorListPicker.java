/*
 * Builds one labelled row holding a wheel picker from OptionsPickerView that lets the user choose
 * one entry from a list or, in task_time mode, an hour, minute and duration packed into a 16-bit
 * hex value. create() lays out the row and fills the first-level list from a data-source action,
 * the language table, the device list or the node's own "option" entries, keeping _mkey and _mval
 * as two-way maps between display text and stored value. A selection in onOptionsSelect sets _val
 * and the shown text, either at once or after the node's action finishes. setField and saveField
 * write _val out, updateField reads a stored value back into the display, and the delegate
 * rebuilds the lists when a data-source action finishes.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorListPicker extends IViewCreator
{
    RelativeLayout      _layout;
    TextView            _label;
    TextView            _picker;
    OptionsPickerView   _poView;
    /**
     * Second-level wheel data: one entry per first-level option, each entry the same shared list
     * built from "option2".
     */
    ArrayList<ArrayList<String>> _opts2;
    /**
     * Third-level wheel data, indexed by first-level option and then second-level option, with
     * every leaf being the same list built from "option3".
     */
    ArrayList<ArrayList<ArrayList<String>>> _opts3;
    SwitchButton        _switch;
    TreeNode            ptree;

    String              _lastval  = null;
    Map<String,String>  _mkey     = new TreeMap<>();      //字段字符串与实际值对应关系
    Map<String,String>  _mval     = new TreeMap<>();      //实际值与字段字符串对应关系
    List<String>        _opts     = new ArrayList<>();
    int                 _size1    = 0;
    int                 _size2    = 0;
    int                 _size3    = 0;
    /**
     * _key/_val are the shown text and stored value of the current choice; _dkey/_dval are the
     * defaults that updateField falls back to when a stored value is not in _mval.
     */
    String              _key      = "";
    String              _val      = "";
    String              _dkey     = "";
    String              _dval     = "";
    String              _path     = "";
    /**
     * Holds the first-level index chosen while the action runs, so finishExecute can show the same
     * entry afterwards.
     */
    int                 _selidx   = 0;
    /**
     * Packed task time without the switch bit (0x8000); setField adds that bit from the switch
     * when saving.
     */
    int                 _task_time;

    @Override
    public String getLabel() { return null; };

    @Override
    public boolean verify() { return false; }

    @Override
    public void changeLang(TreeNode jnode)
    {
        // Only the row label is re-read from the language table; the option texts and wheel labels
        // stay as create() built them.
        _label.setText(Lang.get(_node, "label"));
    }

    /**
     * Returns the row height so the caller can place the next row below this one.
     */
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float fontSize)
    {
        // Collects the initial field value that is fed to updateField at the end of create().
        TreeNode jdata = new TreeNode();
        _vidx      = vidx;
        _trans     = parent.trans();
        _prect     = new Rect(rect);
        _node      = node;
        _parent    = parent;

        initSizeFlat();
        _label      = new TextView(parent.getContext());
        _layout     = new RelativeLayout(parent.getContext());
        _picker     = new TextView(parent.getContext());

        styleLabel(      _label);
        styleFieldLabel( _picker);
        styleListBackground(_layout,    rect);
        styleSeparator(     _layout,    rect);
        addListIcon(        _layout,    rect);

        setListLabelLayoutParams(   _layout, _label,   rect, fontSize);
        setListTextLayoutParams(    _layout, _picker,  rect, fontSize);

        //开关
        if (_node.get("switch").equals("1"))
        {
            // The switch is added only when the node's "switch" is "1"; in task_time mode its
            // checked state becomes bit 0x8000 of the value.
            _switch = new SwitchButton(parent.getContext());
            RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // For a 100px row the switch gets top margin 15, height 70 and width 126, with its
            // left edge 70dp short of the row's right edge.
            slp.leftMargin   = rect.width() - DensityUtil.dip2px(parent.getContext(), 70.0F);
            slp.topMargin    = (int)(rect.height() * 0.15);
            slp.height       = (int)(rect.height() * 0.7);
            slp.width        = (int)(slp.height    * 1.8F);
            _switch.setThumbMargin(-1, -1, -1, -1);
            _switch.setAnimationDuration(300);
            _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
            _switch.setBackDrawableRes(R.drawable.ios_back_drawable);
            _layout.addView(_switch, slp);
        }
        else    // 箭头
        {
            // Without a switch the row shows an arrow; with a data source, tapping it runs
            // datasource.action again and the delegate refills the list.
            addListArrow(_layout, rect);
            if (_arrow != null && _node.has("datasource"))
            {
                _arrow.setClickable(true);
                _arrow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        CmdHelper.viewAction(_vidx, _widget, _node.node("datasource.action"), delegate, _trans);
                    }
                });
            }
        }

        _label.setText( Lang.get(node, "label"));

        // Texts shown beside the first, second and third wheels.
        final String label = Lang.get(node, "label1");
        final String label2 = Lang.get(node, "label2");
        final String label3 = Lang.get(node, "label3");
        _poView = new OptionsPickerView.Builder(parent.getContext(), new OptionsPickerView.OnOptionsSelectListener()
        {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v)
            {
                if (_node.get("mode").equals("task_time"))
                {
                    // Packing: bit 0x8000 is the switch, bits 13-14 the duration index, the low
                    // bits hour*60+minute; e.g. 8, 30, 2 with the switch on gives 32768+16384+510
                    // = 0xC1FE, shown as 08:30-30 plus the minute unit.
                    int task_time  = _switch.isChecked()? 0x8000 : 0;
                    task_time += (options3 << 13) + options1 * 60 + options2;
                    _task_time     = (options3 << 13) + options1 * 60 + options2;
                    updateTaskTime(task_time);

                    String tx = String.format("%02d:%02d-%02d%s", options1, options2, (options3 + 1) * 10, Lang.get("lang.common.unit.minute2"));
                    _picker.setText(tx);
                    return;
                }

                // Maps the chosen display text back to its stored value; if two options share a
                // text, the later put in _mkey wins, so both resolve to the last value.
                _val = _mkey.get(_opts.get(options1));
                if (_node.has("initsave") && !_node.get("initsave").isEmpty())
                {
                    // Persists the choice under "field." plus the initsave name so the initload
                    // branch in create() can restore it.
                    UtilsVar.setString("field." + _node.get("initsave"), _val);
                }

                if (_node.has("action"))
                {
                    //动作处理完成后再刷新控件显示
                    _selidx = options1;
                    // With an action, text, binding and notification are updated only once
                    // finishExecute runs, using the index saved in _selidx.
                    CmdHelper.viewAction(_vidx, _widget, _node, new IAction.Delegate()
                    {
                        @Override
                        public void beginExecute(int vidx, TreeNode node)     {}
                        @Override
                        public void exceptinExecute(int vidx, TreeNode node)  {}
                        @Override
                        public void endExecute(int vidx, TreeNode node) {}

                            @Override
                            public void finishExecute(int vidx, TreeNode node)
                            {
                                _picker.setText(_opts.get(_selidx));
                                _val = _mkey.get(_opts.get(_selidx));

                                //如果字段绑定了数据源, 则直接修改
                                if (ViewHelper.hasBind(_node))
                                {
                                    ViewHelper.setBind(_vidx, _node, _val);
                                }

                                // Builds a node holding only this field and its new value and
                                // passes it to ViewHelper.updateField for this view index.
                                if (_node.getInt("notifyupdate") > 0)
                                {
                                    TreeNode node2 = new TreeNode();
                                    node2.set(_node.get("field"), _val);
                                    ViewHelper.updateField(_vidx, node2);
                                }
                            }
                        }, _trans);
                }
                else
                {
                    // Without an action the same steps as finishExecute run immediately.
                    _picker.setText(_opts.get(options1));
                    _val = _mkey.get(_opts.get(options1));

                    if (ViewHelper.hasBind(_node))
                    {
                        ViewHelper.setBind(_vidx, _node, _val);
                    }

                    if (_node.getInt("notifyupdate") > 0)
                    {
                        TreeNode node2 = new TreeNode();
                        node2.set(_node.get("field"), _val);
                        ViewHelper.updateField(_vidx, node2);
                    }
                }
            }
        }).setLabels(label, label2, label3).build();

        //选择数据获取渠道
        if (_node.has("datasource"))            CmdHelper.ctrlAction(_widget, _node.get("datasource.action"),   delegate, _vidx, _trans);
        else if (_node.get("options").equals("language"))
        {
            // Language mode puts the "def" entry first with stored value "00" and then adds every
            // other key except code, lang and def.
            TreeNode lnode = Lang.node("lang.sys.language");
            var keys = lnode.enumerator(-14);
            Iterator iter = keys.iterator();
            _opts.add(lnode.get("def"));
            _mkey.put(lnode.get("def"), "00");
            _mval.put("00", lnode.get("def"));
            // Since _val starts empty, this makes "00" the default; after it _val is no longer
            // empty, so the check inside the loop leaves the default alone.
            if (_val.isEmpty())     {_val = "00"; _dval = "00"; _dkey = _key = lnode.get("def");}
            while (iter.hasNext())
            {
                String key = (String) iter.next();
                if (key.equals("code") || key.equals("lang") || key.equals("def"))
                    continue;

                _opts.add(lnode.get(key));
                _mkey.put(lnode.get(key), key);
                _mval.put(key, lnode.get(key));
                if (_val.isEmpty())    {_val = key; _dval = key; _dkey = _key = lnode.get(key);}
            }
        }
        else if (_node.get("options").equals("termlist"))
        {
            // Every device becomes an option, shown by name and stored by its id; the first one
            // becomes the default.
            TreeNode lnode = UtilsField.devices();
            var keys = lnode.enumerator(-14);
            Iterator iter = keys.iterator();
            while (iter.hasNext())
            {
                TreeNode lnode2 = lnode.node((String) iter.next());
                _opts.add(UtilsField.getTName(lnode2));           //名称
                _mkey.put(UtilsField.getTName(lnode2), UtilsField.getTid(lnode2));
                _mval.put(UtilsField.getTid(lnode2), UtilsField.getTName(lnode2));
                if (_val.isEmpty())     {_dval = _val = UtilsField.getTid(lnode2); _dkey = _key = UtilsField.getTName(lnode2);}
            }
        }
        else if (_node.get("options").equals("termaster"))
        {
            // Same as termlist, except devices with a positive auth_end are left out.
            TreeNode lnode = UtilsField.devices();
            var keys = lnode.enumerator(-14);
            Iterator iter = keys.iterator();
            while (iter.hasNext())
            {
                TreeNode lnode2 = lnode.node((String) iter.next());
                if (lnode2.getInt("auth_end") > 0)      //已失效
                    continue;

                _opts.add(UtilsField.getTName(lnode2));        //名称
                _mkey.put(UtilsField.getTName(lnode2), UtilsField.getTid(lnode2));
                _mval.put(UtilsField.getTid(lnode2), UtilsField.getTName(lnode2));
                if (_val.isEmpty())     {_dval = _val = UtilsField.getTid(lnode2); _dkey = _key = UtilsField.getTName(lnode2);}
            }
        }
        else    //指定选项
        {
            // Defaults come from defval and defkey; when defval is empty, the first entry kept by
            // the loop becomes the default.
            TreeNode lnode          = _node.node("option");
            var keys       = lnode.enumerator(-14);
            Iterator iter           = keys.iterator();
            _dval = _val    = _node.get("defval");
            _dkey = _key    = Lang.get(_node, "defkey");
            while (iter.hasNext())
            {
                TreeNode lnode2 = lnode.node((String) iter.next());
                // An entry is kept when its platform is empty or contains "ads".
                if (!lnode2.get("platform").isEmpty() && !lnode2.get("platform").contains("ads"))
                    continue;

                _opts.add(Lang.get(lnode2, "key"));
                _mkey.put(Lang.get(lnode2, "key"), lnode2.get("val"));
                _mval.put(lnode2.get("val"), Lang.get(lnode2, "key"));
                if (_val.isEmpty())     {_dval = _val = lnode2.get("val"); _dkey = _key = Lang.get(lnode2, "key");}
            }
        }
        _size1 = _opts.size();

        //二级或三级指定
        if (_node.has("option2"))
        {
            // Reads "option2" once and adds the same list once per first-level option, so every
            // first-level choice offers the same second-level entries.
            _opts2 = new ArrayList<>();
            TreeNode onode = _node.node("option2");
            var keys = onode.enumerator(-14);
            Iterator iter = keys.iterator();

            ArrayList<String> opt2 = new ArrayList<>();
            while (iter.hasNext())
            {
                TreeNode jval = onode.node((String) iter.next());
                opt2.add(Lang.get(jval, "key"));
            }
            // _size2 is the minute limit used when a task time is clamped in updateTaskTime.
            _size2 = opt2.size();
            for (String opt : _opts)
                _opts2.add(opt2);
        }
        if (_node.has("option3"))
        {
            //复制option2的处理
            _opts3 = new ArrayList<>();
            TreeNode onode = _node.node("option3");
            var keys = onode.enumerator(-14);
            Iterator iter = keys.iterator();

            ArrayList<String> opt3 = new ArrayList<>();
            while (iter.hasNext())
            {
                TreeNode jval = onode.node((String) iter.next());
                opt3.add(Lang.get(jval, "key"));
            }
            _size3 = opt3.size();

            for (String opt : _opts)
            {
                // Counts the entries of the first list in _opts2 to decide how many copies of opt3
                // each first-level option gets, so "option3" is read together with "option2".
                Iterator it2 = _opts2.iterator().next().iterator();
                ArrayList<ArrayList<String>> opt3_2 = new ArrayList<>();

                while (it2.hasNext())
                {
                    it2.next();
                    opt3_2.add(opt3);
                }
                _opts3.add(opt3_2);
            }
        }

        // Fills the wheels; the data-source delegate passes its rebuilt lists here again later.
        _poView.setPicker(_opts, _opts2, _opts3);

        // Shows the first option and takes its stored value, replacing the default in _val; _dval
        // keeps the default for updateField's fallback.
        if (!_opts.isEmpty())
        {
            _picker.setText(_opts.get(0));
            _val    = _mkey.get(_opts.get(0));
        }

        _layout.setClickable(true);
        _picker.setPadding(5, 0, 0, 0);
        // With disabled set to "1" no listener is attached, so tapping the text does not open the
        // wheel.
        if (!node.get("disabled").equals("1"))
            _picker.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _poView.show();
                }
            });

        // Places the row at the rectangle's position and size inside the parent.
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        llp.leftMargin      = rect.left;
        llp.topMargin       = rect.top;
        llp.width           = rect.width();
        llp.height          = rect.height();
        parent.addView(_layout, llp);

        // Initial value comes from the first source that applies: the binding, then format.struct,
        // then task_time decoding, then the value stored under initload.
        if (ViewHelper.hasBind(node))
        {
            if (ViewHelper.hasBind(node))
            {
                jdata.set(_node.get("field"), ViewHelper.getBind(node));
                updateField(jdata);
            }
        }
        else    //数据格式化
        if (_node.has("format") && _node.has("format.struct"))
        {
            // An empty node makes updateField read its value through FormatterHelper.get.
            jdata.clear();
            updateField(jdata);
        }
        else
        if (_node.get("mode").equals("task_time"))
        {
            updateTaskTime(-1);
        }
        else    //数据初始指定
        if (_node.has("initload"))
        {
            String val = UtilsVar.getString("field." + _node.get("initload"));
            jdata.set(_node.get("field"), val);
            updateField(jdata);
        }
        return rect.height();
    }

    /**
     * A negative argument means the value is read through the formatter from the current device;
     * if there is no device or the text does not parse, the value stays negative and nothing
     * changes.
     */
    public void updateTaskTime(int task_time)
    {
        if (task_time < 0 && _node.has("format"))
        {
            TreeNode lnode = UtilsField.curdev();
            if (lnode != null)
            {
                String str;
                str = FormatterHelper.get(_node, lnode);
                try
                {
                    task_time = Integer.parseInt(str);
                } catch (Exception ee)
                {}
            }
        }

        //无有效值时不更新
        if (task_time < 0)
            return;

        // _val keeps the full four-digit uppercase hex, including the switch bit.
        _val = String.format("%04X", task_time);
        if (_switch != null)
            _switch.setChecked(task_time >= 0x8000);

        // Decoding 0xC1FE: the switch is on, masking gives 0x41FE, the duration index is 2 (30
        // minutes), and the low 12 bits give 510, which is 08:30.
        task_time &= 0x7FFF;
        int duration = (task_time & 0x6000) >> 13;
        duration &= 0x03;           //取 1-4, 对应10分钟单位

        task_time &= 0x0FFF;
        // The low 12 bits can reach 4095, so values past 23:59 are held at 1439.
        if (task_time >= 1440)      //限制在一天之内
            task_time = 1439;
        int minute = task_time % 60;
        int hour   = task_time / 60;

        // Clamps each part to the wheel sizes so setSelectOptions gets indexes that exist.
        if (hour    >= _opts.size())    hour     = _opts.size() - 1;
        if (minute  >= _size2  )        minute   = _size2 - 1;
        if (duration >= _size3)         duration = _size3 - 1;

        _poView.setSelectOptions(hour, minute, duration);
        String tx = String.format("%02d:%02d-%02d%s", hour, minute, (duration + 1) * 10, Lang.get("lang.common.unit.minute2"));
        _picker.setText(tx);
        // Rebuilt from the clamped parts, so it can differ from the value passed in.
        _task_time = (duration << 13) + hour * 60 + minute;
    }

    /**
     * Task-time mode writes the packed hex and returns true; otherwise the result is false only
     * when the node or picker is null, and the initsave value is written in either case.
     */
    @Override
    public boolean setField(TreeNode node)
    {
        if (_node.get("mode").equals("task_time"))
        {
            int task_time = _task_time;
            if (_switch.isChecked()) task_time += 0x8000;
            node.set(_node.get("field"), String.format("%04X", task_time));
            return true;
        }

        if (!_node.get("initsave").isEmpty())
        {
            UtilsVar.setString("field." + _node.get("initsave"), _val);
        }

        if (_picker != null && node != null)
        {
            // With a format.type only the formatter writes; with a plain format the formatter
            // writes and the raw value is also stored under the field name.
            if (!_node.get("format.type").isEmpty())
            {
                FormatterHelper.set(_node, node, _val);
            }
            else if (_node.has("format"))
            {
                FormatterHelper.set(_node, node, _val);
                node.set(_node.get("field"), _val);
            }
            else node.set(_node.get("field"), _val);
            return true;
        }
        return false;
    }

    /**
     * Pushes the current value to the binding and the initsave store without a target node.
     */
    @Override
    public void saveField()
    {
        if (ViewHelper.hasBind(_node))
            ViewHelper.setBind(_vidx, _node, _val);
        if (!_node.get("initsave").isEmpty()) UtilsVar.setString("field."+_node.get("initsave"), _val);
    }

    /**
     * Resolves a stored value to its display text through _mval; an empty value leaves the display
     * as it is, and an unknown value shows the defaults.
     */
    @Override
    public boolean updateField(TreeNode node)
    {
        if (_picker != null)
        {
            if (_node.get("mode").equals("task_time"))
            {
                updateTaskTime(-1);
                return true;
            }
            String val = "";
            if (ViewHelper.hasBind(_node))
                val = ViewHelper.getBind(_node);
            else
                val = FormatterHelper.get(_node, node);

            if (val.isEmpty())      return true;

            String key = _mval.get(val);
            Log.i("FF0010-", val);
            if (key != null && !key.isEmpty())  {_val = val;  _key = key;}
            else                                {_val = _dval; _key  = _dkey; }
            _lastval = _val;
            _picker.setText(_key);
            // With optionvar "1" the resolved value is written back into the node, so an unknown
            // value is replaced there by _dval.
            if (_node.get("optionvar").equals("1"))
            {
                node.set(_node.get("field"), _val);
            }
        }
        return true;
    }

    /**
     * Shared by the data-source action in create() and the arrow click; finishExecute rebuilds the
     * option lists from the reply's body.rows.
     */
    IAction.Delegate delegate = new IAction.Delegate()
    {
        @Override
        public void beginExecute(int vidx, TreeNode node)     {}
        @Override
        public void exceptinExecute(int vidx, TreeNode node)  {}
        @Override
        public void endExecute(int vidx, TreeNode node) {}

        @Override
        public void finishExecute(int vidx, TreeNode node)
        {
            //显示当前列表
            TreeNode body = node.node("body.rows");
            // Names of the row columns that give the display text and the stored value.
            String key    = _node.get("datasource.key");
            String val    = _node.get("datasource.val");
            Iterator iter = body.enumerator(-14).iterator();
            _dval = _val    = _node.get("defval");
            _dkey = _key    = Lang.get(_node, "defkey");

            // Both maps and the list are cleared first so entries from an earlier load do not
            // remain.
            _mkey.clear();
            _mval.clear();
            _opts.clear();
            while (iter.hasNext())
            {
                TreeNode ii = body.node((String) iter.next());
                _opts.add(ii.get(key));
                _mkey.put(ii.get(key), ii.get(val));
                _mval.put(ii.get(val), ii.get(key));
                if (_val.isEmpty())  {_dval = _val = ii.get("val");
                                      _dkey = _key  = Lang.get(ii, "key");}
            }
            // The second- and third-level lists are handed over as create() built them.
            _poView.setPicker(_opts, _opts2, _opts3);
            if (!_opts.isEmpty())
            {
                _picker.setText(_opts.get(0));
                _val = _mkey.get(_opts.get(0));
            }

            // Re-applies the bound value after the lists change, so the display matches the stored
            // value.
            if (ViewHelper.hasBind(_node))
                updateField(node);
        }
    };
}

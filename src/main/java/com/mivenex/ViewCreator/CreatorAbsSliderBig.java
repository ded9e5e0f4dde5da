/*
 * Builds a large horizontal slider from a TreeNode config and keeps its value in step with a bound
 * field, incoming records and remote actions. create() must run first: it records the node, parent
 * and index, sizes and places a Slidr plus a hidden TextView, and seeds the value from the bind or
 * "default". The slider runs from 0 to max-min, so every stored value has _min added to the slider
 * position. When the user releases the slider, the value is either saved to the bind store or sent
 * as a view action with this object as delegate. finishExecute then applies the returned value,
 * and exceptinExecute reverts to _oval.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.florent37.androidslidr.Slidr;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsSliderBig extends IViewCreator implements IAction.Delegate {

    Slidr _label;
    TextView _text;
    /**
     * Offset between the stored value and the slider position: the position is the value minus
     * _min.
     */
    int _min;
    int _val;
    /**
     * Last value loaded from the bind or a record; exceptinExecute restores it when an action
     * fails.
     */
    int _oval;
    /**
     * Time of the last query, used by updateField to allow at most one query every 10 seconds.
     */
    long _t;

    public CreatorAbsSliderBig() {
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public int create(int ri, final MyRelativeLayout parent, final TreeNode conf, final Rect vr, final float rate) {
        super.create(ri, parent, conf, vr, rate);

        _label = new Slidr(parent.getContext());
        _text = new TextView(parent.getContext());

        /**
         * dump base information
         */
        _vidx = ri;
        _trans = parent.trans();
        _prect = new Rect(vr);
        _node = conf;
        _parent = parent;

        /**
         * init window width & height & x & y
         */
        initSize();

        // keep the slider at least 40dp high, centred on the original area
        if (ih < DensityUtil.dip2px(parent.getContext(), 40)) {
            // Example: if 40dp is 60px and ih is 30, the top moves up by 15 and the height becomes
            // 60.
            it -= (DensityUtil.dip2px(parent.getContext(), 40) - ih) / 2;
            ih = DensityUtil.dip2px(parent.getContext(), 40);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)(it - 10);
        lp.width = (int)iw;
        lp.height = (int)ih;

        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tp.leftMargin = (int)il;
        // The text box is 70% of the slider height and sits directly above it, with its bottom
        // edge at it.
        tp.topMargin = (int)(it - ih * 0.7f);
        tp.width = (int)iw;
        tp.height = (int)(ih * 0.7f);

        /**
         * init & add label & text
         */
        _min = _node.getInt("min");
        // Example: min 10 and max 50 give a slider range of 0 to 40.
        _label.setMax(_node.getInt("max") - _min);

        _text.setGravity(Gravity.CENTER);
        _text.setTextSize(ih * 0.7f * 0.3f);
        _text.setVisibility(View.GONE);

        // The slider stays visible only when "visibile.default" is exactly "1"; any other value,
        // including an empty one, hides it.
        if (!conf.get("visibile.default").equals("1"))
            _label.setVisibility(View.GONE);

        if (ViewHelper.hasBind(conf)) {
            TreeNode node = new TreeNode();
            String val = ViewHelper.getBind(conf);

            // An empty bound value falls back to the configured "default".
            if (val.isEmpty() && !_node.get("default").isEmpty()) {
                val = _node.get("default");
            }

            try {
                // A non-numeric value is logged and leaves the slider where it was; a value below
                // _min is stored but not shown.
                _val =  Integer.parseInt(val);
                _oval = _val;
                if (_val >= _min)
                    _label.setCurrentValue(_val - _min);
            }
            catch(java.lang.NumberFormatException e) {
                e.printStackTrace();
            }

            _label.setRegionTextFormatter(new Slidr.RegionTextFormatter() {
                @Override
                public String format(final int region, final float value) {
                    return String.format("region %d : %d", region, (int) value);
                }
            });

            final String field = _node.get("field");
            final String defval = _node.get("defval");

            // With nothing bound, updates on and no action_query entry, the throttle clock starts
            // now, and with sync "1" a query is sent at once.
            if (ViewHelper.getBind(_node).isEmpty() && _node.get("update").equals("1") && _node.get("action_query").isEmpty()) {
                _t = System.currentTimeMillis();

                if (_node.get("sync").equals("1")) {
                    TreeNode jn = _node.node("action_query");
                    CmdHelper.viewAction(_vidx, _widget, jn, this, _trans);
                }
            }
        }

        _label.setListener(new Slidr.Listener() {
            @Override
            public void valueChanged(final Slidr valbar, float v) {
            }

            @Override
            public void bubbleClicked(final Slidr slidr) {
            }

            @Override
            public void valueFinishChanged(final Slidr valbar, float v) {
                // v is the slider position, so _min is added back: with min 10, a release at 15
                // gives 25.
                _text.setText("" + (_min + v));
                _val = (int)(_min + v);

                // With sync "0" the value only goes to the bind store and is saved. Any other sync
                // value sends the whole node as an action, whose result arrives in finishExecute
                // or exceptinExecute.
                if (_node.get("sync").equals("0")) {
                    if (ViewHelper.hasBind(_node)) {
                        ViewHelper.setBind(_vidx, _node, "" + _val);
                        UtilsField.save();
                    }
                }
                else {
                    CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSliderBig.this, _trans);
                }
            }
        });

        parent.addView(_label, lp);
        parent.addView(_text, tp);

        return vr.height();
    }

    @Override
    public boolean updateField(final TreeNode record) {
        // Nothing happens before create has built the slider or when no field is set; the work is
        // posted to the UI thread, and true is returned either way.
        if (_label != null && !_node.get("field").isEmpty()) {
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (ViewHelper.hasBind(_node)) {
                            // A non-empty bound value, or update switched off, is parsed and shown
                            // without any query.
                            if (!ViewHelper.getBind(_node).isEmpty() || !_node.get("update").equals("1")) {
                                _val = Integer.parseInt(ViewHelper.getBind(_node));
                                _label.setCurrentValue(_val - _min);
                                return;
                            }

                            long ct = System.currentTimeMillis();

                            // Otherwise a query runs at most once per 10 seconds since _t; with
                            // sync "0" the last known _val is shown again instead.
                            if (_node.get("action_query").isEmpty() && ct - _t > 10000) {
                                _t = ct;

                                if (_node.get("sync").equals("0")) {
                                    if (_val - _min >= 0)
                                        _label.setCurrentValue(_val - _min);
                                    return;
                                }

                                TreeNode jn = _node.node("action_query");
                                CmdHelper.viewAction(_vidx, _widget, jn, CreatorAbsSliderBig.this, _trans);
                            }
                        } else {
                            // Without a bind, the value comes from the record's field and also
                            // becomes the new restore point.
                            String field = _node.get("field");
                            int val = Integer.parseInt(record.get(field));
                            _oval = val;
                            _val = val;
                            _label.setCurrentValue(_val - _min);
                        }
                    } catch (java.lang.NumberFormatException e) {

                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean setField(final TreeNode outfields) {
        String field = _node.get("field");
        // The output is mapped through "dict.<value>" when present, then "dict.def", else the
        // plain number. For example, _val 3 with dict.3 = "high" writes "high".
        if (!_node.get("dict." + _val).isEmpty()) {
            outfields.set(field, _node.get("dict." + _val));
        }
        else if (!_node.get("dict.def").isEmpty()) {
            outfields.set(field, _node.get("dict.def"));
        }
        else {
            outfields.set(field, "" + _val);
        }
        return true;
    }

    @Override
    public void changeLang(final TreeNode node) {
    }

    @Override
    public void beginExecute(int idx, final TreeNode record) {
    }

    @Override
    public void finishExecute(int idx, final TreeNode record) {
        // Results are read only when a record arrived, a field is set and sync is not "0"; the
        // value comes from the record's body under the field name.
        if (record != null && !_node.get("field").isEmpty() && !_node.get("sync").equals("0")) {
            TreeNode body = record.node("body");
            _val = body.getInt(_node.get("field"));

            // The slider moves only when a bind exists, and only after the value is stored and
            // saved.
            if (ViewHelper.hasBind(_node)) {
                ViewHelper.setBind(_vidx, _node, "" + _val);
                UtilsField.save();
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        _label.setCurrentValue(_val - _min);
                    }
                });
            }
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void exceptinExecute(int idx, final TreeNode record) {
        // A failed action puts the last loaded value back, so the slider does not keep a position
        // that was never confirmed.
        _val = _oval;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                _label.setCurrentValue(_val - _min);
            }
        });
    }

    @Override
    public void endExecute(int idx, final TreeNode record) {
    }
}

/*
 * Builds a tick-mark seek bar from a TreeNode config and keeps its value in step with a bound
 * field or incoming records. create() styles the bar through a Builder from optional config keys.
 * In discrete mode it turns "labels" into tick texts and builds a reverse "vals" map from "dict",
 * so a value can be turned back into a tick position. updateField converts a record value into a
 * progress on the UI thread. It raises _update meanwhile so the touch listener ignores the change.
 * On release, the value is saved to the bind and, unless sync is "0", sent as a view action.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.warkiz.tickseekbar.Builder;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.util.Iterator;
import java.util.Set;

public class CreatorAbsSliderStep extends IViewCreator implements IAction.Delegate {
    TickSeekBar _slider;
    /**
     * Offset between the stored value and the progress: progress 0 means _min.
     */
    int _min;
    int _val;
    int _oval;
    long _t;

    public CreatorAbsSliderStep() {
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public int create(int ri, final MyRelativeLayout parent, final TreeNode conf, final Rect vr, final float rate) {
        super.create(ri, parent, conf, vr, rate);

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

		// Each styling key is applied only when present in the config, and colours are converted
		// by DensityUtil.getArgb.
		Builder builder = new Builder(parent.getContext());

        /**
         * tick_texts
         * text position
         */
        if (!_node.get("tick_texts").isEmpty()) {
            builder.showTickTextsPosition(_node.getInt("tick_texts"));
        }

        /**
         * mark_type
         * tick mark type
         */
        if (!_node.get("mark_type").isEmpty()) {
            builder.showTickMarksType(_node.getInt("mark_type"));
        }

        if (!_node.get("thumbColor").isEmpty())
            builder.thumbColor(DensityUtil.getArgb(_node.get("thumbColor")));

        if (!_node.get("marksColor").isEmpty())
            builder.tickMarksColor(DensityUtil.getArgb(_node.get("marksColor")));

        if (!_node.get("thumbTextColor").isEmpty())
            builder.thumbTextColor(DensityUtil.getArgb(_node.get("thumbTextColor")));

        if (!_node.get("trackProgressColor").isEmpty())
            builder.trackProgressColor(DensityUtil.getArgb(_node.get("trackProgressColor")));

        // In discrete mode each entry under labels becomes one tick text in enumeration order, and
        // the tick count equals the number of labels.
        if (_node.get("mode").equals("discrete")) {
            TreeNode labels = conf.node("labels");
            Set<String> se = labels.enumerator(-1);
            Iterator<String> itr = se.iterator();
            String[] texts = new String[se.size()];

            for (int i = 0; itr.hasNext(); i++) {
                texts[i] = labels.get(itr.next());
            }

            builder.tickTextsArray(texts);
            builder.tickCount(se.size());

            // reverse lookup: dict value -> dict key
            TreeNode dict = conf.node("dict");
            TreeNode vals = conf.node("vals");
            se = dict.enumerator(-1);
            itr = se.iterator();
            while(itr.hasNext()) {
                String key = itr.next();
                // Example: dict.0 = "5" and dict.1 = "10" give vals.5 = "0" and vals.10 = "1".
                vals.set(dict.get(key), key);
            }
        }

        /**
         * init & add slider
         */
        _min = _node.getInt("min");
        // Example: min 2 and max 6 give progress values 0 to 4.
        builder.max(_node.getInt("max") - _min);

        _gv = _slider = new TickSeekBar(builder);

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
        tp.topMargin = (int)(it - ih * 0.7f);
        tp.width = (int)iw;
        tp.height = (int)(ih * 0.7f);

        // The bar stays visible only when "visibile.default" is exactly "1".
        if (!conf.get("visibile.default").equals("1"))
            _slider.setVisibility(View.GONE);

        if (ViewHelper.hasBind(conf)) {
            TreeNode node = new TreeNode();
            String val = ViewHelper.getBind(conf);

            // A bound value is passed to updateField as a one-field record, so it gets the same
            // formatting and discrete lookup as later updates.
            node.set(_node.get("field"), val);
            this.updateField(node);
        }
        else {
            if (_node.get("mode").equals("discrete")) {
                // With no bind, discrete mode starts at the dict.def tick and _val takes that
                // entry's value. For example, dict.def 1 with dict.1 = "10" gives progress 1 and
                // _val 10.
                _slider.setProgress(_node.getFloat("dict.def"));
                _val = _node.getInt("dict." + _node.getInt("dict.def"));
            }
        }

        _slider.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // While dragging, _val follows the bar as _min plus the progress.
                _val = _min + seekParams.progress;
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                // _update is true only while updateField sets the progress, so during that change
                // this handler does nothing.
                if (!_update) {
                    // Both sync modes save a bound value; any sync other than "0" also sends the
                    // node as a view action with this object as delegate.
                    if (_node.get("sync").equals("0")) {
                        if (ViewHelper.hasBind(_node)) {
                            ViewHelper.setBind(_vidx, _node, "" + _val);
                            UtilsField.save();
                        }
                    } else {
                        if (ViewHelper.hasBind(_node)) {
                            ViewHelper.setBind(_vidx, _node, "" + _val);
                            UtilsField.save();
                        }

                        CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSliderStep.this, _trans);
                    }
                }
            }
        });

        parent.addView(_slider, lp);

        return vr.height();
    }

    @Override
    public boolean updateField(final TreeNode record) {
        if (_slider != null && !_node.get("field").isEmpty()) {
            // With locked "1" only the first call takes effect; _inited then blocks every later
            // update, including those after the call from create.
            if (_node.get("locked").equals("1")) {
                if (_inited)
                    return true;
                _inited = true;
            }

            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The formatted value is parsed as a float and truncated, so "3.7" gives
                        // 3; a value that cannot be parsed becomes 0.
                        String vs = FormatterHelper.get(_node, record);

                        int val = 0;

                        try {
                            val = (int) Float.parseFloat(vs);
                        }catch (Exception ex) {
                        }

                        _oval = val;
                        _val = val;
                        _update = true;

                        if (_node.get("mode").equals("discrete")) {
                            // Discrete mode finds the tick through vals; an unknown value falls
                            // back to the dict.def tick and that entry's value.
                            if (_node.node("vals").has("" + _val)) {
                                _slider.setProgress(_node.getFloat("vals." + _val));
                            }
                            else {
                                _slider.setProgress(_node.getFloat("dict.def"));
                                _val = _node.getInt("dict." + _node.getInt("dict.def"));
                            }
                        }
                        else {
                            // In continuous mode the progress is the value minus _min.
                            _slider.setProgress(_val - _min);
                        }

                        _update = false;
                    } catch (java.lang.NumberFormatException e) {

                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean setField(final TreeNode outfields) {
        // The current _val is written as a string with no dict mapping.
        outfields.set(_node.get("field"), "" + _val);
        return true;
    }

    @Override
    public void changeLang(final TreeNode node) {
    }

    @Override
    public void beginExecute(int idx, final TreeNode record) {
    }

    /**
     * The results of sent actions are not applied back, so the bar keeps the position the user
     * chose.
     */
    @Override
    public void finishExecute(int idx, final TreeNode record) {

    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void exceptinExecute(int idx, final TreeNode record) {

    }

    @Override
    public void endExecute(int idx, final TreeNode record) {
    }
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

/**
 * Continuous slider placed by design coordinates. The view is a plain SeekBar (getView), counting
 * from 0 to max - min, so every position is offset by "min". The value comes from the databind or
 * the record's "field"; on release it is either stored in the bind (sync "0") or sent with the
 * node's action, and a failed action puts the slider back.
 */
public class CreatorAbsSlider extends CreatorAbsFrame implements IAction.Delegate {
    SeekBar _slider;
    int _min;
    int _val;
    /**
     * Last confirmed value (from data, the default or a successful action); a failed action
     * returns the slider to it.
     */
    int _oval;

    public CreatorAbsSlider()
    {
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    /**
     * Keeps the slider at least 40dp high, centred on the designed area.
     */
    @Override
    RelativeLayout.LayoutParams layoutParams()
    {
        // Example: a 20 px high item with a 40 dp minimum of 80 px moves up 30 px and becomes 80
        // px high.
        int min = DensityUtil.dip2px(_parent.getContext(), 40);
        if (ih < min)
        {
            it -= (min - ih) / 2;
            ih = min;
        }
        // it and ih are changed in place, so later calls find ih at the minimum and shift nothing
        // more, unless ih is reset first.
        return super.layoutParams();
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

        _gv = _slider = new SeekBar(parent.getContext());
        _min = _node.getInt("min");
        // The SeekBar runs from 0 to max - min. Example: min 16 and max 30 give max 14, and
        // progress 5 means value 21.
        _slider.setMax(_node.getInt("max") - _min);

        if (!node.get("visibile.default").equals("1"))
            _slider.setVisibility(View.GONE);

        if (ViewHelper.hasBind(node))
        {
            String val = ViewHelper.getBind(node);
            // An empty bind falls back to the node's "default".
            if (val.isEmpty())
                val = _node.get("default");
            // The bind value is wrapped as a record under "field" so it goes through the same
            // formatter path as data.
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), val);
            setValue(rec);
        }
        else if (!_node.get("default").isEmpty())
        {
            // Without a bind, the default is read as a plain int, not through the formatter.
            _val = _node.getInt("default");
            _oval = _val;
            _slider.setProgress(_val - _min);
        }

        _slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags change _val; setProgress from data or a rollback leaves it
                // alone.
                if (fromUser)
                    _val = _min + progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Only the release sends anything, so one drag gives one bind write or one action
                // rather than one per step.
                _val = _min + seekBar.getProgress();
                // With sync "0" nothing is sent; the value is stored only when a bind exists, and
                // _oval stays as it was.
                if (_node.get("sync").equals("0"))
                {
                    if (ViewHelper.hasBind(_node))
                    {
                        ViewHelper.setBind(_vidx, _node, "" + _val);
                        UtilsField.save();
                    }
                }
                else
                    CmdHelper.viewAction(_vidx, _widget, _node, CreatorAbsSlider.this, _trans);
            }
        });

        parent.addView(_slider, layoutParams());

        return rect.height();
    }

    /**
     * Reads the formatted field value as a number (truncated) and moves the slider to it.
     */
    void setValue(TreeNode record)
    {
        try
        {
            // Decimals are truncated, e.g. "12.7" gives 12; a value that is not a number leaves
            // the slider where it is.
            _val = (int) Float.parseFloat(FormatterHelper.get(_node, record));
            _oval = _val;
            _slider.setProgress(_val - _min);
        }
        catch (NumberFormatException e)
        {
        }
    }

    @Override
    public boolean updateField(final TreeNode record)
    {
        if (_slider == null || record == null || _node.get("field").isEmpty())
            return true;
        // The SeekBar is changed on the UI thread.
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A bind wins over the record.
                if (ViewHelper.hasBind(_node))
                {
                    TreeNode rec = new TreeNode();
                    rec.set(_node.get("field"), ViewHelper.getBind(_node));
                    setValue(rec);
                }
                else
                    setValue(record);
            }
        });
        return true;
    }

    @Override
    public boolean setField(TreeNode outfields)
    {
        String field = _node.get("field");
        if (field.isEmpty())
            return true;
        // dict.<value> first, then dict.def, then the plain number, as in the big slider.
        if (!_node.get("dict." + _val).isEmpty())
            outfields.set(field, _node.get("dict." + _val));
        else if (!_node.get("dict.def").isEmpty())
            outfields.set(field, _node.get("dict.def"));
        else
            outfields.set(field, "" + _val);
        return true;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public void beginExecute(int idx, TreeNode record)
    {
    }

    @Override
    public void finishExecute(int idx, TreeNode record)
    {
        // The value sent is kept and stored in the bind once the action succeeds.
        _oval = _val;
        if (ViewHelper.hasBind(_node))
        {
            ViewHelper.setBind(_vidx, _node, "" + _val);
            UtilsField.save();
        }
    }

    @Override
    public void exceptinExecute(int idx, TreeNode record)
    {
        // Rolls back to the last confirmed value; the SeekBar itself is moved on the UI thread.
        _val = _oval;
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                _slider.setProgress(_val - _min);
            }
        });
    }

    @Override
    public void endExecute(int idx, TreeNode record)
    {
    }
}

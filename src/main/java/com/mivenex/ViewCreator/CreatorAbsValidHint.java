/*
 * Builds a numeric EditText with a send button placed at its right end, both sized from the item
 * height. A click runs the node's action with _send as the delegate. On success, _send posts the
 * start of a countdown to the main-thread handler, and _countdown then reposts itself each second.
 * The shared _flag and _timer fields link the click guard, the countdown and changeLang, which
 * leaves the countdown number on the button while it runs. Records never fill the code, because
 * updateField does nothing; only setField reads the text.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Verification-code input placed by design coordinates ("absvcode"): a numeric EditText with the
 * Lang "hint" and, at its right end, a send button (Lang "valid") as wide as "button_width" times
 * the item height (2 when unset). The button runs the node's action; when that succeeds (sender 0)
 * it counts down 60 s, and clicks during the countdown are ignored. setField writes the code.
 */
public class CreatorAbsValidHint extends IViewCreator {
    EditText _text;
    Button _button;
    /**
     * _flag is nonzero while a countdown runs, and _timer holds its start time in milliseconds.
     */
    long _flag = 0;
    long _timer = 0;
    Handler _handler = new Handler(Looper.getMainLooper());

    Runnable _countdown = new Runnable()
    {
        @Override
        public void run()
        {
            // Elapsed time is counted in whole seconds, so 12.7 s gives 12 and the button shows
            // "48".
            long elapsed = (System.currentTimeMillis() - _timer) / 1000;
            // The countdown ends when _flag is cleared or 60 s have passed, and the button label
            // comes back.
            if (_flag > 0 && elapsed < 60)
            {
                _button.setText("" + (60 - elapsed));
                _handler.postDelayed(this, 1000);
            }
            else
            {
                _flag = 0;
                _button.setText(Lang.get(_node, "valid"));
            }
        }
    };

    IAction.Delegate _send = new IAction.Delegate()
    {
        public void beginExecute(int sender, TreeNode result)
        {
        }

        public void endExecute(int sender, TreeNode result)
        {
        }

        public void exceptinExecute(int sender, TreeNode result)
        {
            // Clearing both fields lets the next click go through.
            _flag = 0;
            _timer = 0;
        }

        public void finishExecute(int sender, TreeNode result)
        {
            // Any other sender clears the guard instead of starting a countdown.
            if (sender == 0)
            {
                // The button text is changed on the main looper. The first tick comes a second
                // later and shows "59".
                _handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _timer = System.currentTimeMillis();
                        _flag = 1;
                        _button.setText("60");
                        _handler.postDelayed(_countdown, 1000);
                    }
                });
            }
            else
            {
                _flag = 0;
                _timer = 0;
            }
        }
    };

    public CreatorAbsValidHint()
    {
    }

    float buttonWidth()
    {
        // The default ratio is 2, so an item height of 80 gives a 160 px button.
        float rate = 2f;
        if (_node.has("button_width"))
            rate = _node.getFloat("button_width");
        return ih * rate;
    }

    RelativeLayout.LayoutParams textParams()
    {
        // The MATCH_PARENT values are placeholders, overwritten by the width and height below.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)il;
        rp.topMargin = (int)it;
        // The text takes whatever width the button leaves. For example, iw 600 with a 160 px
        // button leaves 440, and the button starts at il + 440.
        rp.width = (int)(iw - buttonWidth());
        rp.height = (int)ih;
        return rp;
    }

    RelativeLayout.LayoutParams buttonParams()
    {
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)(il + iw - buttonWidth());
        rp.topMargin = (int)it;
        rp.width = (int)buttonWidth();
        rp.height = (int)ih;
        return rp;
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

        _text = new EditText(parent.getContext());
        _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _text.setInputType(InputType.TYPE_CLASS_NUMBER);
        styleText(_text);

        _button = new Button(parent.getContext());
        styleSmallButton(_button);

        // Both views must exist before this call, because changeLang sets the hint and the button
        // label.
        changeLang(null);
        _button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The clock is checked as well as _flag, so a click is ignored only within 60 s of
                // the start.
                if (_flag > 0 && System.currentTimeMillis() - _timer < 60 * 1000)
                    return;
                CmdHelper.viewAction(_vidx, _widget, _node, _send, _trans);
            }
        });

        parent.addView(_text, textParams());
        parent.addView(_button, buttonParams());
        // _gv is set to the text field, not the button.
        _gv = _text;

        // The full rect height is always reserved in the flow.
        return rect.height();
    }

    @Override
    public void onResize()
    {
        initSize();
        _text.setLayoutParams(textParams());
        _button.setLayoutParams(buttonParams());
    }

    @Override
    public void changeLang(TreeNode node)
    {
        _text.setHint(Lang.get(_node, "hint"));
        // During a countdown the number stays, and the label returns when the countdown ends.
        if (_flag == 0)
            _button.setText(Lang.get(_node, "valid"));
    }

    @Override
    public boolean setField(TreeNode field)
    {
        if (field == null)
            return false;
        // The text is written even when empty, under the node's "field" key.
        field.set(_node.get("field"), _text.getText().toString());
        return true;
    }

    @Override
    public boolean updateField(TreeNode field)
    {
        // Records never change the entered code.
        return true;
    }

    @Override
    public String getLabel()
    {
        // The label reported is the field name itself.
        return _node.get("field");
    }

    @Override
    public boolean verify()
    {
        return false;
    }
}

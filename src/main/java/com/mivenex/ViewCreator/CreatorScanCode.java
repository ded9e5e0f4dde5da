/*
 * Builds an input row with a scan button on CreatorListItem's createRow, with an EditText as the
 * value view. Tapping the button registers this creator with the top ConfigActivity and starts
 * CaptureActivity. The scan result returns through setField(String), which fills the input and
 * runs the item's action. The text moves between the input and records through updateField and
 * setField, and "initsave" and "initload" store it and read it back under "field."-prefixed keys.
 * saveField pushes it to the bind.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

/**
 * Input row for a code that can be typed or scanned: label, text input and a scan button at the
 * right end. The scanner result comes back through setField(String) and fills the input.
 */
public class CreatorScanCode extends CreatorLabelField
{
    /**
     * Request code passed with the scan intent.
     */
    private final static int REQUEST_CODE_SCAN = 0x0;

    Button _button;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSizeFlat();

        rx = createRow(parent, node, rect, rx, new EditText(parent.getContext()), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        float button_width = 1f;
        if (node.has("button_width"))
            button_width = node.getFloat("button_width");

        _button = new Button(parent.getContext());
        _text.setPadding(5, 0, 0, 0);
        if (_node.get("disable").equals("1"))
            _text.setEnabled(false);

        // Reset so the button is sized from the row height; without its own style the button
        // shows the scan image (styleSmallButton picks it for types containing "scan").
        ih = 0;
        styleSmallButton(_button);
        setListLabelLayoutParams(_layout, _label, rect, rx);
        setListTextBottomLayout(_layout, _text, _button, rect, rx, button_width);
        if (rx < 0.01)
            _label.setVisibility(View.GONE);
        changeLang(null);

        _button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Utils.canCamera(true) gates the scan; when it returns false nothing starts.
                if (Utils.canCamera(true))
                {
                    Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
                    // Set before the scan starts so the result reaches this creator's
                    // setField(String).
                    ConfigActivity.topActivity().setCallView(CreatorScanCode.this);
                    ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
                }
            }
        });

        if (ViewHelper.hasBind(node))
        {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }
        // Applied after the bind, so a stored value overrides a bound one.
        if (!node.get("initload").isEmpty())
            _text.setText(UtilsVar.getString("field." + node.get("initload")));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        parent.addView(_layout, params);
        return rect.height();
    }

    /**
     * Scanner result: shown in the input, then the item's action runs when it has one.
     */
    @Override
    public void setField(String val)
    {
        _text.setText(val);
        if (_node.has("action"))
            CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
    }

    @Override
    public boolean setField(TreeNode node)
    {
        // Returns false when the input was not built or no record is given.
        if (_text == null || node == null)
            return false;
        String val = _text.getText().toString();
        // The input text is stored as typed, with no formatting.
        node.set(_node.get("field"), val);
        if (!_node.get("initsave").isEmpty())
            UtilsVar.setString("field." + _node.get("initsave"), val);
        return true;
    }

    @Override
    public void saveField()
    {
        // Only items with a bind save here; others keep the value only in the input.
        if (ViewHelper.hasBind(_node))
            ViewHelper.setBind(_vidx, _node, _text.getText().toString());
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (_text == null || node == null)
            return false;
        // Raw value, no formatting; a record without the field leaves the input unchanged.
        if (node.has(_node.get("field")))
            _text.setText(node.get(_node.get("field")));
        return true;
    }
}

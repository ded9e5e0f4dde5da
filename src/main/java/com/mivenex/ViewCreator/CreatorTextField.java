/*
 * Builds a single-line list-row text input: a label and an EditText in a RelativeLayout placed at
 * rc. create picks the keyboard type from "input" and, when there is an "action", adds a watcher
 * that runs it on text that differs from the last loaded value. It also styles the row and loads a
 * starting value from a binding and then from the stored "initload" variable. setField writes the
 * text to a record, encoding passwords of six or more characters unless "output" is "none", and
 * can keep it under "initsave"; updateField fills the box with fallbacks to initload and then
 * "def".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorTextField extends IViewCreator {
    RelativeLayout _layout;
    TextView _label;
    EditText _text;
    int _input;
    /**
     * Null until updateField loads a value; while null the watcher runs no action, so typing
     * before any load triggers nothing.
     */
    String _lastval = null;

    /**
     * The edit hint is only replaced when the node has a "hint" key, so an empty hint keeps the
     * current one.
     */
    public void changeLang(TreeNode node) {
        _label.setText(Lang.get(_node, "label"));
        _label.setHint(Lang.get(_node, "hint"));

        if (!_node.get("hint").isEmpty()) {
            _text.setHint(Lang.get(_node.get("hint")));
        }
    }

    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rc, float labelHeightRatio/* = 0.45f*/) {
        boolean hexmode = false;
        _vidx = idx;
        _trans = ll.trans();
        _prect = new Rect(rc);
        _node = node;
        _parent = ll;
        initSizeFlat();

        // A "rate" key overrides the ratio passed in; a value below 0.01 hides the label further
        // down.
        if (node.has("rate"))
            labelHeightRatio = node.getFloat("rate");
        _layout = new RelativeLayout(ll.getContext());
        _label = new TextView(ll.getContext());
        _text = new EditText(ll.getContext());
        _text.setPadding(5, 0, 0, 0);

        // 从模板获取信息
        _label.setText(Lang.get(node, "label"));
        _text.setHint(Lang.get(node, "hint"));
        if (_node.get("disable").equals("1")) {
            _text.setEnabled(false);
        }

        // 根据需求设置特殊类型
        String input = node.get("input");
        // "input" is matched without regard to case: a password keeps _input for setField and
        // updateField and uses a numeric keyboard when "mode" is "number", "hex" keeps the
        // EditText's own input type and gets no action watcher, and unknown values give plain
        // text.
        if (input.compareToIgnoreCase("password") == 0) {
            _input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if (node.get("mode").equals("number"))
                _text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else
                _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (input.compareToIgnoreCase("email") == 0) {
            _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (input.compareToIgnoreCase("phone") == 0) {
            _text.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if (input.compareToIgnoreCase("number") == 0) {
            _text.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (input.compareToIgnoreCase("datetime") == 0) {
            _text.setInputType(InputType.TYPE_CLASS_DATETIME);
        } else if (input.compareToIgnoreCase("url") == 0) {
            _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else if (input.compareToIgnoreCase("hex") == 0) {
            hexmode = true;
        } else {
            _text.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The action watcher is attached only for non-hex inputs whose node has an "action".
        if (!hexmode && _node.has("action")) {
            _text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The action runs on each edit whose text differs from the last loaded value,
                    // once any value has been loaded.
                    if (_lastval != null)
                        if (!editable.toString().equals(_lastval))
                            CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
                }
            });
        }

        this.styleLabel(_label);
        this.styleFieldLabel(_text);
        this.styleListBackground(_layout, rc);
        this.styleSeparator(_layout, rc);
        this.addListIcon(_layout, rc);
        this.addListArrow(_layout, rc);
        this.setListLabelLayoutParams(_layout, _label, rc, labelHeightRatio);
        this.setListTextLayoutParams(_layout, _text, rc, labelHeightRatio);

        // Hiding the label leaves the layout params unchanged.
        if (labelHeightRatio < 0.01)
            _label.setVisibility(View.GONE);

        _text.setGravity(Gravity.LEFT|Gravity.CENTER);

        // 加载模板内容
        if (ViewHelper.hasBind(node)) {
            // The bound value goes through a scratch node under the field name so updateField
            // loads it like a record and sets _lastval.
            TreeNode buf = new TreeNode();
            buf.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(buf);
        }
        // Runs after the binding, so the stored initload value replaces whatever the binding
        // loaded.
        if (!node.get("initload").isEmpty()) {
            String value = UtilsVar.getString("field." + node.get("initload"));
            _text.setText(value);
        }

        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fl.leftMargin = rc.left;
        fl.topMargin = rc.top;
        fl.width = rc.width();
        fl.height = rc.height();
        ll.addView(_layout, fl);

        return rc.height();
    }

    public boolean verify() {
        return false;
    }

    /**
     * Returns false only before create; for a password input "output" "none" stores the raw text,
     * otherwise e.g. "12345" is stored as typed and "123456" through Password.encode.
     */
    public boolean setField(TreeNode node) {
        if (_text != null) {
            String val = _text.getText().toString();

            if (_input == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                if (_node.get("output").equals("none")) {
                    node.set(_node.get("field"), val.toString());
                } else if (val.length() < 6) {
                    node.set(_node.get("field"), val.toString());
                } else {
                    node.set(_node.get("field"), Password.encode(val.toString()));
                }
            } else {
                node.set(_node.get("field"), val);
            }

            // initsave keeps the raw text so initload can fill it in next time; password fields
            // are not saved.
            if (!_node.get("initsave").isEmpty() && _input != InputType.TYPE_TEXT_VARIATION_PASSWORD)
                UtilsVar.setString("field." + _node.get("initsave"), val);

            return true;
        }
        return false;
    }

    /**
     * The binding gets the raw text, never the encoded password.
     */
    public void saveField() {

        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_vidx, _node, _text.getText().toString());
        }
    }

    /**
     * Fallback order: the record's field, then the initload variable, then "def"; e.g. an empty
     * field, no initload and def "80" shows 80.
     */
    public boolean updateField(TreeNode node) {
        if (_text != null && node != null) {
            String val = node.get(_node.get("field"));
            if (val.isEmpty()) {
                if (!_node.get("initload").isEmpty())
                    val = UtilsVar.getString("field." + _node.get("initload"));
            }

            // Password inputs keep whatever the user typed and leave _lastval untouched.
            if (_input != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                if (val.isEmpty() && !_node.get("def").isEmpty())
                    val = _node.get("def");
                _text.setText(val);
                _lastval = val;
            }
            return true;
        }
        return false;
    }

    public String getLabel() {
        return _node.get("field");
    }
}

/*
 * Builds a single-line text input with a localized hint and an optional icon from a config node,
 * then moves its text between that input, command nodes and stored variables. create must run
 * first: it makes the EditText, reads the field name and input mode, and can preload text saved
 * under "field."+initload. setField copies the typed text into a command and updateField refills
 * it from a device node, and both handle the password mode separately. changeLang only swaps the
 * hint.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorAbsTextHint extends IViewCreator {
    EditText _text;
	ImageView _img;
	String _field;
	int _input;
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode cmd) {
		// The _text check comes first: create assigns both _text and _field, so a call before
		// create returns false without reading _field.
		if(_text==null || _field.isEmpty() || cmd == null) return false;
		String str = _text.getText().toString();
		// 128 is the same 0x0080 value that create stores for password input.
		if(_input == 128) {	// password field
			// Passwords under 6 characters are sent as typed, and from 6 on they go through
			// Password.encode, so "abc12" is sent raw and "abc123" encoded.
			if(_text.getText().length() < 6) {
				cmd.set(_field, str);
			} else {
                cmd.set(_field, Password.encode(str));
			}
		} else {
			cmd.set(_field, str);
		}

		// The saved value is the raw typed text; password fields are not saved.
		if(!_node.get("initsave").isEmpty() && _input != 0x0080)
            UtilsVar.setString("field."+_node.get("initsave"), str);

		return true;
	}

	
	@Override
	public int create(int idx, final MyRelativeLayout layout, TreeNode item, Rect size, float scale) {
	    DensityUtil.dip2px(layout.getContext(), item.getInt("style.text.ems"));
		_node = item;
		_text = new EditText(layout.getContext());
		super.create(idx, layout, item, size, scale);
		_vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(size);
		_node = item;
		_parent = layout;
		initSize();
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int) this.il;
        param.topMargin = (int) this.it;
        param.width = (int) this.iw;
        param.height = (int) this.ih;

        _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_field = item.get("field");
		if(item.get("input").compareToIgnoreCase("password") ==0) {
		    _input = 0x0080;
            _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
		    _text.setInputType(InputType.TYPE_CLASS_TEXT);
        }
		_text.setHint(Lang.get(item, "hint"));

		RelativeLayout.LayoutParams param_img = null;
		String icon = _node.get("icon");
        if(!icon.isEmpty()) {
            param_img = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The icon is a square 0.7 of the field height, placed 0.1 down and 0.15 in from the
            // field's corner over the left of the text box; with ih 100 it is 70x70 at left+15,
            // top+10.
            param_img.topMargin = (int) (param.topMargin + this.ih*0.1f);
            param_img.width = (int) (this.ih*0.7);
            param_img.height = (int) (this.ih*0.7f);
            param_img.leftMargin = (int) (param.leftMargin+this.ih*0.15);
            _img = new ImageView(layout.getContext());
            _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));
        }

		styleText(_text);
		if(!item.get("initload").isEmpty())
		{
			String str = UtilsVar.getString("field."+item.get("initload"));
			_text.setText(str);
		}
		// The text is added before the icon, so the icon draws on top of it.
		layout.addView(_text, param);
        if(_img != null && param_img != null)
            layout.addView(_img, param_img);

		return size.height();
	}
	
	@Override
	public boolean updateField(TreeNode dev) {
		if(_text != null){
			String val = dev.get(_node.get("field"));
			// A value from the device node wins, and the stored initload value is used only when
			// that is empty.
			if(val.isEmpty() && !_node.get("initload").isEmpty()) {
                val = UtilsVar.getString("field."+_node.get("initload"));
			}
			// Password inputs are always cleared, whatever value was found.
			if(_input != 0x0080)
				_text.setText(val);
			else
				_text.setText("");
			return true;
		}
		return false;
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}

	@Override
	public void changeLang(TreeNode dev) {
        String str = Lang.get(_node, "hint");
		_text.setHint(str);
	}
}

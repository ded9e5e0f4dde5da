/*
 * Builds a three-wheel picker in a horizontal LinearLayout and fills each wheel with numeric
 * labels from the widget's range.0 to range.2 settings. create must run first, because it makes
 * _layout, wheelOptions and the option lists that the other methods use. setField writes the label
 * selected on each wheel into the data field named by field0 to field2. updateField reads those
 * labels back and turns them into wheel indices. It can also show or hide the picker from a lookup
 * table keyed by a hidden field's value.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.WheelOptions;
import com.bigkoo.pickerview.view.WheelTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsWheelOption extends IViewCreator implements WheelTime.onChange {
	int _delay;
	String _mode;
	LinearLayout _layout;

	///////////////////////////////////////////////////////
	// control field
	///////////////////////////////////////////////////////
	private String _field0;
	/**
	 * Together with _field0 and _field2, these are the data-field names read in create. An empty
	 * name makes setField skip that wheel, and an empty _field0 makes updateField skip restoring
	 * the selection.
	 */
	private String _field1;
	private String _field2;

	String _hidden_field;

	private int Size_Submit_Cancel = 17;
	private int Size_Title = 18;
	private int Size_Content = 18;

	private boolean cancelable = true;
	/**
	 * Passed to the WheelOptions constructor in create; changing it afterwards has no effect on an
	 * existing picker.
	 */
	private boolean linkage = true;
	private boolean isCenterLabel = true;

	/**
	 * Per-wheel label lists built in create. A list stays null when its range.N entry is absent,
	 * so setField and updateField fall back to _options1 for wheels two and three.
	 */
	private List _options1;
	private List _options2;
	private List _options3;

	private boolean cyclic1 = false;
	private boolean cyclic2 = false;
	private boolean cyclic3 = false;

	/**
	 * Last indices applied to the wheels. updateField keeps an index when its field is absent from
	 * root, and indexOf gives -1 for a stored label that is not among the options.
	 */
	private int _value1 = 0;
	private int _value2 = 0;
	private int _value3 = 0;

	public int save = 0;
	public long stm = 0;

	WheelOptions wheelOptions;

	@Override
	public void viewDidAppear() {

	}

	@Override
	public void viewDidDisappear() {
	}

	@Override
	public void onResize() {
		// initSize recomputes il, it, iw and ih, so the layout follows the new parent area; the
		// margins and size override the MATCH_PARENT/WRAP_CONTENT defaults.
		initSize();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;
		_layout.setLayoutParams(params);
	}

	@Override
	public int create(int tbcol, MyRelativeLayout layout, TreeNode node,
			Rect area, float trans) {
		super.create(tbcol, layout, node, area, trans);
		_layout = new LinearLayout(layout.getContext());

		_vidx = tbcol;
		_trans = layout.trans();
		this._prect = new Rect(area);
		this._node = node;
		this._parent = layout;

		// Sets il, it, iw and ih, which the layout params and text size below depend on.
		initSizeFlat();

		_mode = node.get("mode");
		_delay = node.getInt("delay");
		_field0 = _node.get("field0");
		_field1 = _node.get("field1");
		_field2 = _node.get("field2");

		LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// All three wheels share this weight-1 params object, so they split the row width equally.
		params0.weight = 1.0f;

		String text_color = _node.get("style.label.color");

		WheelView wheel0 = new WheelView(layout.getContext());
		// The wheels must be in _layout before WheelOptions is built from it below.
		wheel0.setId(R.id.options1);
		wheel0.setTextColorCenter(DensityUtil.getRgb(text_color));
		_layout.addView(wheel0, params0);
		WheelView wheel1 = new WheelView(layout.getContext());
		wheel1.setId(R.id.options2);
		wheel1.setTextColorCenter(DensityUtil.getRgb(text_color));
		_layout.addView(wheel1, params0);
		WheelView wheel2 = new WheelView(layout.getContext());
		wheel2.setId(R.id.options3);
		wheel2.setTextColorCenter(DensityUtil.getRgb(text_color));
		_layout.addView(wheel2, params0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;

		wheelOptions = new WheelOptions(_layout, linkage);
		// Text size is 22% of the widget height, e.g. ih 200 gives 44.
		wheelOptions.setTextContentSize((int) (ih * 0.22));

		wheelOptions.setLabels(Lang.get(_node.get("label0")),
				Lang.get(_node.get("label1")), Lang.get(_node.get("label2")));
		wheelOptions.setTextXOffset(_node.getInt("xoffset_0"),
				_node.getInt("xoffset_1"),
				_node.getInt("xoffset_2"));
		wheelOptions.setCyclic(cyclic1, cyclic2, cyclic3);

		// 设置数据
		if (_node.has("range")) {
			// Each range builds decimal labels from begin up to, but not including, end. A step of
			// zero or less becomes 1. For example, begin 0, end 10, step 3 gives "0", "3", "6",
			// "9", while begin >= end gives an empty list.
			if (_node.has("range.0")) {
				_options1 = new ArrayList();
				TreeNode range = _node.node("range.0");
				int begin = range.getInt("begin");
				int end = range.getInt("end");
				int step = range.getInt("step");
				if (step <= 0)
					step = 1;
				for (int i = begin; i < end; i += step) {
					_options1.add("" + i);
				}
			}
			if (_node.has("range.1")) {
				_options2 = new ArrayList();
				TreeNode range = _node.node("range.1");
				int begin = range.getInt("begin");
				int end = range.getInt("end");
				int step = range.getInt("step");
				if (step <= 0)
					step = 1;
				for (int i = begin; i < end; i += step) {
					_options2.add("" + i);
				}
			}
			if (_node.has("range.2")) {
				_options3 = new ArrayList();
				TreeNode range = _node.node("range.2");
				int begin = range.getInt("begin");
				int end = range.getInt("end");
				int step = range.getInt("step");
				if (step <= 0)
					step = 1;
				for (int i = begin; i < end; i += step) {
					_options3.add("" + i);
				}
			}
			// Only reached when "range" exists; lists for ranges that are not configured are
			// passed as null.
			wheelOptions.setNPicker(_options1, _options2, _options3);
		}

		layout.addView(_layout, params);

		// Presence of "hasspace" alone, whatever its value, decides whether the height is returned
		// as occupied space.
		if (_node.has("hasspace")) {
			return params.height;
		} else {
			return 0;
		}
	}

	@Override
	public boolean setField(TreeNode root) {
		// One index per wheel, used to pick labels. With options "0", "3", "6", "9", index 2
		// writes "6".
		int[] items = wheelOptions.getCurrentItems();
		if (!_field0.isEmpty()) {
			root.set(_field0, "" + _options1.get(items[0]));
		}
		if (!_field1.isEmpty()) {
			root.set(_field1, "" + (_options2 != null ? _options2 : _options1).get(items[1]));
		}
		if (!_field2.isEmpty()) {
			root.set(_field2, "" + (_options3 != null ? _options3 : _options1).get(items[2]));
		}
		return true;
	}

	@Override
	public boolean updateField(TreeNode root) {
		TreeNode visibile = _node.node("visibile");
		String field = _node.get("field");

		if (root == null) {
			return true;
		}

		// The hidden field's value selects a key in the visibile table. An empty value maps to
		// "empty" if that entry is non-empty, otherwise to "default". A missing entry also falls
		// back to "default", and only "1" or "true" shows the picker.
		if (_hidden_field != null && !_hidden_field.isEmpty()) {
			String s = root.get(_hidden_field);
			if (s.isEmpty()) {

				if (!visibile.get("empty").isEmpty()) {
					s = "empty";
				} else {
					s = "default";
				}
			}
			String value = visibile.get(s);
			if (value.isEmpty()) {
				value = visibile.get("default");
			}
			if (value.equals("1") || value.equals("true")) {
				// 显示
				if (_layout.getVisibility() == View.GONE) {
					// Only a GONE-to-VISIBLE change shows the picker and calls viewDidAppear, and
					// only VISIBLE is hidden, so an INVISIBLE picker is left untouched by both
					// branches.
					_layout.setVisibility(View.VISIBLE);
					viewDidAppear();
				}
			} else {
				// 隐藏
				if (_layout.getVisibility() == View.VISIBLE) {
					_layout.setVisibility(View.GONE);
				}
			}
		}
		// 设置值
		if (_field0.isEmpty())
			return true;

		// Stored values are the option labels that setField writes; each selects its label's
		// item. A field absent from root keeps the last index.
		if (root.has(_field0))
			_value1 = _options1.indexOf(root.get(_field0));
		if (root.has(_field1))
			_value2 = (_options2 != null ? _options2 : _options1).indexOf(root.get(_field1));
		if (root.has(_field2))
			_value3 = (_options3 != null ? _options3 : _options1).indexOf(root.get(_field2));
		// All three indices are applied together, including any kept from earlier calls.
		wheelOptions.setCurrentItems(_value1, _value2, _value3);
		return true;
	}

	///////////////////////////////////////////////////
	// verify field
	///////////////////////////////////////////////////
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public void wheelChange(WheelTime wheelTime) {
	}

	@Override
	public void changeLang(TreeNode node) {

	}
}

/*
 * Adds a ButtonListView whose height comes from the view's own content. Its visibility and
 * background image are chosen from values in the data tree. updateField maps the "field" value
 * through the visibile table. When the view ends up visible, it joins the values of field, field1,
 * field2… into a key for the image table.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorButtonList extends IViewCreator {
	ButtonListView _view;
	int _input;
	String _simg;

	@Override
	public int create(int col, MyRelativeLayout layout, TreeNode widget, Rect area, float trans) {
		// 加载控件
		Rect cell = new Rect();
		_vidx = col;
		_gv = _view;
		_prect = new Rect(area);
		_node = widget;
		_parent = layout;

		_view = new ButtonListView(col, layout, _widget);
		initSize();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;

		cell.left = 0;
		cell.top = 0;
		cell.right = params.width;
		cell.bottom = params.height;
		// initView receives a cell of the designed width and height and returns the content
		// height, which becomes the view height. The width is then widened to area.right.
		ch = _view.initView(_node, cell);
		params.width = area.right;

		if (cell.bottom > ConfigActivity.tabFormheight() - area.top) {
			cell.bottom = ConfigActivity.tabFormheight() - area.top;
		}
		params.topMargin = (int) it;
		params.height = (int) ch;
		// The view is never placed above the top of the given area.
		if (params.topMargin < area.top) {
			params.topMargin = area.top;
		}
		// Only hasspace equal to "1" pins the view to area.top and reports its height as used
		// space.
		if (widget.get("hasspace").equals("1")) {
			params.topMargin = area.top;
			layout.addView(_view, params);
			return params.height;
		} else {
			layout.addView(_view, params);
			return 0;
		}
	}

	@Override
	public void changeLang(TreeNode root) {
		_view.changeLang(root);
	}

	@Override
	public boolean setField(TreeNode root) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode root) {
		TreeNode visibile = _node.node("visibile");
		String value = "";
		boolean visible = false;

		String field = _node.get("field");
		// visible stays false when "field" is empty or maps to a value other than "1"/"true"
		// (case-insensitive), and then the background step below is skipped.
		if (!field.isEmpty()) {
			String s = root.get(field);
			if (s.isEmpty()) {
				s = "default";
			}
			value = visibile.get(s);
			if (value.isEmpty()) {
				value = visibile.get("default");
			}

			if (value.equals("1") || value.equalsIgnoreCase("true")) {
				// 显示
				visible = true;
				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
			} else {
				// 隐藏
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
				}
			}
		}

		if (!visible) {
			return true;
		}

		TreeNode image = _node.node("image");
		String f = _node.get("field");
		String s = "";
		int i = 0;
		// Appends the values of field, field1, field2… in order, stopping after the first empty
		// value. For example, values "x", then "y", then an empty one give the key "xy".
		do {
			String v = root.get(f);
			s += v;
			i++;
			f = _node.get("field" + i);
			if (v.isEmpty())
				break;
		} while (true);

		if (s.isEmpty()) {
			s = "default";
		}
		String img = image.get(s);

		if (img.isEmpty()) {
			img = image.get("default");
		}

		// _simg caches the applied image name, so the background is reloaded only when the name
		// changes; no image clears both the background and the cache.
		if (!img.isEmpty()) {
			if (!img.equals(_simg)) {
				_simg = img;
				_view.setBackground(img);
			}
		}
		else {
			_simg = null;
			_view.setBackgroundResource(0);
		}

		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
}

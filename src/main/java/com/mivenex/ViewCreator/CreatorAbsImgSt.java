/*
 * Shows an image picked from a status table keyed by a data field, with a TextView label placed at
 * the same position and size. create lays out both views using the "status.default" images.
 * updateField first sets visibility from the formatted field value. Only when the view is visible
 * does it pick the status entry matching the raw field value. The first image is shown through
 * setImage, but later status images are applied as backgrounds.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgSt extends IViewCreator {
	String 		_imgNor;
	String 		_imgSel;
	int 	_idx;
	TextView _label;
	LImageView _view;
	/**
	 * The status node in effect; it starts as status.default and is replaced by updateField.
	 */
	TreeNode _act;

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public void onResize() {
		// Only the image view is laid out again here; the label keeps the layout it got at
		// creation.
		initSize();
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.leftMargin = (int)(float)il;
		rp.topMargin = (int)(float)it;
		rp.width = (int)(float)iw;
		rp.height = (int)(float)ih;

		_view.setLayoutParams(rp);
	}

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float dpi) {
		super.create(idx, parent, node, rect, dpi);
		_view = new LImageView(parent.getContext());
		_label = new TextView(parent.getContext());
		_idx = idx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;

		initSize();
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.leftMargin = (int)(float)il;
		rp.topMargin = (int)(float)it;
		rp.width = (int)(float)iw;
		rp.height = (int)(float)ih;

		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_act = _node.node("status.default");

		_view.setImage(_imgNor);

		if( !node.get("visibile.default").equals("1") ) {
			_view.setVisibility(View.GONE);
			_label.setVisibility(View.GONE);
		}
		parent.addView(_view, rp);
		// The label reuses the same params object, so it covers the image's exact rectangle.
		parent.addView(_label, rp);
		return 0;
	}

	@Override
	public boolean updateField(TreeNode data) {
		TreeNode vsbl=null;
		vsbl = _node.node("visibile");

		boolean nv = false;
		String field="";
		// Without a field nothing changes, since nv stays false and the method returns before the
		// status lookup.
		if( !_node.get("field").isEmpty() ) {
			field = _node.get("field");
			// Visibility is keyed by the formatted value, while the status lookup below uses the
			// raw data value; an empty formatted value becomes "default".
			String v = FormatterHelper.get(_node, data);
			if( v.isEmpty() ) v = "default";
			String vsb = vsbl.get(v);
			if( vsb.isEmpty() ) vsb = vsbl.get("default");
			if( vsb.equals("1") || vsb.equalsIgnoreCase("true") ) {
				nv = true;
				_view.setVisibility(View.VISIBLE);
				_label.setVisibility(View.VISIBLE);
			}
			else {
				_view.setVisibility(View.GONE);
				_label.setVisibility(View.GONE);
			}
		}

		if (!nv) return true;

		TreeNode its = _node.node("status");
		if( !field.isEmpty() ) {
			String status = data.get(field);
			// For example, the value "3" with no status.3.normal entry uses status.default.
			if( status.isEmpty() ) status = "default";
			if( its.get(status+".normal").isEmpty() ) {	// 使用默认配置
				status = "default";
			}
			its = its.node(status);

			_act = its;
			_imgNor = its.get("normal");
			_imgSel = its.get("selected");
			// An empty normal image keeps the previous background, while _act and _imgSel still
			// switch to the new status.
			if (!_imgNor.isEmpty()) 
				_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
		}
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}
}

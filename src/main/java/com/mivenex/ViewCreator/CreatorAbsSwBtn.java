/*
 * Shows an image button whose images, visibility, label and click action are picked from a status
 * table in the config node. create draws the default status, swaps between its normal and selected
 * images on touch, and runs the current status actions on click. updateField reads a configured
 * field from a data node to choose visibility and a status entry, replacing _imgNor, _imgSel and
 * _act, which the listeners read on later events.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsSwBtn extends IViewCreator {

	String _imgNor;
	String _imgSel;
	ImageButton _view;
	TextView _label;
	TreeNode _act;
	
	@Override
	public void changeLang(TreeNode act) {
		// _label exists only when a label is configured, so the same check guards it here and in
		// updateField.
		if (!_node.get("label").isEmpty())
			_label.setText(Lang.get(_node, "label"));
	}

	@Override
	public int create(int vidx, MyRelativeLayout l, TreeNode node, Rect rect,
			float dpi) {
		super.create(vidx, l, node, rect, dpi);
		
		_gv = _view = new ImageButton(l.getContext());
		
		_vidx = vidx;
		_trans = l.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = l;
		initSize();
		
		RelativeLayout.LayoutParams rv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rv.leftMargin = (int)il;
		rv.topMargin = (int)it;
		rv.width = (int)iw;
		rv.height = (int)ih;
		
		_imgNor = _node.get("status.default.normal");		
		_imgSel = _node.get("status.default.selected");
		_act = _node.node("status.default");
		
		_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
		_view.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// A press shows the selected image when one is set; any other event, such as up or
				// cancel, restores the normal image. Returning false lets the click listener still
				// fire.
				if (e.getAction() == android.view.MotionEvent.ACTION_DOWN){
					if (!_imgSel.isEmpty())
						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgSel));		
				}
				else {
					_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
				}
				return false;
			}	
		});
		_view.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (_act != null)
					CmdHelper.viewAction(_vidx, _widget, _act, null, _trans);;
			}	
		});	
		// The button starts hidden unless visibile.default is exactly "1".
		if (!node.get("visibile.default").equals("1"))
			_view.setVisibility(View.GONE);
		l.addView(_view, rv);
		if (!_node.get("label").isEmpty()) {
			_label = new TextView(l.getContext());
			_label.setText(Lang.get(_node, "label"));
			_label.setGravity(Gravity.CENTER);
			// The label shares the button's layout params, so it sits centered over it.
			l.addView(_label, rv);
		}
		return 0;
	}

	@Override
	public boolean updateField(TreeNode node) {
		TreeNode vis = _node.node("visibile");
		String field = _node.get("field");
		boolean doit = false;
		String status = "default";
		// With no field configured nothing changes. Otherwise the field value, or "default" when
		// empty, picks an entry in visibile, falling back to visibile.default; "1" or "true" in
		// any case shows the button. For example, value "2" with no visibile.2 uses
		// visibile.default. A hidden button skips the status update.
		if (!field.isEmpty()) {
			String fv = node.get(field);
			if (fv.isEmpty()) fv = "default";
			String sv = vis.get(fv);
			if (sv.isEmpty()) sv = vis.get("default");
			doit = sv.equals("1") || sv.equalsIgnoreCase("true");
			if (doit) _view.setVisibility(View.VISIBLE);
			else _view.setVisibility(View.GONE);
		}
		if (!doit) return true;
		TreeNode sta = _node.node("status");
		field = _node.get("field");
		if (!field.isEmpty()) {
			String fv = node.get(field);
			if (fv.isEmpty()) fv = "default";
			// status becomes the field value only when that value has a normal image; otherwise it
			// stays "default".
			String sv = sta.get(fv + ".normal");
			// fall back to the default status when this value has no image
			if (sv.isEmpty())
				sta.get("default" + ".normal");
			else
				status = fv;
			
			_act = sta.node(status);
			_imgNor = _act.get("normal");
			_imgSel = _act.get("selected");
			if (!_imgNor.isEmpty())
				_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));	
			if (!_node.get("label").isEmpty()) {
				_label.setText(Lang.get(_node, Lang.get(sta, fv + ".label")));
				if (!_node.get(fv + ".color").isEmpty()) {
					_label.setTextColor(DensityUtil.getArgb(_node.get(fv + ".color")));
				}
			}
		}
		return true;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

}

/*
 * Builds a toggle switch row from a config TreeNode and ties it to a field value and an optional
 * binding. create places and styles the switch and loads its first state. The change listener then
 * runs the configured on or off action and writes the binding. The _click flag is shared by the
 * listener, updateField and exceptinExecute: it is 0 while the code itself changes the switch, so
 * those changes run no action. As the IAction delegate, exceptinExecute flips the switch back when
 * an action it started fails.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorAbsSw extends IViewCreator implements IAction.Delegate {

	RelativeLayout _layout; 
	View _line;
	SwitchButton _switch;
	TreeNode ptree;
	/**
	 * Gate for the change listener: 0 means ignore, 1 means a user change. It starts at 0, so
	 * toggles run no action until updateField has run once.
	 */
	int _click = 0;
	
	@Override
	public int create(int vidx, final MyRelativeLayout l, TreeNode node, Rect rect, float dpi) {
		TreeNode bindTree = new TreeNode();
		float t = node.getFloat("style.text.ems");
		super.create(vidx, l, node, rect, dpi);
		
		_vidx = vidx;
		_trans = l.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = l;
		initSize();
		// Rect.set takes left, top, right, bottom, so from here rect.width() is iw - il and
		// rect.height() is ih - it; with il 10 and iw 300 the switch is 290 px wide.
		rect.set((int)il, (int)it, (int)iw, (int)ih);
		
		_layout = new RelativeLayout(l.getContext());
		_line = new View(l.getContext());
		_switch = new SwitchButton(l.getContext());
		String bg = _node.get("style.button.background");
		// "transparent" wins, then a value starting with '@' is looked up as a drawable resource
		// (ignored when the id is 0 or less), then any other value is loaded as an image; only
		// with no background does style.layer or the default selector apply.
		if (bg.equalsIgnoreCase("transparent"))
			_layout.setBackgroundResource(R.drawable.transparent);
		else if (!bg.isEmpty()) {
			if (bg.charAt(0) == '@') {
				int rs = ResUtil.getDraw(bg); 
				if (rs > 0) _layout.setBackgroundResource(rs);
			}
			else
				_layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bg));
		}
		else if (_node.has("style.layer")) {
			_layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					// Down, hover-enter and button-press show the pressed layer, and every other
					// event restores the normal layer. Returning false leaves the event to the
					// view's own handling.
					if (e.getAction() == android.view.MotionEvent.ACTION_DOWN 
							|| e.getAction() == android.view.MotionEvent.ACTION_HOVER_ENTER
							|| e.getAction() == android.view.MotionEvent.ACTION_BUTTON_PRESS){
						_layout.setBackground(DensityUtil.getLayerPress(_node.node("style.layer")));	
					}
					else {
						_layout.setBackground(DensityUtil.getLayerStatus(_node.node("style.layer")));
					}
					return false;
				}
			});
		}
		else 
			_layout.setBackgroundResource(R.drawable.relative_layout_selector);
		_layout.setClickable(true);
		if (!_node.get("separator.color").isEmpty())
			_line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
		else 
			_line.setBackgroundColor(l.getResources().getColor(R.color.devide_line));
			

		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		r.leftMargin = rect.left;
		r.topMargin = rect.top;
		r.width = rect.width();
		r.height = rect.height();
		
		RelativeLayout.LayoutParams r0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (_node.get("style.icon.hide").equals("1")) {
			r0.leftMargin = (int)(rect.height() * 0.1);			;
			r0.topMargin = 0;
			r0.width = (int)(rect.width() - rect.height() * 0.5f - DensityUtil.dip2px(l.getContext(), 70));
			r0.height = rect.height();
		}
		else {
			r0.leftMargin = (int)(rect.height() * 1.1);			;
			r0.topMargin = 0;
			r0.width = (int)(rect.width() - rect.height() * 1.5f - DensityUtil.dip2px(l.getContext(), 70));
			r0.height = rect.height();
		}
		
		
		RelativeLayout.LayoutParams r1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		r1.leftMargin = 0;
		r1.topMargin = rect.height() - 1;
		r1.width = rect.width();
		r1.height = rect.height();
			
		RelativeLayout.LayoutParams r2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		r2.leftMargin = rect.width() - DensityUtil.dip2px(l.getContext(), 70);
		r2.topMargin =  (int)(rect.height() * 0.1);
		r2.width = DensityUtil.dip2px(l.getContext(), 50);
		r2.height = (int)(rect.height() * 0.8);

		// Switch styling comes from the node itself unless stylelink names another node in the app
		// config.
		if (_node.get("stylelink").isEmpty())
			ptree = _node;
		else
			ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		
		if (!ptree.get("style.switch.background").isEmpty()) {
		}
		_switch.setThumbMargin(-1, -1, -1, -1);
		_switch.setAnimationDuration(300);
		_switch.setBackRadius(1.6f);
		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);
		
		// In this method only the switch is added to the parent, sized to the whole row rect.
		l.addView(_switch, r);
		
		// With a binding, updateField reads the bound value itself; bindTree just supplies a node
		// holding it under the field name.
		if (ViewHelper.hasBind(node)) {
			bindTree.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(bindTree);
		}
		_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// ignore changes made programmatically by updateField
				if (_click == 0) return;
				// A change to checked runs actionon if set, a change to unchecked runs actionoff;
				// when the matching one is empty, the node's general view action runs. Passing
				// this object as delegate routes a failure back to exceptinExecute.
				if (!_node.get("actionon").isEmpty() && isChecked)
					CmdHelper.ctrlAction(_widget, _node.get("actionon"), CreatorAbsSw.this, _vidx, _trans);
				else if (!_node.get("actionoff").isEmpty() && !isChecked)
					CmdHelper.ctrlAction(_widget, _node.get("actionoff"), CreatorAbsSw.this, _vidx, _trans);
				else
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				if (ViewHelper.hasBind(_node)) {
					if (isChecked)
						ViewHelper.setBind(_vidx, _node, "1");
					else
						ViewHelper.setBind(_vidx, _node, "0");
				}
			}			
		});
		return rect.height();
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode node) {
		// With no switch or no node nothing is written, but success is still reported.
		if (_switch == null || node == null) return true;
		if (_switch.isChecked())
			node.set(_node.get("field"), "1");
		else
			node.set(_node.get("field"), "0");
		return true;
	}

	@Override
	public boolean updateField(TreeNode node) {
		if (_switch == null) return true;
		String sw = "";
		// A binding takes priority over the passed node. Only "1" or "Y" checks the switch;
		// anything else, including an empty value, unchecks it.
		if (ViewHelper.hasBind(_node))
			sw = ViewHelper.getBind(_node);
		else
			sw = node.get(_node.get("field"));
		// Holding _click at 0 around setChecked keeps the listener from treating this load as a
		// user toggle.
		_click = 0;
		if (sw.equals("1") || sw.equals("Y"))
			_switch.setChecked(true);
		else
			_switch.setChecked(false);
		_click = 1;
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public void beginExecute(int vidx, TreeNode node) {		
	}

	@Override
	public void endExecute(int vidx, TreeNode node) {
	}

	@Override
	public void exceptinExecute(int vidx, TreeNode node) {
		// revert the switch state when the action failed
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread with _click at 0, so the revert fires no new action, and
				// the binding is reset to the restored state.
				_click = 0;
				if (_switch.isChecked()) _switch.setChecked(false);
				else _switch.setChecked(true);
				if (ViewHelper.hasBind(_node))
					ViewHelper.setBind(_vidx, _node, _switch.isChecked() ? "1" : "0");
				_click = 1;
			}			
		});
	}

	@Override
	public void finishExecute(int vidx, TreeNode node) {		
	}

	@Override
	public void changeLang(TreeNode act) {
	}
}

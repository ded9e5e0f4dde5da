/*
 * Builds a configuration-driven form screen and keeps its fields in step with the current device
 * and transaction data. viewDidLoad builds the view, wraps it in a ScrollView when the laid-out
 * content is taller than its container, and sets the title and background. When more than 3000 ms
 * have passed since the last accepted appearance, viewDidAppear refreshes device data, runs the
 * didAppear action once per load, shows tips and starts queries. Data is pushed onto the UI thread
 * through ViewHelper keyed by _vid, which release frees and sets to -1.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsVar;

public class FormController extends ConfigController {
	protected ScrollView _scroll;
	protected boolean _setbg = false;
	public long queryTime = 0;
	public boolean updated = false;

	public FormController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void onResize() {
		onResizeView(0);
		setBackground("form");
		ViewHelper.onResize(_vid);
	}

	protected void checkView() {
		// A nonzero result from loadView skips the scroll wrapping.
		if (loadView(0) != 0) {
			return;
		}
		// The layout is moved from this view into the scroll view, so removeView must come before
		// addView, because an Android view can have only one parent.
		if (_lrect.height() > playout.height) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			// lp.width is still -1 here, so lp.width / 2 is 0 in integer division and the height
			// equals the content height.
			lp.height = _lrect.height() + lp.width / 2;
			lp.width = playout.width;
			_scroll = new ScrollView(this.getContext());
			_scroll.setLayoutParams(playout);
			removeView(_layout);
			_scroll.addView(_layout, lp);
			_scroll.fullScroll(ScrollView.FOCUS_UP);
			addView(_scroll);
		}
	}

	@Override
	public void viewDidLoad() {
		_vcfg.set("titlebar.left.visibile", "1");
		this.findView();
		this.checkView();
		this.initFormTitleView();
		setBackground("form");
		this.setTouchBack(_layout, true);
		_layout.setClickable(true);
	}

	protected void release() {
		// A _vid of -1 marks an already released view, so a second call does nothing.
		if (_vid == -1) {
			return;
		}
		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	public void viewDidAppear() {
		UtilsField.regUpdate(this);
		// queryTime starts at 0, so the first appearance always passes this 3000 ms check, and
		// appearances within the window skip the whole block.
		if (_vcfg != null && System.currentTimeMillis() - queryTime > 3000) {
			queryTime = System.currentTimeMillis();
			refreshData(0, null);
			String didAppear = _vcfg.get("didAppear");
			// _loaded lets the didAppear action run only once per load, while tips and the query
			// settings are applied on every accepted appearance.
			if (!didAppear.isEmpty() && _loaded == 0) {
				CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
				_loaded = 1;
			}
			String tips = _vcfg.get("tips");
			if (!tips.isEmpty()) {
				ToastUtil.makeText(Lang.get(tips), 17);
			}
			if (_vcfg.get("updatefield").equals("1")) {
				TreeNode data = new TreeNode();
				ViewHelper.setField(_vid, data);
				ViewHelper.updateField(_vid, data);
			}
			if (!_vcfg.get("qryst").isEmpty()) {
				setDevQuery(_vcfg.getInt("qryst"));
			}
			ViewHelper.viewDidAppear(_vid);
		}
		// A qryaction or refresh setting starts the query with 1, which replaces any qryst value
		// set above.
		if (!_vcfg.get("qryaction").isEmpty()) {
			setDevQuery(1);
		} else if (_vcfg.get("refresh").equals("1")) {
			setDevQuery(1);
		}
		this.refreshTrans();
		super.viewDidAppear();
		ViewHelper.viewDidAppear(_vid);
	}

	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
		super.viewDidDisappear();
		ViewHelper.viewDidDisappear(_vid);
		if (_vcfg != null && UtilsVar.appSave().equals("1")) {
			SendAction.saveAppCfg();
		}
	}

	@Override
	public synchronized void devQruery() {
		// Without a uid no query runs at all.
		if(UtilsField.uid().isEmpty()){		
			return;
		}
		if (!_vcfg.get("qryaction").isEmpty()) {
			CmdHelper.ctrlAction(_widget, _vcfg.get("qryaction"), _vid, _trans);
		}
		if (_vcfg.get("refresh").equals("1")) {
			super.devQruery();
		}
	}

	public void refreshTrans() {
		// With a trans binding the fields refresh on every call; with update containing 1 they
		// refresh only once, because updated is never cleared in this class.
		if (_vcfg.get("bind").contains("trans")) {
			if (_trans.isEmpty()) {
				return;
			}
			// Views must be changed on the UI thread, so the update is posted to the top activity.
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				public void run() {
					TreeNode trans = UtilsApp.gsTrans().node(_trans);
					ViewHelper.updateField(_vid, trans);
					if (_titleView != null) {
						_titleView.refreshData(trans);
					}
				}
			});
		} else if (_vcfg.get("update").contains("1") && !updated) {
			updated = true;
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				public void run() {
					TreeNode trans = UtilsApp.gsTrans().node(_trans);
					ViewHelper.updateField(_vid, trans);
					if (_titleView != null) {
						_titleView.refreshData(trans);
					}
				}
			});
		}
	}

	public void refreshData(int type, TreeNode dev) {
		// Both parameters are ignored; the current device is read again inside run, so the newest
		// value at run time is shown.
		if (_vcfg.get("bind").contains("dev")) {
			if (UtilsField.curdev() == null) {
				return;
			}
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
				public void run() {
					TreeNode dev = UtilsField.curdev();
					ViewHelper.updateField(_vid, dev);
					if (_titleView != null) {
						_titleView.refreshData(dev);
					}
				}
			});
		}
	}
}

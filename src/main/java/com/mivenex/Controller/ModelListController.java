/*
 * Lists the modules of one terminal and keeps that list in step with server responses. viewDidLoad
 * picks the terminal id, fills the list from UtilsField's cached modules, and registers for
 * notifications. On first appearance the configured "didAppear" action runs. onNotify then
 * rebuilds the list on the "txncode" reply, or patches it for add, update and delete replies. Rows
 * are keyed by serial in _rows, which is the "modules" node of UtilsApp.gsTrans(), also used by
 * ModelInfoController. Each cell is a configured widget bound to "modules.<serial>" with its own
 * delete button.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelListController extends ConfigController {
	private View mBaseView;
	private ListView mListView;
	private MyListAdapter _adapter;
	protected TreeNode _models = new TreeNode();
	protected RelativeLayout _root;
	protected TreeNode _rows = null;
	/**
	 * Serials in display order; positions in the adapter, the delete listener and _delrow all
	 * index into this list.
	 */
	private List<String> _list = new ArrayList<String>();
	/**
	 * The terminal whose modules are listed; it is also the key used when writing the refreshed
	 * list back to UtilsField.
	 */
	private String _tid;
	private String _modtrans;
	private ImageButton mAdd;

	public ModelListController(Context context) {
		super(context);
		_context = context;
		_modtrans = "modules";
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad() {
		_modtrans = "modules";
		// Cleared before use so rows from an earlier screen on the shared node are dropped.
		UtilsApp.gsTrans().node(_modtrans).clear();
		_rows = UtilsApp.gsTrans().node(_modtrans);
		findView();
		initView();
		initTitleView();
		setBackground("form");
		// Registered here and unregistered on the back button, so responses keep arriving while
		// other screens are pushed on top.
		ControllerHelper.regNotify(this);
		_loaded = 0;
		_tid = UtilsField.tid();
		// A "term_id" in this screen's trans node overrides the current terminal id.
		if (!_trans.isEmpty()) {
			TreeNode trans = UtilsApp.gsTrans().node(_trans);
			if (!trans.get("term_id").isEmpty()) {
				_tid = trans.get("term_id");
			}
		}
		// Shows cached modules at once; the server list replaces them when the "txncode" reply
		// arrives.
		setData(UtilsField.modules(_tid));
	}

	@Override
	protected void findView() {
		super.findView();
		_root = this;
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ControllerHelper.unregNotify(ModelListController.this);
				ControllerHelper.popControler(false);
			}
		});

		// mAdd is only set in initView, which viewDidLoad runs before this method, so the role
		// check can hide it.
		if (!ViewHelper.checkMenuRole("mod_list_add") && mAdd != null) {
			mAdd.setVisibility(View.GONE);
		}
	}

	private void initView() {
		// A nonzero result from loadView leaves the list and add button unset.
		if (loadView(0) != 0)
			return;

		// The list view and add button are looked up by their names in the loaded view config.
		IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
		if (creator != null) {
			mListView = (ListView) creator.getView();
			if (mListView != null) {
				_adapter = new MyListAdapter(_context);
				mListView.setDividerHeight(0);
				mListView.setAdapter(_adapter);
			}
		}

		creator = ViewHelper.getCreator(_vid, "add");
		if (creator != null) {
			mAdd = (ImageButton) creator.getView();
			mAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActionSheetDialog dlg = new ActionSheetDialog(MainActivity.topActivity()).builder()
							.setCancelable(true).setCanceledOnTouchOutside(true);
					// Each allowed role adds one sheet item and records its action, so with one
					// item action already holds that item's action.
					int cntMenu = 0;
					String action = "";
					if (ViewHelper.checkMenuRole("mod_add_ckey")) {
						action = "actions.module.add_lcdkey";
						cntMenu++;
						dlg.addSheetItem(Lang.get("lang.module.menu.add_lcdkey"), ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() { // 新增LCD key页面
									@Override
									public void onClick(int which) {
										CmdHelper.ctrlAction(_widget, "actions.module.add_lcdkey", _vid,
												_cfg.get("session_modtrans"));
									}
								});
					}
					if (ViewHelper.checkMenuRole("mod_add_other")) {
						action = "actions.module.module_add";
						cntMenu++;
						dlg.addSheetItem(Lang.get("lang.module.menu.add_module"), ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() { // 新增其它模块页面
									@Override
									public void onClick(int which) {
										CmdHelper.ctrlAction(_widget, "actions.module.module_add", _vid,
												_cfg.get("session_modtrans"));
									}
								});
					}
					// One allowed action runs directly, two show the sheet, and none shows a "not
					// open" alert.
					if (cntMenu > 0) {
						if (cntMenu == 1) {
							// action is the one belonging to the single role that allowed it.
							CmdHelper.ctrlAction(_widget, action, _vid, _cfg.get("session_modtrans"));
						} else {
							dlg.show();
						}
					} else {
						UtilsDialog.showAlert("lang.common.alert.not_open", null);
					}
				}
			});
		}
	}

	/**
	 * Rebuilds _list and _rows from the given rows, keyed by each row's "serial"; rows without a
	 * serial are skipped. With no current device, both stay empty. A serial seen twice is listed
	 * twice, with both positions showing the same node.
	 */
	public void setData(TreeNode rows) {
		_list.clear();
		_rows.clear();
		Set<String> set = rows.enumerator(-1);
		Iterator<String> it = set.iterator();
		TreeNode modules = UtilsField.modules();
		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			_adapter.notifyDataSetChanged();
			return;
		}
		while (it.hasNext()) {
			String key = it.next();
			TreeNode row = rows.node(key);
			String id = row.get("serial");
			if (id.isEmpty()) {
				continue;
			}
			_list.add(id);
			_rows.node(id).copy(row);
		}
		dev = null;
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		// Only before the first full list reply, with _loaded still 0, does appearing store the
		// module id in the swap node and run the "didAppear" action.
		if (_vcfg != null && _loaded == 0) {
			UtilsApp.gsSwap().set("module.module_id", _vcfg.get("module_id"));
			String action = _vcfg.get("didAppear");
			if (!action.isEmpty()) {
				CmdHelper.ctrlAction(_widget, action, _vid, _trans);
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	@Override
	public void onNotify(TreeNode tx, TreeNode rx) {
		TreeNode body = rx.node("body");
		String code = rx.get("sys_head.code");
		if (code.isEmpty())
			return;
		// The codes come from this screen's config. The full-list reply marks the screen loaded,
		// rebuilds the list, and stores the new rows as this terminal's modules in UtilsField.
		if (code.equals(_vcfg.get("txncode"))) {
			_loaded = 1;
			setData(body.node("rows"));
			UtilsField.updateModules(_tid, _rows);
		} else if (code.equals(_vcfg.get("addcode")) || code.equals(_vcfg.get("addcode1"))) {
			String serial = body.get("serial");
			if (!serial.isEmpty()) {
				String term_id = body.get("term_id");
				if (!term_id.isEmpty()) {
					UtilsField.addModules(body);
					_list.add(serial);
					TreeNode row = _rows.node(serial);
					body.erase("rows");
					row.copy(body);
					_adapter.notifyDataSetChanged();
				}
			}
		} else if (code.equals(_vcfg.get("updcode"))) {
			String serial = body.get("serial");
			if (!serial.isEmpty()) {
				String term_id = body.get("term_id");
				if (!term_id.isEmpty()) {
					// An update only rewrites a serial already shown; an unknown serial is
					// ignored.
					if (_rows.has(serial)) {
						TreeNode row = _rows.node(serial);
						body.erase("rows");
						row.copy(body);
						_adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (code.equals(_vcfg.get("delcode"))) {
			// Deletes the module at the position chosen in _delrow from UtilsField, _rows and
			// _list. Setting _delrow to the new list size makes it out of range, so a repeated
			// delete reply does nothing.
			if (_delrow < _list.size()) {
				UtilsField.removeModules(_rows.node(_list.get(_delrow)));
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				_adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void refreshData(int vid, TreeNode data) {
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _list == null ? 0 : _list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			Rect rc = new Rect();
			final TreeNode row = _rows.node(_list.get(position));
			ViewHolder holder = null;
			MyRelativeLayout layout = null;
			if (view != null) {
				holder = (ViewHolder) view.getTag();
				// release the widget views created for the recycled row
				if (holder.vid != -1)
					ViewHelper.release(holder.vid);
				holder.layout.removeAllViews();
				layout = holder.layout;
			} else {
				view = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder = new ViewHolder();
				holder.layout = (MyRelativeLayout) view.findViewById(R.id.layout);
				layout = holder.layout;
				layout._iw = ConfigActivity._width;
			}
			TreeNode cfgBind;
			String cfgWidgetKey;
			// The cell widget comes from this screen's "cell_widget" entry; an unbound row with a
			// positive "height" uses that height, scaled by the same ratio.
			if (row.get("bind").equals("1")) {
				cfgWidgetKey = _vcfg.get("cell_widget");
				cfgBind = _widget.node(cfgWidgetKey);
				// Same scaling as in ModelInfoController, except the widget comes from this
				// screen's "cell_widget". A zero "width" keeps the configured height.
				layout._ih = cfgBind.getInt("width") > 0 ? cfgBind.getInt("height") * ConfigActivity._width / cfgBind.getInt("width") : cfgBind.getInt("height");
				layout._vw = cfgBind.getInt("width");
				layout._vh = cfgBind.getInt("height");
			} else {
				cfgWidgetKey = _vcfg.get("cell_widget");
				cfgBind = _widget.node(cfgWidgetKey);
				if (row.getInt("height") > 0) {
					layout._ih = cfgBind.getInt("width") > 0 ? row.getInt("height") * ConfigActivity._width / cfgBind.getInt("width") : row.getInt("height");
					layout._vw = cfgBind.getInt("width");
					layout._vh = row.getInt("height");
				} else {
					layout._ih = cfgBind.getInt("width") > 0 ? cfgBind.getInt("height") * ConfigActivity._width / cfgBind.getInt("width") : cfgBind.getInt("height");
					layout._vw = cfgBind.getInt("width");
					layout._vh = cfgBind.getInt("height");
				}
			}

			// Without a configured cell widget, no view is returned for this row.
			if (cfgWidgetKey.isEmpty())
				return null;
			rc = new Rect(0, 0, (int) layout._vw, (int) layout._vh);
			holder.vid = ViewHelper.create(_widget, cfgBind, holder.layout, rc);
			view.setTag(holder);
			String image = cfgBind.get("background.image");
			if (image.equalsIgnoreCase("transparent")) {
				holder.layout.setBackgroundResource(R.drawable.transparent);
			} else if (!image.isEmpty()) {
				holder.layout.setBackgroundResource(0);
				if (image.charAt(0) == '@') {
					int img = ResUtil.getDraw(image);
					if (img > 0) {
						holder.layout.setBackgroundResource(img);
					}
				} else {
					holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
				}
			}
			try {
				RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				fp.leftMargin = 0;
				fp.topMargin = 0;
				fp.width = layout._iw;
				fp.height = layout._ih;
				holder.layout.setLayoutParams(fp);
				fp = null;
			} catch (Exception e) {
			}
			// Points the widget at "modules.<serial>" before its fields are filled, so actions
			// from the cell resolve to this row.
			ViewHelper.setTrans(holder.vid, _modtrans + "." + _list.get(position));
			ViewHelper.updateField(holder.vid, row);
			// A widget element named "delete" gets a listener carrying the widget id, position,
			// element node and row path.
			IViewCreator creator = ViewHelper.getCreator(holder.vid, "delete");
			if (creator != null) {
				View delbtn = creator.getView();
				delbtn.setClickable(true);
				delbtn.setOnClickListener(new ListDeleteOnClickListener(holder.vid, position, creator._node,
						_modtrans + "." + _list.get(position)));
			}
			return view;
		}
	}

	static class ViewHolder {
		public int vid = -1;
		public MyRelativeLayout layout;
	}

	public interface onHisListCallback {
		void playHistory();
	}
}

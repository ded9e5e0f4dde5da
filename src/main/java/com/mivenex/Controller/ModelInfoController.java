/*
 * Shows a tappable list of modules whose rows come from the "lang.module" language table, not from
 * the rows passed in. viewDidLoad clears the shared "modules" node in UtilsApp.gsTrans() and keeps
 * it as _rows; ModelListController uses the same node. viewDidAppear and onNotify call setData,
 * which rebuilds _rows and the ordered key list _list, then refreshes MyListAdapter. The adapter
 * draws each key as a configured widget, and a tap on a bound row runs a pay action with that
 * row's trans path.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ModelInfoController extends ConfigController {
	private View mBaseView;
	private ListView mListView;
	private MyListAdapter _adapter;
	private String ltrans = "modules";
	protected RelativeLayout _root;
	/**
	 * Holds the "modules" node of UtilsApp.gsTrans(), keyed by module key; it is cleared and
	 * refilled by setData.
	 */
	protected TreeNode _rows = null;
	/**
	 * Keys into _rows in display order; adapter position i and the tapped index both resolve
	 * through _list.get(i).
	 */
	private List<String> _list = new ArrayList<String>();

	public ModelInfoController(Context context) {
		super(context);
		_context = context;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad() {
		// The node is cleared before it is kept, so rows left by an earlier screen on the shared
		// "modules" node are not shown.
		UtilsApp.gsTrans().node(ltrans).clear();		
		_rows = UtilsApp.gsTrans().node(ltrans);
		findView();
		initView();
		initTitleView();
		_loaded = 0;
	}

	@Override
	protected void findView() {
		LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
		// The inflated list layout is sized to the full app width and height, below the status bar
		// area, and added to this controller's own layout.
		mBaseView = inflater.inflate(R.layout.fragment_list_view, null);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
		mListView = (ListView) mBaseView.findViewById(R.id.list);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity.appheight();
		addView(mBaseView, params);
		_root = this;
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ControllerHelper.popControler(false);
			}
		});
	}

	private void initView() {
		Rect rc = new Rect();
		// The title height starts at the dimension resource; a configured "titlebar.layout.height"
		// in dip is converted to px but never allowed below that resource value.
		int height = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_context == null)
			return;
		if (_vcfg.has("titlebar.layout.height")) {
			height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (height <= getResources().getDimension(R.dimen.fragment_title_head)) {
				height = (int) getResources().getDimension(R.dimen.fragment_title_head);
			}
		}
		// A configured background image replaces any list background resource.
		String image = _vcfg.get("background.image");
		if (!image.isEmpty()) {
			mListView.setBackgroundResource(0);
			mListView.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._width;
		// The title bar spans the status bar inset plus the title height, while the rect passed to
		// initView covers only the title height.
		params.height = ConfigActivity._sttop + height;
		_titleView.setLayoutParams(params);

		rc.left = 0;
		rc.top = 0;
		rc.right = ConfigActivity._width;
		rc.bottom = height;
		_titleView.initView(rc);
		_titleView.setConfig(this, _vcfg);

		_adapter = new MyListAdapter(_context);
		mListView.setDividerHeight(0);
		mListView.setAdapter(_adapter);
		// Clicks pass the raw list position; onItemClickHis maps it to a key through _list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClickHis(position);
			}
		});
		if (_vcfg.get("mode").equals("desc")) {

		}
	}

	/**
	 * Resets the current device's "track_info" to "0", then acts only for rows marked bound.
	 * Module "0D" runs the screen's "pay" action; any other module runs its own "pay" action, or
	 * the screen's "paymod" when the row has none. Each action gets "modules.<key>" so it can read
	 * the tapped row.
	 */
	protected void onItemClickHis(int index) {
		if (UtilsField.curdev() != null)
			UtilsField.curdev().set("track_info", "0");
		// Guards against a position beyond the current list, which returns after the track flag is
		// already reset.
		if (index >= _list.size()) {
			return;
		}
		TreeNode row = _rows.node(_list.get(index));
		if (row != null && row.get("bind").equals("1")) {
			if (row.get("module_id").equals("0D")) {
				CmdHelper.ctrlAction(_widget, _vcfg.get("pay"), -1, ltrans + "." + _list.get(index));
			} else // 其他模块
			{
				if (row.get("pay").isEmpty()) {
					CmdHelper.ctrlAction(_widget, _vcfg.get("paymod"), -1, ltrans + "." + _list.get(index));
				} else {
					CmdHelper.ctrlAction(_widget, row.get("pay"), -1, ltrans + "." + _list.get(index));
				}
			}
		}
	}

	/**
	 * Copies "lang.module" into _rows, so the list always reflects the language table. With no
	 * current device, the list stays empty and only the adapter is refreshed.
	 */
	public void setData(TreeNode rows) {
		_list.clear();
		_rows.clear();
		_rows.copy(Lang.node("lang.module"));
		Set<String> set = _rows.enumerator(-1);
		Iterator<String> it = set.iterator();
		TreeNode modules = UtilsField.modules();
		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			_adapter.notifyDataSetChanged();
			return;
		}
		while (it.hasNext()) {
			String key = it.next();
			TreeNode row = _rows.node(key);
			// Entries without a "desc" are cleared and skipped.
			if (row.get("desc").isEmpty()) {
				_rows.node(key).clear();
				continue;
			}
			String id = row.get("module_id");
			// The enable flag is read from the node named by the module id, which need not be the
			// enumerated key.
			if (!_rows.get(id + ".enable").equals("1"))
				continue;
			// For "0D" the dates, tid and name come from the current device and the serial from
			// UtilsField.tid(); other modules copy them from their own row and use their "title"
			// as the name.
			if (id.equals("0D")) {
				if (dev != null) {
					TreeNode row1 = _rows.node("0D");
					row1.set("bind", "1");
					row1.set("active_date", dev.get("active_date"));
					row1.set("expire_date", dev.get("expire_date"));
					row1.set("tid", dev.get("tid"));
					row1.set("module_id", id);
					row1.set("serial", UtilsField.tid());
					row1.set("dev_name", dev.get("dev_name"));
					row1 = null;
				}
			} else {
				TreeNode row1 = _rows.node(id);
				row1.set("bind", "1");
				row1.set("active_date", row.get("active_time"));
				row1.set("expire_date", row.get("expire_date"));
				row1.set("tid", row.get("tid"));
				row1.set("module_id", id);
				row1.set("serial", row.get("serial"));
				row1.set("dev_name", row1.get("title"));
				row1 = null;
			}
			row = null;
		}
		dev = null;
		// A second pass lists only keys whose node has "enable" set to "1", in enumeration order,
		// so bound state set above does not by itself add a row.
		set = (Set<String>) _rows.enumerator(-1);
		it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (_rows.node(key).get("enable").equals("1")) {
				_list.add(key);
			}
		}
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		if (_vcfg != null) {
			// Loads rows from the transaction cache named by "cache", then clears that cache node
			// so a later appearance does not reuse it.
			setData(UtilsApp.gsTxnCache().node(_vcfg.get("cache")).node("rows"));
			UtilsApp.gsTxnCache().node(_vcfg.get("cache")).clear();
		}
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		// Stops update callbacks while the screen is hidden.
		ControllerHelper.unregUpdate(this);
	}

	@Override
	public void onNotify(TreeNode tx, TreeNode rx) {
		TreeNode body = rx.node("body");
		String code = rx.get("sys_head.code");
		// Any of these four response codes rebuilds the list.
		if (code.equals("100101") ||
				code.equals("100102") ||
				code.equals("100103") ||
				code.equals("100104"))
		{
			setData(rx.node("body.rows"));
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
			// Row count follows _list, so every setData or removal must be followed by
			// notifyDataSetChanged.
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
			// Each row reads its data from the _rows node named by the key at this position.
			final TreeNode row = _rows.node(_list.get(position));
			ViewHolder holder = null;
			MyRelativeLayout layout = null;
			// A recycled row first releases the widget it was showing and empties its layout,
			// since a fresh widget is created below on every call.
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
			// Both branches use the "table.sections.widget" config; an unbound row with a positive
			// "height" uses that height in place of the widget's height, scaled the same way.
			if (row.get("bind").equals("1")) {
				cfgWidgetKey = _vcfg.get("table.sections.widget");
				cfgBind = UtilsApp.gsAppCfg().node(cfgWidgetKey);
				// The row height scales the widget's design height to the screen width. For
				// example, a widget of 750x120 on a 1080 px screen gives 120*1080/750 = 172 px.
				// A zero widget "width" keeps the design height.
				layout._ih = cfgBind.getInt("width") > 0 ? cfgBind.getInt("height") * ConfigActivity._width / cfgBind.getInt("width") : cfgBind.getInt("height");
				layout._vw = cfgBind.getInt("width");
				layout._vh = cfgBind.getInt("height");
			} else {
				cfgWidgetKey = _vcfg.get("table.sections.widget");
				cfgBind = UtilsApp.gsAppCfg().node(cfgWidgetKey);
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

			// With no widget key configured, no view is returned for this row.
			if (cfgWidgetKey.isEmpty()) {
				return null;
			}
			// The widget is laid out in its design size, and the layout params below stretch the
			// panel to screen width and scaled height.
			rc = new Rect(0, 0, (int) layout._vw, (int) layout._vh);
			holder.vid = ViewHelper.create(_widget, cfgBind, holder.layout, rc);
			view.setTag(holder);
			String image = cfgBind.get("background.image");
			// "transparent" selects the transparent drawable, a name starting with '@' is looked
			// up as a drawable resource and ignored if not found, and any other non-empty value is
			// loaded as an image.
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
			// Fills the newly created widget's fields from the row's values.
			ViewHelper.updateField(holder.vid, row);
			return view;
		}
	}

	static class ViewHolder {
		public int vid = -1;
		public MyRelativeLayout layout;
	}

	/**
	 * On completion it hides the waiting dialog and frees its command slot; only a zero result
	 * removes the entry at the stored position and refreshes the list.
	 */
	class DeleteDelegate implements IAction.Delegate {
		int _pos = 0;

		public DeleteDelegate(int pos) {
			_pos = pos;
		}

		@Override
		public void beginExecute(int cmd, TreeNode response) {
		}

		@Override
		public void finishExecute(int cmd, TreeNode response) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			if (cmd == 0) {
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void endExecute(int cmd, TreeNode response) {
		}

		@Override
		public void exceptinExecute(int cmd, TreeNode response) {
			UtilsDialog.hideWaiting();
		}
	}

	Handler handler = new Handler();
	/**
	 * Runs on the main thread and shows the waiting dialog for any message it receives.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			UtilsDialog.showWaiting();
		}
	};

	public long queryTime = 0;
	public long _init = 0;
}

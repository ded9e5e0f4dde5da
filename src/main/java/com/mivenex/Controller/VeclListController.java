/*
 * Shows the device list screen. It loads devices from UtilsField.devices() and sorts their keys
 * into offline, online and idle lists by the "lloc.devst" status. The user can filter those lists
 * by tab or by search text. The tabs and the query box only change which key list is active, and
 * the adapter reads _cur and the query text each time it counts or binds rows. viewDidLoad runs
 * findView first, because checkView and showList use the views it inflates. Tapping a row selects
 * that device, and outside BLE mode it also marks the device for tracking, saves and returns to
 * the main screen.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VeclListController extends ConfigController {
	public static OnVeclChange mChange = null;

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	protected ListView _listView;
	protected MyAdapter _adapter;
	private RelativeLayout mBg;

	/**
	 * Device tree from UtilsField.devices(); every key held in the lists below is looked up in it
	 * with node(key).
	 */
	private TreeNode _rows = null;

	protected Button _all, _onl, _ofl, _idle, _qbtn;
	/**
	 * The selected tab button. getCount, getListView and MyOnClickListener compare it by identity
	 * to pick the key list.
	 */
	protected Button _cur;

	protected EditText _query;
	protected ImageView _img;

	/**
	 * Per-status totals that initList adds to and shows in the tab labels.
	 */
	int _nall, _nonl, _nofl, _nidl;

	/**
	 * Holds every device key; _lonl, _lofl and _lidl hold the keys per status, and _lqry holds the
	 * keys matching the current query.
	 */
	private List<String> _list = new ArrayList<String>();
	private List<String> _lonl = new ArrayList<String>();
	private List<String> _lofl = new ArrayList<String>();
	private List<String> _lidl = new ArrayList<String>();
	private List<String> _lqry = new ArrayList<String>();

	private View _baseView;
	private MyApplication _app;
	protected Context _context;

	public VeclListController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public void viewDidLoad() {
		// checkView and showList need the title bar, buttons and list that findView creates, so
		// findView must run first.
		findView();
		checkView();

		showList();

		_listView.startAnimation(ConfigActivity.getPopDownAnimation());
	}

	@Override
	protected void findView() {
		_baseView = ConfigActivity.topActivity().getLayoutInflater()
				.inflate(R.layout.fragment_vecl_list, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);

		_listView = (ListView) _baseView.findViewById(R.id.vecl_list);
		_query = (EditText) _baseView.findViewById(R.id.text);
		_img = (ImageView) _baseView.findViewById(R.id.image);
		_qbtn = (Button) _baseView.findViewById(R.id.query);

		_all = (Button) _baseView.findViewById(R.id.all);
		_onl = (Button) _baseView.findViewById(R.id.onl);
		_ofl = (Button) _baseView.findViewById(R.id.ofl);
		_idle = (Button) _baseView.findViewById(R.id.idle);

		mBg = (RelativeLayout) _baseView.findViewById(R.id.vecl_list_lay);
		// Makes the list background partly transparent.
		mBg.setAlpha((float) 0.8);

		// In BLE mode the calc block is removed from the layout.
		if (UtilsField.bleMode()) {
			((LinearLayout) _baseView.findViewById(R.id.calc))
					.setVisibility(View.GONE);
		}

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				ConfigActivity.topActivity().removeWidget();
				// The tapped position is looked up in _list to find the device to select.
				UtilsField.updateSelDev(_rows.node(_list.get(position)));
				MainActivity._mainAct.reshowMain();
			}
		});

		_img.setBackground(ImageLoader.getDrawable(MyApplication.getInstance(),
				"images/search.png"));

		// Left padding of 36dp, converted to pixels for the screen density.
		_query.setPadding(DensityUtil.dip2px(getContext(), 36), 0, 0, 0);
		_qbtn.setText(Lang.get("lang.common.keys.finish"));
		_query.setHint(Lang.get("lang.device.info.qryhint"));

		// The "all" tab starts selected with white text on blue, matching how the click handlers
		// highlight a tab.
		_cur = _all;
		_cur.setTextColor(getResources().getColor(R.color.white));
		_cur.setBackgroundColor(getResources().getColor(R.color.hp_blue));

		_query.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus clears the box, which fires onTextChanged and returns the list to
				// the current tab.
				if (hasFocus)
					_query.setText("");
			}
		});
		_query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text rebuilds _lqry. Empty text skips that, because getCount then
				// falls back to the tab lists, and updateData refreshes in both cases.
				if (s.toString().length() > 0)
					initQuery(s.toString());
				updateData();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Each tab handler restores the old tab's default style, points _cur at itself, highlights
		// itself, then refreshes the list.
		_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _all;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(
						R.color.hp_blue));

				updateData();
			}
		});
		_onl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _onl;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(
						R.color.hp_blue));

				updateData();
			}
		});
		_ofl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _ofl;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(
						R.color.hp_blue));
				updateData();
			}
		});
		_idle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_cur.setPressed(false);
				_cur.setTextColor(getResources().getColor(R.color.hp_blue));
				_cur.setBackgroundResource(R.drawable.relative_layout_tab_selector);
				_cur = _idle;
				_cur.setPressed(true);
				_cur.setTextColor(getResources().getColor(R.color.white));
				_cur.setBackgroundColor(getResources().getColor(
						R.color.hp_blue));
				updateData();
			}
		});

		_qbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ConfigActivity.topActivity().removeWidget();
				// Returning false lets the button go on handling the touch normally.
				return false;
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		// The view starts below _sttop. On the main activity the main tab bar height is subtracted
		// so the list does not overlap it.
		params.topMargin = ConfigActivity._sttop;
		params.width = ConfigActivity._width;
		if (ConfigActivity.topActivity() == ConfigActivity._mainAct)
			params.height = (int) (ConfigActivity.appheight() - UtilsField
					.mainTabHeight(_context, null));
		else
			params.height = ConfigActivity.appheight();
		addView(_baseView, params);
	}

	public void showList() {
		// _list is cleared so that initList refills it from the current device tree.
		_list.clear();

		mBg.setVisibility(View.VISIBLE);
		initList();

		updateData();
	}

	/**
	 * Sizes the title bar. It starts from the fragment_title_head dimension in pixels and raises
	 * it to the configured "titlebar.layout.height" if that is larger. For example, 96px against a
	 * configured 40dp at density 3 gives 120px, which replaces 96. It returns early if the context
	 * or _cfg is null or _vid is not -1.
	 */
	protected void checkView() {
		int height = (int) getResources().getDimension(
				R.dimen.fragment_title_head);
		Rect rect = new Rect();

		if (_context == null) {
			Log.i("lzhTrackFragment", "null");
			return;
		}
		if (_cfg == null)
			return;
		if (_vid != -1)
			return;
		if (_vcfg.has("titlebar.layout.height")) {
			int value = DensityUtil.dip2px(getContext(),
					_vcfg.getInt("titlebar.layout.height"));
			if (value > height)
				height = value;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// In full-screen mode the bar is made taller by _sttop so that it covers the status bar
		// area too.
		if (ScreenUtil.showFullScreen()) {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = ConfigActivity._sttop + height;
		} else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._width;
			params.height = height;
		}
		_titleView.setLayoutParams(params);

		// initView receives the bar's area as a rect from (0,0) to (_width, height).
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = height;
		_titleView.initView(rect);
	}

	/**
	 * Rebuilds _lqry with the keys whose name or tid contains value as a case-sensitive substring.
	 * Because of the else-if, a key matching both is added only once; for example, value "12"
	 * matches tid "861234".
	 */
	public void initQuery(String value) {
		Iterator<String> iter = _rows.enumerator(-1).iterator();

		_lqry.clear();

		while (iter.hasNext()) {
			String key = iter.next();
			TreeNode node = _rows.node(key);

			if (UtilsField.getTName(node).indexOf(value) >= 0) {
				_lqry.add(key);
			} else if (UtilsField.getTid(node).indexOf(value) >= 0) {
				_lqry.add(key);
			}
		}
	}

	public void initList() {
		// Adds every device key to _list and counts it. A status of 0 goes to offline, 1 or 2 goes
		// to online, and any other value goes to idle.
		_rows = UtilsField.devices();

		for (String key : _rows.enumerator(-1)) {
			TreeNode node = _rows.node(key);

			_list.add(key);
			_nall++;

			switch (node.getInt("lloc.devst")) {
			case 0:
				_nofl++;
				_lofl.add(key);
				break;
			case 1:
			case 2:
				_nonl++;
				_lonl.add(key);
				break;
			default:
				_nidl++;
				_lidl.add(key);
				break;
			}
		}

		// With three devices of status 0, 1 and 5, the labels read All(3), Onl(1), Ofl(1) and
		// Idle(1) in their localized words.
		_all.setText(Lang.get("lang.device.dict.devst.all") + "(" + _nall + ")");
		_onl.setText(Lang.get("lang.device.dict.devst.onl") + "(" + _nonl + ")");
		_ofl.setText(Lang.get("lang.device.dict.devst.ofl") + "(" + _nofl + ")");
		_idle.setText(Lang.get("lang.device.dict.devst.idl") + "(" + _nidl
				+ ")");
	}

	public void updateData() {
		// The adapter is created and attached on the first call only; later calls just tell the
		// list to redraw.
		if (_adapter == null) {
			_adapter = new MyAdapter(_context);
			_listView.setAdapter(_adapter);
		}
		_adapter.notifyDataSetChanged();
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Non-empty query text takes priority over the tab. Otherwise the size of the selected
		 * tab's list is returned, with _list as the fallback.
		 */
		@Override
		public int getCount() {
			if (!_query.getText().toString().isEmpty())
				return _lqry.size();

			if (_cur == _all)
				return _list.size();
			else if (_cur == _onl)
				return _lonl.size();
			else if (_cur == _ofl)
				return _lofl.size();
			else if (_cur == _idle)
				return _lidl.size();

			return _list.size();
		}

		/**
		 * Rows are not fetched through getItem or getItemId; getListView resolves each node
		 * itself.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent, mInflater);
		}
	}

	public final class ViewHolder {
		public RelativeLayout layout;
		public ImageView icon;
		public TextView info1;
		public TextView info2;
		public TextView st;
		public TextView st2;
	}

	/**
	 * Binds one row using the view-holder pattern: a row is inflated only when there is no
	 * recycled view, and recycled views reuse their tagged holder. It picks the node with the same
	 * precedence as getCount, so the position is within the list that was counted.
	 */
	public View getListView(int position, View convertView, ViewGroup parent,
			LayoutInflater inflater) {
		ViewHolder holder = null;
		View view = null;
		TreeNode node;

		if (convertView == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.fragment_vecl_list_item, null);
			holder.icon = (ImageView) view.findViewById(R.id.image);
			holder.layout = (RelativeLayout) view.findViewById(R.id.layout);
			holder.info1 = (TextView) view.findViewById(R.id.info1);
			holder.info2 = (TextView) view.findViewById(R.id.info2);
			holder.st = (TextView) view.findViewById(R.id.st1);
			holder.st2 = (TextView) view.findViewById(R.id.st2);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		if (!_query.getText().toString().isEmpty()) {
			node = _rows.node(_lqry.get(position));
		} else if (_cur == _all) {
			node = _rows.node(_list.get(position));
		} else if (_cur == _onl) {
			node = _rows.node(_lonl.get(position));
		} else if (_cur == _ofl) {
			node = _rows.node(_lofl.get(position));
		} else if (_cur == _idle) {
			node = _rows.node(_lidl.get(position));
		} else {
			node = _rows.node(_list.get(position));
		}

		// A new listener is attached on every bind, so a recycled row always carries its current
		// position.
		holder.layout.setOnClickListener(new MyOnClickListener(position));
		holder.icon.setBackground(ImageLoader.getIconCar(_widget, node));
		holder.info1.setText(UtilsField.getTName(node) + "(IMIE:"
				+ UtilsField.getTid(node) + ")");
		// The expiry line is shown only when expire_date exceeds 1000000000. Otherwise it is
		// cleared so a recycled row does not keep the previous device's text.
		if (node.getFloat("expire_date") > 1000000000f)
			holder.info2.setText(Lang.get("lang.device.sim.sim_expire")
					+ ": "
					+ DateTime.format(node.getLong("expire_date"),
							"Y-m-d", 0));
		else
			holder.info2.setText("");
		// Status text and status info are filled only outside BLE mode.
		if (!UtilsField.bleMode()) {
			holder.st.setText(Lang.getDict("lang.device.dict.devst",
					node.get("lloc.devst")));
			holder.st2.setText(node.get("lloc.devst_info"));
		}
		return view;
	}

	/**
	 * Selects the device at a row position when the row layout is tapped.
	 */
	class MyOnClickListener implements View.OnClickListener {
		int _pos;

		MyOnClickListener(int pos) {
			_pos = pos;
		}

		@Override
		public void onClick(View view) {
			ConfigActivity.topActivity().removeWidget();
			// The current device's track_info flag is reset to "0" before another device is
			// chosen.
			if (UtilsField.curdev() != null) {
				UtilsField.curdev().set("track_info", "0");
			}

			TreeNode node = null;

			// Each branch checks the list size before get. For example, if _cur is _onl with _pos
			// 4 but _lonl has 3 keys, the code falls through to _list, and it returns if _list is
			// too short as well.
			if (!_query.getText().toString().isEmpty()
					&& _lqry.size() > _pos) {
				node = _rows.node(_lqry.get(_pos));
			} else if (_cur == _all && _list.size() > _pos) {
				node = _rows.node(_list.get(_pos));
			} else if (_cur == _onl && _lonl.size() > _pos) {
				node = _rows.node(_lonl.get(_pos));
			} else if (_cur == _ofl && _lofl.size() > _pos) {
				node = _rows.node(_lofl.get(_pos));
			} else if (_cur == _idle && _lidl.size() > _pos) {
				node = _rows.node(_lidl.get(_pos));
			} else {
				if (_list.size() <= _pos)
					return;
				node = _rows.node(_list.get(_pos));
			}
			if (node != null) {
				// In BLE mode only the device's mac is passed to updateSelDev. Otherwise the node
				// is flagged for tracking, selected and saved, then a state update runs and the
				// main screen is shown again.
				if (UtilsField.bleMode()) {
					UtilsField.updateSelDev(node.get("mac"));
				} else {
					node.set("track_info", "1");
					node.set("ontrack", "1");
					UtilsField.updateSelDev(node);
					UtilsField.save();
					CmdHelper.runUpdateState();
					MainActivity._mainAct.reshowMain();
				}
			}
		}
	}

	/**
	 * Callback type held by the static mChange field, with a single no-argument onChange.
	 */
	public interface OnVeclChange {
		void onChange();
	}
}

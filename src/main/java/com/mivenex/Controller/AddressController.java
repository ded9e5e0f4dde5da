/*
 * Shows the user's device list and keeps it in step with server notifications. Rows live in _rows,
 * the "device_list" node of the shared trans tree, while _list holds their keys in display order,
 * so adapter position i maps to _rows.node(_list.get(i)). Rows come from UtilsField.devices() on
 * load and, in BLE mode, on each appearance. Otherwise appearing runs the view's didAppear action,
 * and onNotify applies list, add and delete broadcasts matched against the view config's txncode,
 * addcode and delcode. Outside BLE mode a delete takes two steps: the delete button records the
 * row in _delrow and runs its view action, and the delcode broadcast then removes that row.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.util.List;

public class AddressController extends ConfigController {
	private ListView				mListView;
	private MyListAdapter			_adapter;
	private View					mAdd;
	protected RelativeLayout 		_root;
	private List<String> _list = new ArrayList<String>();
	private View mBaseView;

	protected TreeNode _rows;
	/**
	 * Time in milliseconds of the last didAppear query; used to send at most one query per second.
	 */
	public long queryTime = 0;
	
	public AddressController(Context context) {
		super(context);
		_context	 = context;
		_trans = "device_list";
	}
	
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		_trans = "device_list";
		// The shared device_list node is emptied here and reseeded below.
		_rows = UtilsApp.gsTrans().node(_trans);
		_rows.clear();
		ControllerHelper.regNotify(this);
		findView();	
		initView();
		
		initTitleView();
		setBackground("form");
		setTouchBack(mListView, false);
		_loaded = 0;
		
		// 设备信息
		_list.clear();
		_rows.clear();
		// Seeded from the locally kept devices, so the list shows before any server reply.
		_rows.copy(UtilsField.devices());
		setList();
		
		_adapter.notifyDataSetChanged();
	}
	
	protected void findView() {
		super.findView();
		_root = (RelativeLayout) this;
	}
	
	protected void initTitleView() {
		if (!_vcfg.get("titlebar.hide").equals("1")) {
			_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ControllerHelper.unregNotify(AddressController.this);
					ControllerHelper.popControler(false);
				}
			});
		}
		// The add control is hidden when the user holds neither add role.
		if (!ViewHelper.checkMenuRole("dev_list_add") && !ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
			if (mAdd != null)
				mAdd.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener onRightClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			ActionSheetDialog d = new ActionSheetDialog(ConfigActivity.topActivity())
							.builder()
							.setCancelable(true)
							.setCanceledOnTouchOutside(true);
			// ret counts the add items the user may use. With one, the action runs at once without
			// the sheet; with two, the sheet is shown; with none, an alert is shown.
			int ret = 0;
			String act_name = "";
			if (ViewHelper.checkMenuRole("dev_list_add")) {
				d.addSheetItem(Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue, 
			              new ActionSheetDialog.OnSheetItemClickListener() {
			                @Override  public void onClick(int which) {
								CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
			                }
			});
				ret++;
				act_name = "actions.device.device_add";
			}
			if (ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
				d.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue,
		              new ActionSheetDialog.OnSheetItemClickListener() {
		                @Override  public void onClick(int which) {
		                	CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
		                	}
		});
				ret++;
				act_name = "actions.device.device_add_lcdble";
			}
			
			if (ret>0) {
				if (ret==1) CmdHelper.ctrlAction(_widget, act_name, _vid, _cfg.get("session_trans"));
				else d.show();
			} else {
				UtilsDialog.showAlert("lang.common.alert.not_open", null);
			}
		}
	};
	
	
	
	private void initView() {
		// A non-zero result stops setup, leaving the list and add views unbound.
		if (loadView(0) != 0) return;
		
		IViewCreator vc = ViewHelper.getCreator(_vid, "listview");
		if (vc != null) {
			this.mListView = (ListView)vc.getView();
			if (mListView != null) {
		
				_adapter = new MyListAdapter(_context);
				mListView.setAdapter(_adapter);
				
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onItemClickHis(position);
					}
				});
			}
		}
		
		// A separate "add" view gets the add menu; without one, the title bar's right button does.
		vc = ViewHelper.getCreator(_vid, "add");
		if (vc != null) {
			this.mAdd = (View)vc.getView();
			this.mAdd.setOnClickListener(onRightClick);
		} else {
			if (_titleView._btnRight != null)
				_titleView._btnRight.setOnClickListener(onRightClick);
		}
	}

	protected void onItemClickHis(int position) {
		//清除track_info的气泡显示
		if (UtilsField.curdev() != null) UtilsField.curdev().set("track_info", "0");
		if (position >= _list.size()) return;
		TreeNode n = _rows.node(_list.get(position));
		if (n != null) {
			 TreeNode sel = UtilsField.curdev();
			 // While the selected device's type starts with "ASD", tapping rows changes nothing.
			 if (sel != null && UtilsField.getDevType(sel).startsWith("ASD")) {
				 return;
			 }
			// BLE mode selects by MAC only; otherwise the row is flagged for tracking, saved, and
			// a state update is started.
			if (UtilsField.bleMode()) {
				UtilsField.updateSelDev(n.get("mac"));
			} else {
				n.set("track_info", "1");
				n.set("ontrack", "1");
				UtilsField.updateSelDev(n);
				UtilsField.save();
				CmdHelper.runUpdateState();
			}

			_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds the list from server rows keyed by their tid; rows with an empty tid are skipped.
	 */
	public void setData(TreeNode data) {
		_list.clear();
		_rows.clear();
		UtilsField.copyDevs(_rows, data);
		for(String path : data.enumerator(-1)) {
			TreeNode nd = data.node(path);
			String tid = nd.get("tid");
			if (tid.isEmpty()) continue;
			_rows.node(tid).copy(nd);
			this._list.add(tid);
		}
		UtilsField.updateDevs(_rows);
		_adapter.notifyDataSetChanged();
	}
	
	public void setList() {
		_list.clear();
		for(String path : _rows.enumerator(-1)) {
			this._list.add(path);
		}
		_adapter.notifyDataSetChanged();
	}

	public void viewDidAppear() {
		super.viewDidAppear();
		ControllerHelper.regNotify(this);
		if (_vcfg != null) {
			if (UtilsField.bleMode()) {
				_rows.copy(UtilsField.devices());
				setList();
			} else
			if (System.currentTimeMillis() - queryTime > 1000) {
				queryTime = System.currentTimeMillis();
				String action = _vcfg.get("didAppear");

				CmdHelper.ctrlAction(_widget, action, _vid, _trans);
			}
		}
	}
	
	public void viewDidDisappear() {
		super.viewDidDisappear();
		ControllerHelper.unregNotify(this);
	}

	public void onNotify(TreeNode result, TreeNode msg) {
		TreeNode ctx = msg.node("body");
		String code = msg.get("sys_head.code");
		if (code.equals(_vcfg.get("txncode"))) {
			setData(ctx.node("rows"));
		} else if (code.equals(_vcfg.get("addcode"))) {	//增加设备广播
			String tid = ctx.get("tid");
			String drole = ctx.get("drole");
			// An add broadcast without both tid and drole is ignored.
			if (tid.isEmpty()||drole.isEmpty()) return;
			UtilsField.addDevs(ctx);
			_rows.node(ctx.get("tid")).copy(ctx);
			setList();
			UtilsField.updateDevs(_rows);
			_adapter.notifyDataSetChanged();
		} else if (code.equals(_vcfg.get("delcode"))) {//删除设备
			// _delrow is set by the delete button. Resetting it to the list size afterwards means
			// a second delcode broadcast removes nothing unless rows were added in between.
			if (_delrow < _list.size()) {
				UtilsField.removeDevs(_rows.node(_list.get(_delrow)));
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				_adapter.notifyDataSetChanged();
			}
		}
	}	
	
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if(_list == null) {
				return 0;
			}
			return _list.size();
		}

		/**
		 * Rows are read through _list by position, so getItem and getItemId return placeholders.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = null;
			Rect irect = new Rect();
			ViewHolder holder = null;
			if(convertView == null) {
				//生成一个cell_widget模板
				String cell_trans = _vcfg.get("cell_widget");
				// Without a cell_widget, a bare panel is returned with no holder; when that view
				// is recycled, it is returned again unbound.
				if (cell_trans.isEmpty()) return this.mInflater.inflate(R.layout.fragment_table_panel, null);
				TreeNode cell = _widget.node(cell_trans);
				holder = new ViewHolder();
				v = this.mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout)v.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
				
				Rect scrced = MainActivity._mainAct.pushRect();
				holder.layout._iw = scrced.width();
				// The cell keeps its configured aspect ratio at screen width, defaulting to
				// 750x300 when width is 0; a 1080-pixel screen then gives a height of 300*1080/750
				// = 432.
				if (cell.getInt("width")==0 || cell.getInt("width") ==0) {
					holder.layout._vw = 750; holder.layout._vh = 300;
					holder.layout._ih = (int)((holder.layout._vh*holder.layout._iw)/holder.layout._vw);
				} else {
					holder.layout._vw = cell.getInt("width"); 
					holder.layout._vh  = cell.getInt("height");
					holder.layout._ih = (int)((holder.layout._vh*holder.layout._iw)/holder.layout._vw);
				}
				
				// Cell views are created once per new row view; holder.vid addresses them when the
				// view is recycled.
				holder.vid = ViewHelper.create(_widget, cell, holder.layout, irect);
				v.setTag(holder);
				String _tb = _cfg.get("background.image");
				if (_tb.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				} else 
				if (!_tb.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if (_tb.charAt(0)=='@') {
						int image_id = ResUtil.getDraw(_tb);
						if (image_id>0) holder.layout.setBackgroundResource(image_id);
					} else {
						holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), _tb));
					}
				}
			} else {
				holder = (ViewHolder)convertView.getTag();
				v = convertView;
				if (holder == null) return v;
				if (holder.vid == -1) ViewHelper.release(holder.vid); 
			}
			
			TreeNode dev = _rows.node(_list.get(position));
			// vecl_selflg lets the cell template mark the currently selected device.
			if (dev.get("tid").equals(UtilsField.tid())) {
				dev.set("vecl_selflg", "1");
			} else {
				dev.set("vecl_selflg", "0");
			}
			// Binds the cell to this row's path under device_list before filling its fields.
			ViewHelper.setTrans(holder.vid, _trans+"."+_list.get(position));
			ViewHelper.updateField(holder.vid, dev);
			IViewCreator vc = ViewHelper.getCreator(holder.vid, "delete");
			if (vc != null) {
				View delview = vc.getView();
				delview.setClickable(true);
				// A new listener is set on each bind so it carries this row's current position and
				// path.
				delview.setOnClickListener(new DeleteOnClickListener(holder.vid, position, vc._node, _trans+"."+_list.get(position)));
			}
			return v;
	
		}

	}
	
	class DeleteOnClickListener implements View.OnClickListener
	{
		public int _idx;
		protected int _vid; protected TreeNode _node; protected String _trans;
		
		DeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
			_idx   = idx; _vid = vid; _node = node; _trans = trans;
		}
		
		@Override
		public void onClick(View v) {
			if (UtilsField.bleMode()) {
				// In BLE mode the device is removed locally with no server action.
				TreeNode selnd = _rows.node(_list.get(_idx));
				TreeNode dev = UtilsField.getDevice(selnd.get("tid"));
				UtilsField.removeDevs(dev);
				_rows.erase(_list.get(_idx));
				_list.remove(_idx);
				_adapter.notifyDataSetChanged();
			} else {
				// The index is kept so onNotify can drop the row when the delcode broadcast
				// arrives; until then the list is unchanged.
				_delrow = _idx;
				
				CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
			}
		}
	};

	static class ViewHolder {
		public MyRelativeLayout layout;
		public int vid;
		/**
		 * -1 until ViewHelper.create assigns the cell's view id.
		 */
		ViewHolder() {vid = -1;}
	}
	
	@Override
	public void refreshData(int state, TreeNode msg) {
	}
	
}

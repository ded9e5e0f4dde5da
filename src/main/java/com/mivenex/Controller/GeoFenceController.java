/*
 * Shows a geofence editor: a map with a config-built control panel over it, a title bar, and a
 * list of saved geofences that can cover the panel. Saved fences live in `_rows`, a shared node
 * keyed by record id, while `_list` holds those keys in the order the adapter shows them. The
 * fence being edited lives in the shared swap store under `geo.*` keys. A list tap loads a record
 * into those keys, the title bar's right button seeds a new one, and the slider or radius dialog
 * change the radius. The submit button then packs the keys with `onSaveGeo` and runs the "add" or
 * "save" action. `onNotify` applies the results back to `_rows`, `_list` and the list.
 */
package com.mivenex.Controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle and layout hooks come from `ConfigController`. `viewDidLoad` must run before the other
 * overrides, because it creates `_map` and every view they touch.
 */
public class GeoFenceController extends ConfigController{
	private MyListAdapter _adapter;
	protected Button _swlist;
	protected Button _save;
	/**
	 * Replaced in `viewDidLoad` by the shared trans node "geofences", so edits made here change
	 * that shared state too.
	 */
	protected TreeNode _rows = new TreeNode();
	
	public IMap _map;
	public View _mapview;
	
	View _phone;
	View _car;
	View _commit;
	TextView _vdis;
	private ListView _listview;
	TreeNode _lcfg;
	/**
	 * Adapter positions index into this list, so it must be rebuilt whenever keys are added to or
	 * removed from `_rows`.
	 */
	private List<String> _list = new ArrayList<String>();
	SeekBar _slider;
	protected MyRelativeLayout _maplayout;
	protected MyRelativeLayout _mapctrl;
	
	public GeoFenceController(Context context) {
		super(context);
		_context = context;
		_trans = "geofences";
	}
	
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		_trans = "geofences";
		
		// `_vcfg` configures the edit panel and title bar; `_lcfg` carries the list's load action
		// used in `viewDidAppear`.
		_vcfg = _widget.node("widget.map.geofence_set");
		_lcfg = _widget.node("widget.map.geofence_list");
		
		ControllerHelper.regNotify(this);
		
		_rows = UtilsApp.gsTrans().node(_trans);
		
		// `initView` assigns `_mapview` from the panel's "mapview" control, so the map below can
		// only be created after these calls.
		findView();
		initView();
		initTitleView();
		
		_map = MapUtils.getMapView(_widget, UtilsField.getMapType(), _mapview);
		_map.onCreate(((ConfigActivity)_activity)._savedInstanceState);
		// The same mode is set again on every list tap and every `viewDidAppear`.
		_map.setMode(5);
		
		Utils.canLocal(true);
	}
	
	@Override
	protected void findView() {
		_root = this;
		
		Rect rt = new Rect();
		_titleView = new TitleBarView(this.getContext());
		
		_listview = new ListView(this.getContext());
		
		_maplayout = new MyRelativeLayout(getContext());
		_mapctrl = new MyRelativeLayout(getContext());
		
		// The controller fills the whole app area; the children are placed with their own params
		// in `initView`.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = ConfigActivity._width;
		lp.height = ConfigActivity.appheight();
		
		this.setLayoutParams(lp);
		
		// Children are stacked in add order, so the list, added last, draws above the control
		// panel and hides it when visible.
		this.addView(_maplayout);
		this.addView(_mapctrl);
		this.addView(_titleView);
		this.addView(_listview);
	}
	
	private void initView() {
		Rect rt = new Rect();
		TreeNode cfg = _vcfg;
		
		// The title height starts from the dimension resource and only grows if the configured
		// height, converted from dip, is larger.
		int th = (int) this.getResources().getDimension(R.dimen.fragment_title_head); 
		
		if (_context == null) return;
		
		if(cfg.has("titlebar.layout.height")){
			int titleHeight = DensityUtil.dip2px(getContext(), cfg.getInt("titlebar.layout.height"));
			if(titleHeight > th){
				th = titleHeight;
			}
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// In full-screen mode the title bar also spans the status-bar strip, so its height adds
		// `_sttop`.
		if(ScreenUtil.showFullScreen()){
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._width;
			lp.height = ConfigActivity._sttop + th;
		}else{		
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._width;
			lp.height = th;
		}
		_titleView.setLayoutParams(lp);
		
		rt.left = 0; rt.top = 0;
		rt.right = ConfigActivity._width;
		rt.bottom = th;
		_titleView.initView(rt);
		_titleView.setConfig(this, cfg);
		
		// The content area sits below the title. For example, in full screen with `_sttop` 60,
		// `th` 150 and `_app_height` 1920, the top is 210 and the height 1710. The list and the
		// control panel share these params so the list covers the panel exactly.
		RelativeLayout.LayoutParams mr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(ScreenUtil.showFullScreen()){
			mr.leftMargin = 0;
			mr.topMargin = ConfigActivity._sttop + th;
			mr.width = ConfigActivity._width;
			mr.height = ConfigActivity._app_height - th - ConfigActivity._sttop;
		}else{		
			mr.leftMargin = 0;
			mr.topMargin = th;
			mr.width = ConfigActivity._width;
			mr.height = ConfigActivity._app_height - th;
		}
		_listview.setLayoutParams(mr);
		_mapctrl.setLayoutParams(mr);
		
		_adapter = new MyListAdapter(_context);
		_listview.setAdapter(_adapter);
		_listview.setDividerHeight(0);
		_listview.setBackgroundColor(this.getResources().getColor(R.color.white));
		
		// A tap copies the chosen record into the swap edit keys, hides the list and refreshes the
		// panel fields and slider from it.
		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				String key = _list.get(position);
				TreeNode item = _rows.node(key);
				
				// "0" marks the edit as an existing record; submit checks this flag to pick the
				// "save" action over "add". `lat`, `lng` and `radius` are the fields `getView`
				// derived from `gis_path` when the row was drawn.
				UtilsApp.gsSwap().set("geo.circle.radius", item.get("radius"));
				UtilsApp.gsSwap().set("geo.add", "0");
				UtilsApp.gsSwap().set("geo.circle.lat", item.get("lat"));
				UtilsApp.gsSwap().set("geo.circle.lng", item.get("lng"));
				UtilsApp.gsSwap().set("geo.geoname", item.get("gis_name"));
				UtilsApp.gsSwap().set("geo.gis_id", item.get("gis_uuid"));
				UtilsApp.gsSwap().set("geo.id", item.get("id"));
				UtilsApp.gsSwap().set("geo.circle.reset","1");
				
				String gisType = item.get("gis_type");
				// A two-character `gis_type` is split in two: "21" gives `geo.301503` = "2" and
				// `geo.301502` = "1". Any other length resets both to "1". `onSaveGeo` joins them
				// back in the same order.
				if(gisType.length() == 2){
					UtilsApp.gsSwap().set("geo.301503",gisType.substring(0, 1));
					UtilsApp.gsSwap().set("geo.301502",gisType.substring(1));
				}else{
					UtilsApp.gsSwap().set("geo.301502", "1");
					UtilsApp.gsSwap().set("geo.301503", "1");
				}
				
				_listview.setVisibility(View.GONE);
				_listview.setAnimation(ConfigActivity.getHideAnimation());
				ViewHelper.updateField(_vid, item);
				_map.setMode(5);
				// The slider counts 100 m steps, so a radius of 5000 gives progress 50; integer
				// division drops the remainder, so 5050 also gives 50.
				_slider.setProgress(item.getInt("radius")/100);
				// Shown in kilometres as a float, e.g. 5000 → "5.0" plus the unit text.
				_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.common.unit.km"));
				
			}});
		
		// The panel gets both its real pixel size and the configured width and height from
		// `_vcfg`.
		_mapctrl._iw = mr.width;
		_mapctrl._ih = mr.height;
		_mapctrl._vw = _vcfg.getInt("width");
		_mapctrl._vh = _vcfg.getInt("height");
		
		rt.set(0, 0, mr.width, mr.height);
		// Builds the configured panel controls inside `_mapctrl`; the returned id is how each
		// control is found by name below.
		_vid = ViewHelper.create(_widget, _vcfg, _mapctrl, rt);
		ViewHelper.setTrans(_vid, _trans);
		
		IViewCreator vc;
		// Every named control is optional; a missing creator or view just leaves that action
		// without a listener.
		vc = ViewHelper.getCreator(_vid, "onphone");
		if(vc != null){
			_phone = vc.getView();
			if(_phone != null){
				_phone.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(_map != null)
							_map.onPhone(true);
					}});
			}
		}
		vc = ViewHelper.getCreator(_vid, "oncar");
		if(vc != null){
			_car = vc.getView();
			if(_car != null){
				_car.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(_map != null)
							_map.onCar();
					}});
			}
		}
		vc = ViewHelper.getCreator(_vid, "submit");
		if(vc != null){
			// `onSaveGeo` runs first so `geo.path` and `geo.type` are built before the action
			// reads the swap store.
			_save = (Button) vc.getView();
			if(_save != null){
				_save.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						onSaveGeo();
						if(UtilsApp.gsSwap().get("geo.add").equals("1")){
							CmdHelper.viewAction(_vid, _widget, _vcfg.node("add"), null, _trans);
						}else{
							CmdHelper.viewAction(_vid, _widget, _vcfg.node("save"), null, _trans);
						}
					}});
			}
		}
		vc = ViewHelper.getCreator(_vid, "swlist");
		if(vc != null){
			_swlist = (Button) vc.getView();
			// This button only reveals the list; hiding it happens on a list tap or the title's
			// right button.
			_swlist.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (_listview.getVisibility() == View.GONE){
						_listview.setVisibility(View.VISIBLE);
					}
				}});
		}
		
		vc = ViewHelper.getCreator(_vid, "slider");
		if(vc != null){
			_slider = (SeekBar) vc.getView();
			// 500 steps of 100 m cap the slider radius at 50 km.
			_slider.setMax(500);
			_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Progress becomes metres: 37 → "3700", shown as 3.7 km. The reset flag is
					// raised and `onGeoFence(1)` is called on the map.
					UtilsApp.gsSwap().set("geo.circle.radius",""+100*progress);
					UtilsApp.gsSwap().set("geo.circle.reset","1");
					_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.common.unit.km"));
					_map.onGeoFence(1);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}});
		
		}
		
		vc = ViewHelper.getCreator(_vid, "meter");
		if(vc != null){
			_vdis = (TextView) vc.getView();
			_vdis.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Tapping the distance text opens a numeric dialog whose texts use this Lang
					// key prefix.
					createLoadingDialog("lang.input.map.101321_radius");
				}});
		}
		
		vc = ViewHelper.getCreator(_vid, "mapview");
		if(vc != null){
			// Kept for `viewDidLoad`, which hands it to `MapUtils.getMapView`.
			_mapview = (View) vc.getView();
		}
	}
	

	
	protected void initTitleView() {
		_titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
		
		// With the list hidden, the left button brings it back with the show animation; with the
		// list already shown, it closes the controller.
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listview.getVisibility() == View.GONE){
					_widget.get("widget.map.config.geofence.titlebar.icon.add");
					_widget.get("widget.map.config.geofence.titlebar.icon.add_sel");
					_listview.setVisibility(View.VISIBLE);
					_listview.setAnimation(ConfigActivity.getShowAnimation());
				}else{
					ControllerHelper.finishControler(_activity);
				}
			}
		});

		String gen = _widget.get("widget.map.config.geofence.titlebar.icon.add");
		String gen_sel = _widget.get("widget.map.config.geofence.titlebar.icon.add_sel");
		_titleView.setRightImage(gen, gen_sel);
		
		// Starts a new fence: default radius 5000 m, both type parts "1", a fresh UUID as
		// `gis_id`, coordinates 0,0 and the add flag set, so submit will take the "add" action.
		_titleView.setBtnRightOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsApp.gsSwap().set("geo.circle.radius", "5000");
				UtilsApp.gsSwap().set("geo.301502","1");
				UtilsApp.gsSwap().set("geo.301503", "1");
				UtilsApp.gsSwap().set("geo.add", "1");
				UtilsApp.gsSwap().set("geo.geoname", "");
				UtilsApp.gsSwap().set("geo.gis_id",UtilsUUID.getUUID());
				UtilsApp.gsSwap().set("geo.circle.lat","0");
				UtilsApp.gsSwap().set("geo.circle.lng", "0");
				UtilsApp.gsSwap().set("geo.circle.reset","1");
				
				if(_listview.getVisibility() == View.VISIBLE){
					_listview.setVisibility(View.GONE);
					_listview.setAnimation(ConfigActivity.getHideAnimation());
				}
				_mapctrl.setVisibility(View.VISIBLE);
				ViewHelper.updateField(_vid, UtilsApp.gsSwap());
				_map.setMode(5);
				_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.common.unit.km"));
				// 50 × 100 = 5000 matches the radius set above; if the progress changes, the
				// listener writes the same value again.
				_slider.setProgress(50);
				_map.onCar();
				_map.onGeoFence(0);
			}
		});
	}
	
	public void onSaveGeo(){
		// Panel field values are copied into the swap store first, so a name typed in the panel is
		// included.
		ViewHelper.setField(_vid, UtilsApp.gsSwap());
		
		String latlngs = "";
		// Packs the circle as "lat,lng,radius", e.g. "31.2,121.5,5000", the same three-part form
		// `getView` splits out of `gis_path`.
		latlngs = UtilsApp.gsSwap().get("geo.circle.lat") + "," + UtilsApp.gsSwap().get("geo.circle.lng") +","+UtilsApp.gsSwap().get("geo.circle.radius");
		UtilsApp.gsSwap().set("geo.path", latlngs);
		// Concatenates the two type parts in the order the list tap split them, e.g. "2" + "1" →
		// "21".
		UtilsApp.gsSwap().set("geo.type", UtilsApp.gsSwap().get("geo.301503")+UtilsApp.gsSwap().get("geo.301502"));
	}

	/**
	 * Held in fields so the key listener and button handlers reach the dialog and input; each
	 * `createLoadingDialog` call replaces both.
	 */
	Dialog loadingDialog;
	EditText edit;
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
	    @Override
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    // Back closes the input dialog and is consumed; other keys reach the input field.
		    if(keyCode != KeyEvent.KEYCODE_BACK) return false;
		    loadingDialog.dismiss();
		    return true;
	    }
	};
	/**
	 * Builds the numeric radius dialog. Its texts come from `key` plus ".ok", ".cancel", ".unit",
	 * ".title" and ".label". It cannot be cancelled by touch, so only OK, Cancel or the Back
	 * handler close it.
	 */
	public Dialog createLoadingDialog(String key) {
		
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		View v = inflater.inflate(R.layout.dialog_input, null);
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
		
		Button ok = (Button) v.findViewById(R.id.ok);
		Button cancel = (Button) v.findViewById(R.id.cancel);
		TextView vlabel = (TextView) v.findViewById(R.id.label);
		TextView vunit = (TextView) v.findViewById(R.id.unit);
		TextView vtitle = (TextView) v.findViewById(R.id.title);
		
		edit = (EditText) v.findViewById(R.id.editText);
		// Digits only. An input too long for an int still throws in `parseInt`; the catch below
		// swallows it and the radius stays unchanged.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);

		ok.setText(Lang.get(key+".ok"));
		cancel.setText(Lang.get(key+".cancel"));
		vunit.setText(Lang.get(key+".unit"));
		vtitle.setText(Lang.get(key+".title"));
		vlabel.setText(Lang.get(key+".label"));
		
		loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		// The inner dialog_view layout, not the whole inflated view, becomes the dialog content.
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		Window w = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// Full width, height fitted to content, centred on screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		w.setGravity(Gravity.CENTER);
		w.setAttributes(lp);
		w.setWindowAnimations(R.style.PopWindowAnimStyle);
		
		ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// The dialog is dismissed first, so an empty entry simply closes it with no
				// change.
				loadingDialog.dismiss();
			    if(edit.getText().toString().isEmpty())return;
			    Lang.get(key+".field");
			    String s = edit.getText().toString();
			    
			    if(s.isEmpty()) return;
			    
			    try{
			    	// The entry is in kilometres: "12" becomes "12000" metres, shown as 12.0 km
			    	// before the map is asked to redraw.
			    	int dis = Integer.parseInt(s);
					UtilsApp.gsSwap().set("geo.circle.radius", ""+(dis*1000));
					UtilsApp.gsSwap().set("geo.circle.reset","1");
					_vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.common.unit.km"));
					_map.onGeoFence(1);
			    }catch(Exception ex){
			    }
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   loadingDialog.dismiss();
		   }
		});
		
		loadingDialog.setOnKeyListener(dlbBack);
		// Showing is posted to the top activity's UI thread.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
		   @Override
		   public void run() {
			   loadingDialog.show();
		   }
		});
		
		return loadingDialog;
	}

	@Override
	public void viewDidAppear() {
		long tm = System.currentTimeMillis();
		
		_map.setMode(5);
		
		// Runs at most once per second, and only while `_loaded` is 0; the 101324 notification
		// sets it to 1 and stops this refresh.
		if(_lcfg != null && _loaded == 0 && tm - _tshow > 1000)
		{
			_tshow = tm;
			// With the list hidden, the panel and map are refreshed from the swap store; otherwise
			// the list config's "action", if any, is run.
			if(_listview.getVisibility() == View.GONE)
			{
				ViewHelper.updateField(_vid, UtilsApp.gsSwap());
				_map.onGeoFence(0);
			}else{
				String act = _lcfg.get("action");
				if(!act.isEmpty()){
					CmdHelper.ctrlAction(_widget, act, _vid, _trans);
				}
			}
		}
	}
	
	@Override
	public void viewDidDisappear() {
	}
	
	@Override
	public void refreshData(int aid, TreeNode idx) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Map lifecycle calls are forwarded only once `viewDidLoad` has created `_map`.
		if(_map!=null)_map.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		if(_map!=null)_map.onResume();
	}
	
	@Override
	public void onPause() {
		if(_map!=null)_map.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(_map!=null)_map.onDestroy();
	}
	
	/**
	 * Time of the last refresh in `viewDidAppear`, used for the one-second throttle.
	 */
	long _tshow = 0;
	
	@Override
	public void onNotify(TreeNode config, TreeNode tn) {
		// Notifications with no payload are ignored; record data is read from the "body" node.
		if(tn == null) 
		{
			return;
		}
		TreeNode args = tn.node("body");
		
		String code = config.get("code");
		if(code.equals("101322")){
			// Removes the row at `_delrow` when that index is in range. `_delrow` is then set to
			// the list size, which fails this check, so a repeated notification removes nothing
			// more.
			if(_delrow < _list.size()){
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				_activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						_adapter.notifyDataSetChanged();
							}
					});
				}
			}
		else if(code.equals("101324")){
			// A full reload: `_rows` is rebuilt from `body.rows`, and setting `_loaded` stops
			// `viewDidAppear` from running the load action again.
			_loaded = 1;
			// Notification may arrive off the UI thread, so the views, _rows, _list and the
			// adapter refresh are all updated on it.
			_activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
			_listview.setVisibility(View.VISIBLE);
			_listview.setAnimation(ConfigActivity.getShowAlphaAnimation());
			_rows.clear();
			TreeNode rows;
			String idx;
			List<String> sublist = new ArrayList<String>();
			rows = args.node("rows");
			sublist.addAll(rows.enumerator(-1));
			int sz = sublist.size();
			for(int i = 0; i < sz; ++i){
				String key = sublist.get(i);
				TreeNode sub = rows.node(key);
				idx = sub.get("id");
				// Rows without an id are skipped; rows sharing an id are copied into the same
				// node.
				if(idx.isEmpty()) continue;
				TreeNode item = _rows.node(idx);
				item.copy(sub);
			}
			_list.clear();
			// `_list` is rebuilt from `_rows`' keys, so list positions map to record ids.
			_list.addAll(_rows.enumerator(-1));
					_adapter.notifyDataSetChanged();
				}});
		}else if(code.equals("101323")){
			int sz = _list.size();
			// Codes 101323 and 101321 share this logic: the single record in the body is merged
			// into `_rows` by id, dropping its "rows" and "total" entries. Then `_list` is rebuilt
			// and the list is shown. An empty id aborts.
			String idx = args.get("id");
			if(idx.isEmpty()) return;
			TreeNode item = _rows.node(idx);
			args.erase("rows");
			args.erase("total");
			item.copy(args);
			_list.clear();
			_list.addAll(_rows.enumerator(-1));
			_activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					_listview.setVisibility(View.VISIBLE);
					_adapter.notifyDataSetChanged();
				}});
		}else if(code.equals("101321")){
			
			String idx = args.get("id");
			if(idx.isEmpty()) return;
			TreeNode item = _rows.node(idx);
			args.erase("rows");
			args.erase("total");
			item.copy(args);
			_list.clear();
			_list.addAll(_rows.enumerator(-1));
			_activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					_listview.setVisibility(View.VISIBLE);
					_adapter.notifyDataSetChanged();
				}});
		}
	}
	
	/**
	 * `vid` stays -1 when a cell has no panel, as in the empty-panel case of `getView`.
	 */
	public final class ListHolder{
		public RelativeLayout _root;
		public MyRelativeLayout layout;
		public int vid = -1;
	}

	/**
	 * Draws one cell per key in `_list`, filled from the matching `_rows` record. `getItem`
	 * returns null and `getItemId` returns 0 for every row.
	 */
	public class MyListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public MyListAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			if(_list==null) return 0;
			return _list.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListHolder holder = null;
			TreeNode tarr = _rows.node(_list.get(position));
			
			Rect rt = new Rect();
			
			if (convertView == null) {
				
				TreeNode widget = _widget;
				// `cell_widget` in `_vcfg` names the widget node that defines each cell's panel.
				String ty = _vcfg.get("cell_widget");
				// Without a cell_widget setting the row is an empty panel.
				if(ty.isEmpty()){
					convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
					convertView.setTag(new ListHolder());
					return convertView;
				}
				TreeNode cell = widget.node(ty);
				holder = new ListHolder();
				convertView  = mInflater.inflate(R.layout.fragment_table_panel, null);

				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
				// Cell height is scaled to screen width keeping the configured aspect; e.g. a
				// 750×150 cell on a 1080 px screen is 216 px tall. A zero configured width keeps
				// the configured height.
				holder.layout._ih = cell.getInt("width") > 0 ? cell.getInt("height")*ConfigActivity._width/cell.getInt("width") : cell.getInt("height");
				holder.layout._vw = cell.getInt("width");
				holder.layout._vh = cell.getInt("height");
				// The holder keeps the created panel id so recycled views reuse the panel instead
				// of building another.
				holder.vid = ViewHelper.create(_widget, cell, holder.layout, rt);
				
				convertView.setTag(holder);
				
				// Cell background from `background.image`: "transparent" uses the transparent
				// drawable. A value starting with '@' is looked up as a resource and applied only
				// if found. Any other non-empty value is loaded as an image; empty leaves the
				// layout's own background.
				String image = _cfg.get("background.image");
				if(image.equalsIgnoreCase("transparent")){
					holder.layout.setBackgroundResource(R.drawable.transparent);
				}else if(!image.isEmpty()){
					int resid = 0;
					holder.layout.setBackgroundResource(0);
					if(image.charAt(0) == '@'){
						resid = ResUtil.getDraw(image);
						if(resid > 0) holder.layout.setBackgroundResource(resid);
					}else{
						holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
					}
				}
				
			} else {
				// A recycled view brings its holder, so only the field values below change.
				holder = (ListHolder) convertView.getTag();
				
				if(holder.vid == -1){
					ViewHelper.release(holder.vid);
				}
			}
			
			//从gis_path(lat,lng,radius)、gis_name、addr生成显示字段
			String[] ss = tarr.get("gis_path").split(",");
			// Fields are derived only when `gis_path` has exactly three parts. For example,
			// "31.2,121.5,5000" gives `radius` 5000 and `fmtradius` ending in 5.0. `fmtaddr` uses
			// `addr` when present and the "lat,lng" pair otherwise.
			if(ss.length == 3){
				tarr.set("lat",ss[0]);
				tarr.set("lng", ss[1]);
				tarr.set("radius",ss[2]);
				tarr.set("fmtradius",Lang.get("lang.map.geofence.radius")+":"+tarr.getFloat("radius")/1000);
				if(!tarr.get("addr").isEmpty()){
					tarr.set("fmtaddr",Lang.get("lang.map.geofence.addr")+":"+tarr.get("addr"));
				}else{
					tarr.set("fmtaddr",Lang.get("lang.map.geofence.latlng")+":"+ss[0]+new String(",")+ss[1]);
				}
			}
			tarr.set("fmtname", Lang.get("lang.map.geofence.gen_name")+":"+tarr.get("gis_name"));
			
			// Each row's panel is bound to its own record path, e.g. "geofences.<id>".
			ViewHelper.setTrans(holder.vid, _trans+"."+_list.get(position));
			ViewHelper.updateField(holder.vid, tarr);
			//register operator
			IViewCreator vc;
			vc = ViewHelper.getCreator(holder.vid, "delete");
			if(vc != null){
				View view = vc.getView();
				view.setClickable(true);
				// A new listener is attached on every bind, carrying this row's panel id,
				// position, node and record path.
				view.setOnClickListener(new ListDeleteOnClickListener(holder.vid, position, vc._node, _trans+"."+_list.get(position)));
			}

			return convertView;
		}
		
	}	
	
}

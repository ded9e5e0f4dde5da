/*
 * Drives a map screen for the currently selected vehicle, built from the "widget.map.track" widget
 * configuration. viewDidLoad loads that configuration, lays out the title bar and content area in
 * initTitleView, and wires the toolbar buttons in initView. It then creates the map for the
 * configured map type and registers this object as its event listener. Button clicks and map
 * events change the shared current-device node from UtilsField, mainly its "track_info" flag, and
 * then call refreshData. refreshData posts map, field and title updates to the UI thread only when
 * the device data has changed. Lifecycle calls are passed to the map once it exists, and device
 * updates are registered only while the screen is visible.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/**
 * 车辆地图控制器
 * 
 */
public class TrackController extends ConfigController implements IMap.OnMapEvent {
	
	/**
	 * View found under the creator name "mapview" in initTitleView; viewDidLoad passes it to
	 * MapUtils.getMapView.
	 */
	public View _mapview;
	/**
	 * Null until viewDidLoad creates it, which is why the lifecycle methods check it before
	 * forwarding.
	 */
	public IMap _map;
	protected RelativeLayout _root;
	protected View _baseView;
	protected Context _context;
	protected boolean _setbg=false;//已设置背景
	/**
	 * Bottom tab bar height in pixels, taken from UtilsField only when hosted by the main
	 * activity; it is subtracted from the content height, and "fulltabs" set to "1" forces it to
	 * 0.
	 */
	protected int _tabheight=0;
	protected Button mCar,mCarTrk,mPhone,mSatellite,mTraffic,mHistory,mNavi,mNear;
	protected ImageButton mPark,mOil,mRepair,mHelp;
	/**
	 * Scratch rectangle reused for the title bounds and then the content bounds, overwritten on
	 * each layout pass.
	 */
	Rect rect = new Rect();
	/**
	 * JSON snapshot of the device from the last refresh whose timestamp had not advanced, used to
	 * skip identical refreshes.
	 */
	String _lsupdstr="";
	
	/**
	 * Map type captured at load; viewDidAppear compares it with the current type to decide whether
	 * to rebuild.
	 */
	protected String mtp;

	public TrackController(Context context) {
		super(context);
		_context=context;
	}
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void onResize(){
		onResizeView(_tabheight);
		ViewHelper.onResize(_vid);
	}
	
	/**
	 * Looks up the buttons by creator name in the view tree whose id initTitleView stored in _vid,
	 * so it must run after initTitleView; a name missing from the layout leaves its field null and
	 * no listener is set.
	 */
	public  void initView(){
		IViewCreator vc=ViewHelper.getCreator(_vid, "btnphone");
		if(vc!=null){
			mPhone=(Button) vc.getView();
		}
		vc=ViewHelper.getCreator(_vid, "btncar");
		if(vc!=null){
			mCar=(Button) vc.getView();
		}
		vc=ViewHelper.getCreator(_vid, "btntrack");
		if(vc!=null){
			mCarTrk=(Button) vc.getView();
		}
		vc=ViewHelper.getCreator(_vid, "btnsatellite");
		if(vc!=null){
			mSatellite=(Button) vc.getView();
		}
		vc=ViewHelper.getCreator(_vid, "btntraffic");
		if(vc!=null){
			mTraffic=(Button) vc.getView();
		}
		vc=ViewHelper.getCreator(_vid, "btnhistory");
		if(vc!=null){
			mHistory=(Button) vc.getView();
		}
		
		vc=ViewHelper.getCreator(_vid, "btnnavi");
		if(vc!=null){
			mNavi=(Button) vc.getView();
		}
		if(mCar!=null){
			this.setButtonBg(mCar,_widget.get("widget.map.config.icon.car.normal"),_widget.get("widget.map.config.icon.car.selected"));
			mCar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onCar();
				}
			});
		}
		if(mPhone!=null){
			this.setButtonBg(mPhone,_widget.get("widget.map.config.icon.phone.normal"),_widget.get("widget.map.config.icon.phone.selected"));
			mPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Utils.canLocal(true)){
						_map.onPhone(true);
					}
				}
			});
		}
		if(mCarTrk!=null){
			this.setButtonBg(mCarTrk,_widget.get("widget.map.config.icon.track.normal"),_widget.get("widget.map.config.icon.track.selected"));
			mCarTrk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//只针对当前选择的车辆
					TreeNode dev=UtilsField.curdev();
					if(dev!=null){
						_map.onTrack(true);
						// The flag is set before refreshData so the refreshed fields and title see
						// tracking as on; the address request uses the device's last known
						// latitude and longitude.
						UtilsField.curdev().set("track_info", "1");
						refreshData(0,null);
						_map.getLocalAddress(dev.get("tid"),dev.get("lloc.lat"),dev.get("lloc.lng"));
					}
				}
			});
		}
		if(mSatellite!=null){
			mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), _widget.get("widget.map.config.icon.satellite.normal")));
			mSatellite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button's selected state holds the toggle: if it is unselected, a click
					// shows the selected icon, marks it selected and calls setSatellite(true); the
					// next click reverses all three.
					boolean isSelected=mSatellite.isSelected();
					if(isSelected){
						mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), _widget.get("widget.map.config.icon.satellite.normal")));
					}else{
						mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), _widget.get("widget.map.config.icon.satellite.selected")));
					}
					mSatellite.setSelected(!isSelected);
					_map.setSatellite(!isSelected);
				}
			});
		}
		if(mTraffic!=null){
			mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(), _widget.get("widget.map.config.icon.traffic.normal")));
			mTraffic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isSelected=mTraffic.isSelected();
					if(isSelected){
						mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(), _widget.get("widget.map.config.icon.traffic.normal")));
					}else{
						mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(), _widget.get("widget.map.config.icon.traffic.selected")));
					}
					mTraffic.setSelected(!isSelected);
					_map.setTraffic(!isSelected);
				}
			});
		}
		if(mHistory!=null){
			this.setButtonBg(mHistory,_widget.get("widget.map.config.icon.track.normal"),_widget.get("widget.map.config.icon.track.selected"));
			mHistory.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SendAction.historyController(null);
				}
			});
		}
		if(mNavi!=null){
			this.setButtonBg(mNavi,_widget.get("widget.map.config.icon.navi.normal"),_widget.get("widget.map.config.icon.navi.selected"));
			mNavi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onNaviClick();
				}
			});
		}
	}
	
	/***
	 * 设置Title的左侧按钮
	 */
	private void initTitleView() {
		int titleheight = (int) getResources().getDimension(R.dimen.fragment_title_head);
		// A hidden title takes no height; otherwise a configured height in dip is converted to
		// pixels and used only if it is larger, so a 120 px result leaves a 144 px default
		// unchanged.
		if(_vcfg.get("titlebar.hide").equals("1")) titleheight=0;// 公共标题是否显示
		// 是否设置过title高度
		else if (_vcfg.has("titlebar.layout.height")) {
			int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (h > titleheight)
				titleheight = h;
		}

		RelativeLayout.LayoutParams pt = new RelativeLayout.LayoutParams(-1, -1);
		// In full-screen mode the title box also covers the status bar, so its height is _sttop
		// plus the title height.
		if (ScreenUtil.showFullScreen()){
			pt.leftMargin = 0;
			pt.topMargin = 0;
			pt.width = ConfigActivity._width;
			pt.height= ConfigActivity._sttop + titleheight;
		}
	    else {
			pt.leftMargin = 0;
			pt.topMargin = 0;
			pt.width = ConfigActivity._width;
			pt.height=titleheight;
		}
		
		if(!_vcfg.get("titlebar.hide").equals("1")){
			_titleView.setLayoutParams(pt);
			rect.left=0;
			rect.top=0;
			rect.right = ConfigActivity._width;
			rect.bottom =titleheight;
			_titleView.initView(rect);
			_titleView.setConfig(this, _vcfg);
			// 左键 back
			if (!_vcfg.has("titlebar.left.action")) {
				// The default back action pops this controller's stack, and finishes the
				// controller when there is nothing to pop.
				_titleView.setBtnLeftOnclickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!popController()) {
							ControllerHelper.finishControler(_activity);
						}
					}
				});
			}
		}
		else  titleheight = 0;
	 
		if(_vcfg.get("fulltabs").equals("1")) _tabheight = 0;
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
		// With a tab bar the content starts at the top and stops above the tabs, so an app height
		// of 1920 with 150 px tabs gives 1770.
		if (_tabheight > 0) {//有底部tabs
			if (ScreenUtil.showFullScreen()) {
				p.leftMargin = 0;
				p.topMargin = 0;
				p.width = ConfigActivity._width;
				p.height = ConfigActivity._app_height - _tabheight;
			}
			else {
				p.leftMargin = 0;
				p.topMargin = 0;
				p.width = ConfigActivity._width;
				 p.height = ConfigActivity._app_height - _tabheight;
			}
		}
		else if (_vcfg.get("fullstate").equals("1")) { //不显示场景高度
			    p.leftMargin = 0;
				p.width = ConfigActivity._width;
				p.topMargin = 0;
				p.height = ConfigActivity._app_height-_tabheight;
		}
		else if(_vcfg.get("full").equals("1")){ //全屏
			    p.leftMargin = 0;
				p.topMargin = ConfigActivity._sttop;
				p.width = ConfigActivity._width;
				p.height = ConfigActivity._app_height-_tabheight-ConfigActivity._sttop;
			 
		}
		else {
			// Default case: below the status bar and title, so _app_height 1920, _sttop 60 and
			// title 144 give topMargin 204 and height 1716.
			p.leftMargin = 0;
			p.topMargin = ConfigActivity._sttop + titleheight;
			p.width = ConfigActivity._width;
			p.height = ConfigActivity._app_height-_tabheight-titleheight-ConfigActivity._sttop;
		}
		
		// Both the real pixel size and the design width and height from the widget node are stored
		// on the layout before it is built.
		_layout._iw = p.width;
		_layout._ih = p.height;
		TreeNode tn=_widget.node("widget.map.track");
		_layout._vw = tn.getInt("width");
		_layout._vh = tn.getInt("height");
		_layout.setLayoutParams(p);
		rect.set(0, 0, p.width, p.height);
		// The returned id is what getCreator, updateField, setTrans and onResize use to reach this
		// view tree.
		_vid=ViewHelper.create(_widget, tn, _layout, rect);
		ViewHelper.setTrans(_vid, _trans);
		
		IViewCreator vc=ViewHelper.getCreator(_vid, "park");
		if(vc!=null){
			 mPark=(ImageButton) vc.getView();
			 if(mPark!=null) mPark.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 _map.searchInCity("", Lang.get("lang.map.near.park"), 0, null);
					 // Each nearby-search button clears the runtime "shownear" flag, searches by a
					 // localized keyword, then refreshes.
					 UtilsApp.gsRuntime().set("shownear", "0");
					 refreshData(0,null);
				 }
			 });
		 }
		 vc=ViewHelper.getCreator(_vid, "oil");
		if(vc!=null){
			mOil=(ImageButton) vc.getView();
			 if(mOil!=null) mOil.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 UtilsApp.gsRuntime().set("shownear", "0");
					 _map.searchInCity("", Lang.get("lang.map.near.oil"), 0, null);
					 refreshData(0,null);
				 }
			 });
		 }
		vc=ViewHelper.getCreator(_vid, "repair");
		if(vc!=null){
			mRepair=(ImageButton) vc.getView();
			 if(mRepair!=null) mRepair.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 UtilsApp.gsRuntime().set("shownear", "0");
					 _map.searchInCity("", Lang.get("lang.map.near.repair"), 0, null);
					 refreshData(0,null);
				 }
			 });
		 }
		vc=ViewHelper.getCreator(_vid, "help");
		if(vc!=null){
			mHelp=(ImageButton) vc.getView();
			 if(mHelp!=null) mHelp.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 UtilsApp.gsRuntime().set("shownear", "0");
					 _map.searchInCity("", Lang.get("lang.map.near.help"), 0, null);
					 refreshData(0,null);
				 }
			 });
		}
		vc=ViewHelper.getCreator(_vid, "showclear");
		if(vc!=null){
			mNear=(Button) vc.getView();
			 if(mNear!=null) mNear.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // Clears the nearby results from the map, then refreshes the display.
					 _map.claerNearInfo();
					 refreshData(0,null);
				 }
			 });
		}
		//地图
		vc=ViewHelper.getCreator(_vid, "mapview");
		if(vc!=null){
			// Must be found here because viewDidLoad hands this view to MapUtils.getMapView right
			// after layout.
			_mapview=vc.getView();
		}
	}
	
	
	/***
	 * 刷新显示数据
	 */
	@Override
	public void refreshData(int updkind,TreeNode trans) {
		TreeNode dev=UtilsField.curdev();
		// Nothing is refreshed until a device is selected and a title exists.
		if(dev==null||_title==null) return;
		//判断数据是否更新
		if(dev.getLong("lloc.sdt")>_updsdt){
			_updsdt=dev.getLong("lloc.sdt");
		}
		else{
            String json=dev.toJson();
			if (json.equals(_lsupdstr)) return;
			_lsupdstr=json; 
		}
		// The runnable reads the current device again, since the selection can change before it
		// runs on the UI thread.
		_activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				TreeNode dev=UtilsField.curdev();
				if(dev==null) return;
				if(_map!=null) _map.updateLocation();
				ViewHelper.updateField(_vid, dev);
				//更新Title
				if(!_vcfg.get("titlebar.hide").equals("1")&&_titleView!=null){
				       _titleView.refreshData(dev);
				}
			}
		});
	}
	
	
	@Override
	public void  viewDidLoad(){
		// Rebuilds the screen from scratch, which also lets viewDidAppear call it again after the
		// map type changes.
		this.removeAllViews();
		this.setBackgroundColor(0x00000000);
		//widget id
		if(_activity.equals(MainActivity._mainAct)){
			UtilsApp.loadFileWidget(_widget, "widget.map.track");
			UtilsApp.loadFileWidget(_widget, "widget.map.trackmain");
			_vcfg=_widget.node("widget.map.track");
			_tabheight = (int)UtilsField.mainTabHeight(this.getContext(),null);
		}
		else {
			UtilsApp.loadFileWidget(_widget, "widget.map.track");
			_vcfg=_widget.node("widget.map.track");
		}
		mtp=UtilsField.getMapType();
		UtilsField.runtime().set("user.mode","0");
		// Order matters: initTitleView creates _vid and _mapview, initView needs _vid, and the map
		// needs _mapview.
		findView();
		initTitleView();
		initView();
		setBackground("tab");
		_map=MapUtils.getMapView(_widget, mtp, _mapview);
		// The map gets the activity's saved state, so the activity must be a ConfigActivity.
		_map.onCreate(((ConfigActivity)_activity)._savedInstanceState);
		//车辆浏览模式
		_map.setMode(1);
		// The map shares this screen's view-tree id.
		_map._vid=_vid;
		_map.setMapEventListener(this);
		//地图完成后处理查找
		if(!_cfg.get("serarch").isEmpty()){
			if(_cfg.get("serarch").equals("swap")){
				UtilsApp.gsSwap().get("map.search.mode");
				if(UtilsApp.gsSwap().get("map.search.mode").equals("nav")){
					_map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0,null);
				}
				else _map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0,null);
			}
			else _map.searchInCity("", _cfg.get("serarch"), 0,null);
		}
		refreshData(0,null);//刷新显示数据
	}
	
	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
		UtilsField.regUpdate(this);
		if(_map!=null) _map.onCar();
		if(_vcfg!=null){
			String didappear=_vcfg.get("didAppear");
			// The configured didAppear action runs once per controller, guarded by _loaded.
			if(!didappear.isEmpty()&&_loaded==0){
				CmdHelper.ctrlAction(_widget, didappear, _vid, _trans);
				_loaded=1;
			}
		}
		// If the map type changed since load, the whole screen and its map are rebuilt.
		if(!mtp.isEmpty()){
			String mt=UtilsField.getMapType();
			if(!mtp.equals(mt)){
				viewDidLoad();
			}
		}
		// Device querying is on only while the screen is visible; viewDidDisappear turns it off.
		setDevQuery(1);
		this.refreshData(0,null);
	}
	
	@Override
	public void viewDidDisappear(){
		super.viewDidDisappear();
		UtilsField.unregUpdate(this);
		setDevQuery(0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mtp=UtilsField.getMapType();
		if(_map!=null){
			// For "gaode" the call is not forwarded here; viewDidLoad already calls the map's
			// onCreate.
			if(mtp.equals("gaode")) return;
			else _map.onCreate(savedInstanceState);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (_map != null) {
			_map.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onResume() {
		Utils.canLocal(false);
		if (_map != null) {
			_map.onResume();
		}
	}

	/**
	 * 暂停
	 */
	@Override
	public void onPause() {
		if (_map != null) {
			_map.onPause();
		}
	}

	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		if (_map != null) {
			_map.onDestroy();
		}
	}


	@Override
	public void OnGetAddress(TreeNode address) {
		
	}


	@Override
	public void OnMarkClick(TreeNode marker) {
		String tid=marker.get("tid");
		if(tid.equals(UtilsField.tid())){
			TreeNode dev=UtilsField.curdev();
			dev.set("track_info", "1");
			_map.getLocalAddress(tid,dev.get("lloc.lat"),dev.get("lloc.lng"));
			refreshData(0,null);
		}
		else if(UtilsField.getDevice(tid)!=null){
			if(UtilsField.curdev()!=null) UtilsField.curdev().set("track_info", "0");
			UtilsField.updateSelDev(tid);
			TreeNode dev=UtilsField.curdev();
			dev.set("track_info", "1");
			_map.getLocalAddress(tid,dev.get("lloc.lat"),dev.get("lloc.lng"));
			refreshData(0,null);
		}
		
	}


	@Override
	public void OnMapClick(TreeNode marker) {
		//取消选择
		TreeNode dev=UtilsField.curdev();
		if(dev!=null){
			// Clearing the flag and refreshing lets the refreshed display show tracking as off.
			dev.set("track_info", "0");
			refreshData(0,null);
		}
	}
}

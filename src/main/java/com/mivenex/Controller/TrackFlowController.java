/*
 * Shows the current device, UtilsField.curdev(), on a map page with a title bar and optional
 * buttons built from the page config. viewDidLoad inflates the layout, sizes the title bar and
 * content area, creates the configured widgets and reads them back by id. It then gets the map
 * from MapUtils and registers this controller for map events. The phone's own position is kept in
 * IMap._plat/_plng, filled from the last known fix and from location updates requested in onResume
 * and removed in onPause and onDestroy. Each fix rewrites the device's "lloc.pcdis" distance, and
 * refreshData redraws the map flow, widget fields and title bar on the UI thread.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/**
 * 轨迹流程页
 */
public class TrackFlowController extends ConfigController implements IMap.OnMapEvent,LocationListener {
	protected View _baseView;
	protected RelativeLayout _root;
	protected MyRelativeLayout _layout;
	protected boolean _setbg = false;
	/**
	 * Reused bounds object: initTitleView passes it to the title bar and to ViewHelper.create, and
	 * resizeView reuses it again, so its value between calls means nothing.
	 */
	Rect rect = new Rect();
	public IMap _map;

	public View _mapview;
	/**
	 * Time in milliseconds of the last viewDidAppear that did its work; viewDidAppear skips its
	 * work on appearances less than 3000 ms after it.
	 */
	public long queryTime = 0;
	LocationManager locationManager;
	private String bestProvider;

	public TrackFlowController(Context context) {
		super(context);
		_context = context;
		// The location service comes from MainActivity._mainAct, not from the context argument, so
		// that activity must exist before this controller is built.
		locationManager = (LocationManager) MainActivity._mainAct.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setBearingRequired(false);
		// With enabledOnly false, getBestProvider can name a provider that is currently off, and
		// returns null when no provider fits the coarse, low-power criteria.
		bestProvider = locationManager.getBestProvider(criteria, false);

	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void findView() {
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track_flow, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_root = (RelativeLayout) _baseView.findViewById(R.id.root);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		// The explicit width and height replace MATCH_PARENT, so the inflated page is sized to the
		// app area and not to the parent.
		params.width = ConfigActivity._width;
		params.height = ConfigActivity.appheight();
		this._layout = (MyRelativeLayout) _baseView.findViewById(R.id.frame);
		addView(_baseView, params);
	}

	protected Button mPhone;
	protected Button mCar;
	protected Button mCarTrk;
	protected Button mSatellite;
	protected Button mTraffic;
	protected Button mHistory;
	protected Button mNavi;

	/**
	 * Reads widgets from _vid, so it must run after initTitleView has created them; each button is
	 * optional and gets a listener only if present. The handlers read _map when clicked, and
	 * viewDidLoad assigns it right after this method.
	 */
	public void initView() {
		IViewCreator creator = ViewHelper.getCreator(_vid, "btnphone");
		if (creator != null) {
			mPhone = (Button) creator.getView();
		}
		creator = ViewHelper.getCreator(_vid, "btncar");
		if (creator != null) {
			mCar = (Button) creator.getView();
		}
		creator = ViewHelper.getCreator(_vid, "btntrack");
		if (creator != null) {
			mCarTrk = (Button) creator.getView();
		}
		creator = ViewHelper.getCreator(_vid, "btnsatellite");
		if (creator != null) {
			mSatellite = (Button) creator.getView();
		}
		creator = ViewHelper.getCreator(_vid, "btntraffic");
		if (creator != null) {
			mTraffic = (Button) creator.getView();
		}
		creator = ViewHelper.getCreator(_vid, "btnhistory");
		if (creator != null) {
			mHistory = (Button) creator.getView();
		}
		creator = ViewHelper.getCreator(_vid, "btnnavi");
		if (creator != null) {
			mNavi = (Button) creator.getView();
		}
		// This view is the container passed to MapUtils.getMapView in viewDidLoad.
		creator = ViewHelper.getCreator(_vid, "mapview");
		if (creator != null) {
			_mapview = (View) creator.getView();
		}
		if (mCar != null) {
			setButtonBg(mCar, UtilsApp.gsAppCfg().get("widget.map.config.icon.car.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.car.selected"));
			mCar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onCar();
				}
			});
		}
		if (mPhone != null) {
			setButtonBg(mPhone, UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.selected"));
			mPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onPhone(true);
				}
			});
		}
		if (mCarTrk != null) {
			setButtonBg(mCarTrk, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
			mCarTrk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no current device the click does nothing. Otherwise it marks
					// "track_info" on the device, refreshes, and asks the map for the address of
					// the last location; the reply comes back through OnGetAddress.
					TreeNode curdev = UtilsField.curdev();
					if (curdev == null) {
						return;
					}
					_map.onTrack(true);
					UtilsField.curdev().set("track_info", "1");
					refreshData(0, null);
					_map.getLocalAddress   (curdev.get("tid"), curdev.get("lloc.lat"), curdev.get("lloc.lng"));
				}
			});
		}
		if (mNavi != null) {
			setButtonBg(mNavi, UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.selected"));
			mNavi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onNaviClick();

				}
			});
		}
		if (mSatellite != null) {
			// Satellite and traffic are toggles: each click looks at the current selected state,
			// sets the icon for the new state, flips the state, and passes the new state to the
			// map.
			mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
			mSatellite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bSelected = mSatellite.isSelected();
					if (bSelected) {
						mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
					} else {
						mSatellite.setBackground(ImageLoader.getDrawable(mSatellite.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
					}
					mSatellite.setSelected(!bSelected);
					_map.setSatellite(!bSelected);
				}
			});
		}
		if (mTraffic != null) {
			mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
			mTraffic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bSelected = mTraffic.isSelected();
					if (bSelected) {
						mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
					} else {
						mTraffic.setBackground(ImageLoader.getDrawable(mTraffic.getContext(), UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
					}
					mTraffic.setSelected(!bSelected);
					_map.setTraffic(!bSelected);
				}
			});
		}
		if (mHistory != null) {
			// The history button reuses the track icons and only opens the history page; it does
			// not touch the map.
			setButtonBg(mHistory, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"), UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
			mHistory.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SendAction.historyController(null);
				}
			});
		}
	}

	/** 初始化标题栏 */
	private void initTitleView() {
		// ih starts at the dimen value and is raised to "titlebar.layout.height" (dp) only if
		// larger. Example: dimen 120 px, config 30 dp at density 3 gives 90 px, so ih stays 120.
		final boolean showFullScreen = ScreenUtil.showFullScreen();
		int ih = (int) this.getResources().getDimension(R.dimen.fragment_title_head);
		if (_vcfg.has("titlebar.layout.height")) {
			int ih1 = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (ih1 > ih) {
				ih = ih1;
			}
		}
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (showFullScreen) {
			viewParams.leftMargin = 0;
			viewParams.topMargin = 0;
			viewParams.width = ConfigActivity._width;
			// In full screen the title bar also covers the status bar, so its height grows by
			// _sttop, while the rect passed to initView below keeps only ih.
			viewParams.height = ConfigActivity._sttop + ih;
		} else {
			viewParams.leftMargin = 0;
			viewParams.topMargin = 0;
			viewParams.width = ConfigActivity._width;
			viewParams.height = ih;
		}
		_titleView.setLayoutParams(viewParams);
		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = ih;
		_titleView.initView(rect);
		_titleView.setConfig(this, _vcfg);

		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops this controller if it can; otherwise the whole activity's controller
				// is finished.
				if (! popController() )
				{
					ControllerHelper.finishControler(_activity);
				}
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = ih;
		params.width = ConfigActivity._width;
		params.height = ConfigActivity._app_height - ih;
		// _iw/_ih hold the real pixel size of the content area below the title, and _vw/_vh hold
		// the design size from config; the layout uses both when scaling.
		_layout._iw = params.width;
		_layout._ih = params.height;
		_layout._vw = _vcfg.getInt("width");
		_layout._vh = _vcfg.getInt("height");

		rect.set(0, 0, params.width, params.height);
		// _vid is created only here; initView, refreshData and the appear and disappear hooks all
		// depend on it.
		_vid = ViewHelper.create(_widget, _vcfg, _layout, rect);
		ViewHelper.setTrans(_vid, _trans);

		rect.set(0, 0, _layout._iw, _layout._ih);
	}

	/**
	 * Available height is the app height minus the main tab bar. Example, not full screen, app
	 * 1800, tab 150, title 120, "full" not "1": content top 120, height 1530.
	 */
	private void resizeView() {
		int iWidth = ConfigActivity._width;
		int tabHeight = (int) UtilsField.mainTabHeight(_activity, null);
		int iHeight = ConfigActivity._app_height - tabHeight;
		final boolean showFullScreen = ScreenUtil.showFullScreen();

		int theadHeight = (int) this.getResources().getDimension(R.dimen.fragment_title_head);
		// With no config the method returns before touching any view.
		if (_vcfg == null) {
			return;
		}
		// A negative "titlebar.height" hides the title bar; a non-empty value is used only if it
		// converts to more than 20 px.
		if (_vcfg.getInt("titlebar.height") < 0) {
			//强制隐藏
			theadHeight = 0;
		} else {
			if (!_vcfg.get("titlebar.height").isEmpty()) {
				int tmp = (DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height")));
				if (tmp > 20) {
					theadHeight = tmp;
				}
			}
		}
		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (showFullScreen) {
			viewParams.leftMargin = 0;
			viewParams.topMargin = 0;
			viewParams.width = ConfigActivity._width;
			viewParams.height = ConfigActivity._sttop + theadHeight;
		} else {
			viewParams.leftMargin = 0;
			viewParams.topMargin = 0;
			viewParams.width = ConfigActivity._width;
			viewParams.height = theadHeight;
		}
		_titleView.setLayoutParams(viewParams);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// With "full" = "1" the content starts at the top (below the status bar in full screen)
		// and ignores the title height; otherwise it starts below the title bar.
		if (_vcfg.get("full").equals("1")) {
			if (showFullScreen) {
				params.leftMargin = 0;
				params.topMargin = ConfigActivity._sttop;
				params.width = ConfigActivity._width;
				params.height = iHeight - ConfigActivity._sttop;
			} else {
				params.leftMargin = 0;
				params.topMargin = 0;
				params.width = ConfigActivity._width;
				params.height = iHeight ;
			}
		} else {
			if (showFullScreen) {
				params.leftMargin = 0;
				params.topMargin = ConfigActivity._sttop + theadHeight;
				params.width = ConfigActivity._width;
				params.height = iHeight - theadHeight - ConfigActivity._sttop;
			} else {
				params.leftMargin = 0;
				params.topMargin = theadHeight;
				params.width = ConfigActivity._width;
				params.height = iHeight - theadHeight;
			}
		}

		rect.left = 0;
		rect.top = 0;
		rect.right = ConfigActivity._width;
		rect.bottom = viewParams.height;
		_titleView.reinitView(rect);

		_layout._ih = params.height;
		_layout._iw = iWidth;
		// _iw keeps one screen width, while the layout params are given twice that width.
		params.width *= 2;
		this._layout.setLayoutParams(params);
	}

	@Override
	public void refreshData(int step, TreeNode node) {
		if (UtilsField.curdev() == null) {
			return;
		}
		if (_title == null) {
			return;
		}
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	            TreeNode tnode = UtilsField.curdev();
				if (tnode == null) {
					return;
				}
				if(_map != null) {
					_map.updateFlow();
				}

                ViewHelper.updateField(_vid,tnode);
				Double dis;
				// Distance from the device's last location to the phone's position, divided by
				// 1000 and kept to two decimals, e.g. 1234.5 becomes "1.23". String.format uses
				// the default locale, so the decimal separator may be a comma.
				dis = MapUtils.getDistance(tnode.getDouble("lloc.lat") , tnode.getDouble("lloc.lng") , IMap._plat, IMap._plng );
				tnode.set("lloc.pcdis",  String.format("%.2f", dis / 1000.0));

				if (_titleView != null)
				{
					_titleView.refreshData(tnode);
				}
			}
		});
	}

	@Override
	public void viewDidLoad() {
		// Order matters: findView creates _titleView and _layout, initTitleView creates _vid,
		// initView reads _mapview from it, and only then is the map built.
		findView();
		//初始化标题栏
		initTitleView();
		initView();
		this._map = MapUtils.getMapView(_widget, _activity._maptype,_mapview);
		_map.onCreate(((ConfigActivity) _activity)._savedInstanceState);
		// Both location permissions are needed; without them IMap._plat/_plng keep whatever value
		// they already had.
		if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				) {
			// 用最后已知位置计算与当前设备的距离
			if (bestProvider != null) {
				Location lastLocation = locationManager.getLastKnownLocation(bestProvider);
				if (lastLocation != null) {
					IMap._plat = lastLocation.getLatitude();
					IMap._plng= lastLocation.getLongitude();
					TreeNode curCar = UtilsField.curdev();
					if (curCar != null) {

						TreeNode m = curCar;
						Double dis;
						dis = MapUtils.getDistance(m.getDouble("lloc.lat") , m.getDouble("lloc.lng") , IMap._plat, IMap._plng );
						m.set("lloc.pcdis",  String.format("%.2f", dis / 1000.0));

					}
				}
			}
		}
		_map.setMode(6);
		// The listener is registered last, so address replies reach OnGetAddress only once setup
		// is done.
		_map.setMapEventListener(this);
	}

	@Override
	public void viewDidAppear() {
		// Example: appearing at 10000 ms and again at 11500 ms, the second time skips update
		// registration, centring on the car and the widget appear hook; only super runs.
		if (System.currentTimeMillis() - queryTime > 3000) {
			queryTime = System.currentTimeMillis();
			UtilsField.regUpdate(this);
			if(_map != null) {
				_map.onCar();
				// _loaded makes the mode reset run on the first qualifying appearance only.
				if (_loaded == 0) {
					_loaded = 1;
					_map.setMode(6);
				}
			}
			ViewHelper.viewDidAppear(_vid);
		}
		super.viewDidAppear();
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		// Stops update callbacks while hidden; viewDidAppear registers again only after 3000 ms
		// have passed.
		UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
	}

	@Override
	public void OnGetAddress(TreeNode m) {
		// The address goes to whichever device is current when the reply arrives, and is then
		// shown through refreshData.
		TreeNode curDev = UtilsField.curdev();
		if (curDev != null) {
			curDev.set("lloc.addr", m.get("addr"));
			refreshData(0, null);
		}
	}

	@Override
	public void OnMapClick(TreeNode m) {

	}

	@Override
	public void OnMarkClick(TreeNode m) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lifecycle calls are passed to the map; before viewDidLoad sets _map they are dropped.
		if (_map != null) {
			_map.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (_map != null) {
			_map.onSaveInstanceState(savedInstanceState);
		}
	}

	@Override
	public void onResume() {
		if (_map != null) {
			_map.onResume();
		}

		if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				) {
			// Fixes arrive in onLocationChanged at most every 2000 ms, and only after a move of at
			// least 1 m.
			locationManager.requestLocationUpdates(bestProvider, 2000, 1, this);
		}
	}

	@Override
	public void onPause() {
		if (_map != null) {
			_map.onPause();
		}
		if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&&ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				) {
			// Uses the same permission check as onResume, so updates requested there are removed
			// here.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onDestroy() {
		if (_map != null) {
			_map.onDestroy();
		}
		// Location updates are removed on pause and again here, so no fixes arrive after the
		// controller is destroyed.
		locationManager.removeUpdates(this);
	}
	@Override
	public void onLocationChanged(Location location) {
		// A fix with latitude or longitude within 0.001 of zero is ignored as no real position.
		if (Math.abs(location.getLatitude()) > 0.001 && Math.abs(location.getLongitude())  > 0.001) {
			// bFirst is computed before overwriting, so it is true only when the stored position
			// was still near zero. Example: stored 0,0 and a fix at 31.2,121.5 gives true.
			boolean bFirst = Math.abs(IMap._plat) < 0.001 && Math.abs(IMap._plng) < 0.001;
			IMap._plat = location.getLatitude();
			IMap._plng= location.getLongitude();
			TreeNode curCar = UtilsField.curdev();
			if (curCar != null)
			{

				TreeNode m = curCar;
				Double dis;
				dis = MapUtils.getDistance(m.getDouble("lloc.lat") , m.getDouble("lloc.lng") , IMap._plat, IMap._plng );
				m.set("lloc.pcdis",  String.format("%.2f", dis / 1000.0));

				if (bFirst) {
					// Only the first valid fix triggers UtilsField.sendUpdate(0, null); later
					// fixes just update the stored distance.
					UtilsField.sendUpdate(0, null);
				}
			}
		}
	}

}

/*
 * Wraps an AMap SDK MapView behind IMap and draws different content for each mode: live device
 * markers (1), a recorded path with playback (2), a geofence circle and cross (5) and a follow
 * route for one device (6). setMode clears every overlay and calls the matching init method. Later
 * calls such as updateLocation, updateFlow, onPlay and onGeoFence move or redraw what that method
 * created, finding it through mMarks and mTexts keyed by device tid. Device data and settings come
 * from UtilsField, UtilsApp.gsSwap and the widget node, and the phone position is kept in IMap's
 * static _plat/_plng. init must run before onCreate, and the other lifecycle calls are forwarded
 * to the MapView.
 */
package com.mivenex.map;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.mivenex.Cmd.ActionTrackSync;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as its own marker-click, camera, map-click and location listener; onCreate registers it
 * with the map and with the location client.
 */
public class GaodeMapImp extends IMap implements AMap.OnMarkerClickListener, AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMapLocationListener {
    /**
     * _mapview and _layout are both set to the same view in init; most methods return early while
     * _layout or _amap is null.
     */
    MapView _mapview = null;
    AMap _amap;
    MapView _layout;
    /**
     * Widget configuration node; keys such as widget.map.config.car.rotate turn marker rotation
     * off when their value is "0".
     */
    TreeNode _widget;
    MyLocationStyle myLocationStyle;
    /**
     * Geofence centre in the coordinates passed to the map; set by onGeoFence or from the camera
     * target in onCameraChangeFinish.
     */
    LatLng centerLatLng;
    Circle _circle;
    /**
     * Raw lat/lng strings last seen in follow mode; updateFlow compares them as text to detect
     * that the device moved.
     */
    String flow_lat, flow_lng;
    /**
     * Last drawn follow point; updateFlow starts its next route segment here.
     */
    LatLng flow_latlng;
    /**
     * When set, updateFlow resets this line's points to the phone position and the newest device
     * point.
     */
    Polyline flow_plpc;
    /**
     * Device marker whose info window is open in tracking mode; the next marker click or map click
     * hides it.
     */
    Marker _curMark;
    /**
     * Marker with an attached object whose info window was opened last by onMarkerClick.
     */
    Marker _route;
    /**
     * UtilsField.ssk() value seen by the last initTrack; updateLocation rebuilds every marker when
     * ssk() differs from it.
     */
    String lssk;
    /**
     * Set by initHistory: the number of points drawn (at most 10000) and the highest "s" value
     * among them.
     */
    private int _hcount;
    /**
     * Moving history marker; onPlay builds the history first while it is null.
     */
    private Marker _hmark;
    private int _maxspd;
    private IMap.OnGetPoiResult _poiResultCall;
    private IMap.OnSuggestion _suggestCall;
    private Marker marker2;

    /**
     * 声明mlocationClient对象
     */
    public AMapLocationClient mlocationClient;
    /**
     * 声明mLocationOption对象
     */
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Set true by onPhone and back to false by the next my-location update that has a valid fix.
     */
    boolean _lphone = false;   //显示我的位置


    /**
     * Overlays keyed by device tid (follow mode also uses "begin" and "dev"); clear() empties both
     * maps together with the map so no entry outlives its overlay.
     */
    private Map<String, Marker> mMarks = new TreeMap<>();
    private Map<String, Text> mTexts = new TreeMap<>();
    /**
     * Last lloc.dir string applied as a rotation. It is one value shared by all devices, so a
     * device whose dir string equals the one before it is not rotated again in that pass. clear()
     * resets it.
     */
    String _flowdir = "";
    private int _page = 0;

    @Override
    public void init(TreeNode w, View v) {
        // Reports privacy display and consent to the SDK before onCreate builds the map and the
        // location client.
        _widget = w;
        _layout = _mapview = (MapView) v;

        MapsInitializer.updatePrivacyShow(MyApplication.getInstance(), true, true);
        MapsInitializer.updatePrivacyAgree(MyApplication.getInstance(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (_mapview != null) {
            // Forwards the saved state so the MapView can restore itself before getMap() is called
            // below.
            _mapview.onCreate(savedInstanceState);
        }

        // Without a map nothing is registered, so every later call guarded by _amap returns early.
        if ((_amap = _mapview.getMap()) == null) {
            return;
        }
        _amap.setOnMarkerClickListener(this);
        myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
        // Blue-dot refresh interval in milliseconds; the dot stays hidden until onPhone enables
        // it.
        myLocationStyle.interval(10000);
        myLocationStyle.myLocationType(1);
        myLocationStyle.showMyLocation(true);

        _amap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的Style
        _amap.setMyLocationEnabled(false);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。

        _amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location arg0) {
                // Records the phone fix in the static fields shared with IMap, where onPhone and
                // updateFlow read it.
                _location = 1;
                _plat = arg0.getLatitude();
                _plng = arg0.getLongitude();
                // A fix within 0.001 degrees of zero on either axis counts as no fix and is not
                // recorded further.
                if (Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001) {
                    _lphone = false;
                    // The bearing is truncated to whole degrees before it is sent to the track
                    // sync.
                    ActionTrackSync.addPoint(_plat, _plng, (int) arg0.getBearing());
                    TreeNode dev = UtilsField.curdev();
                    if (dev != null) {
                        // Distance from the device's last location to the phone, in kilometres
                        // with two decimals: 12345 m becomes "12.35".
                        dev.set("lloc.pcdis", String.format("%.2f", MapUtils.getDistance(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"), _plat, _plng) / 1000));
                    }
                }
            }
        });
        _amap.setOnCameraChangeListener(this);
        _amap.setOnMapClickListener(this);

        // Replays the mode chosen before the map existed, because setMode returns early while
        // _amap is null.
        if (_curMode != 11) {
            setMode(_curMode);
        }
        // The location client is created here only. It is started only when follow mode (6) is
        // entered, stopped at each mode change and destroyed with the map. If construction
        // throws, mlocationClient stays null and setMode(6) will throw.
        try {
            mlocationClient = new AMapLocationClient(_mapview.getContext());
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            // Battery-saving location mode with a 2000 ms interval; the client receives these
            // options but does not start here.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            mLocationOption.setInterval(2000);
            mlocationClient.setLocationOption(mLocationOption);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_mapview != null) {
            _mapview.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        // The client is destroyed before the view and set to null, so a later setMode skips
        // stopLocation.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        if (_mapview != null) {
            _mapview.onDestroy();
        }
    }

    @Override
    public void onResume() {
        if (_mapview != null) {
            if (_amap != null) {
                // The blue dot is switched off on both resume and pause, so onPhone must be called
                // again to show it.
                _amap.setMyLocationEnabled(false);
            }
            _mapview.onResume();
        }
    }

    @Override
    public void onPause() {
        if (_mapview != null) {
            if (_amap != null) {
                _amap.setMyLocationEnabled(false);
            }
            _mapview.onPause();
        }
    }

    @Override
    public View getMap() {
        return _mapview;
    }

    @Override
    public void setMode(int mode) {
        // The mode is stored even when the map is not ready, so onCreate can apply it later.
        _curMode = mode;
        if (_layout == null || _amap == null) {
            return;
        }
        // All overlays are erased and location updates stop on every mode change; only mode 6
        // starts them again.
        clear();
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
        }
        switch (mode) {
            case 1: {
                initTrack();
                break;
            }
            case 2: {
                initHistory();
                break;
            }
            case 5: {
                initGeoFence();
                break;
            }
            case 6: {
                mlocationClient.startLocation();
                initFlow();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void setLocation(double lat, double lng) {
        if (_layout == null || _amap == null) {
            return;
        }
        LatLng ll = UtilsGaode.gdMars(lat, lng);
        // This marker is not stored in mMarks, so only clear() removes it.
        _amap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(ll));
        // Pans first, then zooms to level 15 in a second animation.
        _amap.animateCamera(CameraUpdateFactory.changeLatLng(ll));
        _amap.animateCamera(CameraUpdateFactory.zoomTo(15));

    }

    @Override
    public void release() {

    }

    public void clear() {
        if (_layout == null || _amap == null) {
            return;
        }
        // Map overlays and the lookup maps are cleared together, which keeps mMarks and mTexts in
        // step with what is drawn.
        _amap.clear();
        mMarks.clear();
        mTexts.clear();
        _flowdir = "";
    }

    public void setCamera(LatLng ll, float level) {
        CameraUpdate update;
        // A level of 0.1 or below means pan only and keep the current zoom; for example
        // setCamera(ll, 0) only moves.
        if (level > 0.1) {
            update = CameraUpdateFactory.newLatLngZoom(ll, level);
        } else {
            update = CameraUpdateFactory.changeLatLng(ll);
        }
        _amap.animateCamera(update);
    }

    public void setCamera(LatLng ll) {
        CameraUpdate update = CameraUpdateFactory.changeLatLng(ll);
        _amap.animateCamera(update);
    }

    private void setCamera(double lat, double lng) {
        LatLng ll = new LatLng(lat, lng);
        setCamera(ll);
    }


    //=============================历史轨迹===================================================================================================================
    void initHistory() {
        TreeNode dev = UtilsField.curdev();
        if (_layout == null || _amap == null) {
            return;
        }

        clear();

        TreeNode nd = UtilsMapPath.path();
        int count = nd.size();
        if (count < 2) {
            if (dev != null) {
                LatLng cur;
                double lat = dev.getDouble("lloc.lat");
                double lng = dev.getDouble("lloc.lng");
                cur = new LatLng(lat, lng);

                MarkerOptions options = new MarkerOptions();
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapHistory(_widget));
                options.icon(bitmapDescriptor);
                options.position(cur);
                options.draggable(false);
                // Any value other than "0" centres the icon on the point so that rotation turns it
                // in place.
                if (!_widget.get("widget.map.config.his.rotate").equals("0")) {
                    options.anchor(0.5f, 0.5f);
                }
                _hmark = _amap.addMarker(options);
                // Raising the z-index by 100 keeps the moving marker above the start and end
                // markers.
                _hmark.setZIndex(_hmark.getZIndex() + 100);

                setCamera(cur, 14.0f);
            }
            return;
        } else if (count > 10000) {
            count = 10000;
        }

        String strColor;
        int color;
        _hcount = count;
        _maxspd = 0;

        PolylineOptions ploptions;
        strColor = _widget.get("widget.map.config.trip.color");
        // An empty colour setting falls back to red-orange (255, 34, 0).
        if (strColor.isEmpty()) {
            ploptions = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));
        } else {
            color = DensityUtil.getRgb(strColor);
            ploptions = new PolylineOptions().width(10).color(color);
        }

        int i = 0;
        Iterator<String> itr = nd.enumerator(-1).iterator();
        int spd;
        double lat, lng;
        TreeNode ptfirst = null;
        TreeNode ptlast = null;

        // i counts up to count even after the iterator runs out, so a shorter enumeration only
        // adds fewer points.
        while (i < count) {
            if ((itr.hasNext())) {
                ptlast = nd.node(itr.next());
                spd = ptlast.getInt("s");
                lat = ptlast.getDouble("mt");
                lng = ptlast.getDouble("mg");

                // Tracks the highest speed value "s" among the drawn points.
                if (_maxspd < spd) {
                    _maxspd = spd;
                }
                if (ptfirst == null) {
                    ptfirst = ptlast;
                }
                ploptions.add(new LatLng(lat, lng));
            }
            i++;
        }
        _amap.addPolyline(ploptions);

        LatLng end;
        lat = ptfirst.getDouble("mt");
        lng = ptfirst.getDouble("mg");
        // Heading "d" of the first point sets the moving marker's starting rotation.
        float direct = (float) ptfirst.getDouble("d");
        end = new LatLng(lat, lng);


        MarkerOptions st = new MarkerOptions();
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrip(_widget, "begin"));
        st.icon(bitmapDescriptor);
        st.position(end);
        st.draggable(false);
        _amap.addMarker(st);

        MarkerOptions endmark = new MarkerOptions();
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapHistory(_widget));
        endmark.icon(bitmapDescriptor);
        endmark.position(end);
        endmark.draggable(false);
        if (!_widget.get("widget.map.config.his.rotate").equals("0")) {
            endmark.anchor(0.5f, 0.5f);
        }
        // Kept in _hmark so onPlayMove can move this same marker along the path.
        _hmark = _amap.addMarker(endmark);
        if (!_widget.get("widget.map.config.his.rotate").equals("0")) {
            _hmark.setRotateAngle(direct);
        }
        _hmark.setZIndex(_hmark.getZIndex() + 100);
        // The camera opens at the start of the path, where playback begins.
        setCamera(end, 14.0f);

        // 终点
        lat = ptlast.getDouble("mt");
        lng = ptlast.getDouble("mg");
        end = new LatLng(lat, lng);
        MarkerOptions endmarka = new MarkerOptions();
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrip(_widget, "end"));
        endmarka.icon(bitmapDescriptor);
        endmarka.position(end);
        endmarka.draggable(false);
        _amap.addMarker(endmarka);
    }

    @Override
    public void onPlay() {
        // Builds the path only once; each call after that advances playback by one point.
        if (_hmark == null) {
            initHistory();
        }

        onPlayMove();
    }

    protected void onPlayMove() {
        double lat, lng;
        // Moves the UtilsMapPath cursor forward before reading its coordinates and heading.
        UtilsMapPath.next();
        lat = UtilsMapPath.mlat();
        lng = UtilsMapPath.mlng();
        float direct = (float) UtilsMapPath.rotate();
        LatLng end = new LatLng(lat, lng);
        if (_hmark != null) {
            if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                _hmark.setRotateAngle(-direct);
            }
            _hmark.setPosition(end);
            // The camera follows only when setCenter() returns 0: zoom 14 for the first five
            // positions, then pan only.
            if (UtilsMapPath.setCenter() == 0) {
                if (UtilsMapPath.pos() <= 5) {
                    setCamera(end, 14.0f);
                } else {
                    setCamera(end);
                }
            }
        }
    }

    //=============================车辆跟踪===================================================================================================================
    public void initTrack() {

        TreeNode devs = UtilsField.devices();
        String selt = UtilsField.tid();

        if (_layout == null || _amap == null) {
            return;
        }

        try {
            clear();
            // Remembered so updateLocation can tell when the device list must be rebuilt from
            // scratch.
            lssk = UtilsField.ssk();
            LatLng def = null;
            if (devs != null) {
                Iterator<String> iterator = devs.enumerator(-1).iterator();
                TreeNode dev;
                while ((iterator.hasNext())) {
                    dev = devs.node(iterator.next());
                    TreeNode devl = dev.node("lloc");
                    double lat = devl.getDouble("lat");
                    double lng = devl.getDouble("lng");
                    // Stored device coordinates pass through UtilsGaode.gdMars before they are
                    // shown.
                    LatLng cur = UtilsGaode.gdMars(lat, lng);

                    final String tid = dev.get("tid");
                    String title = dev.get("dev_name");

                    TextOptions textOptions = new TextOptions().position(cur).text(title).fontColor(Color.BLACK)
                            .fontSize(26).align(4, 8)
                            .zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);
                    Text text = _amap.addText(textOptions);

                    MarkerOptions mop = new MarkerOptions();
                    mop.position(cur);
                    mop.title(title);
                    mop.snippet(tid);
                    mop.draggable(false);
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget, dev));
                    mop.icon(bitmapDescriptor);
                    Marker pickupMarker = _amap.addMarker(mop);
                    if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                        // Rotations are negated from the device's dir value; both the marker and
                        // its label turn.
                        pickupMarker.setRotateAngle((float) -devl.getInt("dir"));
                        if (text != null) {
                            text.setRotate((float) -devl.getInt("dir"));
                        }
                    }
                    // The marker sits 100 above its label in z-order so the icon draws over the
                    // text.
                    pickupMarker.setZIndex(text.getZIndex() + 100);
                    mMarks.put(tid, pickupMarker);

                    mTexts.put(tid, text);
                    // def takes the first device and is replaced only by the selected one: for
                    // devices A, B, C with B selected, def ends at B.
                    if (tid.compareTo(selt) == 0 || def == null) {
                        def = cur;
                    }
                }
            }
            if (def != null) {
                // A pending search key stops the camera move and is cleared here, so only one
                // rebuild is skipped.
                if (UtilsApp.gsSwap().get("map.search.key").isEmpty()) {
                    setCamera(def, 15.0f);
                } else {
                    UtilsApp.gsSwap().set("map.search.key", "");
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Moves existing device markers to their new positions and adds markers for new tids; devices
     * that leave the list keep their markers until the next rebuild. The selected device triggers
     * an address lookup and the camera follows it. A changed ssk() rebuilds everything through
     * initTrack.
     */
    @Override
    public void updateLocation() {
        String selt = UtilsField.tid();
        if (!UtilsField.ssk().equals(this.lssk)) {
            initTrack();
            return;
        }
        if (_layout == null || _amap == null) {
            return;
        }

        TreeNode devs = UtilsField.devices();

        try {
            LatLng def = null;
            if (devs != null) {
                Iterator<String> iterator = devs.enumerator(-1).iterator();
                TreeNode dev;

                while ((iterator.hasNext())) {
                    dev = devs.node(iterator.next());
                    TreeNode devl = dev.node("lloc");

                    double lat = devl.getDouble("lat");
                    double lng = devl.getDouble("lng");

                    LatLng cur = UtilsGaode.gdMars(lat, lng);
                    final String tid = dev.get("tid");
                    String title = UtilsField.getTName(dev);
                    Marker mk;
                    // Known tid: reuse the marker and label, updating position, icon, title and
                    // snippet in place.
                    if (mMarks.get(tid) != null) {
                        mk = mMarks.get(tid);
                        Text txt = mTexts.get(tid);
                        mk.setPosition(cur);
                        txt.setPosition(cur);
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget, dev));
                        mk.setIcon(bitmapDescriptor);
                        mk.setTitle(title);
                        mk.setSnippet(tid);
                        if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                            // Rotation is set again only when the dir string differs from the last
                            // one applied.
                            if (!_flowdir.equals(dev.get("lloc.dir"))) {
                                mk.setRotateAngle(-devl.getInt("dir"));
                                _flowdir = dev.get("lloc.dir");
                                if (txt != null) {
                                    txt.setRotate(-devl.getInt("dir"));
                                }
                            }
                        }
                        // Labels use UtilsField.getTName here, while initTrack uses dev_name.
                        txt.setText(title);

                        if (tid.equals(selt)) {
                            getLocalAddress(tid, "" + lat, "" + lng);
                            def = cur;
                        }
                    } else {
                        // New tid: create a label and marker the same way initTrack does.
                        TextOptions ops = new TextOptions().position(cur).text(title).fontColor(Color.BLACK)
                                .fontSize(26).align(4, 8)
                                .zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);
                        Text te = _amap.addText(ops);

                        MarkerOptions mop = new MarkerOptions();
                        mop.position(cur);
                        mop.title(title).snippet(tid);
                        mop.draggable(false);
                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget, dev));
                        mop.icon(bitmapDescriptor);

                        Marker pickupMarker = _amap.addMarker(mop);
                        if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                            if (!_flowdir.equals(dev.get("lloc.dir"))) {
                                pickupMarker.setRotateAngle(-devl.getInt("dir"));
                                _flowdir = dev.get("lloc.dir");
                                if (te != null) {
                                    te.setRotate(-devl.getInt("dir"));
                                }
                            }
                        }
                        pickupMarker.setZIndex(te.getZIndex() + 100);
                        mMarks.put(tid, pickupMarker);
                        mTexts.put(tid, te);
                        if (tid.equals(selt)) {
                            getLocalAddress(tid, "" + lat, "" + lng);
                            // Pans to the unconverted coordinates; setCamera(def) below then pans
                            // again to the converted point.
                            setCamera(lat, lng);
                            def = cur;
                        }

                    }
                }
            }
            if (def != null) {
                setCamera(def);
            }


        } catch (Exception err) {
        }
    }

    //=============================车辆追踪===================================================================================================================
    public void initFlow() {
        clear();

        TreeNode dev = UtilsField.curdev();
        if (_layout == null || _amap == null) {
            return;
        }
        if (dev == null) {
            return;
        }

        TreeNode devl = dev.node("lloc");
        // Raw strings are kept for the text comparison in updateFlow.
        flow_lat = devl.get("lat");
        flow_lng = devl.get("lng");
        flow_latlng = UtilsGaode.gdMars(devl.getDouble("lat"), devl.getDouble("lng"));
        MarkerOptions mop = new MarkerOptions();
        mop.position(flow_latlng);
        mop.draggable(false);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrip(_widget, "begin"));
        mop.icon(bitmapDescriptor);
        Marker pickupMarker = _amap.addMarker(mop);
        mMarks.put("begin", pickupMarker);


        MarkerOptions mopb = new MarkerOptions();
        mopb.position(flow_latlng);
        mopb.draggable(false);
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget, dev));
        mopb.icon(bitmapDescriptor);

        Marker devmark = _amap.addMarker(mopb);
        if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
            devmark.setRotateAngle(-devl.getInt("dir"));
        }
        // The device marker is drawn above the begin marker.
        devmark.setZIndex(pickupMarker.getZIndex() + 100);
        mMarks.put("dev", devmark);
        mMarks.put(dev.get("tid"), devmark);

        setCamera(flow_latlng, 13f);
    }

    @Override
    public void updateFlow() {
        TreeNode dev = UtilsField.curdev();
        if (_layout == null || _amap == null) {
            return;
        }
        if (dev == null) {
            return;
        }
        TreeNode devl = dev.node("lloc");

        final String tid = dev.get("tid");
        // Exact text comparison: "31.2" and "31.20" count as a move.
        if (devl.get("lat").equals(this.flow_lat) && devl.get("lng").equals(this.flow_lng)) { //位置未更新
            return;
        }

        this.flow_lat = devl.get("lat");
        this.flow_lng = devl.get("lng");
        double lat, lng;
        lat = devl.getDouble("lat");
        lng = devl.getDouble("lng");

        LatLng cur = UtilsGaode.gdMars(lat, lng);
        PolylineOptions ploptions = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));
        ploptions.add(flow_latlng);
        ploptions.add(cur);

        _amap.addPolyline(ploptions);
        Marker mkc = mMarks.get("dev");
        if (mkc != null) {
            if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                if (!_flowdir.equals(dev.get("lloc.dir"))) {
                    // The marker turns by the negated lloc.dir, and only when the dir string
                    // changes.
                    float mr = (float) dev.getDouble("lloc.dir");
                    mkc.setRotateAngle(-mr);
                    _flowdir = dev.get("lloc.dir");
                }
            }
            mkc.setPosition(cur);
        }
        // The new point becomes the start of the next segment.
        flow_latlng = cur;

        if (flow_plpc != null) {
            List<LatLng> pts = new ArrayList<LatLng>();
            pts.add(new LatLng(_plat, _plng));
            pts.add(this.flow_latlng);
            flow_plpc.setPoints(pts);
        }
        getLocalAddress(tid, "" + lat, "" + lng);
        setCamera(cur);
    }

    //=============================电子围栏===================================================================================================================
    public void initGeoFence() {
        clear();

        TreeNode devs = UtilsField.devices();
        String selt = UtilsField.tid();

        if (_layout == null || _amap == null) {
            return;
        }
        LatLng def = null;
        if (devs != null) {
            Iterator<String> iterator = devs.enumerator(-1).iterator();
            TreeNode dev;

            while ((iterator.hasNext())) {
                dev = devs.node(iterator.next());
                TreeNode devl = dev.node("lloc");
                double lat = devl.getDouble("lat");
                double lng = devl.getDouble("lng");
                LatLng cur = UtilsGaode.gdMars(lat, lng);

                final String tid = dev.get("tid");
                String title = dev.get("dev_name");

                TextOptions textOptions = new TextOptions().position(cur).text(title).fontColor(Color.BLACK)
                        .fontSize(26).align(4, 8)
                        .zIndex(1.f).typeface(Typeface.DEFAULT_BOLD);
                Text text = _amap.addText(textOptions);
                if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                    text.setRotate(-devl.getInt("dir"));
                }

                mTexts.put(tid, text);


                MarkerOptions mop = new MarkerOptions();

                mop.position(cur);
                mop.title(title);
                mop.snippet(tid);
                mop.draggable(false);
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ImageLoader.getMapTrack(_widget, dev));
                mop.icon(bitmapDescriptor);

                Marker pickupMarker = _amap.addMarker(mop);

                if (!_widget.get("widget.map.config.car.rotate").equals("0")) {
                    if (!_flowdir.equals(dev.get("lloc.dir"))) {
                        pickupMarker.setRotateAngle(-devl.getInt("dir"));
                        _flowdir = dev.get("lloc.dir");
                    }
                }
                mMarks.put(tid, pickupMarker);

                if (tid.compareTo(selt) == 0 || def == null) {
                    def = cur;
                }

            }
        }

    }

    @Override
    public void onGeoFence(int mode) {
        if (_layout == null || _amap == null) {
            return;
        }

        if (_curMode != 5) {
            return;
        }

        // Drops the previous circle reference before the map is cleared and redrawn.
        if (_circle != null) {
            _circle.remove();
            _circle = null;
        }
        String tid = UtilsField.tid();
        TreeNode dev = UtilsField.curdev();
        double lat;
        double lng;
        if (mode == 2) {
            this.centerLatLng = UtilsGaode.gdMars((double) UtilsApp.gsSwap().getFloat("geo.circle.lat"), (double) UtilsApp.gsSwap().getFloat("geo.circle.lng"));
        } else if (mode == 0 || this.centerLatLng == null) {
            lat = (double) UtilsApp.gsSwap().getFloat("geo.circle.lat");
            lng = (double) UtilsApp.gsSwap().getFloat("geo.circle.lng");
            if (Math.abs(lat) > 1.0 && Math.abs(lng) > 2.0) {
                this.centerLatLng = UtilsGaode.gdMars(lat, lng);
            } else if (dev != null) {
                this.centerLatLng = UtilsGaode.gdMars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
            }
        }

        String init = UtilsApp.gsSwap().get("geo.circle.reset");
        double radius = (double) UtilsApp.gsSwap().getDouble("geo.circle.radius");
        // One-shot reset flag: it is cleared at once and the camera zoom is chosen from the
        // radius.
        if (init.equals("1")) {
            UtilsApp.gsSwap().set("geo.circle.reset", "0");
            // Larger fences get a wider view: a radius of 35000 gives level 8, 15000 gives 9 and
            // 5000 gives 11.
            if (radius > 4.0E4) {
                setCamera(this.centerLatLng, 8.0F);
            } else if (radius > 3.0E4) {
                setCamera(this.centerLatLng, 8.0F);
            } else if (radius > 1.2E4) {
                setCamera(this.centerLatLng, 9.0F);
            } else if (radius > 1.0E5) {
                setCamera(this.centerLatLng, 10.0F);
            } else {
                setCamera(this.centerLatLng, 11.0F);
            }
        }

        updateGeoFenceCross();
        return;
    }

    /**
     * Clears the map, redraws devices through initGeoFence, then draws a cross and a circle
     * centred on the camera target. It also writes the fence centre back to the swap. The cross
     * size comes from screen points projected to map coordinates, so it keeps the same screen size
     * at any zoom.
     */
    void updateGeoFenceCross() {

        if (_layout == null || _amap == null) {
            return;
        }

        if (_curMode != 5) {
            return;
        }

        Point st = new Point();
        Point e = new Point();
        Point nm = new Point();
        Point sm = new Point();
        Point lt = new Point();
        clear();
        initGeoFence();

        MapView mapView = _mapview;
        Projection projection = mapView.getMap().getProjection();

        // Stored back through UtilsGaode.gdGPS, the reverse path to the gdMars calls used when
        // reading. Locale.US keeps a decimal point, so "%.6f" gives text like "31.230416".
        LatLng ll = UtilsGaode.gdGPS(this.centerLatLng.latitude, this.centerLatLng.longitude);
        UtilsApp.gsSwap().set("geo.circle.lat", String.format(Locale.US, "%.6f", ll.latitude));
        UtilsApp.gsSwap().set("geo.circle.lng", String.format(Locale.US, "%.6f", ll.longitude));
        // Screen points: left and right at 5% and 95% of the width on the mid height; north and
        // south at 40% of the width above and below it. With width 1000 and height 2000, north is
        // y 600 and south is y 1400.
        st.x = (int) (ConfigActivity._width * 0.05);
        st.y = (int) (ConfigActivity.appheight() * 0.5);
        e.x = (int) (ConfigActivity._width * 0.95);
        e.y = (int) (ConfigActivity.appheight() * 0.5);
        nm.x = (int) (ConfigActivity._width * 0.5);
        nm.y = (int) (ConfigActivity.appheight() * 0.5 - ConfigActivity._width * 0.4);
        sm.x = (int) (ConfigActivity._width * 0.5);
        sm.y = (int) (ConfigActivity.appheight() * 0.5 + ConfigActivity._width * 0.4);
        lt.x = (int) (ConfigActivity._width * 0.5);
        lt.y = (int) (ConfigActivity.appheight() * 0.45);
        List<LatLng> pts = new ArrayList<LatLng>();
        // Projection turns those pixels into map coordinates at the current zoom.
        LatLng ptst = projection.fromScreenLocation(st);
        LatLng pte = projection.fromScreenLocation(e);
        LatLng ptn = projection.fromScreenLocation(nm);
        LatLng ptsm = projection.fromScreenLocation(sm);
        LatLng pc = _amap.getCameraPosition().target;
        // half of the cross height in degrees, used for both arms
        double clat = (ptsm.latitude - ptn.latitude) / 2;
        double clng = (pte.longitude - ptst.longitude) / 2;

        // One polyline draws both arms: south end, north end, back to centre, then west end and
        // east end.
        ll = new LatLng(pc.latitude - clat, pc.longitude);
        pts.add(ll);
        ll = new LatLng(pc.latitude + clat, pc.longitude);
        pts.add(ll);
        pts.add(pc);
        ll = new LatLng(pc.latitude, pc.longitude - clat);
        pts.add(ll);
        ll = new LatLng(pc.latitude, pc.longitude + clat);
        pts.add(ll);

        // The configured cross width is in dp and is converted to pixels for the polyline.
        int width = DensityUtil.dip2px(_layout.getContext(), _widget.getInt("widget.map.config.geofence.cross.width"));
        _amap.addPolyline(new PolylineOptions().addAll(pts).width(width).color(DensityUtil.getArgb(_widget.get("widget.map.config.geofence.cross.color"))));

        int cwidth = DensityUtil.dip2px(_layout.getContext(), _widget.getInt("widget.map.config.geofence.circle.width"));
        // Radius from the swap, in metres, around the camera target; that target is the same point
        // as centerLatLng after a camera move.
        int radius = UtilsApp.gsSwap().getInt("geo.circle.radius");
        _amap.addCircle(new CircleOptions().center(pc).radius(radius)
                .fillColor(DensityUtil.getArgb(_widget.get("widget.map.config.geofence.circle.fill.color")))
                .strokeColor(DensityUtil.getArgb(_widget.get("widget.map.config.geofence.circle.stroke.color")))
                .strokeWidth(cwidth));
    }
    //=============================公共接口===================================================================================================================

    @Override
    public void onPhone(boolean enable) {
        if (_layout == null || _amap == null) {
            return;
        }

        if (Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001) {
            setCamera(_plat, _plng);
        }

        myLocationStyle.showMyLocation(true);
        myLocationStyle.myLocationType(1);
        _amap.setMyLocationStyle(myLocationStyle);
        _amap.setMyLocationEnabled(true);
        // Marks the phone view as requested; the next valid my-location callback sets it back to
        // false.
        _lphone = true;
    }

    /**
     * Pans to the selected device's marker when one exists in the current mode.
     */
    @Override
    public void onCar() {
        String tid = UtilsField.tid();
        if (_layout == null || _amap == null) {
            return;
        }

        Marker mark = mMarks.get(tid);
        if (mark != null) {
            setCamera(mark.getPosition());
        }
    }

    /**
     * Opens the info window of the selected device's marker and remembers it as _curMark.
     */
    @Override
    public void onTrack(boolean enable) {
        String tid = UtilsField.tid();
        if (_layout == null || _amap == null) {
            return;
        }

        Marker mark = mMarks.get(tid);
        if (mark == null)
            return;

        _curMark = mark;
        mark.showInfoWindow();
    }

    @Override
    public void setSatellite(boolean enable) {
        if (_layout == null || _amap == null) {
            return;
        }

        if (enable) {
            _amap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            _amap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void setTraffic(boolean enable) {
        if (_layout == null || _amap == null) {
            return;
        }

        _amap.setTrafficEnabled(enable);
    }

    @Override
    public void getLocalAddress(String tid, String lat, String lng) {
        MapUtils.getLocalAddress(tid);
    }

    @Override
    public boolean onMarkerClick(Marker maker) {
        if (_curMode == 1 || _curMode == 1) {
            if (maker.getObject() == null) {
                // Hides the previous window only while its marker is still registered in mMarks
                // under its snippet.
                if (this._curMark != null && this.mMarks.get(this._curMark.getSnippet()) != null) {
                    this._curMark.hideInfoWindow();
                }
                this._curMark = maker;
                if (_mapevt != null) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.set("tid", maker.getSnippet());
                    _mapevt.OnMarkClick(treeNode);
                }
                return true;
            } else {
                if (_route != null) {
                    _route.hideInfoWindow();
                }
                _route = maker;
                maker.showInfoWindow();
            }
        }
        if (_mapevt != null) {
            TreeNode treeNode = new TreeNode();
            treeNode.set("tid", maker.getSnippet());
            _mapevt.OnMarkClick(treeNode);
        }
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        if (_curMode == 5) {
            centerLatLng = position.target;
            onGeoFence(1);
        }
    }

    /**
     * Notifies the listener with no data, clears the tracking selection and always ends with
     * clearNav. A NullPointerException inside the try is caught so clearNav still runs.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        try
        {
            if (_mapevt != null) {
                _mapevt.OnMapClick(null);
            }
            if (_curMode == 1 || _curMode == 1) {
                if (this._curMark != null && this.mMarks != null && this.mMarks.get(this._curMark.getSnippet()) != null) {
                    this._curMark.hideInfoWindow();
                    this._curMark = null;
                } else {
                    this._curMark = null;
                }
            }

        }
        catch (NullPointerException ne)
        {

        }
        clearNav();
    }

    /**
     * Turns user mode "1" back to "0" and refreshes view _vid with the received data.
     */
    public void clearNav() {
        TreeNode rt = UtilsField.runtime();
        if (rt.get("user.mode").equals("1")) {
            rt.set("user.mode", "0");

            ViewHelper.updateField(this._vid, UtilsApp.gsTxnRecv());
        }
    }


    /**
     * Runs on the main thread; arg1 of -1 is ignored. For the "google" map type it opens an
     * external geo: view of the current device's last location with a "Location vehicle" label,
     * using FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1)
                return;
            if (UtilsField.getMapType().equals("google")) {
                TreeNode dev = UtilsField.curdev();
                TreeNode devl = dev.node("lloc");

                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + devl.getDouble("lat") + "," + devl.getDouble("lng") + "( Location vehicle)");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ConfigActivity.topActivity().startActivity(mapIntent);
            }
        }
    };

    /**
     * Second confirm handler with the same body as h1, used as the second choice in showConfirm2.
     */
    public static Handler h2 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == -1)
                return;
            if (UtilsField.getMapType().equals("google")) {
                TreeNode dev = UtilsField.curdev();
                TreeNode devl = dev.node("lloc");

                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + devl.getDouble("lat") + "," + devl.getDouble("lng") + "( Location vehicle)");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ConfigActivity.topActivity().startActivity(mapIntent);
            }
        }
    };

    void initNavi() {
    }

    @Override
    public void onNaviClick() {
        if (isOPen(ConfigActivity.topActivity())) {
            if (UtilsField.getMapType().equals("google")) {
                UtilsDialog.showConfirm("lang.alert.nav_call", h1, h3);
            } else {
                TreeNode modeMessage = Lang.node("lang.alert.nav_call");

                UtilsDialog.showConfirm2(modeMessage, "lang.alert.nav_mode", h1, h2, h3, null);
            }
        } else {
            showMissingPermissionDialog();

        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //解析定位结果
                double lat = amapLocation.getLatitude();
                double lng = amapLocation.getLongitude();
                if (Math.abs(lat) > 0.001 && Math.abs(lng) > 0.001){
                    // The first valid fix is detected by the stored position still being near
                    // zero; only then is UtilsField.sendUpdate called, and only when a current
                    // device exists.
                    boolean firstRequest = Math.abs(_plat) < 0.001 && Math.abs(_plng) < 0.001;
                    _plat = lat;
                    _plng = lng;
                    TreeNode dev = UtilsField.curdev();
                    if (dev != null) {
                        // IMap._plat and _plng are static, so this value is shared by every IMap
                        // instance.
                        dev.set("lloc.pcdis", String.format("%.2f", MapUtils.getDistance(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"), IMap._plat, IMap._plng) / 1000));
                        if (firstRequest){
                            UtilsField.sendUpdate(0, null);
                        }
                    }
                }
            } else {
                Log.e("AmapError","location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }
}

package com.mivenex.map;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Overlay;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.Text;
import com.mivenex.Flow;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screens' backend (IMap through GaodeMapImp) on the map stand-in: vehicle markers,
 * their taps, the follow line and the geofence.
 */
@RunWith(RobolectricTestRunner.class)
public class GaodeMapImpTest
{
    MapView view;
    IMap map;
    TreeNode devs;
    final List<String> taps = new ArrayList<>();

    @Before
    public void startApp()
    {
        MainActivity act = Flow.start();
        devs = UtilsApp.getDevices();
        // The device list is emptied, so only the vehicles added here are drawn: two markers and
        // two name texts.
        devs.clear();
        device("a", "T1", "Car one", "39.90105", "116.42079");
        device("b", "T2", "Car two", "31.2304", "121.4737");
        UtilsApp.getCfg().set("tid", "");
        // With "tid" empty, setDefaultTid picks a vehicle. The tests expect T1, the first one
        // added.
        UtilsField.setDefaultTid();
        view = new MapView(act);
        new FrameLayout(act).addView(view);
        // The view is laid out at 480x800 so the projection maps positions to pixels inside it,
        // and a tap at those pixels reaches it.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // "gaode" selects GaodeMapImp. The first argument is an empty config node.
        map = MapUtils.getMapView(new TreeNode(), "gaode", view);
        map.setMapEventListener(new IMap.OnMapEvent()
        {
            public void OnGetAddress(TreeNode address)
            {
            }

            public void OnMapClick(TreeNode marker)
            {
                taps.add("map");
            }

            public void OnMarkClick(TreeNode marker)
            {
                // A marker tap reports the device node, so the list holds the vehicle's tid.
                taps.add(marker.get("tid"));
            }
        });
    }

    @After
    public void stopApp()
    {
        Flow.stop();
    }

    TreeNode device(String key, String tid, String name, String lat, String lng)
    {
        TreeNode dev = devs.node(key);
        dev.set("tid", tid);
        dev.set("dev_name", name);
        // a known device's lloc is its live state, kept by tid
        dev.set("sys_dev", "1");
        dev.set("lloc.lat", lat);
        dev.set("lloc.lng", lng);
        dev.set("lloc.dir", "90");
        return dev;
    }

    /** What the map holds, of one kind, in the order added. */
    @SuppressWarnings("unchecked")
    <T extends Overlay> List<T> on(Class<T> kind) throws Exception
    {
        // This reads AMap's private "overlays" list by reflection, so the field name has to match
        // the map class the tests build against.
        Field f = AMap.class.getDeclaredField("overlays");
        f.setAccessible(true);
        List<T> out = new ArrayList<>();
        for (Overlay o : (List<Overlay>) f.get(view.getMap()))
            if (kind.isInstance(o))
                out.add((T) o);
        return out;
    }

    Marker markerOf(String tid) throws Exception
    {
        // Vehicle markers carry their tid as the snippet.
        for (Marker m : on(Marker.class))
            if (tid.equals(m.getSnippet()))
                return m;
        return null;
    }

    void tap(LatLng at)
    {
        Point p = view.getMap().getProjection().toScreenLocation(at);
        // just above the point the marker stands on
        tap(p.x, p.y - 4);
    }

    void tap(float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at the same point give a click, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void assertAt(LatLng expect, LatLng pos)
    {
        // The expected positions go through the same gdMars, so only rounding separates them.
        assertEquals(expect.latitude, pos.latitude, 1e-9);
        assertEquals(expect.longitude, pos.longitude, 1e-9);
    }

    @Test
    public void trackModeShowsEachVehicleAndTellsItsTaps() throws Exception
    {
        // a mode chosen before the map exists is built when it is created
        map.setMode(1);
        // Before onCreate the chosen mode has drawn nothing.
        assertEquals(0, on(Overlay.class).size());
        map.onCreate(null);

        assertEquals(2, on(Marker.class).size());
        assertEquals(2, on(Text.class).size());
        // Markers stand at the GCJ-02 position from gdMars, not at the raw lloc value.
        LatLng one = UtilsGaode.gdMars(39.90105, 116.42079);
        assertAt(one, markerOf("T1").getPosition());
        assertAt(UtilsGaode.gdMars(31.2304, 121.4737), markerOf("T2").getPosition());
        // the camera goes to the selected vehicle
        assertAt(one, view.getMap().getCameraPosition().target);
        assertEquals(15f, view.getMap().getCameraPosition().zoom, 0);

        tap(one);
        assertEquals("[T1]", taps.toString());
        // The corner (5, 5) is far from both markers, so it counts as a tap on the map.
        tap(5, 5);
        assertEquals("[T1, map]", taps.toString());

        // a refresh moves the markers it has and adds one for a new vehicle
        devs.node("b").set("lloc.lat", "31.3");
        device("c", "T3", "Car three", "30.5", "114.3");
        map.updateLocation();
        // There are three markers, not five: T1 and T2 are moved in place and T3 is added.
        assertEquals(3, on(Marker.class).size());
        assertAt(UtilsGaode.gdMars(31.3, 121.4737), markerOf("T2").getPosition());
        assertAt(UtilsGaode.gdMars(30.5, 114.3), markerOf("T3").getPosition());

        // another mode starts from an empty map
        map.setMode(0);
        assertEquals(0, on(Overlay.class).size());
        assertNull(markerOf("T1"));
    }

    @Test
    public void followModeDrawsTheWayTheVehicleMoves() throws Exception
    {
        map.onCreate(null);
        map.setMode(6);
        // start marker and vehicle marker on the vehicle
        List<Marker> marks = on(Marker.class);
        // In follow mode only the selected vehicle is drawn: a start marker and the vehicle
        // marker, both on lloc.
        assertEquals(2, marks.size());
        LatLng start = UtilsGaode.gdMars(39.90105, 116.42079);
        assertAt(start, marks.get(0).getPosition());
        assertAt(start, marks.get(1).getPosition());

        // no new position, no line
        map.updateFlow();
        // updateFlow with an unchanged lloc adds no segment.
        assertEquals(0, on(Polyline.class).size());
        devs.node("a").set("lloc.lat", "39.91");
        map.updateFlow();
        devs.node("a").set("lloc.lat", "39.92");
        map.updateFlow();
        // Each of the two moves adds one Polyline.
        assertEquals(2, on(Polyline.class).size());
        LatLng now = UtilsGaode.gdMars(39.92, 116.42079);
        assertAt(now, marks.get(1).getPosition());
        // The start marker stays where it began, while the vehicle marker and the camera follow
        // the latest position.
        assertAt(start, marks.get(0).getPosition());
        assertAt(now, view.getMap().getCameraPosition().target);
    }

    @Test
    public void geofenceDrawsCircleAndCrossAndKeepsItsCentre() throws Exception
    {
        map.onCreate(null);
        map.setMode(5);
        assertEquals(2, on(Marker.class).size());
        TreeNode swap = UtilsApp.gsSwap();
        swap.set("geo.circle.lat", "39.900000");
        swap.set("geo.circle.lng", "116.400000");
        swap.set("geo.circle.radius", "15000");
        // A reset of "1" makes the camera fit the fence. onGeoFence then sets it back to "0".
        swap.set("geo.circle.reset", "1");
        map.onGeoFence(0);

        assertEquals(1, on(Circle.class).size());
        // The cross at the centre is a single Polyline beside the Circle.
        assertEquals(1, on(Polyline.class).size());
        // 15 km picks zoom 9 around the fence centre (read as float), and the reset flag is
        // used up
        LatLng c = UtilsGaode.gdMars(39.9f, 116.4f);
        assertAt(c, view.getMap().getCameraPosition().target);
        assertEquals(9f, view.getMap().getCameraPosition().zoom, 0);
        assertEquals("0", swap.get("geo.circle.reset"));
        // the centre is stored back as a device position with six decimals
        assertEquals(39.9, swap.getDouble("geo.circle.lat"), 5e-6);
        assertEquals(116.4, swap.getDouble("geo.circle.lng"), 5e-6);
        // "39.900000" is written back with six decimal places.
        assertEquals(6, swap.get("geo.circle.lat").split("\\.")[1].length());

        // drawing again replaces the fence rather than adding one
        map.onGeoFence(1);
        assertEquals(1, on(Circle.class).size());
        // The redraw keeps the two vehicle markers rather than adding more.
        assertEquals(2, on(Marker.class).size());
        // a small radius zooms closer
        swap.set("geo.circle.radius", "500");
        swap.set("geo.circle.reset", "1");
        map.onGeoFence(1);
        // A 500 m radius gives zoom 11, against zoom 9 for 15000 m.
        assertEquals(11f, view.getMap().getCameraPosition().zoom, 0);
    }

    /** The phone is located only while the follow mode shows: not after it is left, nor after the map ends. */
    @Test
    public void followModeLocatesOnlyWhileShown() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        map.onCreate(null);
        map.setMode(6);
        // Follow mode registers one location listener. Leaving the mode or destroying the map
        // removes it.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        map.setMode(1);
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        map.setMode(6);
        map.onDestroy();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /**
     * A fence drawn again (as a pan does) keeps the vehicle turned its way, and its centre is
     * stored with a decimal point where the phone's language writes a comma.
     */
    @Test
    public void geofenceRedrawKeepsHeadingAndStoresCentreWithPoint() throws Exception
    {
        devs.erase("b");
        // Marker keeps its turn in a private field. A lloc.dir of 90 shows as -90 here.
        Field angle = Marker.class.getDeclaredField("mRotateAngle");
        angle.setAccessible(true);
        Locale locale = Locale.getDefault();
        // German formats write 39,900000. Double.parseDouble would throw on that, so these checks
        // show a decimal point was stored.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            map.onCreate(null);
            map.setMode(5);
            assertEquals(-90f, angle.getFloat(markerOf("T1")), 0);
            TreeNode swap = UtilsApp.gsSwap();
            swap.set("geo.circle.lat", "39.900000");
            swap.set("geo.circle.lng", "116.400000");
            swap.set("geo.circle.radius", "5000");
            map.onGeoFence(0);
            assertEquals(-90f, angle.getFloat(markerOf("T1")), 0);
            assertEquals(39.9, Double.parseDouble(swap.get("geo.circle.lat")), 5e-6);
            assertEquals(116.4, Double.parseDouble(swap.get("geo.circle.lng")), 5e-6);
        }
        finally
        {
            // The default locale is put back so later tests format numbers as before.
            Locale.setDefault(locale);
        }
    }
}

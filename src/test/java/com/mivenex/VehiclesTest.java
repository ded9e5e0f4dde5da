package com.mivenex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Overlay;
import com.amap.api.maps.model.Polyline;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.DeviceListController;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import server.VehicleCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicles and maps from the launcher: signed in as the stand-in's account, each job is reached
 * by taps on Home, the Devices tab or a map screen and shows what the stand-in's cars, which
 * drive a route all the time, report. Map screens open in their own activity, built here as
 * Android would from the intent that the tap started.
 */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends ServerFlow
{
    static final String CAR1 = "860000000000001";
    static final String CAR2 = "860000000000002";
    /** The map marks' colours: an online car and a trip's start (green), a trip's end. */
    static final int GREEN = 0xff1ea03c, PURPLE = 0xff781e96;

    /**
     * The controllers that registered for replies and updates stay in ControllerHelper's static
     * sets after their activity ends; the next test's app starts without them, as a new process
     * would.
     */
    @After
    public void forgetControllers()
    {
        Flow.stop();
        ControllerHelper._notify.clear();
        ControllerHelper.clearUpdate();
    }

    /**
     * V1: the Devices tab adds a car (Add device opens the form at once: with the Bluetooth entry
     * off, no sheet offers a choice), makes a row's car the current one and deletes a car.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deviceListAddSelectDelete() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(in(act._tab, "Devices"));
        // the list's query answered first, so its reply cannot come after the add's
        assertTrue("queried", Flow.waitFor(() -> names(act).equals(Arrays.asList("Demo car 1", "Demo car 2"))));
        View devs = Flow.find(act, "Add device");
        while (!(devs instanceof DeviceListController))
            devs = (View) devs.getParent();
        DeviceListController list = (DeviceListController) devs;
        Flow.click(Flow.find(act, "Add device"));
        Flow.find(act, "Device number").setText("860000000000003");
        Flow.find(act, "Name").setText("Van");
        ViewTypesTest.whole(Flow.find(act, "Device number"), Flow.find(act, "Name"));
        Flow.click(Flow.find(act, "Add"));
        assertTrue("added", Flow.waitFor(() -> Flow.texts(act.topController()).contains("Added to the account")));
        // the list, still listening under the form, has the car from the add's reply; back on it,
        // it queries again if 1 s has passed since its last query: then wait for that query's
        // answer (it fills new rows), so that it cannot come after the delete's
        TreeNode van = UtilsApp.gsTrans().nodeGet("device_list.860000000000003");
        long queried = list.queryTime;
        Flow.backKey(act);
        assertTrue("listed", Flow.waitFor(() -> (list.queryTime == queried
                || UtilsApp.gsTrans().nodeGet("device_list.860000000000003") != van) && Flow.texts(act._main).contains("Van")));
        assertEquals("on the account", "860000000000003", _server.state("860000000000003", "tid"));

        Flow.tapRow(Flow.find(act, "Demo car 2"));
        assertTrue("current car", Flow.waitFor(() -> CAR2.equals(UtilsField.tid())));

        Flow.click(in(row(Flow.find(act, "Van")), "Delete"));
        assertTrue("deleted", Flow.waitFor(() -> !Flow.texts(act._main).contains("Van")));
        assertTrue("off the account", _server.state("860000000000003", "tid").isEmpty());
    }

    /** V1: back on the Devices tab from another tab, the list still takes its replies: a row's Delete removes it. */
    @Test
    public void deviceListAnswersAfterATabChange() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(in(act._tab, "Devices"));
        assertTrue("queried", Flow.waitFor(() -> names(act).equals(Arrays.asList("Demo car 1", "Demo car 2"))));
        Flow.click(in(act._tab, "Home"));
        Flow.click(in(act._tab, "Devices"));
        Flow.click(in(row(Flow.find(act, "Demo car 2")), "Delete"));
        assertTrue("deleted", Flow.waitFor(() -> names(act).equals(Arrays.asList("Demo car 1"))));
    }

    /** The area's harmless mistake: a device number that is too short is refused. */
    @Test
    public void shortDeviceNumberRefused() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(in(act._tab, "Devices"));
        Flow.click(Flow.find(act, "Add device"));
        Flow.find(act, "Device number").setText("123");
        Flow.click(Flow.find(act, "Add"));
        assertTrue("refusal shown", Flow.waitFor(() -> Flow.texts(sheet().getWindow().getDecorView())
                .contains("The device number has 8 to 15 digits")));
        Flow.backKey(act);
        assertTrue("list unchanged", Flow.waitFor(() -> names(act).equals(Arrays.asList("Demo car 1", "Demo car 2"))));
    }

    /** V2: the Devices title opens the picker, which counts the cars by state and picks one. */
    @Test
    public void vehiclePicker() throws Exception
    {
        MainActivity act = signIn();
        assertTrue("statuses", Flow.waitFor(() -> "1".equals(UtilsField.getDevice(CAR1).get("lloc.devst"))
                && "1".equals(UtilsField.getDevice(CAR2).get("lloc.devst"))));
        Flow.click(in(act._tab, "Devices"));
        Flow.click(Flow.find(act, "Devices"));
        assertTrue("counts", Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView())
                .containsAll(Arrays.asList("All(3)", "Online(3)", "Offline(0)", "Idle(0)"))));
        Flow.click(Flow.find(act, "Demo car 2(IMIE:" + CAR2 + ")"));
        assertTrue("picked", Flow.waitFor(() -> CAR2.equals(UtilsField.tid())));
    }

    /** V3: the live map has a marker per car in its state's colour, and each follows its car's status. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveMapMarkersFollowTheCars() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Live map"));
        MapView map = mapView(opened(act));
        assertTrue("a marker per car", Flow.waitFor(() -> marker(map, CAR1) != null && marker(map, CAR2) != null));
        for (String tid : new String[] {CAR1, CAR2})
        {
            assertTrue(tid + " online: green", Flow.waitFor(() -> "1".equals(UtilsField.getDevice(tid).get("lloc.devst"))
                    && middle(marker(map, tid)) == GREEN));
            LatLng at = marker(map, tid).getPosition();
            assertTrue(tid + " moves", Flow.waitFor(() -> !same(at, marker(map, tid).getPosition())));
            assertTrue(tid + " at its status", Flow.waitFor(() -> same(marker(map, tid).getPosition(),
                    new LatLng(UtilsField.getDevice(tid).getDouble("lloc.lat"), UtilsField.getDevice(tid).getDouble("lloc.lng")))));
        }
    }

    /** V4: following the current car draws its line as it moves. */
    @Test
    public void followCarLineGrows() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Follow car"));
        MapView map = mapView(opened(act));
        assertTrue("the line grows", Flow.waitFor(() -> on(map, Polyline.class).size() >= 3));
    }

    /** V5: the current car's trips are listed; a trip picked plays on the map, its start and end marked. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tripHistoryPlays() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Trip history"));
        Activity his = opened(act);
        View root = his.getWindow().getDecorView();
        assertTrue("trips listed", Flow.waitFor(() -> Flow.texts(root).contains("7.2km")));
        String trip = Flow.texts(root).get(Flow.texts(root).indexOf("7.2km") - 1);
        Flow.tapRow(Flow.find(his, trip));
        assertTrue("the trip's day", Flow.waitFor(() -> Flow.texts(root).contains(trip.substring(0, 10))));
        assertTrue("plays", Flow.waitFor(() -> Flow.texts(root).stream().anyMatch(t -> t.endsWith("km") && t.contains("km/h"))));
        String at = Flow.texts(root).stream().filter(t -> t.contains("km/h")).findFirst().get();
        assertTrue("moves on", Flow.waitFor(() -> !Flow.texts(root).contains(at)));
        assertEquals("trip line", 1, on(mapView(his), Polyline.class).size());
        assertTrue("start and end marks", on(mapView(his), Marker.class).stream().map(VehiclesTest::middle)
                .collect(Collectors.toList()).containsAll(Arrays.asList(GREEN, PURPLE)));
    }

    /**
     * V6: geofences of the current car are added, edited (the editor shows the fence's name, a
     * new radius is saved) and deleted on the stand-in.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void geofencesAddEditDelete() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Geofences"));
        Activity geo = opened(act);
        View root = geo.getWindow().getDecorView();
        Flow.click(find(root, TitleBarView.class)._btnRight);
        Flow.find(geo, "Geofence name").setText("Home zone");
        ViewTypesTest.whole(Flow.find(geo, "Geofence name"));
        Flow.click(Flow.find(geo, "Save"));
        assertTrue("added", Flow.waitFor(() -> Flow.texts(root).contains("Name:Home zone")));
        assertTrue(Flow.texts(root).contains("Radius:5.0km"));

        Flow.tapRow(Flow.find(geo, "Name:Home zone"));
        assertEquals("the fence's name", "Home zone", Flow.find(geo, "Geofence name").getText().toString());
        find(root, SeekBar.class).setProgress(20);
        Flow.click(Flow.find(geo, "Save"));
        assertTrue("saved", Flow.waitFor(() -> Flow.texts(root).containsAll(Arrays.asList("Name:Home zone", "Radius:2.0km"))));

        Flow.click(Flow.find(geo, "Delete"));
        assertTrue("deleted", Flow.waitFor(() -> !Flow.texts(root).contains("Name:Home zone")));
    }

    /** A geofence list with no row widget still lists its rows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void geofenceListWithNoRowWidget() throws Exception
    {
        MainActivity act = signIn();
        Flow.widget("widget.map.geofence_set").set("cell_widget", "");
        Flow.click(Flow.find(act, "Geofences"));
        Activity geo = opened(act);
        View root = geo.getWindow().getDecorView();
        Flow.click(find(root, TitleBarView.class)._btnRight);
        Flow.find(geo, "Geofence name").setText("Home zone");
        Flow.click(Flow.find(geo, "Save"));
        ListView fences = find(root, ListView.class);
        assertTrue(Flow.waitFor(() -> Flow.rowsShown(fences)));
    }

    /** V7: the car screen's Address asks for the address of the car's position. */
    @Test
    public void carAddress() throws Exception
    {
        MainActivity act = openCar();
        Flow.click(Flow.find(act, "Address"));
        assertTrue("address", Flow.waitFor(() -> Flow.texts(act.topController()).stream().anyMatch(t -> t.matches("Address:Near .*, Berlin"))));
    }

    /** V8: the map's Navigate starts the route to the car in the map app picked. */
    @Test
    public void navigateToCar() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Live map"));
        Activity map = opened(act);
        assertTrue("position", Flow.waitFor(() -> !UtilsField.curdev().get("lloc.lat").isEmpty()));
        Flow.click(Flow.find(map, "Navigate"));
        Flow.click(in(sheet(), "Gaode Map"));
        Intent nav = shadowOf(act).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertEquals("route", nav.getData().getHost());
        assertEquals(UtilsField.curdev().get("lloc.lat").substring(0, 6), nav.getData().getQueryParameter("dlat").substring(0, 6));
    }

    /**
     * V9: the car screen shows the status as it is pushed, its map the car's marker there, and
     * Refresh queries it.
     */
    @Test
    public void statusPushesAndQuery() throws Exception
    {
        MainActivity act = openCar();
        String at = Flow.texts(act.topController()).stream().filter(t -> t.startsWith("Longitude:")).findFirst().get();
        assertTrue("follows the pushes", Flow.waitFor(() -> !Flow.texts(act.topController()).contains(at)));
        MapView map = find(act.topController(), MapView.class);
        assertTrue("the map's marker moves with the car", map.isShown() && Flow.waitFor(() -> marker(map, CAR1) != null
                && same(marker(map, CAR1).getPosition(), new LatLng(UtilsField.curdev().getDouble("lloc.lat"),
                UtilsField.curdev().getDouble("lloc.lng")))
                && !Flow.texts(act.topController()).contains(at)));
        Flow.click(Flow.find(act, "Refresh"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("Online", "Speed:45km/h"))));
    }

    /**
     * V10: the phone's position (the map's my-location, from the location service) is stored,
     * uploaded (311101) and dropped once the stand-in has answered with its key.
     */
    @Test
    public void phoneTrackUpload() throws Exception
    {
        MainActivity act = signIn();
        phoneAt(act, 52.5200, 13.4050);
        Flow.click(Flow.find(act, "Follow car"));
        Activity follow = opened(act);
        Flow.click(Flow.find(follow, "My position"));
        assertTrue("distance to the phone", Flow.waitFor(() -> Flow.texts(follow.getWindow().getDecorView())
                .stream().anyMatch(t -> t.matches("Distance.*:[0-3]\\.[0-9]+"))));
        assertTrue("uploaded", Flow.waitFor(() -> !VehicleCodes.track(_server).isEmpty()));
        assertEquals("52.52", VehicleCodes.track(_server).get(0).get("lat"));
        assertTrue("stored copy dropped", Flow.waitFor(() -> gpslog() == 0));
        follow.finish();
        Flow.click(Flow.find(act, "Upload track"));
        assertEquals(1, VehicleCodes.track(_server).size());
    }

    /** V11: modules of the current car: one is added and deleted; the module types are listed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void modules() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Modules"));
        Flow.click(find(act.topController(), ImageButton.class));
        Flow.click(in(sheet(), "Key module"));
        Flow.find(act, "Serial number").setText("K-1001");
        ViewTypesTest.whole(Flow.find(act, "Serial number"));
        Flow.click(Flow.find(act, "Key module"));
        assertTrue("added", Flow.waitFor(() -> Flow.texts(act.topController()).contains("Added:Key module")));
        Flow.backKey(act);
        assertTrue("listed", Flow.waitFor(() -> Flow.texts(act.topController()).contains("K-1001")));

        Flow.click(in(act.topController(), "Delete"));
        assertTrue("deleted", Flow.waitFor(() -> !Flow.texts(act.topController()).contains("K-1001")));

        Flow.click(Flow.find(act, "Module types"));
        assertTrue("types", Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(
                Arrays.asList("Key module", "OBD module", "Platform service"))));
    }

    /** V12: the model picked for a car shows on its screen only and is kept with it. */
    @Test
    public void carModelPicker() throws Exception
    {
        MainActivity act = openCar();
        pickModel(act, "BMW 320i (2020)");
        openCar(act, "Demo car 2");
        assertFalse("car 1's model", Flow.texts(act.topController()).contains("Model:BMW 320i (2020)"));
        pickModel(act, "VW Golf (2021)");
        openCar(act, "Demo car 1");
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).contains("Model:BMW 320i (2020)")));
        assertEquals("kept on the stand-in", "VW Golf (2021)", _server.device(CAR2, "carmodel"));
    }

    static void pickModel(MainActivity act, String model) throws InterruptedException
    {
        Flow.click(Flow.find(act, "Model"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).contains(model)));
        Flow.tapRow(Flow.find(act, model));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).contains("Model:" + model)));
    }

    /** Leaves the car screen, picks the car on the Devices tab and opens its screen again. */
    static void openCar(MainActivity act, String name) throws InterruptedException
    {
        Flow.backKey(act);
        Flow.click(in(act._tab, "Devices"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act._main).contains(name)));
        Flow.tapRow(Flow.find(act, name));
        Flow.click(in(act._tab, "Home"));
        Flow.click(Flow.find(act, "My car"));
        assertTrue(name, Flow.waitFor(() -> Flow.texts(act.topController()).contains(name)));
    }

    /**
     * V14: Car is here puts the current car at the phone's position, which the stand-in keeps;
     * parked there, it shows speed 0 and the address of its new place.
     */
    @Test
    public void phonePositionToCar() throws Exception
    {
        MainActivity act = openCar();
        phoneAt(act, 52.5096, 13.3760);
        Flow.click(Flow.find(act, "Car is here"));
        assertTrue("kept on the stand-in", Flow.waitFor(() -> "52.509600".equals(_server.state(CAR1, "lat"))));
        MapView map = find(act.topController(), MapView.class);
        assertTrue("status and map", Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList(
                "Longitude:13.376000", "Speed:0km/h", "Address:Near Potsdamer Platz, Berlin"))
                && same(marker(map, CAR1).getPosition(), new LatLng(52.5096, 13.376))));
    }

    /** V13: the track list opens the map of the car picked; the address list shows addresses. */
    @Test
    public void trackListAndAddressList() throws Exception
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "Track list"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).contains("Demo car 2")));
        Flow.tapRow(Flow.find(act, "Demo car 2"));
        Activity map = opened(act);
        assertTrue("map of car 2", Flow.texts(map.getWindow().getDecorView()).contains("Demo car 2"));
        close();
        Flow.backKey(act);
        assertTrue(Flow.waitFor(() -> act.topController() == null));

        Flow.click(Flow.find(act, "Address list"));
        assertTrue("addresses", Flow.waitFor(() -> Flow.texts(act.topController()).stream()
                .filter(t -> t.matches("Near .*, Berlin")).count() == 3));
    }

    /**
     * Starts, signs in and shows the Home tab (the app keeps the tab that an earlier test left
     * selected in a static).
     */
    static MainActivity signIn() throws InterruptedException
    {
        MainActivity act = Flow.signIn();
        Flow.click(in(act._tab, "Home"));
        return act;
    }

    /** Signs in and opens the car screen once the current car's position has come. */
    static MainActivity openCar() throws InterruptedException
    {
        MainActivity act = signIn();
        Flow.click(Flow.find(act, "My car"));
        assertTrue("position", Flow.waitFor(() -> Flow.texts(act.topController()).stream().anyMatch(t -> t.startsWith("Latitude:52."))));
        return act;
    }

    /** The phone reports lat, lng through its GPS provider; the user has allowed location. */
    static void phoneAt(Activity act, double lat, double lng)
    {
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(lat);
        phone.setLongitude(lng);
        phone.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(phone);
    }

    static int gpslog()
    {
        try (Cursor c = DbUtil.getDatabase().query("gpslog", new String[] {"skey"}, null, null, null, null, null, null))
        {
            return c.getCount();
        }
    }

    /** The activity that act started last, built as Android would. */
    static Activity opened(Activity act)
    {
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        _push = Robolectric.buildActivity(PushActivity.class, intent).setup();
        return _push.get();
    }

    static org.robolectric.android.controller.ActivityController<PushActivity> _push;

    /** Leaves the opened screen as the back key does: it ends and the main screen resumes. */
    static void close()
    {
        _push.get().finish();
        _push.pause().stop().destroy();
        Flow.app.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog (a sheet of choices or a tip). */
    static Dialog sheet()
    {
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dlg);
        return dlg;
    }

    static TextView in(Dialog dlg, String text)
    {
        return in(dlg.getWindow().getDecorView(), text);
    }

    /** The shown text view under root whose text is text. */
    static TextView in(View root, String text)
    {
        for (TextView tv : Flow.shown(root))
            if (text.equals(tv.getText().toString()))
                return tv;
        throw new AssertionError("no view shows \"" + text + "\" in " + Flow.texts(root));
    }

    /** The list row that shows v. */
    static View row(View v)
    {
        while (!(v.getParent() instanceof ListView))
            v = (View) v.getParent();
        return v;
    }

    /** The names in the Devices tab's list. */
    static List<String> names(MainActivity act)
    {
        List<String> out = new ArrayList<>();
        for (String t : Flow.texts(act._main))
            if (t.startsWith("Demo car") || t.equals("Van"))
                out.add(t);
        return out;
    }

    static MapView mapView(Activity act)
    {
        MapView v = find(act.getWindow().getDecorView(), MapView.class);
        assertNotNull("a map", v);
        return v;
    }

    static <T extends View> T find(View v, Class<T> kind)
    {
        if (kind.isInstance(v))
            return kind.cast(v);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T t = find(((ViewGroup) v).getChildAt(i), kind);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** What the map holds, of one kind. */
    @SuppressWarnings("unchecked")
    static <T extends Overlay> List<T> on(MapView view, Class<T> kind)
    {
        try
        {
            List<T> out = new ArrayList<>();
            for (Overlay o : new ArrayList<>((List<Overlay>) field(AMap.class, "overlays").get(view.getMap())))
                if (kind.isInstance(o))
                    out.add((T) o);
            return out;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Marker marker(MapView view, String tid)
    {
        for (Marker m : on(view, Marker.class))
            if (tid.equals(m.getSnippet()))
                return m;
        return null;
    }

    /** The colour in the middle of a marker's image. */
    static int middle(Marker m)
    {
        try
        {
            Object icon = field(MarkerOptions.class, "icon").get(field(Marker.class, "mOptions").get(m));
            Bitmap b = (Bitmap) field(BitmapDescriptor.class, "bitmap").get(icon);
            return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> kind, String name) throws NoSuchFieldException
    {
        Field f = kind.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static boolean same(LatLng a, LatLng b)
    {
        return Math.abs(a.latitude - b.latitude) < 1e-7 && Math.abs(a.longitude - b.longitude) < 1e-7;
    }
}

package com.mivenex.map;

import android.view.View;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;

/**
 * Registry of map backends by type name, and the coordinate helpers the map screens share:
 * WGS-84 to the Chinese "Mars" offset (GCJ-02) and on to Baidu's offset, the China bounding test
 * and the distance between two points.
 */
public class MapUtils
{
    /**
     * A latitude/longitude pair in degrees.
     */
    public static class LatLng
    {
        public double latitude;
        public double longitude;

        public LatLng(double latitude, double longitude)
        {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Builds a new backend of one map type.
     */
    public interface mapCreator
    {
        IMap newObject();
    }

    /**
     * Sorted by name; registration order matters only for _type.
     */
    private static Map<String, mapCreator> _maps = new TreeMap<String, mapCreator>();
    /** The first registered type; used when a screen asks for a type that is not registered. */
    private static String _type = "";

    static final double PI = 3.14159265358979324;
    /**
     * π·3000/180 ≈ 52.36.
     */
    static final double X_PI = PI * 3000.0 / 180.0;
    /** Semi-major axis and eccentricity squared of the Krasovsky 1940 ellipsoid. */
    static final double A = 6378245.0;
    static final double EE = 0.00669342162296594323;
    /**
     * The WGS-84 semi-major axis, used as the sphere radius. One degree of latitude comes to
     * 6378137·π/180 ≈ 111,319 m.
     */
    static final double EARTH_RADIUS = 6378137.0;

    public static void regMap(String type, mapCreator creator)
    {
        // Only the first registration sets the default; later ones never change it.
        if (_maps.isEmpty())
        {
            _type = type;
        }
        _maps.put(type, creator);
    }

    /**
     * The map type in use.
     */
    public static String maptype()
    {
        return _type;
    }

    /**
     * Creates a backend of the given type (the default type when it is empty or unknown) and
     * binds it to the widget config and the map view.
     */
    public static IMap getMapView(TreeNode widget, String type, View mapView)
    {
        mapCreator creator = _maps.get(type);
        if (creator == null)
        {
            // At least one type must be registered before a map is created, or creator is still
            // null here.
            creator = _maps.get(_type);
        }
        IMap map = creator.newObject();
        map.init(widget, mapView);
        return map;
    }

    /**
     * Asks the platform for the address of a device's position (203201); the answer is stored in
     * the device's lloc.addr by ControllerHelper.onNotify.
     */
    public static void getLocalAddress(String tid)
    {
        TreeNode dev = UtilsField.getDevice(tid);
        if (dev == null)
        {
            // An unknown tid sends no request.
            return;
        }
        TreeNode geo = UtilsApp.gsSwap();
        geo.set("geo.lat", dev.get("lloc.lat"));
        geo.set("geo.lng", dev.get("lloc.lng"));
        geo.set("geo.tid", tid);
        // Sent only after all three geo values are set in the shared swap node.
        SendAction.queryAddr();
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2)
    {
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double dlat = rlat1 - rlat2;
        double dlng = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine formula on a sphere. Latitude and longitude are both in degrees.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dlat / 2), 2)
                + Math.cos(rlat1) * Math.cos(rlat2) * Math.pow(Math.sin(dlng / 2), 2)));
        return s * EARTH_RADIUS;
    }

    public static boolean outOfChina(double lat, double lng)
    {
        // A rectangle, not the border: points inside it but outside China are still shifted.
        if (lng < 72.004 || lng > 137.8347)
        {
            return true;
        }
        return lat < 0.8293 || lat > 55.8271;
    }

    /**
     * Latitude offset for x = lng - 105, y = lat - 35.
     */
    public static double transformLat(double x, double y)
    {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Longitude offset for x = lng - 105, y = lat - 35.
     */
    public static double transformLon(double x, double y)
    {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * WGS-84 to GCJ-02 as {lat, lng}; points outside China are returned unchanged.
     */
    public static double[] transform2Mars(double lat, double lng)
    {
        if (outOfChina(lat, lng))
        {
            return new double[]{lat, lng};
        }
        // Offsets come out in metres, relative to the point lng 105, lat 35.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLon = transformLon(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Metres to degrees of latitude via the meridian radius a(1−e²)/(1−e²sin²φ)^1.5.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        // Metres to degrees of longitude via the parallel's radius a/√(1−e²sin²φ)·cos φ.
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{lat + dLat, lng + dLon};
    }

    /**
     * WGS-84 to Baidu's BD-09 as {lat, lng}.
     */
    public static double[] bdMars(double lat, double lng)
    {
        double[] gcj = transform2Mars(lat, lng);
        // x is longitude and y latitude; the result is returned in {lat, lng} order again.
        double x = gcj[1];
        double y = gcj[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        // BD-09 adds a fixed 0.006° to latitude and 0.0065° to longitude on top of the rotation.
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    /**
     * WGS-84 to GCJ-02, the coordinates AMap uses.
     */
    public static LatLng gdMars(double lat, double lng)
    {
        // Same result as UtilsGaode.gdMars, but in this class's LatLng.
        double[] gcj = transform2Mars(lat, lng);
        return new LatLng(gcj[0], gcj[1]);
    }
}

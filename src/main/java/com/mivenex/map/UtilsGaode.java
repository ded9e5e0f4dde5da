package com.mivenex.map;

import com.amap.api.maps.model.LatLng;

/**
 * Coordinate conversion between device positions (WGS-84) and the AMap map (GCJ-02).
 */
public class UtilsGaode
{
    /**
     * Device position to map position.
     */
    public static LatLng gdMars(double lat, double lng)
    {
        double[] gcj = MapUtils.transform2Mars(lat, lng);
        return new LatLng(gcj[0], gcj[1]);
    }

    /**
     * Map position back to device position: the offset at the map position is taken off again.
     */
    public static LatLng gdGPS(double lat, double lng)
    {
        // lat·2 − gcj = lat − (gcj − lat): one step, taking the offset at the map point as the
        // offset at the device point. Outside China the input comes back unchanged.
        double[] gcj = MapUtils.transform2Mars(lat, lng);
        return new LatLng(lat * 2 - gcj[0], lng * 2 - gcj[1]);
    }
}

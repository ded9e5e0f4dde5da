// Stand-in for the AMap 3D map SDK (com.amap.api.maps), written for this project.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public class CameraUpdateFactory
{
    public static CameraUpdate changeLatLng(LatLng target)
    {
        return new CameraUpdate(target, Float.NaN);
    }

    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom)
    {
        return new CameraUpdate(target, zoom);
    }
}

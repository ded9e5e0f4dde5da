// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

/**
 * A position in degrees.
 */
public class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

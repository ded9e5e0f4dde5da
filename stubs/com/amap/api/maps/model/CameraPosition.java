// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

/**
 * Where the map looks: the centre and the zoom level.
 */
public class CameraPosition
{
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom)
    {
        this.target = target;
        this.zoom = zoom;
    }
}

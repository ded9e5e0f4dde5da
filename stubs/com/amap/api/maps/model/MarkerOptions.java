// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

/**
 * Settings of a new marker; the anchor defaults to the middle of the image's bottom edge.
 */
public class MarkerOptions
{
    float anchorU = 0.5f;
    float anchorV = 1f;
    LatLng position;
    BitmapDescriptor icon;
    boolean draggable;
    String title;
    String snippet;

    public MarkerOptions anchor(float u, float v)
    {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    /**
     * Only stored: unlike in AMap, no marker here can be dragged.
     */
    public MarkerOptions draggable(boolean draggable)
    {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title)
    {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        this.snippet = snippet;
        return this;
    }
}

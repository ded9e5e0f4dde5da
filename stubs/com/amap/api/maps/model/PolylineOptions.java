// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a new line: its points, width (px) and colour.
 */
public class PolylineOptions
{
    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xFF000000;

    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng p : points)
        {
            this.points.add(p);
        }
        return this;
    }
}

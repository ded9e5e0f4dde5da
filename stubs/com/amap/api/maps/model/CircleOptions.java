// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

/**
 * Settings of a new circle: centre, radius (metres), fill and stroke colour, stroke width (px).
 */
public class CircleOptions
{
    LatLng center;
    double radius;
    int fillColor;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10;

    public CircleOptions center(LatLng center)
    {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius)
    {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color)
    {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color)
    {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width)
    {
        strokeWidth = width;
        return this;
    }
}

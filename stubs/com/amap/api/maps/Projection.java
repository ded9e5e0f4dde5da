// Stand-in for the AMap 3D map SDK (com.amap.api.maps), written for this project.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Converts between positions and screen points of the map view (Web Mercator, 256 dp tiles, the
 * camera target in the middle of the view).
 */
public class Projection
{
    private final double mWorld;
    private final double mCx;
    private final double mCy;
    private final int mWidth;
    private final int mHeight;

    /**
     * Unlike AMap, whose projection follows map rotation and tilt, this one uses only the camera
     * target and zoom.
     */
    Projection(CameraPosition camera, int width, int height, float density)
    {
        mWorld = 256 * density * Math.pow(2, camera.zoom);
        mCx = x(camera.target.longitude);
        mCy = y(camera.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    private double x(double longitude)
    {
        return (longitude + 180) / 360 * mWorld;
    }

    private double y(double latitude)
    {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mWorld;
    }

    public LatLng fromScreenLocation(Point point)
    {
        double wx = mCx + point.x - mWidth / 2.0;
        double wy = mCy + point.y - mHeight / 2.0;
        double longitude = wx / mWorld * 360 - 180;
        double n = Math.PI - 2 * Math.PI * wy / mWorld;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng latLng)
    {
        return new Point((int) Math.round(x(latLng.longitude) - mCx + mWidth / 2.0),
                (int) Math.round(y(latLng.latitude) - mCy + mHeight / 2.0));
    }
}

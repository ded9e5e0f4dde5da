// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker.
 */
public class BitmapDescriptor
{
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}

// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images.
 */
public class BitmapDescriptorFactory
{
    public static BitmapDescriptor fromBitmap(Bitmap bitmap)
    {
        return new BitmapDescriptor(bitmap);
    }
}

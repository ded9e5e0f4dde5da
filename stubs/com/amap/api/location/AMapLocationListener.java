// Stand-in for the AMap location SDK (com.amap.api.location), written for this project.
package com.amap.api.location;

/**
 * Told each fix of a location client.
 */
public interface AMapLocationListener
{
    void onLocationChanged(AMapLocation location);
}

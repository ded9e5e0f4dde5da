// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

/**
 * How the own position is shown: update interval, kind of display and whether it is shown.
 */
public class MyLocationStyle
{
    private long mInterval;
    private int mType;
    private boolean mShow;

    public MyLocationStyle interval(long interval)
    {
        mInterval = interval;
        return this;
    }

    public long getInterval()
    {
        return mInterval;
    }

    public MyLocationStyle myLocationType(int type)
    {
        mType = type;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show)
    {
        mShow = show;
        return this;
    }
}

// Stand-in for the AMap location SDK (com.amap.api.location), written for this project.
package com.amap.api.location;

/**
 * How a location client locates: its mode, the time between fixes in ms, one fix only, and
 * whether a fix carries its address.
 */
public class AMapLocationClientOption
{
    public enum AMapLocationMode
    {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode mMode = AMapLocationMode.Hight_Accuracy;
    private long mInterval = 2000;
    private boolean mOnceLocation;
    private boolean mNeedAddress = true;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode)
    {
        mMode = mode;
        return this;
    }

    public AMapLocationMode getLocationMode()
    {
        return mMode;
    }

    public AMapLocationClientOption setInterval(long interval)
    {
        mInterval = interval;
        return this;
    }

    public long getInterval()
    {
        return mInterval;
    }

    public AMapLocationClientOption setOnceLocation(boolean once)
    {
        mOnceLocation = once;
        return this;
    }

    public boolean isOnceLocation()
    {
        return mOnceLocation;
    }

    public AMapLocationClientOption setNeedAddress(boolean need)
    {
        mNeedAddress = need;
        return this;
    }

    public boolean isNeedAddress()
    {
        return mNeedAddress;
    }
}

// Stand-in for the AMap location SDK (com.amap.api.location), written for this project: the
// served SDK locates through its own servers with a key, which it cannot reach here.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * While started, hands the phone's fixes from the system's location service to the listener: the
 * last known fix at once, then each new one; with onceLocation only the first. The option's mode
 * picks the providers (Device_Sensors GPS, Battery_Saving network, Hight_Accuracy both). With
 * needAddress the fix carries the first address line that the system's geocoder gives for it, ""
 * without one. Without location permission no fix comes.
 */
public class AMapLocationClient
{
    private final Context mContext;
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private boolean mStarted;

    public AMapLocationClient(Context context)
    {
        mContext = context;
    }

    public void setLocationListener(AMapLocationListener listener)
    {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option)
    {
        mOption = option;
    }

    public void startLocation()
    {
        stopLocation();
        mStarted = true;
        AMapLocationClientOption.AMapLocationMode mode = mOption.getLocationMode();
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            {
                boolean gps = provider.equals(LocationManager.GPS_PROVIDER);
                if ((gps && mode == AMapLocationClientOption.AMapLocationMode.Battery_Saving)
                        || (!gps && mode == AMapLocationClientOption.AMapLocationMode.Device_Sensors)
                        || !lm.isProviderEnabled(provider))
                    continue;
                Location last = lm.getLastKnownLocation(provider);
                if (last != null)
                    mPhone.onLocationChanged(last);
                if (!mStarted)
                    return;
                lm.requestLocationUpdates(provider, mOption.getInterval(), 0, mPhone, Looper.getMainLooper());
            }
        }
        catch (SecurityException e)
        {
            // no location permission: no fixes
        }
    }

    public void stopLocation()
    {
        mStarted = false;
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mPhone);
    }

    public void onDestroy()
    {
        stopLocation();
        mListener = null;
    }

    /** Hands a fix to the listener while started; a once-only client stops at the first. */
    private final LocationListener mPhone = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (!mStarted || mListener == null)
                return;
            if (mOption.isOnceLocation())
                stopLocation();
            // Coordinates stay as the system gives them (WGS-84); the AMap SDK reports GCJ-02 in
            // mainland China.
            AMapLocation fix = new AMapLocation(location);
            if (mOption.isNeedAddress())
                fix.setAddress(address(location));
            mListener.onLocationChanged(fix);
        }
    };

    private String address(Location location)
    {
        try
        {
            List<Address> found = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0)
                return found.get(0).getAddressLine(0);
        }
        catch (Exception e)
        {
            // no geocoder: no address
        }
        return "";
    }
}

// Stand-in for the AMap location SDK (com.amap.api.location), written for this project.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix of the phone with its address; error code 0 means located.
 */
public class AMapLocation extends Location
{
    private String mAddress = "";

    public AMapLocation(Location location)
    {
        super(location);
    }

    /**
     * Always 0 in this stub; AMap reports failures with nonzero codes.
     */
    public int getErrorCode()
    {
        return 0;
    }

    public String getErrorInfo()
    {
        return "success";
    }

    public String getAddress()
    {
        return mAddress;
    }

    public void setAddress(String address)
    {
        mAddress = address;
    }
}

// Stand-in for the AMap 3D map SDK (com.amap.api.maps), written for this project.
package com.amap.api.maps;

import android.content.Context;

/**
 * Map set-up. The privacy notice state is recorded; the stand-in map needs nothing else.
 */
public class MapsInitializer
{
    private static boolean sPrivacyShown;
    private static boolean sPrivacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow)
    {
        sPrivacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree)
    {
        sPrivacyAgreed = isAgree;
    }
}

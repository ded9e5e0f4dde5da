package com.mivenex.Utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Screen metrics: status bar, navigation bar and real screen height, and whether the app draws
 * under the status bar.
 */
public class ScreenUtil
{
    /**
     * True when StatusBarUtils.transparencyBar makes the window draw under the status bar, which
     * it does from API 19 on; callers then add the status bar height (_sttop) themselves.
     */
    public static boolean showFullScreen()
    {
        // Must match the KITKAT branch of StatusBarUtils.transparencyBar, or the status bar height
        // is added twice or not at all.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static int getStatusBarHeight(Activity act)
    {
        // A framework dimen looked up by name. A system without it gives 0.
        int id = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0)
            return act.getResources().getDimensionPixelSize(id);
        return 0;
    }

    /**
     * The height of the navigation bar that is shown now: the real screen height minus the height
     * the window may use, so a hidden or absent bar gives 0.
     */
    public static int getNavHeight(Activity act)
    {
        DisplayMetrics usable = new DisplayMetrics();
        // getMetrics leaves out a shown navigation bar. For example, a real height of 2340 and a
        // usable height of 2210 give 130.
        act.getWindowManager().getDefaultDisplay().getMetrics(usable);
        int nav = getScreenRealHeight(act) - usable.heightPixels;
        // Negative differences are clamped to 0.
        return nav > 0 ? nav : 0;
    }

    /**
     * The full physical height in pixels, system bars included.
     */
    public static int getScreenRealHeight(Activity act)
    {
        DisplayMetrics real = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        return real.heightPixels;
    }

    /**
     * The name of the Settings key in which this maker's system stores whether the navigation bar
     * is hidden (gesture navigation); callers read it with Settings.Global/System.getInt.
     */
    public static String getDeviceInfo()
    {
        String brand = Build.MANUFACTURER.toLowerCase();
        if (brand.contains("xiaomi"))
            return "force_fsg_nav_bar";
        if (brand.contains("vivo") || brand.contains("oppo"))
            return "navigation_gesture_on";
        // Makers not listed above all get this key.
        return "navigationbar_is_min";
    }
}

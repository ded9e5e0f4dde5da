package com.mivenex.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Opens the system screens where the user lets BLE keep running in the background: battery
 * saver, battery optimisation whitelist, the app's own settings and the maker's auto-start list.
 * Each falls back to the app's settings page when the screen does not exist on the phone.
 */
public class PowerSaver
{
    /**
     * Auto-start managers of common makers, by manufacturer name.
     */
    private static final String[][] AUTOSTART = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"samsung", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    /**
     * The battery saver settings (API 22 on).
     */
    public static void powerSaverIntent(Activity act)
    {
        // LOLLIPOP_MR1 is API 22. Older systems get the app's settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            start(act, new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
        else
            StartPowerSaverIntent(act);
    }

    /**
     * Asks the system to exempt the app from battery optimisation (Doze), unless it already is
     * (API 23 on; earlier systems have no Doze).
     */
    public static void requestChangeBatteryOptimizations()
    {
        // isIgnoringBatteryOptimizations and the request action exist only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        Context ctx = MyApplication.getInstance();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the request is still sent.
        if (pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()))
            return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
        // ctx is the application context, not an Activity, and starting an activity from it needs
        // NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(ctx, intent);
    }

    /**
     * The app's own settings page, where its permissions and battery use are set.
     */
    public static void StartPowerSaverIntent(Activity act)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + act.getPackageName()));
        // Unlike start(), a missing page here is only logged, with nothing shown to the user.
        try
        {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The maker's auto-start list, or the app's settings page on other phones.
     */
    public static void jumpStartInterface(Activity act)
    {
        // Lower-cased and matched by contains, so "Xiaomi" or "HUAWEI" match. The first entry that
        // matches wins.
        String maker = Build.MANUFACTURER.toLowerCase();
        for (String[] entry : AUTOSTART)
        {
            if (maker.contains(entry[0]))
            {
                Intent intent = new Intent();
                // An explicit component of another app. It may be absent or not exported, which
                // start() handles.
                intent.setComponent(new ComponentName(entry[1], entry[2]));
                start(act, intent);
                return;
            }
        }
        StartPowerSaverIntent(act);
    }

    /**
     * ActivityNotFoundException means the screen does not exist. SecurityException means the
     * activity is not open to other apps. Both fall back to the app's settings page.
     */
    private static void start(Context ctx, Intent intent)
    {
        try
        {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e)
        {
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            // ctx may be the application context, which needs NEW_TASK.
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                ctx.startActivity(details);
            } catch (ActivityNotFoundException e2)
            {
                e2.printStackTrace();
            }
        }
    }
}

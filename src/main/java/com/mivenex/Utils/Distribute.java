/*
 * Static helpers that describe the running app and device: distribution name, server URLs, app
 * label and version, UI language, and manufacturer checks. Distribution and language lookups go
 * through the MyApplication singleton and the app config. Distribution falls back to manifest
 * metadata, and language falls back to a resource string and the system locale.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import com.mivenex.Data.DataHelper;
import com.mivenex.core.R;

import java.util.Locale;

public class Distribute {

    /**
     * Falls back to the manifest meta-data "app_distribute" when the application reports an empty
     * distribution; distribute() below has no fallback.
     */
    public static String getDistribute() {
        String distribute = MyApplication.getInstance().distribute();
        if (!distribute.isEmpty()) return distribute;

        // default metadata
        return Utils.getMetaValue(MyApplication.getInstance(),"app_distribute");
    }

    public static String distribute() {
        return MyApplication.getInstance().distribute();
    }

    /**
     * Both URLs use plain http on Server.getDomain(); the image URL appends "/app".
     */
    public static String getImageUrl() {
        return "http://"+Server.getDomain()+"/app";
    }

    public static String getUrl() {
        return "http://" + Server.getDomain();
    }

    public static String getAppName() {
        return getAppName(MyApplication.getInstance());
    }

    /**
     * Resolves the application's label resource id to a string; returns "" if the package lookup
     * fails.
     */
    public static String getAppName(Context context) {
        //AndroidManifest - application android:label="@string/app_name"
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only a resource language of "en" is replaced by the locale's language; for example, "en" on
     * a device set to German returns "de", and any other value is returned unchanged.
     */
    protected static String getLangCode(Context context)
    {
        String lang = context.getResources().getString(R.string.llang);
        Locale locale = null;
        // From API 24 the first LocaleList entry is used; if the default lookup throws, the
        // resource configuration's locale is used instead.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);
            } else
                locale = Locale.getDefault();
        }
        catch (Exception e)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else
                locale = context.getResources().getConfiguration().locale;
        }
        if (lang.equals("en")) lang = locale.getLanguage();
        return lang;
    }

    public static String getLanguage() {
        // An empty setting, "0" or "00" means no explicit choice, so the resource and locale
        // default is used.
        String lang = DataHelper.getcfg("config.setting.lang","");
        if (lang.isEmpty() || lang.equals("00") || lang.equals("0"))
            lang = getLangCode(MyApplication.getInstance());
        return lang;
    }

    public static String getAppVersion() {

        String versionName = "";
        try {
            // Returns the package versionName, or "" when the package lookup fails.
            versionName = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Each manufacturer check is a case-insensitive exact match on Build.MANUFACTURER; two of them
     * accept either of two names.
     */
    public static boolean isMeiZu() {
        final String mz = "meizu";
        if (mz.equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public static boolean isXiaomi() {
        final  String xm = "xiaomi";
        final  String hm = "redmi";
        if (xm.equalsIgnoreCase(Build.MANUFACTURER) || hm.equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public static boolean isHuawei() {
        final  String xm = "huawei";
        final  String hm = "honor";
        if (xm.equalsIgnoreCase(Build.MANUFACTURER) || hm.equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public static boolean isOPPO() {
        final String mz = "oppo";
        if (mz.equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public static boolean isVivo() {
        final String mz = "vivo";
        if (mz.equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public static String getUpdateUrl() {
        String url = "";

        return url;
    }

}

/*
 * Static helpers for an Android app: reading manifest meta-data and app info, parsing tags,
 * numbers and dotted versions, probing system properties through getprop, building a
 * device-derived pseudo ID, and launching other apps. The permission helpers share one pattern.
 * They check grants through ContextCompat against MyApplication's instance. When something is
 * missing they show a UtilsDialog confirmation whose Handler calls
 * ActivityCompat.requestPermissions on ConfigActivity's top activity. UtilsVar keys such as
 * premission.lloc, premission.ble and premission.camera record whether a non-silent prompt already
 * ran, and the static tmperm timestamp throttles requestWrite.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Utils {
    /**
     * System property keys probed in order by isMIUI, each passed to getprop as written.
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    /**
     * Log tag used by getMetaValue and isInMainThread.
     */
    public static final String TAG = "PushDemoActivity";
    /**
     * Single request code passed with every permission request in this class, whichever permission
     * set is being asked for.
     */
    private static final int REQUEST_CONTACTS = 1000;

    /**
     * Maps service type codes to labels for getServiceType; only 0 and 1 are filled, so any other
     * code yields null.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();
    static {
        serviceTypes.put(0, "PRIMARY");
        serviceTypes.put(1, "SECONDARY");
    }

    /**
     * Reads a string value from the application's manifest meta-data. Returns null when either
     * argument is null, when the package has no meta-data bundle, or when the key is absent or
     * holds a non-string value. It also returns null when the package lookup throws
     * NameNotFoundException, which is logged instead of propagated.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            // GET_META_DATA is required here; without it ApplicationInfo.metaData is left null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error " + e.getMessage());
        }
        return apiKey;
    }

    public static int getSDKVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Resolves the label shown for this app through the application context's PackageManager.
     */
    public static String getApplicationName(Context ctx) {
        PackageManager pm = null;
        ApplicationInfo ai = null;
        try {
            pm = ctx.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) pm.getApplicationLabel(ai);
    }

    /**
     * Splits a comma-separated string by repeatedly cutting at the first comma, with no trimming
     * and with empty pieces kept, e.g. "a,b,,c" gives [a, b, , c] and "a," gives [a, ]. Null or
     * empty input returns null rather than an empty list.
     */
    public static List<String> getTagsList(String tags) {
        if (tags == null || tags.equals("")) {
            return null;
        }
        List<String> tagsList = new ArrayList<String>();
        int indexofComma = tags.indexOf(',');

        while (indexofComma != -1) {
            tagsList.add(tags.substring(0, indexofComma));
            tags = tags.substring(indexofComma + 1);
            indexofComma = tags.indexOf(',');
        }
        // After the last comma the remainder, possibly empty, becomes the final tag.
        tagsList.add(tags);
        return tagsList;
    }

    /**
     * Returns System.currentTimeMillis unchanged, so the value is in milliseconds since the epoch.
     */
    public static long currentTimeSecond(){
        return System.currentTimeMillis();
    }

    public static String getServiceType(int type) {
        return serviceTypes.get(type);
    }

    /**
     * Time in milliseconds of the last permission prompt. requestWrite both sets and reads it for
     * its five-second throttle, and the canLocal confirm handlers also set it, so confirming a
     * location prompt holds off requestWrite as well.
     */
    private static long tmperm = 0;
    /**
     * use to get all needed permissions for Android M system
     */
    private static final String[] PERMISSIONS_CONTACT = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * The only set requestWrite requests.
     */
    private static final String[] PERMISSIONS_CONTACT_WRITE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Requested by canBle once its confirm dialog is accepted.
     */
    private static final String[] PERMISSIONS_CONTACT_BLE = {
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Requested by canLocal on the foreground-only path.
     */
    private static final String[] PERMISSIONS_CONTACT_LOCAL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Requested by canLocal on the background-location path; the background permission is given as
     * a plain string.
     */
    private static final String[] PERMISSIONS_CONTACT_LOCAL_BACKGROUND = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            "android.permission.ACCESS_BACKGROUND_LOCATION",
    };
    /**
     * Requested by canCamera once its confirm dialog is accepted.
     */
    private static final String[] PERMISSIONS_CONTACT_CAMERA = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Returns true when write-storage permission is granted on SDK 21 and above, and false
     * below 21.
     */
    public static boolean canWrite() {
        // Below SDK 21 this reports false without checking, so checkPermission then goes on to
        // call requestWrite.
        if (Build.VERSION.SDK_INT >= 21) {
            return ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }
    /**
     * Returns true without prompting when there is no top activity or a prompt ran in the last 5
     * seconds. Otherwise it prompts when any of write, Bluetooth admin and coarse location
     * reads as denied, and then returns false.
     */
    public static boolean requestWrite() {
        // With no activity to prompt from, report success so callers proceed.
        if (ConfigActivity.topActivity() == null)
            return true;
        // Throttle: a call 3000 ms after the last prompt returns true without checking, while a
        // call at 5000 ms or later checks again.
        if (System.currentTimeMillis() - tmperm < 5000)
            return true;
        // The timestamp is updated before checking, so even a call that finds everything granted
        // starts a new five-second window.
        tmperm = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= 21) {
            // Each check compares against PERMISSION_DENIED, so v is true only when all three are
            // granted.
            boolean v = ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                    && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_DENIED
                    && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED;
            if (!v) {
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_WRITE, REQUEST_CONTACTS);
                return false;
            }
        }
        return true;
    }

    /**
     * Ensures location permission, prompting through a confirm dialog when it is missing. Returns
     * true with no top activity or when every needed permission is granted; otherwise it returns
     * false whether or not a dialog was shown, so the caller gets true only on a later call after
     * the user grants. silem true always shows the dialog, while false applies the stored
     * once-only or count limits first.
     */
    public static boolean canLocal(boolean silem) {
        long tmp = System.currentTimeMillis();
        if (ConfigActivity.topActivity() == null)
            return true;
        // The background path is taken only on SDK 29+ when the app config flag
        // application.location.background is "1", and it additionally needs the
        // background-location permission.
        if (Build.VERSION.SDK_INT >= 29
                && UtilsApp.gsAppCfg().get("application.location.background").equals("1")
                ) {
            if (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    "android.permission.ACCESS_BACKGROUND_LOCATION")
                    == PackageManager.PERMISSION_GRANTED
            ) return true;
            // Non-silent background prompts happen at most once: premission.lloc is set to "1"
            // before the first dialog, and any later non-silent call returns false without one.
            if (!silem) {
                if (UtilsVar.getString("premission.lloc").equals("1")) {
                    return false;
                }
                UtilsVar.setString("premission.lloc", "1");
            }
            UtilsDialog.showConfirm("lang.common.auth.local_back_confirm", new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Set only when the user confirms, restarting requestWrite's throttle window.
                    tmperm = System.currentTimeMillis();
                    // Sets the same show_agreement flag as the privacy dialog's OK button; the
                    // foreground path below requires that flag.
                    UtilsVar.setString("show_agreement", "1");
                    ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_LOCAL_BACKGROUND, REQUEST_CONTACTS);
                }
            }, null);
            return false;
        } else if (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        ) return true;
        // Foreground path, non-silent: no dialog until show_agreement reads 1, and a counter in
        // premission.lloc caps the prompts. Starting from 0 the count goes 0→1→2→3→4, allowing
        // four dialogs before the > 3 check stops them.
        if (!silem) {
            if (UtilsVar.getInt("show_agreement") != 1)
                return false;
            if (UtilsVar.getInt("premission.lloc") > 3)
                return false;
            UtilsVar.setString("premission.lloc", "" + (1 + UtilsVar.getInt("premission.lloc")));
        }
        UtilsDialog.showConfirm("lang.common.auth.local_confirm", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                tmperm = System.currentTimeMillis();
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_LOCAL, REQUEST_CONTACTS);
            }
        }, null);
        return false;
    }

    /**
     * Returns true below SDK 21 or when Bluetooth admin and both location permissions are granted.
     * When any of them is denied it shows a confirm dialog and returns false; non-silent calls
     * show it at most once via premission.ble, and silem true shows it every time. The handler
     * requests from whichever activity is on top when the user confirms.
     */
    public static boolean canBle(boolean silem) {
        if (Build.VERSION.SDK_INT >= 21) {
            boolean v = (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
            );
            if (v) {
                if (!silem) {
                    if (UtilsVar.getString("premission.ble").equals("1"))
                        return false;
                    UtilsVar.setString("premission.ble", "1");
                }

                UtilsDialog.showConfirm("lang.common.auth.ble_confirm", new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_BLE, REQUEST_CONTACTS);
                    }
                }, null);
                return false;
            }
        }
        return true;
    }
    /**
     * Same flow as canBle for camera plus write storage, keyed by premission.camera, except that
     * it returns false, not true, when there is no top activity.
     */
    public static boolean canCamera(boolean silem) {
        if (ConfigActivity.topActivity() == null)
            return false;
        if (Build.VERSION.SDK_INT >= 21) {
            boolean v = ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
                    || ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
            ;
            if (v) {
                if (!silem) {
                    if (UtilsVar.getString("premission.camera").equals("1"))
                        return false;
                    UtilsVar.setString("premission.camera", "1");
                }
                UtilsDialog.showConfirm("lang.common.auth.camera_confirm", new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_CAMERA, REQUEST_CONTACTS);
                    }
                }, null);
                return false;
            }
        }
        return true;
    }


    /**
     * Calls requestWrite when canWrite reports false.
     */
    public static void checkPermission() {
        if (!canWrite()) {
            requestWrite();
        }
    }


    /**
     * Runs getprop with the name appended and returns the first output line. Returns null when
     * there is no output or when an IOException occurs while starting the process or reading.
     * propName is appended unquoted, so it must be a single token. The reader is closed in the try
     * and again in finally, which covers the path where readLine throws.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * Reports true when any of the three properties reads as non-empty, checking in order and
     * stopping at the first hit; each check starts a getprop process, so a negative answer costs
     * three.
     */
    public static boolean isMIUI() {
        // MIUI
        String v = getSystemProperty(KEY_MIUI_VERSION_CODE);
        if (!TextUtils.isEmpty(v))
            return true;
        v = getSystemProperty(KEY_MIUI_VERSION_NAME);
        if (!TextUtils.isEmpty(v))
            return true;
        v = getSystemProperty(KEY_MIUI_INTERNAL_STORAGE);
        if (!TextUtils.isEmpty(v))
            return true;
        return false;
    }

    /**
     * Builds a per-device UUID string. A 15-character string is formed from "35" followed by 13
     * digits, each a Build field's length mod 10 (a BRAND of length 12 contributes 2). That
     * string's hash fills the high 64 bits, and Build.SERIAL's hash, or a fixed constant when
     * reading it fails, fills the low 64 bits. The same build fields and serial always give the
     * same ID.
     */
    public static String getUniquePsuedoID() {
        // Pseudo ID built from the lengths of the build properties
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        try {
            // Read by reflection, so a missing field or any access failure lands in the catch.
            String serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // SERIAL unavailable: use a fixed value for the low bits
            return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
        }
    }

    /**
     * Compares this thread's Looper with the main one; a thread without a Looper gets null and so
     * reports false. Every call logs both loopers at info level.
     */
    public static boolean isInMainThread() {
        Looper looper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        Log.i(TAG, "isInMainThread myLooper=" + looper + ";mainLooper=" + mainLooper);
        return looper == mainLooper;
    }

    /**
     * Scans running app processes for the given pid and returns its name; returns null when the
     * system gives no list or no entry matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Presence is decided only by whether getApplicationInfo throws NameNotFoundException;
     * GET_UNINSTALLED_PACKAGES widens the lookup to packages uninstalled with their data kept.
     */
    public static boolean isInstallApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo packageInfo = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /***
     * Launches the main activity of the given package, optionally passing a data URI.
     * @param context
     * @param dbName
     * @param scheme
     */
    public static void openApp(Context context, String dbName, String scheme) {
        // dbName must name an installed package, otherwise getPackageInfo throws and the exception
        // is only printed; scheme must be non-null because isEmpty is called on it.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo app = pm.getPackageInfo(dbName, 0);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(app.packageName);
            // Matches only launcher activities inside that package, and the first match is the one
            // launched.
            List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
            // When no launcher activity matches, resolveInfo stays null and nothing is launched.
            ResolveInfo resolveInfo = apps.isEmpty() ? null : apps.iterator().next();
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // NEW_TASK makes the target app open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                if (!scheme.isEmpty()) {
                    // A non-empty scheme is parsed and attached as the intent's data URI, which
                    // the target activity can read through getData.
                    Uri schemeUri = Uri.parse(scheme);
                    intent.setData(schemeUri);
                }
                ComponentName cn = new ComponentName(packageName,className);
                intent.setComponent(cn);
                // Started from the current top activity, which must be non-null at this point.
                ConfigActivity.topActivity().startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Whether location services are enabled
    public static boolean isLocationEnabled() {
        // SDK 19+ reads the single LOCATION_MODE setting and treats a missing setting as disabled;
        // older releases count location as enabled when any provider is listed. Both branches read
        // through ConfigActivity._mainAct, which must be set.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                int locationMode = Settings.Secure.getInt(ConfigActivity._mainAct.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(ConfigActivity._mainAct.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    // Decodes a raw resource as an RGB_565 bitmap
    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is,null,opt);
    }


    /**
     * Maps a numeric string to "1" when it parses to a positive int and to "0" otherwise, e.g. "5"
     * gives "1", while "-3", "0", "" and "abc" give "0". Unlike the helpers around it, this is an
     * instance method.
     */
    public String getBoolStr(String s) {
        return Utils.getInt(s) > 0 ? "1" : "0";
    }

    /**
     * Parses a decimal int and returns 0 for empty or unparsable text, such as "12a" or a value
     * beyond int range; s must not be null.
     */
    public static int getInt(String s) {
        if (s.isEmpty())
            return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * Same as getInt but with radix r, e.g. getInt("ff", 16) is 255. A radix outside
     * Character.MIN_RADIX..MAX_RADIX makes parseInt throw NumberFormatException, which also yields
     * 0.
     */
    public static int getInt(String s, int r) {
        if (s.isEmpty())
            return 0;
        try {
            return Integer.parseInt(s,r);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * There is no empty check here: empty or null input reaches parseLong and throws, then the
     * stack trace is printed and 0 is returned.
     */
    public static long getLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns 0 for empty or unparsable input; parseFloat also accepts surrounding whitespace and
     * forms like "1e3" (1000.0).
     */
    public static float getFloat(String s) {
        if (s.isEmpty())
            return 0;
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only empty input maps to 0; any other unparsable text lets NumberFormatException reach the
     * caller.
     */
    public static double getDouble(String s) {
        if (s.isEmpty())
            return 0;
        return Double.parseDouble(s);
    }

    /***
     * Compares two version strings: 1 if the first is greater, -1 if the second is greater, 0 if equal.
     * @param v1
     * @param v2
     * @return
     */
    public static int compareVersion(String v1, String v2) {
        if (v1.equals(v2)) {
            return 0;
        }
        // Parts are split on either '.' or '_', so "1_2" and "1.2" compare equal; every part must
        // parse as a long, or NumberFormatException propagates.
        String[] version1Array = v1.split("[._]");
        String[] version2Array = v2.split("[._]");

        long diff = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        int i = 0;  // i is reused below as the start of the remaining parts
        // Compares shared positions numerically: "1.2.10" vs "1.2.9" stops at 10 - 9 = 1 and
        // returns 1, where string order would rank it lower.
        for(int len = minLen; i < len; ++i) {
            diff = Long.parseLong(version1Array[i]) - Long.parseLong(version2Array[i]);
            if (diff != 0) {
                break;
            }
        }
        if (diff == 0) {
            for (int j = i; j < version1Array.length; ++j) {
                if (Long.parseLong(version1Array[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < version2Array.length; ++j) {
                if (Long.parseLong(version2Array[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }


}

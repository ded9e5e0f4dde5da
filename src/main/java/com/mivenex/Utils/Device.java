/*
 * Measures the screen and window of an Activity and records the results in shared statics: its own
 * public fields, ConfigActivity's size fields and UtilsVar. initAppSize takes the width from the
 * real display size and the app height from the usable display height minus the main tab height,
 * then saves both through UtilsVar. getAreaApplication and getAreaView fill the status,
 * application and view heights from the visible frame and the content view. isTopActivity reports
 * whether this package's process is not marked as background.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.export.UtilsVar;

import java.util.List;

public class Device {
    static final String TAG = "Device";

    /**
     * Zero until getAreaApplication or getAreaView has run for some Activity.
     */
    public static int statusHeight = 0;
    public static int applicationHeight = 0;
    public static int viewHeight = 0;

    public static Point getAreaScreen(Activity which) {
        WindowManager wm = which.getWindowManager();
        Display display = wm.getDefaultDisplay();

        // 获取屏幕的宽高
        Point outSize = new Point();

        // getSize gives the usable area, which may exclude system decorations, unlike getRealSize
        // below.
        display.getSize(outSize);

        Log.d(TAG, "AreaScreen: width=" + outSize.x + " height=" + outSize.y);

        return outSize;
    }

    /**
     * _app_height is first set to the real height and then overwritten. For example, a usable
     * height of 2200 with a tab height of 150 stores 2050.
     */
    public static void initAppSize(Activity which) {
        Point p = new Point();
        Point pt = new Point();
        WindowManager wm = which.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getRealSize(p);
        Log.d(TAG, "AreaScreen: width=" + p.x + " height=" + p.y);
        ConfigActivity._width = p.x;
        ConfigActivity._width = p.x;
        ConfigActivity._twidth = p.x;
        ConfigActivity._width = p.x;
        ConfigActivity._app_height = p.y;

        display.getSize(pt);
        Log.d(TAG, "AreaScreen: width=" + pt.x + " height=" + pt.y);
        ConfigActivity._tabform_height2 = pt.y;
        // The tab height is truncated to int before the subtraction.
        ConfigActivity._theight = (int) UtilsField.mainTabHeight(which, null);
        ConfigActivity._app_height = (ConfigActivity._tabform_height2
                - ConfigActivity._theight);
        // UtilsVar gets the real width and the computed app height, and UtilsVar.save is called
        // after both are set.
        UtilsVar.setWidth(ConfigActivity._width);
        UtilsVar.setHeight(ConfigActivity._app_height);
        UtilsVar.save();
    }

    public static void getAreaApplication(Activity which) {
        Rect rc = new Rect();
        which.getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
        // The top of the visible frame is taken as the status bar height, and its height as the
        // application height.
        statusHeight = rc.top;
        applicationHeight = rc.height();
        Log.d(TAG, "AreaApplication: width=" + rc.width() + " height=" + rc.height() + " top=" + rc.top + " bottom=" + rc.bottom);
    }

    public static void getAreaView(Activity which) {
        Rect rc = new Rect();
        View g = which.getWindow().findViewById(android.R.id.content);
        // Before the content view has been laid out, its drawing rect and so viewHeight are zero.
        g.getDrawingRect(rc);
        viewHeight = rc.height();
        Log.d(TAG, "AreaView: width=" + rc.width() + " height=" + rc.height());
    }

    public static void setPadding(View view, int l, int t, int r, int b) {
        view.setPadding(l, t, r, b);
        // requestLayout makes the new padding take effect on the next layout pass.
        view.requestLayout();
    }


    public static boolean isTopActivity(Activity which){
        boolean isAppRunning = false;
        String MY_PKG_NAME = which.getPackageName();
        ActivityManager am = (ActivityManager) which.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // The first process whose name equals the package name decides. IMPORTANCE_BACKGROUND
        // gives false and any other importance gives true; with no match the result stays false.
        for(ActivityManager.RunningAppProcessInfo info : list){
            if(info.processName.equals(MY_PKG_NAME)){
                isAppRunning = true;
                if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
                    Log.i("dev后台", info.processName);

                    return false;
                }else{
                    Log.i("dev前台", info.processName);
                    return true;
                }
            }
        }

        return isAppRunning;
    }
}

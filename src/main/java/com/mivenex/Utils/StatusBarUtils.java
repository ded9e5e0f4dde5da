package com.mivenex.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar look: transparent bar with the content drawn under it, and dark or light bar text.
 */
public class StatusBarUtils
{
    public static void transparencyBar(Activity act)
    {
        Window window = act.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The translucent flag is cleared, and system bar backgrounds are enabled below, so
            // that setStatusBarColor takes effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This call replaces all UI flags and so drops LIGHT_STATUS_BAR. Call
            // setLightStatusBar after it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // KitKat cannot set the bar colour. A translucent bar also lets the content draw under
            // it.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * dark true gives black status bar text and icons (for a light background), false white.
     * Needs API 23; below that the bar keeps its white text.
     */
    public static void setLightStatusBar(Activity act, boolean dark)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            View decor = act.getWindow().getDecorView();
            // Only the light bit changes. The layout flags set by transparencyBar are kept.
            int flags = decor.getSystemUiVisibility();
            if (dark)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}

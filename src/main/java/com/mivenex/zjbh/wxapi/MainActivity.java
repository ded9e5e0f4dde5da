/*
 * Launcher activity reusing the shared main activity, supplying this class and the app icon.
 */
package com.mivenex.zjbh.wxapi;

import com.mivenex.zjbh.R;

public class MainActivity extends com.mivenex.Activity.MainActivity {

    @Override
    public Class getMainClass() {
        return com.mivenex.zjbh.wxapi.MainActivity.class;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon;
    }

}

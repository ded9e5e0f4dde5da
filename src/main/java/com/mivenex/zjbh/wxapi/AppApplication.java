/*
 * Android application subclass that plugs this app's map, view, action and controller entries into
 * a shared base and sets up Bugly crash reporting and in-app upgrades. The constructor registers
 * the map implementation, and the init hooks add entries to maps passed in by the base class.
 * initBugly reads the app id from the app config, sets upgrade options, then starts Bugly with the
 * distribution channel. The initbugly flag makes that setup run at most once.
 */
package com.mivenex.zjbh.wxapi;

import android.os.Environment;
import android.widget.Toast;

import com.mivenex.Cmd.ActionMapNavi;
import com.mivenex.Cmd.ActionMngCheckUpdate;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.CreatorAbsMapView;
import com.mivenex.map.GaodeMapImp;
import com.mivenex.map.IMap;
import com.mivenex.map.MapInitHelper;
import com.mivenex.map.MapUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.util.Map;
import java.util.TreeMap;

public class AppApplication extends MyApplication {
    public AppApplication() {
        // Registering in the constructor makes the "gaode" creator available before
        // Application.onCreate runs, and each newObject call returns a fresh GaodeMapImp.
        MapUtils.regMap("gaode", new MapUtils.mapCreator() {
            @Override
            public IMap newObject() {
                return new GaodeMapImp();
            }
        });
    }

    @Override
    public void initViewCreateor(Map<String, Class> openCreator) {
        openCreator.put("absmapview", CreatorAbsMapView.class);
    }

    @Override
    public void initAction(TreeMap<String, Class> openAction) {
        // Keys are the names actions are looked up by, and putting an existing key replaces its
        // class.
        openAction.put("navi", ActionMapNavi.class);

        openAction.put("updchk", ActionMngCheckUpdate.class);
    }

    @Override
    public void initController(TreeMap<String, ControllerHelper.CfgCreator> controller) {
        MapInitHelper.initController(controller);
    }

    @Override
    public void initBugly() {
        String appid = UtilsApp.gsAppCfg().get("application.third.bugly.android");
        // The flag is set even when appid turns out empty, so a later call never retries the
        // setup.
        if (initbugly) return;
        initbugly = true;
        if (appid.isEmpty()) return;

        Beta.autoInit = true;

        // Downloaded upgrade packages are stored in the public Downloads directory.
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Beta.showInterruptedStrategy = false;
        // Upgrade prompts may appear only on this package's MainActivity.
        Beta.canShowUpgradeActs.add(MainActivity.class);

        // Only a successful upgrade and a finished download show a toast, and the other states are
        // ignored.
        Beta.upgradeStateListener = new UpgradeStateListener() {
            @Override
            public void onUpgradeFailed(boolean b) {
            }

            @Override
            public void onUpgradeSuccess(boolean b) {
                Toast.makeText(mInstance, Lang.get("lang.usr.update.suc"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpgrading(boolean b) {
            }

            @Override
            public void onDownloadCompleted(boolean b) {
                Toast.makeText(mInstance, Lang.get("lang.usr.update.down"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpgradeNoVersion(boolean b) {
            }
        };
        Beta.autoDownloadOnWifi = true;

        Beta.canShowApkInfo = true;

        /**** 开启crash上报  ***/
        BuglyStrategy strategy = new BuglyStrategy();
        // The channel sent along with crash reports comes from Distribute.
        strategy.setAppChannel(Distribute.getDistribute());
        // Any exception from Bugly.init is swallowed, so a failed start does not break application
        // startup.
        try {
            Bugly.init(mInstance, appid, false, strategy);
        } catch (Exception e) {
        }

    }

    static public void initData(Map<String, IData> data) {

    }

    static public void initFormatter(Map<String, IFormatter> data) {
    }

    @Override
    public String distribute() {
        return "zjbh";
    }

    @Override
    public String wxappid() {
        return "WECHAT_APP_ID";
    }

    @Override
    public String packName() {
        return "com.mivenex.zjbh";
    }

}

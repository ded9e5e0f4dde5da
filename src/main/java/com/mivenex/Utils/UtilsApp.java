package com.mivenex.Utils;

import com.mivenex.Activity.MainActivity;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.UtilsIBeacon;

/**
 * Application-wide holder of the config and data trees and of the BLE singletons.
 *
 * The app config is read from assets through LoadXml (file lists lang/filelist.xml and
 * &lt;distribution&gt;/xml/filelist.xml, links lang/filelink.xml and &lt;distribution&gt;/xml/filelink.xml),
 * then every file under filelist.app, filelist.action, filelist.language and filelist.widget is
 * merged into one tree, gsAppCfg. The field gsAppCfg is that tree as it stands; the method
 * gsAppCfg() loads it first when it has not been loaded yet. Java keeps fields and methods in
 * separate name spaces, so both forms compile side by side.
 */
public class UtilsApp
{
    /**
     * Replaced by each load. Code holding the old tree keeps reading the old one.
     */
    public static TreeNode gsAppCfg = new TreeNode();
    public static TreeNode gsFileList = new TreeNode();
    public static TreeNode gsFileLink = new TreeNode();

    static TreeNode gsBle = null;
    /**
     * volatile so checkAppStatus on any thread sees the flag without taking the lock.
     */
    static volatile boolean gsLoaded = false;

    // Trees persisted by UtilsField (cfg.file, state.file, dev.file, acct.file, run.file).
    static final TreeNode gsCfg = new TreeNode();
    static final TreeNode gsState = new TreeNode();
    static final TreeNode gsDevices = new TreeNode();
    static final TreeNode gsAcct = new TreeNode();
    static final TreeNode gsRun = new TreeNode();

    // Scratch and transaction trees (TreeNode redirects "swap", "sys_trans", "sw_trans" here).
    static final TreeNode gsSwapNode = new TreeNode();
    static final TreeNode gsTransNode = new TreeNode();
    static final TreeNode gsTxnCacheNode = new TreeNode();
    static final TreeNode gsTxnRecvNode = new TreeNode();

    static BLESend gsBleSendObj = null;
    static BluetoothControl gsBtCtrlObj = null;
    static UtilsIBeacon gsIbeaconObj = null;

    public static TreeNode gsAppCfg()
    {
        checkAppStatus();
        return gsAppCfg;
    }

    /**
     * Loads the app config once per process.
     */
    public static void checkAppStatus()
    {
        // The flag is set at the start of load, so calls made while loading do not load again.
        if (!gsLoaded)
            load();
    }

    /**
     * Called before the loading screen reads widget.loadview / widget.loading.
     */
    public static void checkLoading()
    {
        checkAppStatus();
    }

    /**
     * Reads the whole app config again into new trees and then puts them in place, so nodes
     * already taken from the old tree stay whole. The language is Distribute.getLanguage() at
     * this moment (runtime config.setting.lang once UtilsField has loaded).
     */
    public static synchronized void load()
    {
        // Set first: the loaders reach gsAppCfg() again (DataHelper, Distribute.getLanguage).
        gsLoaded = true;
        LoadXml loader = new LoadXml();

        TreeNode flst = new TreeNode();
        loader.loadflst(flst);
        // The file list and links are put in place before the config loaders run, which take their
        // file names from them.
        gsFileList = flst;

        TreeNode flink = new TreeNode();
        loader.loadflink(flink);
        gsFileLink = flink;

        TreeNode cfg = new TreeNode();
        loader.loadapp(cfg);
        loader.loadact(cfg);
        loader.loadlang(cfg);
        loader.loadwnd(cfg);
        // Assigned last. Until then gsAppCfg() returns the previous tree, which is empty on the
        // first load.
        gsAppCfg = cfg;
    }

    /**
     * After the language setting changed: the language and widget files of the new language
     * replace the old ones, and the main screen is built again with them (which closes the
     * pushed pages).
     */
    public static void changLang()
    {
        load();
        MainActivity._mainAct.forceReshowMain();
    }

    /**
     * Loads the widget file that filelink names for name into widget, so widget.node(name) can be
     * read; false when there is no link or the file does not load.
     */
    public static boolean loadFileWidget(TreeNode widget, String name)
    {
        return new LoadXml().loadWidget(widget, name);
    }

    /**
     * The BLE profiles (lang/ble.xml and &lt;distribution&gt;/xml/ble.xml), read on first use.
     */
    public static synchronized TreeNode loadBLE()
    {
        // Read once per process. load() and changLang do not read it again.
        if (gsBle == null)
        {
            TreeNode ble = new TreeNode();
            new LoadXml().loadble(ble);
            gsBle = ble;
        }
        return gsBle;
    }

    /**
     * The config trees come from assets and are read again on restore; nothing to keep here.
     */
    public static void onSaveInstanceState()
    {
    }

    public static void onRestoreInstanceState()
    {
        // The config is rebuilt with the language in effect at restore.
        load();
    }

    public static TreeNode getCfg()
    {
        return gsCfg;
    }

    public static TreeNode getState()
    {
        return gsState;
    }

    public static TreeNode getDevices()
    {
        return gsDevices;
    }

    public static TreeNode getAcct()
    {
        return gsAcct;
    }

    public static TreeNode gsRuntime()
    {
        return gsRun;
    }

    public static TreeNode gsSwap()
    {
        return gsSwapNode;
    }

    public static TreeNode gsTrans()
    {
        return gsTransNode;
    }

    public static TreeNode gsTxnCache()
    {
        return gsTxnCacheNode;
    }

    public static TreeNode gsTxnRecv()
    {
        return gsTxnRecvNode;
    }

    /**
     * The lazy BLE singletons are created under the class lock, so each exists once per process.
     */
    public static synchronized BLESend gsBleSend()
    {
        if (gsBleSendObj == null)
            gsBleSendObj = new BLESend();
        return gsBleSendObj;
    }

    public static synchronized BluetoothControl gsBtCtrl()
    {
        if (gsBtCtrlObj == null)
            gsBtCtrlObj = new BluetoothControl();
        return gsBtCtrlObj;
    }

    public static synchronized UtilsIBeacon gsIbeacon()
    {
        if (gsIbeaconObj == null)
            gsIbeaconObj = new UtilsIBeacon();
        return gsIbeaconObj;
    }
}

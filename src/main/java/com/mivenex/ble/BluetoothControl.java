/*
 * Manages one Bluetooth Low Energy link. It turns a device-type profile into characteristic UUID
 * strings, binds the matching GATT characteristics when services are discovered, writes hex
 * command strings to them, and turns service broadcasts into connect, disconnect and incoming-data
 * handling. Nearly all per-link state sits on the object returned by UtilsApp.gsBtCtrl(): the
 * service, the adapter, the characteristic handles, mTid and the shake helper. Static fields hold
 * the UUID strings and the send timing. The expected order is: register the receiver, connect,
 * then on services-discovered call displayGattServices, which calls init, binds handles and calls
 * sendValid. Writes need isConnected and a bound write handle. A disconnect clears the handles
 * again.
 */
package com.mivenex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

/**
 * The static methods do not use this; they read and write the fields of the instance returned by
 * UtilsApp.gsBtCtrl(). Only isBound and createBond act on the receiver itself.
 */
public class BluetoothControl {
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public final static String TAG = BluetoothControl.class.getSimpleName();

    /**
     * These strings are matched in displayGattServices with contains() against the upper-cased
     * UUID of each characteristic, so a short form such as "FFE1" matches any full UUID that
     * contains it. An empty NOTI string means no separate notification characteristic is looked
     * for.
     */
    public static String MY_SERVICE_UUID_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";
    public static String MY_SERVICE_UUID_WRITE = "0000FFE1-0000-1000-8000-00805F9B34FB";
    public static String MY_SERVICE_UUID_CTRL = "0000FFE2-0000-1000-8000-00805F9B34FB";
    public static String MY_SERVICE_UUID_READ = "0000FFE1-0000-1000-8000-00805F9B34FB";
    public static String MY_SERVICE_UUID_NOTI = "";
    public static String MY_SERVICE_UUID_KEY = "";
    public static String MY_SERVICE_UUID_MODE = "";

    /**
     * Parsed from the default strings at class load. displayGattServices replaces it with the UUID
     * of the service that holds the matched write characteristic.
     */
    public static UUID UUID_SERVICE = UUID.fromString(MY_SERVICE_UUID_SERVICE);
    public static UUID UUID_WRITE = UUID.fromString(MY_SERVICE_UUID_WRITE);
    /**
     * Stays null until discovery finds a ctrl characteristic that is separate from the write one.
     */
    public static UUID UUID_CTRL;

    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(BluetoothGattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * Terminal id recorded by the connect methods. The receiver and setDisconnect use it to mark
     * that terminal online or offline.
     */
    public String mTid = "";

    public BluetoothLeService mBluetoothLeService;

    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Filled in by displayGattServices. setDisconnect nulls Read, Write and Noti, while Ctrl keeps
     * its last value.
     */
    public BluetoothGattCharacteristic mGattCharacteristicCtrl;
    public BluetoothGattCharacteristic mGattCharacteristicWrite;
    public BluetoothGattCharacteristic mGattCharacteristicRead;
    public BluetoothGattCharacteristic mGattCharacteristicNoti;

    /**
     * Handlers registered with addListen. notifyUpdate sends each of them its own Message.
     */
    public static ArrayList<Handler> _listen = new ArrayList<>();

    public static double _imin = 0.01;
    public static double _imax = 1.9;
    public static double _omin = 2;
    public static double _omax = 4.99;

    public Shake mShake = new Shake();
    /**
     * Time of the last mShake.checkShake run through checkShake, in ms. It limits those runs to
     * about one per second.
     */
    long shaketm = 0;

    /**
     * Static, so the same receiver object is registered and unregistered whatever context is
     * passed. Each broadcast action from BluetoothLeService selects one branch below.
     */
    public static final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On connect the application is told first, then the shake helper is checked. A
            // vibration is played only when config.btvirbate is above zero, and the current mTid
            // is then marked online.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                MyApplication.getInstance().onConnected();
                UtilsApp.gsBtCtrl().mShake.checkShake();
                if (UtilsApp.gsRuntime().getInt("config.btvirbate")>0)
                    MediaUtil.onVibrate();  //震动提示
                UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, true);
                LogManager.i(TAG, "ACTION_GATT_CONNECTED");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                MyApplication.getInstance().onDisconnect();
                UtilsApp.gsBtCtrl().mShake.releaseShake();
                BluetoothControl.setDisconnect();
                LogManager.i(TAG, "ACTION_GATT_DISCONNECTED");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
                    BLESend.setConnect(true);
                    displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // An intent without a data extra is ignored. Otherwise the string is handed to
                // onMessage, which delivers it on the main thread.
                if(intent.getStringExtra(BluetoothLeService.EXTRA_DATA)==null) return;
                intent.getStringExtra(BluetoothLeService.EXTRA_DATA);

                onMessage(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            } else if (BluetoothLeService.ACTION_ShakeUtils_LOCK.equals(action) || BluetoothLeService.ACTION_ShakeUtils_UNLOCK.equals(action)) {
                BLESend.Shake();
                LogManager.i("ShakeUtils", "ACTION_ShakeUtils Unlock");
            } else {
                Log.i(TAG, intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    public BluetoothControl() {
    }

    /**
     * Bound to the main looper, so onMessage delivers incoming data to BLESend.onRecvice on the UI
     * thread whatever thread the broadcast arrived on.
     */
    protected static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void updateDisList() {
        UtilsApp.gsIbeacon().updateDisList();
    }

    /**
     * Returns the uuid.mask value loaded by init. It stays empty until a full profile supplies
     * one.
     */
    public static String getMask() {
        return MY_SERVICE_UUID_KEY;
    }

    /**
     * Filled by the static block with 0 and 1. getServiceType returns null for any other key.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<>();

    /**
     * Cache of the last resolved profile node and the dtype it was resolved for. bleCfg reuses the
     * node while dtype is unchanged, so edits to a device's own ble node under the same dtype are
     * not seen.
     */
    static TreeNode _blecfg;
    static String _bletype;
    /**
     * Resolves the BLE profile for a device config. A device whose own "ble" node has a non-empty
     * blecode and a uuid key uses that node. In ble mode it uses application.btble.<first two
     * chars>.<fix>, where fix is chars 2-4 for "OF" and char 2 otherwise. Outside ble mode "CY"
     * maps to the whole CY node, "OF" uses char 2, or chars 2-3 when char 2 is not a digit, and
     * other types use char 2. Example: "OFA12" gives OF.A12 in ble mode and OF.A1 otherwise.
     */
    public static TreeNode bleCfg(TreeNode cfg) {
        if (cfg==null) return null;
        String itype = cfg.get("dtype");
        // The substrings below read up to index 5, so a dtype shorter than five characters yields
        // null instead of a profile.
        if (itype.length()<5) return null;

        // Cache hit: the same dtype returns the stored node without reloading UtilsApp.loadBLE().
        if (_blecfg!=null&&itype.equals(_bletype))
            return _blecfg;

        String ctype = itype.substring(0, 2);

        if (!cfg.get("ble.blecode").isEmpty() && cfg.has("ble.uuid")) {
            _bletype = itype;
            _blecfg = cfg.node("ble");
        } else if (UtilsField.bleMode()) {
            String fix = itype.substring(2,5);
            if (ctype.equals("OF")) {
                _bletype = itype;
                _blecfg = UtilsApp.loadBLE().node("application.btble." + ctype + "." + fix);
            } else {
                fix = itype.substring(2, 3);
                _bletype = itype;
                _blecfg = UtilsApp.loadBLE().node("application.btble." + ctype + "." + fix);
            }
        } else {
            String fix = itype.substring(2, 3);
            if (itype.substring(0, 2).equals("CY")) {
                _bletype = itype;
                _blecfg = UtilsApp.loadBLE().node("application.btble.CY");
            } else if (itype.substring(0, 2).equals("OF")) {
                //不是数字时取两位
                if (fix.charAt(0)<'0' || fix.charAt(0)>'9') {
                    fix = itype.substring(2, 4);
                }
                _bletype = itype;
                _blecfg = UtilsApp.loadBLE().node("application.btble.OF." + fix);
            } else {
                _bletype = itype;
                _blecfg = UtilsApp.loadBLE().node("application.btble." + ctype + "." + fix);
            }
        }
        Log.e("ble"+itype, _blecfg.toJson());
        return _blecfg;
    }

    /**
     * Same resolution as bleCfg(TreeNode), applied to the current device from UtilsField.curdev().
     */
    public static TreeNode bleCfg() {
        return bleCfg(UtilsField.curdev());
    }



    /**
     * Copies UUIDs from the profile into the static strings. If the profile is missing, or lacks
     * ctrl or service, it falls back to short "FFE1" for both, which makes WRITE equal CTRL and
     * selects the single-characteristic path in discovery. In that early return, NOTI is cleared,
     * while KEY and MODE keep their previous values.
     */
    public static void init() {
        TreeNode cfg = bleCfg();
        if (cfg==null || cfg.get("uuid.ctrl").isEmpty() || cfg.get("uuid.service").isEmpty()) {
            MY_SERVICE_UUID_WRITE = "FFE1";
            MY_SERVICE_UUID_CTRL = "FFE1";
            MY_SERVICE_UUID_NOTI = "";
            return;
        }

        MY_SERVICE_UUID_SERVICE = cfg.get("uuid.service");
        // The profile key uuid.cfg fills the WRITE string. The write characteristic is therefore
        // named "cfg" in profiles, which is also why the send methods are named sendCfg.
        MY_SERVICE_UUID_WRITE = cfg.get("uuid.cfg");
        MY_SERVICE_UUID_CTRL = cfg.get("uuid.ctrl");
        MY_SERVICE_UUID_NOTI = cfg.get("uuid.noti");
        MY_SERVICE_UUID_KEY = cfg.get("uuid.mask");
        MY_SERVICE_UUID_MODE = cfg.get("uuid.mode");
        // Runs only on the full-profile path; the early return above skips it.
        updateDisList();
    }

    /**
     * Runs mShake.checkShake at most once per 1000 ms and only while connected. Example: with
     * shaketm at 0, calls at 600 and 1200 ms give a skip (600 is not over 1000) and then a run
     * (1200 is), and shaketm becomes 1200.
     */
    public static void checkShake() {
        if (UtilsApp.gsBtCtrl().mShake==null) return;
        if (!isConnected()) return;
        long tcurr = System.currentTimeMillis();
        if (tcurr-UtilsApp.gsBtCtrl().shaketm >1000) {
            UtilsApp.gsBtCtrl().shaketm = tcurr;
            UtilsApp.gsBtCtrl().mShake.checkShake();
        }
    }

    /**
     * Reloads the shake parameters when a helper exists.
     */
    public static void updateShake() {
        if (UtilsApp.gsBtCtrl().mShake!=null)
            UtilsApp.gsBtCtrl().mShake.initShakeParm();
    }

    /**
     * Despite the name, this only calls mShake.checkScreen.
     */
    public static void initShake() {
        if (UtilsApp.gsBtCtrl().mShake!=null)
            UtilsApp.gsBtCtrl().mShake.checkScreen();
    }

    /**
     * Resets BLESend first, sends update code 0 with no payload, marks mTid offline, then drops
     * the handles. Until the next discovery, sendCfg and sendCfgDo fail at their handle checks.
     */
    public static void setDisconnect() {
        BLESend.setConnect(false);
        BLESend.setDisConnect();
        UtilsField.sendUpdate(0, null);
        UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, false);

        //断开后要清理一堆东西
        if (UtilsApp.gsBtCtrl().mGattCharacteristicRead!=null) {
            UtilsApp.gsBtCtrl().mGattCharacteristicRead  =null;
        }

        UtilsApp.gsBtCtrl().mGattCharacteristicRead = null;
        UtilsApp.gsBtCtrl().mGattCharacteristicWrite = null;
        UtilsApp.gsBtCtrl().mGattCharacteristicNoti = null;
    }

    /**
     * Asks for coarse location on API 21 and above when it is missing. If Android says a rationale
     * should be shown, it returns without asking. chkinit is set before the activity check, so it
     * becomes true even when no activity is on top.
     */
    public static void checkBlePermission() {
        if (!UtilsField.supportBtBle()) return ;
        chkinit = true;
        if(ConfigActivity.topActivity()==null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //判断是否需要 向用户解释，为什么要申请该权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION))
                    return;
                //请求权限
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    /**
     * Same as checkBlePermission, except it always requests the missing permission and ignores the
     * rationale flag. Request code 0 is used in both methods.
     */
    public static void reqBlePermission() {
        if (!UtilsField.supportBtBle()) return ;
        chkinit = true;
        if(ConfigActivity.topActivity()==null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //请求权限
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }
    }

    /**
     * Checks BLUETOOTH_ADMIN. It returns false below API 21 or when no activity is on top,
     * whatever the grant.
     */
    public static boolean hasBlePermission() {
        if(ConfigActivity.topActivity()==null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same checks as hasBlePermission, but for ACCESS_COARSE_LOCATION.
     */
    public static boolean hasPermission() {
        if(ConfigActivity.topActivity()==null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Set to true by checkBlePermission and reqBlePermission once the device supports BLE.
     */
    static boolean chkinit = false;

    /**
     * Returns -1 when there is no default adapter or no BLE feature, 1 when the adapter is off,
     * and 0 when it is ready. checkAutoConnect continues for both 0 and 1.
     */
    public static int isBLEOK(Context ctx) {
        //检测BLE是否存在
        BluetoothAdapter _adp = BluetoothAdapter.getDefaultAdapter();
        if (_adp == null) {
            return -1;
        } else if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }
        if (_adp.isEnabled()==false)
            return 1;

        return 0;
    }


    /**
     * Same tests and the same -1 / 1 / 0 codes as isBLEOK.
     */
    public static int cmdCheckBLE(Context ctx) {
        //检测BLE是否存在
        BluetoothAdapter _adp = BluetoothAdapter.getDefaultAdapter();
        if (_adp == null) {
            return -1;
        } else if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }
        if (_adp.isEnabled()==false)
            return 1;

        return 0;
    }

    /*
    激活BLE，如果需要用户手动激活，这个函数不会成功，一样还是要调用activity激活的
     */
    public static int enableBLE(Context ctx) {
        //检测BLE是否存在
        BluetoothAdapter _adp = BluetoothAdapter.getDefaultAdapter();
        if (_adp == null) {
            return -1;
        } else if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }
        // enable() only starts switching the adapter on, so 1 means "requested, not yet on".
        // Callers should check again later or wait for the adapter state change.
        if (_adp.isEnabled()==false) {
            _adp.enable();
            return 1;
        }
        return 0;
    }

    /**
     * Shows a toast and stops when BLE is missing. Otherwise it stores the adapter in
     * mBluetoothAdapter, which isBound then needs.
     */
    public static void checkBLE(Context ctx) {
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(ctx, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        UtilsApp.gsBtCtrl().mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (UtilsApp.gsBtCtrl().mBluetoothAdapter == null) {
            Toast.makeText(ctx, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Calls BluetoothLeService.checkReceiver before registering with the shared filter, then sets
     * up the shake helper's screen handling for this context.
     */
    public static void registerReceiver(Context ctx) {
        BluetoothLeService.checkReceiver();
        ctx.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        UtilsApp.gsBtCtrl().mShake.initScreen(ctx);
    }

    /**
     * Must use the context that registered the receiver; Android throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public static void unregisterReceiver(Context ctx) {
        ctx.unregisterReceiver(mGattUpdateReceiver);
    }

    public static void addListen(Handler listen) {
        _listen.add(listen);
    }

    public static void removeListen(Handler listen) {
        _listen.remove(listen);
    }

    /**
     * Each handler gets a fresh Message with the same arg1, arg2 and obj. The object in arg3 is
     * shared, not copied per handler.
     */
    public static void notifyUpdate(int arg1, int arg2, Object arg3) {
        for(Handler listen:_listen) {
            Message msg = new Message();
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = arg3;
            listen.sendMessage(msg);
        }
    }

    /**
     * In ble mode a match on mac or ble_mac is enough, provided BLE is enabled. Otherwise both
     * names must be non-empty, and then btname must contain the configured code, or match ble_mac
     * or bt_name. As a last case, "LCBH" names match on the code's last four characters. Example:
     * code "ABCD1234" and name "LCBH-1234" match through "1234". A NullPointerException from a
     * missing field is caught and yields false.
     */
    public static boolean checkDevice(String btmac, String btname) {
        TreeNode node = UtilsField.curdev();
        if (node==null) return false;
        try {
            if (UtilsField.bleMode()) {
                if ((btmac.equals(node.get("mac")) || btmac.equals(node.get("ble_mac")))&& UtilsField.bleEnable() )
                    return true;
            } else {
                String btcode = UtilsField.btname();

                btname = btname.trim();

                if (!UtilsField.bleEnable()) {
                    return false;
                } else if (btname.isEmpty() || btcode.isEmpty()) {
                    return false;
                } else if (btname.contains(btcode) || node.get("ble_mac").equals(btmac) || node.get("bt_name").equals(btname)) {
                    return true;
                } else if (btname.contains("LCBH") && btcode.length()>4 && btname.contains(btcode.substring(btcode.length()-4))) {
                    return true;
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Null names and addresses become empty strings first. No match is tried until both uid and
     * ssk are set.
     */
    public static boolean checkDevice(BluetoothDevice device) {
        String name = device.getName();
        String address = device.getAddress();

        if (name==null) name = "";
        if (address==null) address = "";

        if (UtilsField.uid().isEmpty()||UtilsField.ssk().isEmpty())
            return false;
        else
            return checkDevice(address, name);
    }

    /**
     * Adopts BluetoothLeService._me when no service is stored yet. It returns 0 without a service
     * and otherwise the service's own state, where isConnected treats 2 as connected.
     */
    public static int connState() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            if (BluetoothLeService._me!=null)
                UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            return UtilsApp.gsBtCtrl().mBluetoothLeService.connState();
        }
        return 0;
    }


    /**
     * The CMD_ constants and _lstcmd are not read by the methods shown here. tlsendcmd is the time
     * gate shared by sendCfg and sendCfgCheck, and it can lie in the future.
     */
    static int _lstcmd = 0;
    static final int CMD_UNKNOWN = 0;
    static final int CMD_WAIT = 1;
    static final int CMD_LOGIN = 2;
    static final int CMD_GET_PASWD = 3;
    static final int CMD_SET_PASWD = 4;
    static final int CMD_SET_NAME = 5;
    static final int CMD_FIND_BEGIN = 6;
    static final int CMD_FIND_END = 7;
    static long tlsendcmd = 0;
    /**
     * Generation counter. sendCfg_3 and cleanRetry increment it, and a queued repeat runs only if
     * the value is unchanged.
     */
    public static long _retryseq = 0;

    /**
     * tmsfbg is not read by these methods. tmsflst and tmsfcnt track write failures in sendCfgDo,
     * and tmsend records the time of the last successful write.
     */
    private static long tmsfbg = 0;
    private static long tmsflst = 0;
    private static int tmsfcnt = 0;
    public static long tmsend = 0;

    /**
     * Non-null while a delayed auto-connect is queued, so further checkAutoConnect calls return
     * early.
     */
    static Handler mHandlerAutConn = null;
    static long _tautoretry = 0;

    /**
     * Synchronized, and it needs ssk, uid and BLE enabled. It queues one attempt on the main
     * looper 150 ms later. That attempt connects only when a service exists, a MAC is stored for
     * the current tid and BLE is still enabled, and it then clears mHandlerAutConn at the end of
     * run.
     */
    public synchronized static void checkAutoConnect() {
        if (UtilsField.ssk().isEmpty()||UtilsField.uid().isEmpty()) return ;
        if (!UtilsField.bleEnable()) return;
        if (mHandlerAutConn!=null) return;

        mHandlerAutConn = new Handler(Looper.getMainLooper());
        mHandlerAutConn.postDelayed(new Runnable() {
            @Override
            public void run() {
        int bleok = isBLEOK(MyApplication.getInstance());
        if (bleok<0) return ;

        //资源不全直接跳
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            if (BluetoothLeService._me!=null)
                UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        String btmdev = UtilsVar.getBTMac(UtilsField.tid());
        BluetoothLeService _blsv = UtilsApp.gsBtCtrl().mBluetoothLeService;
        if (_blsv != null && !btmdev.isEmpty() && UtilsField.bleEnable()) {
            long tmcur = System.currentTimeMillis();
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            // The service sees a conntime 50 s in the past during connect(), then conntime is
            // reset to 1.5 s in the past. _isautoconn records that this connect came from the auto
            // path.
            UtilsApp.gsBtCtrl().mBluetoothLeService.conntime = (tmcur-50000);
            final boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(btmdev);
            UtilsApp.gsBtCtrl().mBluetoothLeService.conntime = (tmcur-1500);
            UtilsApp.gsBtCtrl().mBluetoothLeService._isautoconn = tmcur;
            String msg = "auto connect result="+result;
            LogManager.d(TAG, msg);
            MyApplication.getInstance().setBleConn(tmcur-10);
            _blsv.setBleFind(System.currentTimeMillis());
        }
            mHandlerAutConn = null;
            }
        }, 150);
    }

    /**
     * A cheaper front gate: calls less than 1000 ms apart are dropped before reaching
     * checkAutoConnect's own guards.
     */
    public static void checkAutoConnect2() {
        long tmcur = System.currentTimeMillis();
        if (tmcur-_tautoretry<1000)
            return;
        _tautoretry = tmcur;
        checkAutoConnect();
    }

    /**
     * 连接到配置的蓝牙设备
     */
    public static void connect() {
        // Uses the MAC stored for the current tid and does nothing when none is stored. setBleFind
        // is stamped whenever a service exists, even if no connect was tried.
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            if (BluetoothLeService._me!=null)
                UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        String btmdev = UtilsVar.getBTMac(UtilsField.tid());
        BluetoothLeService _blsv = UtilsApp.gsBtCtrl().mBluetoothLeService;

        if (_blsv != null && !btmdev.isEmpty()) {
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            final boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(btmdev);
            LogManager.d(TAG, "Connect request result=" + result);
        } else {
            LogManager.d(TAG, "Connect request mBluetoothLeService");
        }
        if (_blsv != null)
            _blsv.setBleFind(System.currentTimeMillis());
    }

    /**
     * 连接到蓝牙设备
     */
    public static void connect(BluetoothDevice device) {
        // Connects to the given device with no MAC lookup and no setBleFind stamp. mTid is still
        // set to the current tid.
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            if (BluetoothLeService._me!=null)
                UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        BluetoothLeService _blsv = UtilsApp.gsBtCtrl().mBluetoothLeService;

        if (_blsv != null) {
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            final boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(device);
            LogManager.d(TAG, "Connect request result=" + result);
        } else {
            LogManager.d(TAG, "Connect request mBluetoothLeService");
        }
    }

    /**
     * 连接到蓝牙设备
     */
    public static void connect(String mac) {
        // Same as connect(BluetoothDevice) but takes a MAC string.
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            if (BluetoothLeService._me!=null)
                UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        BluetoothLeService _blsv = UtilsApp.gsBtCtrl().mBluetoothLeService;

        if (_blsv != null) {
            UtilsApp.gsBtCtrl().mTid = UtilsField.tid();
            final boolean result = UtilsApp.gsBtCtrl().mBluetoothLeService.connect(mac);
            LogManager.d(TAG, "Connect request result=" + result);
        } else {
            LogManager.d(TAG, "Connect request mBluetoothLeService");
        }
    }

    /**
     * Only asks the service to disconnect. Offline marking and handle cleanup follow from the
     * disconnected broadcast through setDisconnect.
     */
    public static void disconnect() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService.disconnect();
        }
    }

    /**
     * Unlike disconnect, it marks the current tid offline at once instead of waiting for the
     * broadcast.
     */
    public static void forceDisconnect() {
        LogManager.d(TAG, "Connect request forceDisconnect");
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService.disconnect();
            UtilsField.setBtOnline(UtilsField.tid(), false);
        }
    }

    /**
     * Delegates to the service's close when one is stored.
     */
    public static void close() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
            UtilsApp.gsBtCtrl().mBluetoothLeService.close();
        }
    }

    /**
     * 构建GATT状态广播的过滤器
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        // The six actions added here are the ones the receiver's branches test.
        BluetoothLeService.checkReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_LOCK);
        intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Builds cmd, then one length byte, then the data bytes, as hex strings. The length is the
     * character count cast to a byte, so 300 characters become 300 & 0xFF = 44. For non-ASCII text
     * the character count and byte count differ.
     */
    public static String getCmd(String cmd, String data) {
        return cmd+Hex.encodeHexStr(new byte[]{(byte) data.length()})+Hex.encodeHexStr(data.getBytes());
    }

    /**
     * Connected means a service exists and its connState() equals 2. BluetoothLeService._me is
     * adopted first, as in connState.
     */
    public static boolean isConnected() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            if (BluetoothLeService._me!=null)
                UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }
        return UtilsApp.gsBtCtrl().mBluetoothLeService != null && UtilsApp.gsBtCtrl().mBluetoothLeService.connState()== 2;
    }

    public static void sendValid() {
        BLESend.sendValid();
    }

    public static void onReadRemoteRssi() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService ==null) return;
        UtilsApp.gsBtCtrl().mBluetoothLeService.onReadRemoteRssi();
    }

    /**
     * Writes to the ctrl characteristic at offset 0 through writeCtrl. A success resets the
     * failure count and stamps tmsend; a failure is only logged, with no count.
     */
    public static boolean sendCtrl(String data) {
        if (!isConnected()) return false;

        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }
        if (UUID_SERVICE == null) {
            return false;
        }

        long tmcur = System.currentTimeMillis();
        LogManager.i("bt send", data);
        if (!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCtrl(UtilsApp.gsBtCtrl().mGattCharacteristicCtrl, data, 0)) {
            LogManager.e("bt send failed", data);
            return false;
        }
        tmsfcnt = 0;
        tmsend = tmcur;
        return true;
    }

    public static boolean sendCfg(final String data, int pos) {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        // With no notification UUID configured only the write handle is needed. With one
        // configured, both write and notification handles must be bound.
        if (MY_SERVICE_UUID_NOTI.isEmpty()) {
            if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null)
                return false;
        } else if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null||UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null)
            return false;

        try {
            String cmd = data;
            // Sends in 40-character chunks, sleeping 55 ms on the calling thread between them and
            // stopping at the first failed chunk. Example: 100 characters become chunks of 40, 40
            // and 20 with two sleeps, about 110 ms.
            while (cmd.length()>40) {
                String subcmd = cmd.substring(0, 40);
                cmd = cmd.substring(40);
                if (!sendCfgDo(subcmd, pos))
                    return false;
                SystemClock.sleep(55);
            }
            if (cmd.length()>0)
                return sendCfgDo(cmd, pos);
        } catch (NullPointerException e) {
            e.printStackTrace();
             return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Drops the call and returns false if tlsendcmd is under 80 ms old, or lies in the future.
     * Otherwise it sends one unchunked write and returns true whatever sendCfgDo reports.
     */
    public synchronized static boolean sendCfgCheck(final String data) {
        long curtm = System.currentTimeMillis();
        if (curtm-tlsendcmd<80) return false;
        tlsendcmd = curtm;
        sendCfgDo(data, 0);
        return true;
    }

    /**
     * Converts each character to hex with Hex.char2hex and sends the result through the throttled
     * sendCfg.
     */
    public synchronized static boolean sendCfgAscii(String cmd) {
        return sendCfg(Hex.char2hex(cmd.toCharArray()));
    }

    /**
     * Synchronized and throttled through tlsendcmd. A call within 60 ms of tlsendcmd is deferred
     * to the main looper and reports true before anything is written. Otherwise it writes now in
     * 40-character chunks with 50 ms sleeps and returns whether every chunk went out.
     */
    public synchronized static boolean sendCfg(final String data) {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        if (MY_SERVICE_UUID_NOTI.isEmpty()) {
            if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null)
                return false;
        } else if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null||UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null)
            return false;

        long curtm = System.currentTimeMillis();
        if (curtm-tlsendcmd<60) {
            final String cmd = data;
            // The delay aims at tlsendcmd + 60. Example: now 1000 and tlsendcmd 980 give 980 -
            // 1000 + 60 = 40 ms. The deferred chunks sleep on the main thread, and their failures
            // are ignored.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String _cmd = cmd;
                        while (_cmd.length()>40) {
                            String subcmd = _cmd.substring(0, 40);
                            _cmd = _cmd.substring(40);
                            sendCfgDo(subcmd, 0);
                            SystemClock.sleep(50);
                        }
                        if (_cmd.length()>0)
                            sendCfgDo(_cmd, 0);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }
            }, tlsendcmd-curtm+60);

            // Sets the next allowed time to the deferred send time plus 50 ms per full
            // 40-character chunk: 100 characters give +100 ms. tlsendcmd can therefore lie in the
            // future, making the post delay above larger than 60 ms.
            tlsendcmd = tlsendcmd+60+(data.length()/40*50);
            return true;
        } else
            tlsendcmd = curtm+(data.length()/40*50);

        // The immediate path has already set tlsendcmd to now plus 50 ms per full chunk. Example:
        // 100 characters give now + 100, so a sendCfg within about 160 ms is deferred.
        try {
            String cmd = data;
            while (cmd.length()>40) {
                String subcmd = cmd.substring(0, 40);
                cmd = cmd.substring(40);
                if (!sendCfgDo(subcmd, 0))
                    return false;
                SystemClock.sleep(50);
            }
            if (cmd.length()>0)
                return sendCfgDo(cmd, 0);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Incrementing the generation makes any queued sendCfg_3 repeats skip their resend.
     */
    public static void cleanRetry() {
        _retryseq ++;
    }

    public static boolean sendCfg_3(final String data) {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }

        if (MY_SERVICE_UUID_NOTI.isEmpty()) {
            if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null)
                return false;
        } else if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null||UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null)
            return false;

        // Sends once now, then repeats at span and at 2·span, unless a later sendCfg_3 or
        // cleanRetry changes _retryseq. span is 50 ms per started 40-character chunk: 100
        // characters give 3 chunks, 150 ms, with repeats at 150 and 300 ms. It returns false in
        // every case.
        final long retry = ++_retryseq;
        final String cmd = data;
        int span = ((cmd.length()/40)+((cmd.length()%40>0)?1:0))*50 ;
        sendCfg(cmd);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retry==_retryseq)
                    sendCfg(cmd);
            }
        }, span);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (retry==_retryseq)
                    sendCfg(cmd);
            }
        }, span<<1);

        return false;
    }


    /**
     * One write to the write characteristic at offset pos, with no chunking or throttle. The
     * calling methods do the splitting.
     */
    public static boolean sendCfgDo(final String data, int pos) {
        if (!isConnected()) return false;

        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }
        if (UUID_SERVICE == null) {
            return false;
        }

        long tmcur = System.currentTimeMillis();
        LogManager.i("bt send", data);
        if (!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite, data, pos)) {
            LogManager.e("bt send failed", data);
            // Failures less than 1500 ms apart add only one to tmsfcnt, so a burst of failed
            // chunks counts once. tmsflst is still updated on each failure.
            if (tmcur-tmsflst > 1500) {
                tmsfcnt ++;
            }
            tmsflst = tmcur;
            return false;
        }
        tmsfcnt = 0;
        tmsend = tmcur;
        return true;
    }

    /**
     * 修改通用特征
     */
    public static boolean sendCfg(byte[] data) {
        // Unlike the string senders, this one rebinds when UUID_SERVICE is null and goes on to
        // write if that set it. It does not check for a bound write handle itself and does not
        // count failures.
        if (!isConnected()) return false;

        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) {
            return false;
        }
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
        }
        if (UUID_SERVICE == null) {
            return false;
        }

        long tmcur = System.currentTimeMillis();
        if (!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite, data)) {
            return false;
        }
        tmsfcnt = 0;
        tmsend = tmcur;
        return true;
    }

    /**
     * Needs a stored service, since it is called without a null check. It reads the Read handle,
     * which setDisconnect clears.
     */
    public static void readCtrlCharacteristic() {
        UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicRead);
    }

    /**
     * Reads the write characteristic, the same handle the sendCfg methods write to.
     */
    public static void readCfgCharacteristic() {
        UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite);
    }

    static {
        serviceTypes.put(0, "PRIMARY");
        serviceTypes.put(1, "SECONDARY");
    }

    /**
     * Posts to the main-looper handler, so BLESend.onRecvice runs on the UI thread in arrival
     * order.
     */
    public static void onMessage(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BLESend.onRecvice(msg);
            }
        });
    }

    public static String getServiceType(int type) {
        return serviceTypes.get(type);
    }

    /**
     * Needs API 18. init() reloads the UUID strings first. When WRITE equals CTRL, as in init's
     * fallback, one characteristic serves as both ctrl and write. Otherwise ctrl gets
     * notifications and write is bound separately. A matching NOTI characteristic is then enabled
     * too. sendValid runs once write and any needed noti are bound, so it can fire more than once
     * in one pass depending on the order characteristics arrive. A later match overwrites an
     * earlier one.
     */
    public static void displayGattServices(List<BluetoothGattService> gattServices) {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (gattServices == null) return;

        init();

        // Nothing is bound when either UUID string is empty. READ is only tested here, not
        // matched.
        if (MY_SERVICE_UUID_WRITE.isEmpty() || MY_SERVICE_UUID_READ.isEmpty())
            return;

        for (BluetoothGattService gattService : gattServices) {
            gattService.getType();
            try {
                // 获取Characteristic列表
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // 查找GATID列表查找写入UUID
                for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    // Single-characteristic mode. With no NOTI string, notifications are enabled
                    // on the shared characteristic itself and sendValid follows. With a NOTI
                    // string, sendValid waits until the Noti handle is bound.
                    if (MY_SERVICE_UUID_WRITE.equals(MY_SERVICE_UUID_CTRL)) {
                        if (gattCharacteristic.getUuid().toString().toUpperCase().indexOf(MY_SERVICE_UUID_CTRL)>=0) {
                            LogManager.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
                            LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_CTRL);

                            if ((gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_CTRL))) {
                                gattCharacteristic.getDescriptors();

                                UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = gattCharacteristic;
                                UtilsApp.gsBtCtrl().mGattCharacteristicWrite = gattCharacteristic;

                                UUID_SERVICE = gattService.getUuid();
                                UUID_WRITE = gattCharacteristic.getUuid();
                                if (MY_SERVICE_UUID_NOTI.isEmpty()) {
                                    UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                                    sendValid();
                                } else if (UtilsApp.gsBtCtrl().mGattCharacteristicNoti!=null)
                                    sendValid();
                            }
                        }
                    } else
                    {
                        // Separate mode: the ctrl match gets notifications and its UUID goes to
                        // UUID_CTRL. The write match sets UUID_WRITE and UUID_SERVICE and calls
                        // sendValid at once. One characteristic can satisfy both tests.
                        if (gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_CTRL)) {
                            LogManager.e(TAG, "---->ctrl uuid:" + gattCharacteristic.getUuid());
                            LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_CTRL);

                            UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = gattCharacteristic;
                            UUID_CTRL = gattCharacteristic.getUuid();

                            // 设置Characteristic通知
                            UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                        }

                        if (gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_WRITE)) {
                            LogManager.e(TAG, "---->write uuid:" + gattCharacteristic.getUuid());
                            LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_WRITE);

                            UtilsApp.gsBtCtrl().mGattCharacteristicWrite = gattCharacteristic;
                            UUID_WRITE = gattCharacteristic.getUuid();
                            UUID_SERVICE = gattService.getUuid();

                            sendValid();
                        }
                    }


                    // Without a notification UUID the noti search is skipped for every
                    // characteristic.
                    if (MY_SERVICE_UUID_NOTI.isEmpty())
                        continue ;

                    //Notification?
                    if ((gattCharacteristic.getUuid().toString().toUpperCase().contains(MY_SERVICE_UUID_NOTI))) {
                        // Enables notifications on the match and calls sendValid only if the write
                        // handle is already bound. If write comes later, the write-side branches
                        // make that call.
                        LogManager.e(TAG, "---->ble bind noti :" + MY_SERVICE_UUID_NOTI);
                        LogManager.e(TAG, "---->ble bind noti :" + MY_SERVICE_UUID_NOTI);

                        UtilsApp.gsBtCtrl().mGattCharacteristicNoti = gattCharacteristic;
                        UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                        if (UtilsApp.gsBtCtrl().mGattCharacteristicWrite!=null)
                            sendValid();
                    }
                }
            } catch (ConcurrentModificationException e) {
                // A ConcurrentModificationException ends the scan of the current service only; the
                // loop moves on to the next service.
                e.printStackTrace();
            }
        }
    }

    /**
     * True once discovery has bound a write characteristic, and false again after setDisconnect.
     */
    public static boolean checkCharatis() {
        return UtilsApp.gsBtCtrl().mGattCharacteristicWrite !=null;
    }

    /**
     * 是否有名称包含指定字符串的已配对设备
     */
    public boolean isBound(String btstr) {

        // Needs mBluetoothAdapter, which checkBLE sets. It checks bonded devices only and is true
        // for the first whose non-null name contains btstr.
        Set<BluetoothDevice> deviceset = mBluetoothAdapter.getBondedDevices();
        for (final BluetoothDevice device : deviceset) {
            //设备名可能为null
            if (device.getName() != null && device.getName().contains(btstr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates only when a service is stored; otherwise it does nothing.
     */
    public void createBond() {
        if (mBluetoothLeService != null)
            mBluetoothLeService.createBond();
    }

    /**
     * Uses reflection on the adapter's getConnectionState and each device's isConnected. It
     * returns the first connected bonded device whose name contains deviceName or whose address
     * equals it. It returns null for an empty argument, when the adapter is not connected, when
     * nothing matches, or after any reflection error, which is caught.
     */
    public static BluetoothDevice isConnectClassicBT(String deviceName) {
        if (deviceName.isEmpty())
            return null;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Method isConnectedMethod = null;
        BluetoothDevice btDevice = null;
        boolean isConnected = false;
        Set<BluetoothDevice> devices;
        int state = -1;
        try {
            isConnectedMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            isConnectedMethod.setAccessible(true);
            state = (int) isConnectedMethod.invoke(mBluetoothAdapter, (Object[]) null);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log.d("test", "BluetoothAdapter.STATE_CONNECTED");
                devices = mBluetoothAdapter.getBondedDevices();
                Log.d("test", "devices:" + devices.size());
                // Devices with a null name are skipped, so an address match is only tried for
                // named devices.
                for (BluetoothDevice device : devices) {
                    if (device.getName() == null)
                        continue;
                    Method isConnectedMethod2 = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    isConnectedMethod.setAccessible(true);
                    isConnected = (boolean) isConnectedMethod2.invoke(device, (Object[]) null);
                    if (isConnected) {
                        if (device.getName().contains(deviceName))
                            return device;
                        else if (device.getAddress().equals(deviceName))
                            return device;
                    } else
                        Log.d("test", device.getName() + " connect false(" + device.getAddress() + ")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return btDevice;
    }
}

package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test rig of the BLE tests: puts one device in the app's device list as the current one, links
 * the app's BluetoothLeService to Robolectric's shadow GATT (service FFE0 with characteristic
 * FFE1, the profile the app falls back to) recording every value written, and feeds the box's
 * notifications back through the GATT callback.
 */
class BleRig
{
    static final String MAC = "00:11:22:33:44:55";
    static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static final UUID CHAR = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    /** Hex of every value written to the box, in order. */
    static final List<String> sent = new ArrayList<>();
    static BluetoothGatt gatt;

    /** Closes the link, so that the next test of the class links anew. */
    static void stop()
    {
        BluetoothControl.close();
    }

    /** Makes a device with this tid and dtype the only and current one. */
    static TreeNode device(String tid, String dtype)
    {
        TreeNode devs = UtilsApp.getDevices();
        devs.clear();
        UtilsApp.getState().clear();
        TreeNode dev = devs.node("d0");
        dev.set("tid", tid);
        dev.set("dtype", dtype);
        UtilsApp.getCfg().set("tid", tid);
        SpUtil.getInstance().setSelDev(dev);
        // Reports are checked in this lloc node, which carries the same tid.
        UtilsField.curdev().node("lloc").set("tid", tid);
        UtilsApp.gsBleSend()._bleins = "";
        return dev;
    }

    /** The handler BLESend has chosen for the current device (null: none). */
    static IBleCmd chosen() throws Exception
    {
        BLESend.isValid();
        // Read by reflection; renaming _ble breaks this only at run time.
        java.lang.reflect.Field f = BLESend.class.getDeclaredField("_ble");
        f.setAccessible(true);
        return (IBleCmd) f.get(UtilsApp.gsBleSend());
    }

    /**
     * Connects to the box as the app does (BluetoothControl.connect) and lets the link come up:
     * connected, services discovered, characteristic bound.
     */
    static void link()
    {
        sent.clear();
        // a fixed distance model: the library's default one would fetch its table from the web
        UtilsApp.gsIbeacon().defaultDistanceCalculator = (txPower, rssi) -> 10;
        BluetoothControl.connect(MAC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Earlier connects to the same address leave their GATTs in this list; the newest is the
        // one just made.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        {
            @Override
            public boolean setValue(byte[] value)
            {
                // Only writes through this FFE1 characteristic are recorded. A box using another
                // profile would show nothing here.
                sent.add(hex(value));
                return super.setValue(value);
            }
        });
        // The service must be discoverable before the connection is reported, or discovery finds
        // no characteristic to bind.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
    }

    /** Bluetooth present and switched on, as isBLEOK checks it. */
    static void bluetoothOn()
    {
        shadowOf(MyApplication.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The box notifies these bytes (hex). */
    static void receive(String hex)
    {
        // A separate object, so notifications never show up in sent.
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        in.setValue(b);
        // Calls the app's callback directly, as the box's notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, in);
        idle();
    }

    static void idle()
    {
        // Runs what the main looper has due within 500 ms, including delayed posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    /** A slot whose results are collected in the list. */
    static int slot(final List<TreeNode> results)
    {
        return CmdHelper.getSlot(new IAction.Delegate()
        {
            public void beginExecute(int code, TreeNode data)
            {
            }

            public void finishExecute(int code, TreeNode data)
            {
                // Only finished commands are collected; the other callbacks are ignored.
                results.add(data);
            }

            public void exceptinExecute(int code, TreeNode data)
            {
            }

            public void endExecute(int code, TreeNode data)
            {
            }
        }, false);
    }
}

/*
 * Holds the GATT link to the car's box and reports on it by app-local broadcasts. connect opens
 * the link or reuses the one to the same address; the callback broadcasts connect, disconnect and
 * service discovery, and sends characteristic reads and notifications as upper-case hex text.
 * Writes take hex text, turned into bytes before sending, and RSSI readings go to the iBeacon
 * helper. Each construction sets _me, so the last instance built is the one others reach.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.List;
import java.util.UUID;

/**
 * GATT link to the car's box: connects, and broadcasts link state and received data (hex text in
 * EXTRA_DATA) to the receiver of BluetoothControl. The one instance is _me.
 */
public class BluetoothLeService
{
    /**
     * Actions of the broadcasts; only the first four are sent from this class.
     */
    public final static String ACTION_GATT_CONNECTED = "com.mivenex.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.mivenex.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.mivenex.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.mivenex.ble.ACTION_DATA_AVAILABLE";
    public final static String ACTION_ShakeUtils_LOCK = "com.mivenex.ble.ACTION_ShakeUtils_LOCK";
    public final static String ACTION_ShakeUtils_UNLOCK = "com.mivenex.ble.ACTION_ShakeUtils_UNLOCK";
    public final static String EXTRA_DATA = "com.mivenex.ble.EXTRA_DATA";

    /** 通知开关描述符 */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Values returned by connState.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Set by the constructor; checkReceiver builds one when none exists.
     */
    public static BluetoothLeService _me;

    /**
     * Terminal and time of the latest connect call, recorded even when that call fails.
     */
    public String mTid = "";            //连接的终端
    public String mAddr = "";           //连接的地址
    public long conntime = 0;           //连接时刻
    public long _isautoconn = 0;        //自动连接时刻
    private long _blefind = 0;          //查找时刻

    private BluetoothGatt mBluetoothGatt;
    /**
     * Set to connecting by connect and to connected or disconnected by the callback and close.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    public BluetoothLeService()
    {
        _me = this;
    }

    /**
     * Makes sure the service that sends the broadcasts exists.
     */
    public static void checkReceiver()
    {
        if (_me == null)
            new BluetoothLeService();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Connected is broadcast first, then discovery starts; its end is broadcast
            // separately.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // The status code is not checked; any disconnect is reported the same way.
                mConnectionState = STATE_DISCONNECTED;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Read results and notifications go out under the same action.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            // RSSI asked for through onReadRemoteRssi() is passed on to the iBeacon helper.
            if (status == BluetoothGatt.GATT_SUCCESS)
                UtilsApp.gsIbeacon().addRssi(rssi);
        }
    };

    private void broadcastUpdate(String action)
    {
        Context ctx = MyApplication.getInstance();
        Intent intent = new Intent(action);
        // Limiting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, byte[] data)
    {
        // Empty or missing values send no broadcast.
        if (data == null || data.length == 0)
            return;
        // Each byte gives two hex digits: bytes 0x0A and -1 give "0AFF", since masking with 0xFF
        // turns -1 into 255.
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
            hex.append(String.format("%02X", b & 0xFF));
        Context ctx = MyApplication.getInstance();
        Intent intent = new Intent(action);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(EXTRA_DATA, hex.toString());
        ctx.sendBroadcast(intent);
    }

    /**
     * @return 0 = 未连接, 1 = 连接中, 2 = 已连接
     */
    public int connState()
    {
        return mConnectionState;
    }

    public void setBleFind(long tm)
    {
        _blefind = tm;
    }

    /**
     * Connects to the device of this address.
     */
    public boolean connect(String mac)
    {
        BluetoothManager bm = (BluetoothManager) MyApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        // A null or malformed address fails before any link is touched.
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return false;
        return connect(adapter.getRemoteDevice(mac));
    }

    /**
     * Connects to the device; an earlier link to the same address is reused.
     */
    public boolean connect(BluetoothDevice device)
    {
        if (device == null)
            return false;
        conntime = System.currentTimeMillis();
        mTid = UtilsField.tid();
        // Same address with a GATT object: the old GATT is asked to reconnect instead of opening a
        // new one.
        if (mBluetoothGatt != null && device.getAddress().equals(mAddr))
        {
            if (mBluetoothGatt.connect())
            {
                mConnectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }
        // Any link to another address is released first.
        close();
        // autoConnect false makes a direct connection attempt; a null result makes this return
        // false.
        mBluetoothGatt = device.connectGatt(MyApplication.getInstance(), false, mGattCallback);
        mAddr = device.getAddress();
        mConnectionState = STATE_CONNECTING;
        return mBluetoothGatt != null;
    }

    public void disconnect()
    {
        if (mBluetoothGatt == null)
            return;
        // Drops the link but keeps the GATT object, so connect can reuse it for the same address;
        // close releases it.
        mBluetoothGatt.disconnect();
    }

    public void close()
    {
        if (mBluetoothGatt == null)
            return;
        // After close a connect always opens a new GATT, even for the same address.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    public void createBond()
    {
        if (mBluetoothGatt != null)
            mBluetoothGatt.getDevice().createBond();
    }

    public void onReadRemoteRssi()
    {
        // The value comes back through the callback's onReadRemoteRssi.
        if (mBluetoothGatt != null)
            mBluetoothGatt.readRemoteRssi();
    }

    public List<BluetoothGattService> getSupportedGattServices()
    {
        // Null while no link has been opened.
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothGatt == null || characteristic == null)
            return;
        // The value arrives in onCharacteristicRead and is broadcast as ACTION_DATA_AVAILABLE.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns notification of the characteristic on or off, on the phone and on the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if (mBluetoothGatt == null || characteristic == null)
            return;
        // Notification is switched on the phone first, then on the device through its config
        // descriptor.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null)
        {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes the control characteristic.
     * @param data hex text
     * @param offset position of the bytes in the written value
     */
    public boolean writeCtrl(BluetoothGattCharacteristic characteristic, String data, int offset)
    {
        // Same as writeCharacteristic with hex text.
        return writeCharacteristic(characteristic, data, offset);
    }

    /**
     * Writes the characteristic.
     * @param data hex text, at most 20 bytes
     * @param offset position of the bytes in the written value
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String data, int offset)
    {
        // Each two hex characters give one byte, and a trailing odd character is ignored. With
        // "A1B2" and offset 1, value is {0x00, 0xA1, 0xB2}: the first offset bytes stay zero. A
        // non-hex pair throws NumberFormatException.
        int n = data.length() / 2;
        byte[] value = new byte[offset + n];
        for (int i = 0; i < n; i++)
            value[offset + i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        return writeCharacteristic(characteristic, value);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data)
    {
        if (mBluetoothGatt == null || characteristic == null)
            return false;
        // Returns whether the write was started; the result of the write itself is not reported
        // here.
        characteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }
}

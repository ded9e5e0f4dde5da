/*
 * Runs a second GATT link, to an OBD device, beside the box link. connect opens the link; on
 * connect, services are discovered, every notifying characteristic has notification turned on, and
 * the descriptor writes are chained one by one through onDescriptorWrite. Only when that queue is
 * empty is the link marked connected and bleobd registered with BLESend. Notifications are turned
 * into text and handed to bleobd on the main thread, and onTimer drives bleobd only while
 * connected.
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
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * OBD client: a second GATT link to an OBD device found by the scan. Its notifications (ASCII
 * text) go to bleobd on the main thread, and bleobd is the OBD handler of BLESend.
 */
public class BluetoothLeOBD_Ble
{
    /** 通知开关描述符 */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The OBD handler that gets all text from this link; it is registered with BLESend once
     * notifications are set up.
     */
    public BleObdCyw bleobd = new BleObdCyw();

    private final Context mContext;
    /**
     * GATT callbacks come on a binder thread; every call into bleobd is posted here so it runs on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private String mAddr = "";
    private boolean mConnected = false;
    /**
     * Android runs one GATT operation at a time, so descriptor writes wait here and are started
     * one after another.
     */
    private final ArrayDeque<BluetoothGattDescriptor> mPendingDescriptors = new ArrayDeque<BluetoothGattDescriptor>();

    public BluetoothLeOBD_Ble(Context ctx)
    {
        mContext = ctx;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // mConnected stays false until all notification descriptors have been written.
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Clearing the flag stops onTimer from driving bleobd on a dead link.
                mConnected = false;
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bleobd.setConnect(false);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // On failed discovery the link stays up but is never marked connected.
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;
            // Drops descriptors left from an earlier discovery so they are not written on this
            // one.
            mPendingDescriptors.clear();
            for (BluetoothGattService service : gatt.getServices())
            {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics())
                {
                    if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                        continue;
                    gatt.setCharacteristicNotification(ch, true);
                    BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    // A characteristic without the config descriptor only gets notification
                    // enabled on the phone side.
                    if (descriptor != null)
                    {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mPendingDescriptors.add(descriptor);
                    }
                }
            }
            // Starts the chain; with no descriptors queued, the link is marked connected at once.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // The write status is not checked; a failed write still moves the queue on.
            writeNextDescriptor(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            byte[] value = characteristic.getValue();
            if (value == null || value.length == 0)
                return;
            // Bytes are turned into text here, before posting, so the runnable carries its own
            // string; OBD replies are ASCII.
            final String text = new String(value);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    bleobd.onRecvice(text);
                }
            });
        }
    };

    private void writeNextDescriptor(BluetoothGatt gatt)
    {
        BluetoothGattDescriptor next;
        // A write that fails to start is skipped; one that starts returns and waits for
        // onDescriptorWrite to call this again.
        while ((next = mPendingDescriptors.poll()) != null)
        {
            if (gatt.writeDescriptor(next))
                return;
        }
        mConnected = true;
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Registration comes before setConnect(true), so the handler is known to BLESend
                // when it reports connected.
                BLESend.setBleObd(bleobd);
                bleobd.setConnect(true);
            }
        });
    }

    /**
     * Connects to the OBD device of this address; a link to it that is up is kept.
     */
    public boolean connect(String mac)
    {
        // For the same address an existing link is kept: true if already set up, otherwise the
        // result of asking the old GATT to reconnect.
        if (mGatt != null && mac.equals(mAddr))
            return mConnected || mGatt.connect();
        BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return false;
        // The old GATT is closed before a link to another address is opened.
        if (mGatt != null)
            mGatt.close();
        mConnected = false;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // autoConnect false makes a direct connection attempt.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        mAddr = mac;
        // False when connectGatt gave no GATT object.
        return mGatt != null;
    }

    /**
     * Called every 500 ms by the application's service thread.
     */
    public void onTimer()
    {
        if (mConnected)
            bleobd.checkThread();
    }
}

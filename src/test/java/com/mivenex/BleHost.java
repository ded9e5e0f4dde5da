package com.mivenex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;

import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import box.KeyBox;
import server.BleCodes;
import server.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Bluetooth LE and accelerometer as Robolectric's shadows give them, and the radio
 * between the app and the box stand-in (stubs/box/KeyBox.java) of the server's key car: Bluetooth
 * LE present and on; the box advertising its name once a second, handed to
 * MyApplication.onNonBeaconLeScan as the beacon library hands a scan result (the library does not
 * scan here); a GATT link to the box with service FFE0 and characteristic FFE1 (write and
 * notify), whose written bytes go to the box and whose notifications bring the box's answers; the
 * signal strength that the scan and the link read. The launcher starts it beside the server
 * stand-in, and so do the tests.
 */
public class BleHost
{
    public static final String MAC = "C8:FD:19:00:00:03";
    static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static final UUID CHAR = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    final KeyBox _box;
    final BluetoothDevice _device;
    final Handler _main = new Handler(Looper.getMainLooper());
    final Runnable _advertise = new Runnable()
    {
        @Override
        public void run()
        {
            MyApplication.getInstance().onNonBeaconLeScan(_device, _rssi, advertisement());
            _main.postDelayed(this, 1000);
        }
    };
    BluetoothGatt _gatt;
    int _rssi = -95;

    BleHost(KeyBox box)
    {
        _box = box;
        _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(_device).setName(box.name());
        shadowOf(_device).setGattConnectionInterceptor(gatt -> _main.post(() -> link(gatt)));
    }

    /**
     * Switches the phone's Bluetooth LE on, gives it an accelerometer and starts the box of the
     * server's key car advertising. The app's distance calculator is the beacon library's model
     * that UtilsIBeacon makes, without the web address it would fetch a newer table from.
     */
    public static BleHost start(PlatformServer srv)
    {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        UtilsApp.gsIbeacon().defaultDistanceCalculator = new ModelSpecificDistanceCalculator(app, null);
        BleHost host = new BleHost(KeyBox.of(srv, BleCodes.TID));
        host._main.postDelayed(host._advertise, 1000);
        return host;
    }

    /**
     * Stops advertising and drops the link.
     */
    public void stop()
    {
        _main.removeCallbacks(_advertise);
        if (_gatt != null)
            shadowOf(_gatt).notifyDisconnection(MAC);
    }

    public KeyBox box()
    {
        return _box;
    }

    /**
     * The signal strength (dBm) at which the phone hears the box from now on.
     */
    public void setRssi(int rssi)
    {
        _rssi = rssi;
        if (_gatt != null)
            shadowOf(_gatt).setRssi(rssi);
    }

    /**
     * Shakes the phone: one strong acceleration to the accelerometer's listeners.
     */
    public void shake()
    {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {30f, 5f, 9.8f}).build());
    }

    /**
     * The link comes up: the box's service is found, the box starts a new session.
     */
    void link(BluetoothGatt gatt)
    {
        _gatt = gatt;
        _box.connected();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        {
            @Override
            public boolean setValue(byte[] value)
            {
                for (byte[] out : _box.receive(value))
                    _main.postDelayed(() -> send(gatt, out), 20);
                return super.setValue(value);
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setRssi(_rssi);
        shadowOf(gatt).notifyConnection(MAC);
    }

    void send(BluetoothGatt gatt, byte[] value)
    {
        if (gatt != _gatt)
            return;
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        in.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, in);
    }

    /**
     * The advertisement: flags, then the complete local name.
     */
    byte[] advertisement()
    {
        byte[] name = _box.name().getBytes(StandardCharsets.US_ASCII);
        byte[] rec = new byte[3 + 2 + name.length];
        rec[0] = 2;
        rec[1] = 0x01;
        rec[2] = 0x06;
        rec[3] = (byte) (name.length + 1);
        rec[4] = 0x09;
        System.arraycopy(name, 0, rec, 5, name.length);
        return rec;
    }
}

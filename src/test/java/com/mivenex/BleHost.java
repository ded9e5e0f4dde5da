package com.mivenex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import box.KeyBox;
import box.XjBox;
import server.BleCodes;
import server.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Bluetooth LE and accelerometer as Robolectric's shadows give them, and the radio
 * between the app and two box stand-ins: the key car's box of the server (stubs/box/KeyBox.java,
 * service FFE0 with characteristic FFE1 for writes and notifications) and the box that the
 * Bluetooth-only mode serves (stubs/box/XjBox.java, service FFF0, notifications on FFF1, writes
 * to FFF2). Bluetooth LE present and on; each box advertising its name once a second, handed to
 * MyApplication.onNonBeaconLeScan as the beacon library hands a scan result (the library does not
 * scan here); a GATT link to a box whose written bytes go to the box and whose notifications bring
 * the box's answers; the signal strength that the scan and the link read. The launcher starts it
 * beside the server stand-in, and so do the tests.
 */
public class BleHost
{
    public static final String MAC = "C8:FD:19:00:00:03";
    public static final String XJ_MAC = "C8:FD:19:00:00:04";
    public static final String XJ_NAME = "XJ1-000004";
    /**
     * These are 16-bit Bluetooth ids on the Bluetooth base UUID, the same form that uuid() builds.
     */
    static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static final UUID CHAR = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

    final KeyBox _box;
    final XjBox _xj = new XjBox(XJ_NAME);
    final Handler _main = new Handler(Looper.getMainLooper());
    final List<Radio> _radios = new ArrayList<>();
    final Runnable _advertise = new Runnable()
    {
        @Override
        public void run()
        {
            for (Radio r : _radios)
                MyApplication.getInstance().onNonBeaconLeScan(r._device, _rssi, advertisement(r._name));
            // Each run posts itself again, so the advertising goes on until stop removes it.
            _main.postDelayed(this, 1000);
        }
    };
    /**
     * Until setRssi is called, both boxes are heard at -95 dBm.
     */
    int _rssi = -95;

    BleHost(KeyBox box)
    {
        _box = box;
        _radios.add(new Radio(MAC, box.name(), SERVICE, CHAR, CHAR, box::connected, box::receive));
        // The argument order is service, write, notify: the app writes to FFF2 and hears FFF1.
        _radios.add(new Radio(XJ_MAC, XJ_NAME, uuid("FFF0"), uuid("FFF2"), uuid("FFF1"), _xj::connected, _xj::receive));
    }

    static UUID uuid(String id)
    {
        // "FFF0" gives 0000FFF0-0000-1000-8000-00805F9B34FB.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Switches the phone's Bluetooth LE on, gives it an accelerometer and starts the box of the
     * server's key car and the Bluetooth-only mode's box advertising. The app's distance
     * calculator is the beacon library's model that UtilsIBeacon makes, without the web address
     * it would fetch a newer table from.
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
        // The first advertisement comes a second after start, not at once.
        host._main.postDelayed(host._advertise, 1000);
        return host;
    }

    /**
     * Stops advertising and drops the links.
     */
    public void stop()
    {
        _main.removeCallbacks(_advertise);
        for (Radio r : _radios)
        {
            // Only a radio the app has linked to has a GATT to drop.
            if (r._gatt != null)
                shadowOf(r._gatt).notifyDisconnection(r._device.getAddress());
        }
    }

    public KeyBox box()
    {
        return _box;
    }

    public XjBox xj()
    {
        return _xj;
    }

    /**
     * The signal strength (dBm) at which the phone hears the boxes from now on.
     */
    public void setRssi(int rssi)
    {
        _rssi = rssi;
        for (Radio r : _radios)
        {
            // Live links read the new strength at once, and scans pick it up at the next
            // advertisement.
            if (r._gatt != null)
                shadowOf(r._gatt).setRssi(rssi);
        }
    }

    /**
     * Shakes the phone: one strong acceleration to the accelerometer's listeners.
     */
    public void shake()
    {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With 30 on x and gravity on z the magnitude is about 32 m/s², over three times gravity.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {30f, 5f, 9.8f}).build());
    }

    /**
     * One box on the air: its address and name, its GATT service with the characteristic the
     * phone writes and the one that notifies (the same one for the key car's box), and the box
     * that takes the written bytes.
     */
    class Radio
    {
        final BluetoothDevice _device;
        final String _name;
        final UUID _service;
        final UUID _write;
        final UUID _notify;
        final Runnable _connected;
        final Function<byte[], List<byte[]>> _receive;
        BluetoothGatt _gatt;

        Radio(String mac, String name, UUID service, UUID write, UUID notify, Runnable connected,
                Function<byte[], List<byte[]>> receive)
        {
            _name = name;
            _service = service;
            _write = write;
            _notify = notify;
            _connected = connected;
            _receive = receive;
            _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(_device).setName(name);
            // The link is posted, so it comes up only after the app's connectGatt call has
            // returned.
            shadowOf(_device).setGattConnectionInterceptor(gatt -> _main.post(() -> link(gatt)));
        }

        /**
         * The link comes up: the box's service is found, the box starts a new session. The app's
         * link events reach it later on the main looper, as a phone's do, also when the app
         * links again with BluetoothGatt.connect (whose shadow calls back at once).
         */
        void link(BluetoothGatt gatt)
        {
            _gatt = gatt;
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Each event is posted on again, so the app sees it later on the main looper and not
            // inside the shadow's call.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state)
                {
                    // This runs before the app hears of the link and again on every reconnect, so
                    // the box's session always starts first.
                    if (state == BluetoothProfile.STATE_CONNECTED)
                        _connected.run();
                    _main.post(() -> app.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status)
                {
                    _main.post(() -> app.onServicesDiscovered(g, status));
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
                {
                    _main.post(() -> app.onCharacteristicRead(g, c, status));
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c)
                {
                    _main.post(() -> app.onCharacteristicChanged(g, c));
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status)
                {
                    _main.post(() -> app.onReadRemoteRssi(g, rssi, status));
                }
            });
            BluetoothGattService service = new BluetoothGattService(_service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int props = BluetoothGattCharacteristic.PROPERTY_WRITE
                    | (_write.equals(_notify) ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
            service.addCharacteristic(new BluetoothGattCharacteristic(_write, props, 0)
            {
                @Override
                public boolean setValue(byte[] value)
                {
                    // Every value the app sets is handed to the box; each answer follows 20 ms
                    // later, and the answers keep the box's order.
                    for (byte[] out : _receive.apply(value))
                        _main.postDelayed(() -> send(gatt, out), 20);
                    // The value is still stored, so the app reads back what it set.
                    return super.setValue(value);
                }
            });
            if (!_write.equals(_notify))
                service.addCharacteristic(new BluetoothGattCharacteristic(_notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            shadowOf(gatt).addDiscoverableService(service);
            // The strength is set before the connection is reported, so the app's first read
            // already sees it.
            shadowOf(gatt).setRssi(_rssi);
            shadowOf(gatt).notifyConnection(_device.getAddress());
        }

        void send(BluetoothGatt gatt, byte[] value)
        {
            // An answer meant for a link since replaced by a newer one is dropped.
            if (gatt != _gatt)
                return;
            BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(_notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            in.setValue(value);
            // The current callback is the wrapper, so the notification reaches the app on the main
            // looper.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, in);
        }
    }

    /**
     * The advertisement: flags, then the complete local name.
     */
    static byte[] advertisement(String box)
    {
        byte[] name = box.getBytes(StandardCharsets.US_ASCII);
        // Two records, each made of a length, a type and data; "XJ1-000004" gives 15 bytes, with
        // rec[3] = 11.
        byte[] rec = new byte[3 + 2 + name.length];
        // The flags record is 2 bytes long, type 0x01, and holds 0x06: LE general discoverable,
        // BR/EDR not supported.
        rec[0] = 2;
        rec[1] = 0x01;
        rec[2] = 0x06;
        // The length counts the type byte (0x09, complete local name) as well as the name.
        rec[3] = (byte) (name.length + 1);
        rec[4] = 0x09;
        System.arraycopy(name, 0, rec, 5, name.length);
        return rec;
    }
}

package com.mivenex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mivenex.Data.DataHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;

/**
 * Shake to lock/unlock over BLE. While shake mode is on (UtilsField.isShake), a BLE box is
 * connected and the screen is on, the accelerometer is watched; a shake broadcasts
 * BluetoothLeService.ACTION_ShakeUtils_UNLOCK, which BluetoothControl's receiver turns into
 * BLESend.Shake(). Also tracks whether the screen is on.
 */
public class Shake implements SensorEventListener
{
    /**
     * Acceleration above gravity, in m/s², that counts as a shake at sensitivity 100.
     */
    private static final float SHAKE_ACCEL = 15f;
    /**
     * Shakes closer together than this are taken as one.
     */
    private static final long SHAKE_GAP = 1500;

    /**
     * Static so that isScreenOn reads the same state from any instance. It starts true until the
     * first check.
     */
    private static boolean _screenOn = true;

    private SensorManager _sensors;
    private boolean _listening = false;
    private float _threshold = SHAKE_ACCEL;
    private long _lastShake = 0;
    private BroadcastReceiver _screenReceiver;

    /**
     * Screen state as last seen by checkScreen or the screen on/off broadcasts.
     */
    public static boolean isScreenOn()
    {
        return _screenOn;
    }

    /**
     * Reads the sensitivity "config.setting.bleshakerate" (a percentage, 100 by default): 200
     * halves the acceleration needed, 50 doubles it.
     */
    public void initShakeParm()
    {
        int rate = DataHelper.getcfgInt("config.setting.bleshakerate", 100);
        // 0 or a negative rate would divide by zero or flip the sign, so it counts as 100.
        if (rate <= 0)
            rate = 100;
        // For example, rate 150 gives 15 * 100 / 150 = 10 m/s².
        _threshold = SHAKE_ACCEL * 100f / rate;
    }

    /**
     * Starts watching the accelerometer when shake mode is on, a box is connected and the screen
     * is on; stops it otherwise.
     */
    public void checkShake()
    {
        if (UtilsField.isShake() && BluetoothControl.isConnected() && _screenOn)
            startShake();
        else
            releaseShake();
    }

    public void releaseShake()
    {
        // Unregister only what was registered.
        if (_listening && _sensors != null)
            _sensors.unregisterListener(this);
        _listening = false;
    }

    public void checkScreen()
    {
        _screenOn = MyApplication.isScreenOn();
        checkShake();
    }

    /**
     * Follows the screen on/off broadcasts: the sensor is released while the screen is off.
     */
    public void initScreen(Context ctx)
    {
        _screenOn = MyApplication.isScreenOn();
        // The receiver is registered once per instance. Later calls only refresh the screen state.
        if (_screenReceiver != null)
            return;
        _screenReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only SCREEN_ON and SCREEN_OFF are registered, so anything but ON means off.
                _screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                checkShake();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context so it outlives any activity. It is not
        // unregistered here.
        ctx.getApplicationContext().registerReceiver(_screenReceiver, filter);
    }

    private void startShake()
    {
        // Guards against registering the listener twice. The sensitivity is read again on each
        // start, so a new setting applies after the next release and start.
        if (_listening)
            return;
        initShakeParm();
        if (_sensors == null)
            _sensors = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        if (_sensors == null)
            return;
        Sensor accel = _sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null)
            return;
        // false leaves _listening off, so the next checkShake tries again.
        _listening = _sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The accelerometer reports m/s² including gravity. A phone at rest gives about 0. For
        // example, a magnitude of 25 gives 25 − 9.81 = 15.19, which is a shake at the default
        // threshold.
        double accel = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (accel < _threshold)
            return;
        long now = System.currentTimeMillis();
        // _lastShake moves only on an accepted shake, so continuous shaking fires at most once
        // every 1.5 s.
        if (now - _lastShake < SHAKE_GAP)
            return;
        _lastShake = now;
        Context ctx = MyApplication.getInstance();
        Intent intent = new Intent(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}

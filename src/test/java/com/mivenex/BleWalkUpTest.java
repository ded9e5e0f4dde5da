package com.mivenex;

import android.os.SystemClock;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.BleCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Walk-up unlock and its calibration (job B5): the calibration screen samples the box's signal in
 * the car and nearby and sends the thresholds (103017), which the server keeps (without samples
 * it refuses them); with walk-up unlock on, the box stays locked while the phone is far and
 * unlocks when it comes near.
 */
@RunWith(RobolectricTestRunner.class)
public class BleWalkUpTest extends BleFlow
{
    @Test
    public void walkUpUnlocksWhenNearAfterItsCalibration() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pickKeyCar(act);
        Flow.click(Flow.find(act, "Home"));
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.box().valid()));

        Flow.click(Flow.find(act, "Walk-up calibration"));
        // saved without samples: the thresholds are out of order, refused, and the user stays in
        Flow.click(Flow.find(act, "Save"));
        // The refusal comes from the server, and only the message is shown.
        assertTrue("refusal shown", Flow.waitFor(() -> ServiceTest.tip().contains(
                "Walk-up thresholds out of order: learn in the car and nearby first")));
        // A refusal leaves the user signed in and stores no thresholds.
        assertTrue("signed in", UtilsField.login() > 0 && !UtilsField.uid().isEmpty() && car("bt_dev").isEmpty());
        // A stronger signal in the car (-55) than nearby (-70) gives thresholds in the order the
        // server accepts.
        _host.setRssi(-55);
        sample(act, "In the car", 0);
        _host.setRssi(-70);
        sample(act, "Nearby", 1);
        Flow.click(Flow.find(act, "Save"));
        assertTrue("thresholds stored", Flow.waitFor(() -> !car("bt_dev").isEmpty()));
        // The stored thresholds are also copied onto the current device.
        assertEquals(UtilsField.curdev().get("bt_dev"), car("bt_dev"));
        String[] t = car("bt_dev").split(",");
        // bt_dev is comma-separated, and its second value must be below its third.
        assertTrue(car("bt_dev"), Double.parseDouble(t[1]) < Double.parseDouble(t[2]));
        Flow.backKey(act);

        // walk away, turn walk-up unlock on, and stay away
        _host.setRssi(-95);
        // All three entries of _dis must read over 5 before walk-up is turned on, so stale near
        // readings cannot unlock the box.
        List<Double> dis = UtilsApp.gsIbeacon()._dis;
        assertTrue("far", Flow.waitFor(() -> dis.get(0) > 5 && dis.get(1) > 5 && dis.get(2) > 5));
        setting(act, "Walk-up unlock");
        Flow.click(Flow.find(act, "Home"));
        // This wait only lets 3 s of uptime pass, and its result is ignored. The box must still be
        // locked afterwards.
        long t0 = SystemClock.uptimeMillis();
        Flow.waitFor(() -> SystemClock.uptimeMillis() - t0 >= 3000);
        assertTrue(_host.box().locked());
        // The in-car signal comes back, which counts as the phone coming near.
        _host.setRssi(-55);
        assertTrue("walk-up unlock", Flow.waitFor(() -> !_host.box().locked()
                && Flow.texts(act._main).contains("Unlocked")));
        assertEquals("1", _server.state(BleCodes.TID, "lockst"));
    }
}

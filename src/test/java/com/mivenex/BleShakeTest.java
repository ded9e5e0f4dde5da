package com.mivenex;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BleCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Shake to unlock (job B6): with the setting on and the box connected, a shake of the phone
 * unlocks the box.
 */
@RunWith(RobolectricTestRunner.class)
public class BleShakeTest extends BleFlow
{
    @Test
    public void shakeUnlocks() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pickKeyCar(act);
        // The setting is switched on only once a session exists, since a shake must reach a
        // connected box.
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.box().valid()));
        setting(act, "Shake to unlock");
        // The shake happens before Home is opened, so the unlock does not depend on the Home page
        // being shown.
        _host.shake();
        Flow.click(Flow.find(act, "Home"));
        assertTrue("shake unlock", Flow.waitFor(() -> !_host.box().locked()
                && Flow.texts(act._main).contains("Unlocked")));
        // The server receives the same lock state as after the Home commands, so the shake's
        // unlock reaches it too.
        assertEquals("1", _server.state(BleCodes.TID, "lockst"));
    }
}

package com.mivenex;

import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import server.BleCodes;
import server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pairing without an account and the key in Bluetooth-only mode (jobs B7, B9), and the area's
 * harmless mistake: Home "Pair a box without an account" lists the box; after a row tap a
 * password shorter than six characters is refused and nothing is stored; one of six makes the box
 * the only device, of the configured type, and the box refuses its session for the wrong
 * password; paired again with the box's password, the session opens, Home shows the key
 * connected, and Lock / Unlock change the box's state and the labels follow its reports; the
 * box's records, which the server refuses (the box is no car of the account), are dropped, so
 * once signed in again a Lock's record reaches the server (B8).
 */
@RunWith(RobolectricTestRunner.class)
public class BlePairingTest extends BleFlow
{
    @Test
    public void pairingRefusesShortAndWrongPasswordsThenTheKeyWorks() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        // Five characters are refused before anything is stored, so the account's car stays the
        // device and the box is not added.
        pairBox(act, "a1b2c");
        assertTrue(Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("The password needs six or more characters"));
        assertTrue(UtilsField.devices().has(BleCodes.TID));
        assertFalse(UtilsField.devices().has(BleHost.XJ_MAC));
        Flow.click(inDialog("OK"));

        // Six characters pass the length rule but are not the box's password. The box is stored,
        // and then it refuses the session.
        pair(act, "a1b2c3");
        // After pairing without an account, the box is the only device, replacing the account's
        // cars.
        assertEquals(Arrays.asList(BleHost.XJ_MAC), new ArrayList<>(UtilsField.devices().enumerator(-1)));
        assertEquals(BleHost.XJ_MAC, UtilsField.tid());
        assertEquals("OFXJ1", UtilsField.curdev().get("dtype"));
        assertEquals(BleHost.XJ_NAME, UtilsField.curdev().get("ble_name"));
        // The box counts its refusals, so a refused handshake is seen directly rather than
        // inferred from a missing session.
        assertTrue("wrong password refused", Flow.waitFor(() -> _host.xj().refused() > 0));
        assertFalse(BLESend.isValid() || _host.xj().valid());
        // Home keeps showing "Key linking" while the box refuses.
        assertTrue(Flow.waitFor(() -> Flow.texts(act._main).contains("Key linking")));

        // The box is paired again, this time with its real password.
        pairBox(act, "000000");
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.xj().valid()));
        assertTrue(Flow.waitFor(() -> Flow.texts(act._main)
                .containsAll(Arrays.asList("Key connected", "Locked"))));
        Flow.click(Flow.find(act, "Unlock"));
        assertTrue("box unlocked", Flow.waitFor(() -> !_host.xj().locked()
                && Flow.texts(act._main).contains("Unlocked")));
        Flow.click(Flow.find(act, "Lock"));
        assertTrue("box locked", Flow.waitFor(() -> _host.xj().locked()
                && Flow.texts(act._main).contains("Locked")));

        // Signing in again brings back the account. The records that the server refused for the
        // box were dropped rather than kept in blectrl, so they cannot block the queue.
        Flow.click(Flow.find(act, "Account"));
        Flow.click(Flow.find(act, "Log out"));
        Flow.login(act, PlatformServer.LNAME, PlatformServer.PASWD);
        assertTrue(Flow.waitFor(() -> act._login.getVisibility() == View.GONE));
        Flow.click(Flow.find(act, "Home"));
        Flow.click(Flow.find(act, "Lock"));
        // No rows are left and a record for the current tid has reached the server, so the new
        // Lock synced past the refused ones.
        assertTrue("record after the refused ones synced", Flow.waitFor(() -> rows("blectrl") == 0
                && BleCodes.records(_server).stream().anyMatch(r -> r.get("tid").equals(UtilsField.tid()))));
    }
}

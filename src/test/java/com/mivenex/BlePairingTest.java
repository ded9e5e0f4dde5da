package com.mivenex;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import server.BleCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pairing without an account (job B7), and the area's harmless mistake: Home "Pair a box without
 * an account" lists the box; after a row tap a password shorter than six characters is refused
 * and nothing is stored; one of six makes the box the only device, of the configured type.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePairingTest extends BleFlow
{
    @Test
    public void pairingRefusesAShortPasswordThenStoresTheBox() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        Flow.click(Flow.find(act, "Pair a box without an account"));
        assertTrue("box listed", Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView())
                .contains("HM-" + BleCodes.TID)));
        pair(act, "a1b2c");
        assertTrue(Flow.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("The password needs six or more characters"));
        assertTrue(UtilsField.devices().has(BleCodes.TID));
        assertFalse(UtilsField.devices().has(BleHost.MAC));
        Flow.click(inDialog("OK"));

        pair(act, "a1b2c3");
        assertEquals(Arrays.asList(BleHost.MAC), new ArrayList<>(UtilsField.devices().enumerator(-1)));
        assertEquals(BleHost.MAC, UtilsField.tid());
        assertEquals("HM001", UtilsField.curdev().get("dtype"));
        assertEquals("HM-" + BleCodes.TID, UtilsField.curdev().get("ble_name"));
    }

    /** Taps the box's row and gives the password. */
    static void pair(ConfigActivity act, String paswd)
    {
        Flow.tapRow(Flow.find(act, "HM-" + BleCodes.TID));
        inDialogEdit().setText(paswd);
        Flow.click(inDialog("OK"));
    }
}

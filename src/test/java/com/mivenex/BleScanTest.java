package com.mivenex;

import android.app.Dialog;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import server.BleCodes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scan and connect (jobs B1, B2): Home "Nearby boxes" lists the box that the scan hears; a row
 * tap and "Connect" link the current car to it and its session's handshake makes it valid.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanTest extends BleFlow
{
    @Test
    public void scanListsTheBoxAndARowTapConnects() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pickKeyCar(act);
        Flow.click(Flow.find(act, "Home"));
        Flow.click(Flow.find(act, "Nearby boxes"));
        // The scan lists the box under its advertised name, "HM-" plus the tid, and under its MAC.
        assertTrue("box listed", Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView())
                .containsAll(Arrays.asList("HM-" + BleCodes.TID, BleHost.MAC))));
        // Listing the box does not open a session with it.
        assertFalse(_host.box().valid());

        Flow.tapRow(Flow.find(act, "HM-" + BleCodes.TID));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(Flow.texts(dlg.getWindow().getDecorView()).contains("Connect the current car to this box?"));
        // A session opens only after "Connect" is confirmed; the row tap alone does not open one.
        Flow.click(inDialog("Connect"));
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.box().valid()));
        assertTrue(Flow.waitFor(() -> Flow.texts(act._main).contains("Key connected")));
    }
}

package com.mivenex;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.BleCodes;
import server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Bluetooth car key from the launcher, against the server stand-in and the box stand-in of
 * its key car (BleHost): the scan screen and a row tap that connects, the session's handshake,
 * Lock and Unlock over the box and its status on Home, walk-up unlock and its calibration, shake
 * to unlock, pairing without an account, and the records of it all on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BleKeyTest
{
    PlatformServer _server;
    BleHost _host;

    @Before
    public void startServer() throws Exception
    {
        _server = PlatformServer.fromConfig(Flow.APP_XML);
        _server.start();
        _host = BleHost.start(_server);
    }

    @After
    public void stopServer()
    {
        _host.stop();
        Flow.stop();
        _server.stop();
    }

    /** B1, B2: Home "Nearby boxes" lists the box; a row tap and "Connect" start its session. */
    @Test
    public void scanListsTheBoxAndARowTapConnects() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pickKeyCar(act);
        Flow.click(Flow.find(act, "Home"));
        Flow.click(Flow.find(act, "Nearby boxes"));
        assertTrue("box listed", Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView())
                .containsAll(java.util.Arrays.asList("HM-" + BleCodes.TID, BleHost.MAC))));
        assertFalse(_host.box().valid());

        tapRow(Flow.find(act, "HM-" + BleCodes.TID));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(Flow.texts(dlg.getWindow().getDecorView()).contains("Connect the current car to this box?"));
        Flow.click(inDialog("Connect"));
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.box().valid()));
        assertTrue(Flow.waitFor(() -> Flow.texts(act._main).contains("Key connected")));
    }

    /** The shown view of the latest dialog whose text is text. */
    static TextView inDialog(String text)
    {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (TextView tv : Flow.shown(root))
        {
            if (text.equals(tv.getText().toString()))
                return tv;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + Flow.texts(root));
    }

    /** Devices tab: the key car's row makes it the current car. */
    static void pickKeyCar(ConfigActivity act) throws InterruptedException
    {
        Flow.click(Flow.find(act, "Devices"));
        assertTrue("key car listed", Flow.waitFor(() -> Flow.texts(act._main).contains("Key car")));
        tapRow(Flow.find(act, "Key car"));
    }

    /** Taps the list row that shows this view, as a finger on the row would. */
    static void tapRow(View v)
    {
        View row = v;
        while (!(row.getParent() instanceof ListView))
            row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

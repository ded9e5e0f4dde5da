package com.mivenex;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;

import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PlatformServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device steps from the launcher: signed in, Home, Car tools, then a tap on each step's
 * button, and what the phone, the screen or the server stand-in shows for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest
{
    PlatformServer _server;

    @Before
    public void startServer() throws Exception
    {
        _server = PlatformServer.fromConfig(Flow.APP_XML);
        _server.start();
    }

    @After
    public void stopServer()
    {
        _server.stop();
        Flow.stop();
    }

    /** Signs in and opens Car tools from Home. */
    static MainActivity carTools() throws InterruptedException
    {
        MainActivity act = Flow.signIn();
        Flow.click(Flow.find(act, "Car tools"));
        Flow.find(act, "Vibrate");
        return act;
    }

    @Test
    public void vibrateAndFlash() throws Exception
    {
        CameraManager cm = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
        final List<Boolean> torch = new ArrayList<>();
        cm.registerTorchCallback(new CameraManager.TorchCallback()
        {
            @Override
            public void onTorchModeChanged(String id, boolean on)
            {
                torch.add(on);
            }
        }, null);
        MainActivity act = carTools();

        Flow.click(Flow.find(act, "Vibrate"));
        Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 100}, shadowOf(vib).getPattern());

        Flow.click(Flow.find(act, "Flash SOS"));
        // three bytes, each: on, ten toggles at its bit edges; the torch ends off
        assertEquals(3 * 11 + 1, torch.size());
        assertEquals(false, torch.get(torch.size() - 1));

        Flow.click(Flow.find(act, "Call service"));
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4930123456", dial.getDataString());

        Flow.click(Flow.find(act, "Email dealer"));
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:dealer@example.com", mail.getDataString());

        Flow.click(Flow.find(act, "Parking reminder"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView()).contains("Note where you parked and lock the car.")));

        Flow.click(Flow.find(act, "Service term"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView()).contains("The service of this car has a term; renew it before it ends.")));
    }
}

package com.mivenex;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.BleCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lock and unlock over the box, its status, the records (jobs B3, B4, B8, and B2's auto-connect):
 * the key car's box is connected on its second sighting; Home Lock and Unlock go to the box, not
 * to the server; the status that the box sends back shows on Home; the records of both commands
 * reach the server and the app's rows of them are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLockTest extends BleFlow
{
    @Test
    public void lockAndUnlockGoOverTheBoxAndItsStatusShows() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pickKeyCar(act);
        Flow.click(Flow.find(act, "Home"));
        // Both sides must agree before the commands are tried: the app's BLESend and the box's own
        // session.
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.box().valid()));
        assertTrue(Flow.waitFor(() -> Flow.texts(act._main).containsAll(
                Arrays.asList("Key connected", "Locked", "Doors closed", "Engine off"))));

        Flow.click(Flow.find(act, "Unlock"));
        assertTrue("box unlocked", Flow.waitFor(() -> !_host.box().locked()
                && Flow.texts(act._main).contains("Unlocked")));
        Flow.click(Flow.find(act, "Lock"));
        assertTrue("box locked", Flow.waitFor(() -> _host.box().locked()
                && Flow.texts(act._main).contains("Locked")));
        // The commands go to the box, not the server, so cact stays empty while the server still
        // learns the lock state.
        assertEquals("1", _server.state(BleCodes.TID, "lockst"));
        assertEquals("", _server.state(BleCodes.TID, "cact"));

        // Both records must arrive, in any order. The app's blectrl rows count as cleared only
        // once they have reached the server.
        assertTrue("records synced", Flow.waitFor(() -> cmds(BleCodes.records(_server)).containsAll(
                Arrays.asList("303115", "303110")) && rows("blectrl") == 0));
        // The record carries the box's tid, so the server can file it under the car.
        assertEquals(BleCodes.TID, BleCodes.records(_server).get(0).get("tid"));
    }
}

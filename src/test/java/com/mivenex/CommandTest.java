package com.mivenex;

import android.view.View;

import com.mivenex.Controller.ConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A command sent from a screen: the home tab's Unlock button runs actions.device.unlock
 * (transaction 303115 on the current device), the stand-in's state changes, and the reply's
 * result field shows in the tab's result label.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest extends ServerFlow
{
    /**
     * The device whose server state the test checks.
     */
    static final String TID = "860000000000001";


    @Test
    public void unlockReachesServerAndShowsReply() throws Exception
    {
        ConfigActivity act = Flow.start();
        Flow.login(act, PlatformServer.LNAME, PlatformServer.PASWD);
        assertTrue("logged in", Flow.waitFor(() -> act._login.getVisibility() == View.GONE));
        // Locked before the click.
        assertEquals("1", _server.state(TID, "lockst"));
        // find throws if the label is not shown, so this checks the initial result text.
        Flow.find(act, "No command sent");

        Flow.click(Flow.find(act, "Unlock"));
        assertTrue("reply shown", Flow.waitFor(() -> Flow.texts(act._main).contains("Demo car 1: unlocked")));
        assertEquals("0", _server.state(TID, "lockst"));
        // The command reached the server under transaction 303115.
        assertEquals("303115", _server.state(TID, "cact"));
    }
}

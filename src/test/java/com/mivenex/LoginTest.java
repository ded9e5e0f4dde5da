package com.mivenex;

import android.app.Dialog;
import android.view.View;

import com.mivenex.Controller.ConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Login from the program's start against the platform server stand-in: the login screen's action
 * (actions.usr.login, transaction 100010), what the app makes of the refusal and of the reply,
 * and the devices tab's query (20101010) with the session that the login opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerFlow
{

    @Test
    public void wrongPasswordThenAccountLogin() throws Exception
    {
        ConfigActivity act = Flow.start();

        Flow.login(act, PlatformServer.LNAME, "654321");
        assertTrue("refusal shown", Flow.waitFor(() -> refusal().contains("Wrong user name or password")));
        // After a refusal the login layer stays, so a second attempt can be made on the same
        // screen.
        assertEquals(View.VISIBLE, act._login.getVisibility());
        Flow.find(act, "Sign in");

        Flow.login(act, PlatformServer.LNAME, PlatformServer.PASWD);
        // Success hides the login layer rather than starting another activity.
        assertTrue("login layer closes", Flow.waitFor(() -> act._login.getVisibility() == View.GONE));
        assertTrue(Flow.texts(act._main).containsAll(Arrays.asList("My vehicle", "Lock", "Unlock")));

        // This query is answered only with the session the login opened.
        Flow.click(Flow.find(act, "Devices"));
        assertTrue("devices listed", Flow.waitFor(() -> Flow.texts(act._main).containsAll(
                Arrays.asList("Demo car 1", "860000000000001", "Demo car 2", "860000000000002"))));
    }

    /** The texts of the latest dialog (the tip that shows a refusal). */
    static List<String> refusal()
    {
        Dialog dlg = ShadowDialog.getLatestDialog();
        // With no dialog yet, an empty list lets waitFor keep polling instead of failing.
        return dlg == null ? Arrays.<String>asList() : Flow.texts(dlg.getWindow().getDecorView());
    }
}

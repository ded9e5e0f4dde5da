package com.mivenex;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;

import com.mivenex.zjbh.wxapi.MainActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.PlatformServer;
import server.UpdateCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push (the Xiaomi push stand-in, 102101) and screen texts from the server (updlang 880010 at the
 * start, 108101 on the status link) from the program's start against the platform server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreenUpdateTest extends ServerFlow
{

    /** The push id reaches the stand-in at the sign-in; a pushed message shows as a notification. */
    @Test
    public void pushRegistrationAndMessage() throws Exception
    {
        MainActivity act = Flow.signIn();
        String regid = MiPushClient.getRegId(act);
        assertNotNull(regid);
        assertTrue("registered", Flow.waitFor(
                () -> UpdateCodes.of(_server).registration(PlatformServer.UID).equals("xiaomi/" + regid)));

        // deliver posts the notification at once, so it is counted right after without waiting.
        MiPushClient.deliver(act, "Demo car 1", "Door opened");
        List<Notification> shown = shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Demo car 1", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door opened", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A text changed on the server shows after the start's update, a second one at once. */
    @Test
    public void screenTextFromServer() throws Exception
    {
        // Set before the sign-in, so the text comes with the start's updlang request.
        UpdateCodes.of(_server).text("zjbh", "lang.home.welcome", "My car");
        MainActivity act = Flow.signIn();
        assertTrue("text from the start's update", Flow.waitFor(() -> Flow.texts(act._main).contains("My car")));

        // The second change is made only once the status link listens; otherwise nothing carries
        // it to the app.
        assertTrue("status link", Flow.waitFor(() -> UpdateCodes.of(_server).listening()));
        UpdateCodes.of(_server).text("zjbh", "lang.home.lock", "Lock doors");
        assertTrue("text pushed on the status link", Flow.waitFor(() -> Flow.texts(act._main).contains("Lock doors")));
    }

    /** A screen update that the server pushes for another build is refused with a tip. */
    @Test
    public void screenUpdateForAnotherBuildRefused() throws Exception
    {
        MainActivity act = Flow.signIn();
        assertTrue("status link", Flow.waitFor(() -> UpdateCodes.of(_server).listening()));
        // A text for the build "other" is refused with a tip, and the screen keeps its own text.
        UpdateCodes.of(_server).text("other", "lang.home.welcome", "Not for this app");
        assertTrue("refused", Flow.waitFor(() -> tip().contains("invalid hver:other")));
        assertTrue(Flow.texts(act._main).contains("My vehicle"));
    }

    /** The texts of the dialogs on screen (the tip). */
    static List<String> tip()
    {
        List<String> texts = new ArrayList<>();
        // getShownDialogs also returns dialogs since dismissed, so only those still showing count.
        for (Dialog dlg : ShadowDialog.getShownDialogs())
        {
            if (dlg.isShowing())
                texts.addAll(Flow.texts(dlg.getWindow().getDecorView()));
        }
        return texts;
    }
}

package com.mivenex;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DbUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BleCodes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The Bluetooth car key's tests from the launcher: each starts the server stand-in and, beside it,
 * the box stand-ins (its key car's and the Bluetooth-only mode's) with the phone's Bluetooth
 * (BleHost), as the launcher does, and signs in as the user would; the steps that the tests share
 * are here. The app keeps its Bluetooth state in static fields that hold the first app instance's
 * service and sensors (one app a process), so each class of these runs one flow in its own JVM.
 */
abstract class BleFlow extends ServerFlow
{
    BleHost _host;

    @Before
    public void startBox() throws Exception
    {
        _host = BleHost.start(_server);
    }

    /**
     * Stops the repeating advertisement and drops the links, so nothing posted by the boxes runs
     * after the test.
     */
    @After
    public void stopBox()
    {
        _host.stop();
    }

    /** Devices tab: the key car's row makes it the current car. */
    static void pickKeyCar(ConfigActivity act) throws InterruptedException
    {
        Flow.click(Flow.find(act, "Devices"));
        assertTrue("key car listed", Flow.waitFor(() -> Flow.texts(act._main).contains("Key car")));
        Flow.tapRow(Flow.find(act, "Key car"));
    }

    /** Picks the capture mode, lets the box be heard for three samples and ends the capture. */
    static void sample(ConfigActivity act, String mode, int count) throws InterruptedException
    {
        Flow.find(act, mode).performClick();
        Flow.click(Flow.find(act, "Learn"));
        // The index picks which count to wait for, 0 for in-car and 1 for nearby, and at least
        // three samples are needed.
        assertTrue(mode + " samples", Flow.waitFor(() -> samples(act)[count] >= 3));
        Flow.click(Flow.find(act, "End"));
    }

    /** The in-car and nearby sample counts that the calibration screen shows. */
    static int[] samples(ConfigActivity act)
    {
        for (String t : Flow.texts(act.getWindow().getDecorView()))
        {
            // The greedy .* makes the second group the last bracketed number; "[3] in car, [5]
            // nearby" gives {3, 5}.
            Matcher m = Pattern.compile("\\[(\\d+)\\].*\\[(\\d+)\\]").matcher(t);
            if (m.find())
                return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        // Before the screen shows the counts they read as zero, so waitFor keeps polling instead
        // of failing.
        return new int[] {0, 0};
    }

    /**
     * Home "Pair a box without an account": taps the Bluetooth-only mode's box and gives the
     * password; with the box's password ("000000") its session opens.
     */
    static void pairBox(ConfigActivity act, String paswd) throws InterruptedException
    {
        Flow.click(Flow.find(act, "Pair a box without an account"));
        assertTrue("box listed", Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView())
                .contains(BleHost.XJ_MAC)));
        pair(act, paswd);
    }

    /** Taps the Bluetooth-only mode's box (by its address) in the pairing list, gives the password. */
    static void pair(ConfigActivity act, String paswd)
    {
        Flow.tapRow(Flow.find(act, BleHost.XJ_MAC));
        inDialogEdit().setText(paswd);
        Flow.click(inDialog("OK"));
    }

    /** Account tab, Settings: taps the switch beside this label, then back. */
    static void setting(ConfigActivity act, String label)
    {
        Flow.click(Flow.find(act, "Account"));
        Flow.click(Flow.find(act, "Settings"));
        toggle(act, label);
        Flow.backKey(act);
    }

    /** Taps the switch beside this label. */
    static void toggle(ConfigActivity act, String label)
    {
        TextView tv = Flow.find(act, label);
        // The switch whose vertical centre is nearest the label's centre is taken as the label's
        // switch; at least one switch must be shown.
        int[] at = new int[2];
        tv.getLocationOnScreen(at);
        int y = at[1] + tv.getHeight() / 2;
        CompoundButton best = null;
        int dist = Integer.MAX_VALUE;
        for (CompoundButton sw : switches(act.getWindow().getDecorView(), new ArrayList<>()))
        {
            sw.getLocationOnScreen(at);
            int d = Math.abs(at[1] + sw.getHeight() / 2 - y);
            if (d < dist)
            {
                dist = d;
                best = sw;
            }
        }
        best.performClick();
        // The click's posted work has to run before the checked state is read.
        shadowOf(getMainLooper()).idle();
        // Only switching on is expected, so a switch that was already on fails here.
        assertTrue(label, best.isChecked());
    }

    /**
     * Hidden views and their children are skipped, so switches on pages not shown are never
     * picked.
     */
    static List<CompoundButton> switches(View v, List<CompoundButton> out)
    {
        if (!v.isShown())
            return out;
        if (v instanceof CompoundButton)
            out.add((CompoundButton) v);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                switches(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    String car(String field)
    {
        String v = BleCodes.car(_server, BleCodes.TID).get(field);
        // A missing field reads as "", so assertions compare strings and never meet null.
        return v == null ? "" : v;
    }

    /**
     * A record without "cmd" adds null in its place, keeping the list as long as the records.
     */
    static List<String> cmds(List<Map<String, String>> records)
    {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : records)
            out.add(r.get("cmd"));
        return out;
    }

    static int rows(String table)
    {
        // Counts the rows of this table in the app's own database, one per id.
        Cursor c = DbUtil.getDatabase().query(table, new String[] {"id"}, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The shown view of the latest dialog whose text is text. */
    static TextView inDialog(String text)
    {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (TextView tv : Flow.shown(root))
        {
            // Only the whole text matches, not a part of it.
            if (text.equals(tv.getText().toString()))
                return tv;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + Flow.texts(root));
    }

    /** The text field of the latest dialog. */
    static EditText inDialogEdit()
    {
        // The first shown text field wins, in depth-first order.
        for (TextView tv : Flow.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
        {
            if (tv instanceof EditText)
                return (EditText) tv;
        }
        throw new AssertionError("no text field in the dialog");
    }
}

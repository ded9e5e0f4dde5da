package com.mivenex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The view types on the screens of the device actions area, a test per screen: signed in, the
 * screen opened by taps, each item's view is on screen and shows what its record gives it. Text is
 * measured as on a phone (native graphics), so grid cells and labels get their real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTypesTest extends ServerFlow
{

    /** The creator of the item id on the newest page that has one. */
    static IViewCreator creator(String id)
    {
        // The loop never stops at the first match: a match on a later page id replaces an earlier
        // one, so the highest page id that holds the item wins.
        IViewCreator found = null;
        // page ids count up from 1; the newest page is the one on screen
        for (int vid = 1; vid < 5000; vid++)
        {
            List<IViewCreator> page = ViewHelper.getViewList(vid);
            // A page id with no list gives null and is skipped as empty, so gaps in the ids do not
            // stop the scan.
            for (IViewCreator c : page == null ? new ArrayList<IViewCreator>() : page)
            {
                if (c.getId().equals(id))
                    found = c;
            }
        }
        // No page holds the id, so the test fails with the id in its message.
        if (found == null)
            throw new AssertionError("no item " + id);
        return found;
    }

    /**
     * Whether the item's view is on screen with a size: its getView(), or for a creator that keeps
     * its views only in its own fields, one of those.
     */
    static boolean shown(IViewCreator c)
    {
        if (c.getView() != null)
            return seen(c.getView());
        for (Class<?> cls = c.getClass(); cls != IViewCreator.class; cls = cls.getSuperclass())
        {
            for (java.lang.reflect.Field f : cls.getDeclaredFields())
            {
                // Only fields whose declared type is View or a subclass are checked.
                if (!View.class.isAssignableFrom(f.getType()))
                    continue;
                // Opened so fields that are not public can still be read.
                f.setAccessible(true);
                try
                {
                    // The first field that is on screen decides, and a null field counts as not
                    // seen.
                    if (seen((View) f.get(c)))
                        return true;
                }
                catch (IllegalAccessException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        return false;
    }

    static boolean seen(View v)
    {
        // isShown() needs this view and every ancestor to be VISIBLE and attached to a window. A
        // zero width or height means the view was never laid out or collapsed to nothing.
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** The items whose view is not on screen. */
    static List<String> hidden(String... ids)
    {
        List<String> out = new ArrayList<>();
        for (String id : ids)
        {
            IViewCreator c = creator(id);
            if (!shown(c))
                out.add(id + ":" + c.getClass().getSimpleName());
        }
        return out;
    }

    /** A view that the creator keeps in its field name. */
    static View field(IViewCreator c, String name) throws Exception
    {
        // getDeclaredField sees only a class's own fields, so the search climbs the superclasses
        // to find an inherited field.
        for (Class<?> cls = c.getClass(); cls != Object.class; cls = cls.getSuperclass())
        {
            try
            {
                java.lang.reflect.Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return (View) f.get(c);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        // No class up to Object declares the field.
        throw new AssertionError(name);
    }

    /** Whether v has a size and lies inside page on screen. */
    static boolean within(View v, View page)
    {
        // Both positions are screen coordinates, so it does not matter how deep v sits under page.
        // For example, a page at (0,100) sized 1080x1800 ends at y 1900, so a view at y 1850 that
        // is 60 px high (ending at 1910) is outside it.
        int[] a = new int[2], b = new int[2];
        v.getLocationOnScreen(a);
        page.getLocationOnScreen(b);
        return v.getWidth() > 0 && v.getHeight() > 0 && a[0] >= b[0] && a[1] >= b[1]
                && a[0] + v.getWidth() <= b[0] + page.getWidth() && a[1] + v.getHeight() <= b[1] + page.getHeight();
    }

    /** Fails unless the grid item id lies inside its page and each of its cells inside the grid. */
    static void cellsInside(String id)
    {
        ViewGroup grid = (ViewGroup) creator(id).getView();
        // The grid's direct parent is taken as its page, and a grid with no cells fails here too.
        assertTrue(id, grid.getChildCount() > 0 && within(grid, (View) grid.getParent()));
        for (int i = 0; i < grid.getChildCount(); i++)
            assertTrue(id + " cell " + i, within(grid.getChildAt(i), grid));
    }

    /** Fails unless the label has a place on its page and a text size to read. */
    static void readable(TextView tv)
    {
        // 8 px is the floor here, while unreadable() flags sizes under 9.
        assertTrue(tv.getText() + ": " + tv.getWidth() + " px wide, text " + tv.getTextSize() + " px",
                tv.getWidth() > 0 && tv.getHeight() > 0 && tv.getTextSize() >= 8);
    }

    /** The text view of the item id. */
    static TextView label(String id) throws Exception
    {
        IViewCreator c = creator(id);
        // A creator without getView() keeps its text view in its _label field.
        return (TextView) (c.getView() != null ? c.getView() : field(c, "_label"));
    }

    @Test
    public void carStatus() throws Exception
    {
        Activity act = Flow.signIn();
        ActionsTest.tap(act, "Home");
        Flow.click(Flow.find(act, "Car status"));
        // Compared with an empty list so that a failure lists every hidden id with its class, not
        // just the first.
        assertEquals(new ArrayList<String>(), hidden("lockimg", "battery", "photo", "drive", "name", "engine_ani", "speed_ami",
                "fan", "charge", "photos", "runtime", "trip", "event", "fanlevel", "trunk", "lockbtn", "lockst", "slide",
                "menu", "quick", "climate", "drivemode", "gallery"));
        // the car's record: its voltage on the battery, its mileage while the engine is off, its name
        List<String> record = Arrays.asList("12.6V", "Demo car 1", "Eco", "Normal", "Sport");
        // This polls because the record comes from the server after the page opens. Around the
        // number and unit are no-break spaces, and the number must be 120 plus two digits with at
        // most one decimal: "12034" and "12034.5" match, "1203" and "12034.56" do not.
        assertTrue(Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView()).containsAll(record)
                && Flow.texts(act.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("Mileage\u00a0120\\d\\d(\\.\\d)?\u00a0km"))));
        assertEquals(new ArrayList<String>(), unreadable(act));
        cellsInside("drivemode");

        // the trunk button opens the trunk, then offers to close it
        Flow.click(field(creator("trunk"), "_view"));
        // The trunk is open once the server's state for this device reads "1".
        assertTrue(Flow.waitFor(() -> _server.state("860000000000001", "trunk").equals("1")));
        ActionsTest.shows(act, "Close trunk");
    }

    /** Waits until every text shows. */
    static void showAll(Activity act, String... texts) throws InterruptedException
    {
        List<String> want = Arrays.asList(texts);
        // On a timeout the message lists every text found, to show what was there instead.
        if (!Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView()).containsAll(want)))
            throw new AssertionError(want + " not all in " + Flow.texts(act.getWindow().getDecorView()));
    }

    /** Tabs, groups, regions and a data list; the column, row and space join the page itself. */
    @Test
    public void carInfo() throws Exception
    {
        Activity act = Flow.signIn();
        ActionsTest.tap(act, "Home");
        Flow.click(Flow.find(act, "Car info"));
        showAll(act, "Overview", "Notes", "Demo car 1", "860000000000001", "Battery (V)", "12.6", "Mileage (km)",
                "Box type", "SV001", "Cars of this account", "Demo car 2", "860000000000002");
        assertEquals(new ArrayList<String>(), hidden("tabs", "summary", "g_name", "v_volt", "slot", "cars", "faults", "c_label",
                "gap", "notes", "tips"));
        // Checks that the tab container does not clip its last row.
        assertTrue("the last overview row in its tab", within(label("v_mileage"), creator("tabs").getView()));
        ActionsTest.tap(act, "Notes");
        Flow.find(act, "Keep the phone's Bluetooth on near the car for the walk-up unlock.");
        for (String id : Arrays.asList("c_label", "c_value", "notes_text", "tips_text"))
            readable(label(id));
    }

    /** The list flow of About and the lists of the Dealer page it opens. */
    @Test
    public void aboutAndDealer() throws Exception
    {
        Activity act = Flow.signIn();
        ActionsTest.tap(act, "Account");
        Flow.click(Flow.find(act, "About"));
        showAll(act, "Your account", "User name", "demo", "Version", "V1.0", "Call service", "Email dealer", "Service reminders",
                "Share the position with the dealer", "Next service", "Distance unit", "Kilometres", "7 days", "30 days",
                "90 days", "Call", "Mail", "Privacy");
        assertEquals(new ArrayList<String>(), hidden("lname", "version", "privacy_row", "help", "about_gap", "notes", "save",
                "units", "remind", "quick", "gallery", "logo", "remind_on", "sharepos", "nextservice"));
        assertEquals(new ArrayList<String>(), unreadable(act));
        assertTrue(Flow.find(act, "Call").getCurrentTextColor() != android.graphics.Color.WHITE);
        cellsInside("remind");

        // savebind's default mode keeps the notes in the config: About shows them again
        ((android.widget.EditText) field(creator("notes"), "_text")).setText("Winter tyres in the garage");
        Flow.click(Flow.find(act, "Save notes"));
        // This leaves About, so the next About is built anew and can only show the notes if they
        // were saved.
        act.onBackPressed();
        Flow.click(Flow.find(act, "About"));
        Flow.find(act, "Winter tyres in the garage");

        Flow.click(Flow.find(act, "Dealer contacts and hours"));
        showAll(act, "Sales: call", "Service: write a mail", "Monday to Friday", "Sales", "08:00-18:00", "Workshop",
                "07:00-17:00", "Saturday", "09:00-14:00", "Version\u00a0V1.0");
        assertEquals(new ArrayList<String>(), hidden("contacts", "hours", "appver"));
    }

    /** The share presets in a column and the log of the commands' results on Car tools. */
    @Test
    public void carToolsViews() throws Exception
    {
        Activity act = Flow.signIn();
        ActionsTest.tap(act, "Home");
        Flow.click(Flow.find(act, "Car tools"));
        assertEquals(new ArrayList<String>(), hidden("share_for", "log"));
        Flow.click(Flow.find(act, "7 days"));
        List<String> texts = Flow.texts(act.getWindow().getDecorView());
        // Choosing the 7-day preset must fill in a "To:" value that contains a digit.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("To:.*\\d.*")));
        Flow.click(Flow.find(act, "Start engine"));
        ActionsTest.shows(act, "Demo car 1: engine started");
        Flow.click(Flow.find(act, "Park and lock"));
        // the log keeps both results, the newest first
        assertTrue(Flow.waitFor(() -> Flow.texts(creator("log").getView()).equals(Arrays.asList("Demo car 1: locked", "Demo car 1: engine started"))));
    }

    /** The shown texts whose size is under 9 px, over their view's height or wider than its room. */
    static List<String> unreadable(Activity act)
    {
        List<String> out = new ArrayList<>();
        for (TextView tv : Flow.shown(act.getWindow().getDecorView()))
        {
            String t = tv.getText().toString();
            // Total padding includes compound drawables. For example, a width of 300 with 16 px on
            // each side leaves 268 px, and text measuring 270 px is flagged.
            float room = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
            // Empty texts are skipped. The whole text is measured as one line, so a label that
            // wraps counts as too wide.
            if (!t.isEmpty() && (tv.getTextSize() < 9 || tv.getTextSize() > tv.getHeight() || tv.getPaint().measureText(t) > room))
                out.add(t + ":" + tv.getTextSize() + "px/" + tv.getHeight() + "px");
        }
        return out;
    }

    /** Fails unless each input's text and hint fit its width and its line fits its height. */
    static void whole(TextView... inputs)
    {
        for (TextView tv : inputs)
        {
            float wide = Math.max(tv.getPaint().measureText(tv.getText().toString()), tv.getPaint().measureText(String.valueOf(tv.getHint())));
            assertTrue(tv.getHint() + ": " + wide + " x " + tv.getLineHeight() + " px in " + tv.getWidth() + " x " + tv.getHeight(),
                    wide <= tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight()
                    && tv.getLineHeight() <= tv.getHeight() - tv.getTotalPaddingTop() - tv.getTotalPaddingBottom());
        }
    }

    /** Home and Account tabs and the Settings page's languages show each word whole at a readable size. */
    @Test
    public void tabsReadable() throws Exception
    {
        Activity act = Flow.signIn();
        // Failures from all three screens are collected and asserted once, so one run reports all
        // of them.
        List<String> bad = unreadable(act);
        ActionsTest.tap(act, "Account");
        bad.addAll(unreadable(act));
        Flow.click(Flow.find(act, "Settings"));
        bad.addAll(unreadable(act));
        assertEquals(new ArrayList<String>(), bad);
    }
}

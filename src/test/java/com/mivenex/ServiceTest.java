package com.mivenex;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service screens from the Home tab, signed in as the stand-in's account: maintenance and
 * module add, schedules, the report's charts, the firmware update, the OBD fault scan and the
 * NFC cards; and a card without a name, which the stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest extends ServerFlow
{
    static final String CAR1 = "860000000000001";

    MainActivity _act;

    @Before
    public void signIn() throws Exception
    {
        _act = Flow.signIn();
    }

    @Test
    public void maintenanceListsDevicesAndAddsModule() throws Exception
    {
        Flow.click(Flow.find(_act, "Maintenance"));
        sees("Demo car 1", "Demo car 2", "Owner");

        Flow.tapRow(Flow.find(_act, "Demo car 2"));
        assertEquals("860000000000002", UtilsField.tid());
        Flow.tapRow(Flow.find(_act, "Demo car 1"));
        assertEquals(CAR1, UtilsField.tid());

        Flow.click(Flow.find(_act, "Add module"));
        Flow.find(_act, "Terminal id").setText("860000000000003");
        Flow.find(_act, "Car name").setText("Demo car 3");
        ViewTypesTest.whole(Flow.find(_act, "Terminal id"), Flow.find(_act, "Car name"));
        Flow.click(Flow.find(_act, "Save"));
        sees("Demo car 3 added");

        Flow.backKey(_act);
        Flow.backKey(_act);
        // on Home, a first back key asks for a second
        Flow.backKey(_act);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Flow.click(Flow.find(_act, "Maintenance"));
        sees("Demo car 3", "860000000000003");
    }

    @Test
    public void scheduleSavedWithDaysComesBackWithThem() throws Exception
    {
        Flow.click(Flow.find(_act, "Schedules"));
        Flow.click(Flow.find(_act, "Add"));
        // the time wheel's numbers each fit one of its seven rows
        WheelView wheel = _act.findViewById(com.mivenex.core.R.id.options1);
        Paint.FontMetrics fm = ((Paint) VehiclesTest.field(WheelView.class, "mPaint").get(wheel)).getFontMetrics();
        assertTrue("a number to a row", fm.descent - fm.ascent <= wheel.getHeight() / 7f);
        Flow.click(Flow.find(_act, "Every day"));
        chooseDays("Mon", "Wed");
        sees("Mon,Wed");
        Flow.click(Flow.find(_act, "Save"));
        Flow.backKey(_act);
        sees("00:00");

        reopenSchedule();
        sees("Mon,Wed");
        Flow.click(last("Mon,Wed"));
        chooseDays("Fri");
        Flow.click(Flow.find(_act, "Save"));
        Flow.backKey(_act);
        reopenSchedule();
        sees("Fri");
    }

    /** The sum of the account's cars' mileage on the stand-in. */
    double mileage()
    {
        double total = 0;
        for (String tid : new String[] {"860000000000001", "860000000000002", "860000000003"})
            total += Double.parseDouble(_server.state(tid, "mileage"));
        return total;
    }

    /** Back to Home, the schedules as the server lists them, the first one's editor. */
    void reopenSchedule() throws InterruptedException
    {
        Flow.backKey(_act);
        Flow.click(Flow.find(_act, "Schedules"));
        sees("00:00");
        Flow.click(Flow.find(_act, "Edit"));
    }

    @Test
    public void reportChartsDrawTheServersRows() throws Exception
    {
        double before = mileage();
        Flow.click(Flow.find(_act, "Report"));
        sees("Total mileage (km)");
        // the total of the cars' mileage as the stand-in had it when it answered
        assertTrue("total", Flow.waitFor(() -> Flow.texts(_act.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("\\d+")
                && Double.parseDouble(t) >= Math.floor(before) && Double.parseDouble(t) <= Math.ceil(mileage()))));
        assertTrue("bars drawn", Flow.waitFor(() -> pixels(chart(_act.getWindow().getDecorView(), 0), 0xFF2196F3) > 100));
        assertTrue("line drawn", pixels(chart(_act.getWindow().getDecorView(), 1), 0xFFFF9800) > 50);
        // a slice a car (the palette's first colours), each car's own mileage (Demo car 2 has
        // 9000 km more), and the speed and temperature lines
        View pie = chart(_act.getWindow().getDecorView(), 2);
        int car1 = pixels(pie, 0xFF2196F3);
        assertTrue("slices", car1 > 100 && pixels(pie, 0xFF4CAF50) > 100 && pixels(pie, 0xFFFF9800) > car1 * 3 / 2);
        View lines = chart(_act.getWindow().getDecorView(), 3);
        assertTrue("two lines", pixels(lines, 0xFF4CAF50) > 50 && pixels(lines, 0xFFE91E63) > 50);
    }

    @Test
    public void firmwareUpdateRunsTo100() throws Exception
    {
        Flow.click(Flow.find(_act, "Firmware"));
        sees("Firmware version", "1.0.3", "0%");

        ProgressBar bar = (ProgressBar) ViewTypesTest.creator("done").getView();
        assertTrue(bar.isShown());
        assertEquals(0, bar.getProgress());

        Flow.click(Flow.find(_act, "Update"));
        sees("50%");
        sees("100%", "1.1.0");
        // the update's last reply fills the bar
        assertTrue(Flow.waitFor(() -> bar.getProgress() == bar.getMax()));
        // the new version is kept on the car, so the status pushes' refreshes still show it
        assertTrue(Flow.waitFor(() -> "1.1.0".equals(UtilsField.curdev().get("firmware"))));
        sees("1.1.0");
    }

    @Test
    public void obdScanListsTheCarsFault() throws Exception
    {
        Flow.click(Flow.find(_act, "Fault scan"));
        String fault = "P0300:Random or multiple cylinder misfire detected";
        assertTrue("fault listed after the sweep", Flow.waitFor(() ->
                texts().contains(fault) && !texts().contains("P0100:Mass air flow circuit malfunction")));
        assertEquals("1", UtilsField.curdev().get("scanfin"));
    }

    /** Once the car reports no faults, its earlier fault leaves the list. */
    @Test
    public void obdFaultRepairedLeavesTheList() throws Exception
    {
        Flow.click(Flow.find(_act, "Fault scan"));
        String fault = "P0300:Random or multiple cylinder misfire detected";
        assertTrue(Flow.waitFor(() -> texts().contains(fault)));
        // the stand-in's car is repaired: its status pushes carry no fault from now on
        java.lang.reflect.Field status = server.PlatformServer.class.getDeclaredField("_status");
        status.setAccessible(true);
        java.lang.reflect.Method obd = Class.forName("server.ServiceCodes").getDeclaredMethod("obd", java.util.Map.class, String[].class);
        obd.setAccessible(true);
        synchronized (_server)
        {
            obd.invoke(null, ((java.util.Map<?, ?>) status.get(_server)).get(CAR1), new String[0]);
        }
        assertTrue("repaired fault still listed", Flow.waitFor(() -> !texts().contains(fault)));
    }

    @Test
    public void nfcCardsAddedRenamedAndDeleted() throws Exception
    {
        Flow.click(Flow.find(_act, "Phone keys"));
        last("Card name").setText("Key fob");
        Flow.click(Flow.find(_act, "Add card"));
        sees("Key fob", "C0001", "In use");
        ViewTypesTest.whole(last("Card name"), inRow(Flow.find(_act, "C0001"), "Key fob"));
        last("Card name").setText("Spare");
        Flow.click(Flow.find(_act, "Add card"));
        sees("C0002");

        inRow(Flow.find(_act, "C0002"), "Spare").setText("Spare key");
        Flow.click(inRow(Flow.find(_act, "C0002"), "Rename"));
        Flow.click(inRow(Flow.find(_act, "C0001"), "Delete"));
        assertTrue("deleted", Flow.waitFor(() -> !texts().contains("C0001")));

        Flow.backKey(_act);
        Flow.click(Flow.find(_act, "Phone keys"));
        sees("Spare key", "C0002");
        assertFalse(texts().contains("C0001"));
    }

    /** Box phone keys: a reply from another thread changes the list on the UI thread, where its adapter reads it. */
    @Test
    public void boxPhoneKeysChangeOnTheUiThread() throws Exception
    {
        Flow.click(Flow.find(_act, "Phone keys"));
        last("Card name").setText("Key fob");
        Flow.click(Flow.find(_act, "Add card"));
        sees("C0001");
        Flow.backKey(_act);
        Flow.click(Flow.find(_act, "Box phone keys"));
        sees("Key fob", "C0001");
        ConfigController page = _act.topController();
        ListAdapter rows = AccountTest.list(page).getAdapter();
        int n = rows.getCount();

        TreeNode del = new TreeNode();
        del.set("sys_head.code", "601204");
        del.set("body.idx", "0");
        Thread t = new Thread(() -> page.onNotify(new TreeNode(), del));
        t.start();
        t.join();
        assertEquals(n, rows.getCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(n - 1, rows.getCount());

        TreeNode load = new TreeNode();
        load.set("sys_head.code", "601201");
        load.set("body.rows.[00FF].nfc_name", "Spare");
        t = new Thread(() -> page.onNotify(new TreeNode(), load));
        t.start();
        t.join();
        assertEquals(n - 1, rows.getCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(n, rows.getCount());
    }

    /** Card lists, the app's and the box's, with no row widget still list their rows. */
    @Test
    public void cardListsWithNoRowWidget() throws Exception
    {
        Flow.widget("widget.svc.nfc").set("cell_widget", "");
        Flow.click(Flow.find(_act, "Phone keys"));
        last("Card name").setText("Key fob");
        Flow.click(Flow.find(_act, "Add card"));
        ListView cards = AccountTest.list(_act.topController());
        assertTrue(Flow.waitFor(() -> Flow.rowsShown(cards)));
        Flow.backKey(_act);
        Flow.click(Flow.find(_act, "Box phone keys"));
        ListView box = AccountTest.list(_act.topController());
        assertTrue(Flow.waitFor(() -> Flow.rowsShown(box)));
    }

    @Test
    public void cardWithoutNameRefused() throws Exception
    {
        Flow.click(Flow.find(_act, "Phone keys"));
        Flow.click(Flow.find(_act, "Add card"));
        assertTrue("refusal shown", Flow.waitFor(() -> tip().contains("Enter the card's name")));
        assertFalse(texts().contains("C0001"));
    }

    /** The texts of the latest dialog (the tip that shows a refusal). */
    static List<String> tip()
    {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return dlg == null ? Arrays.<String>asList() : Flow.texts(dlg.getWindow().getDecorView());
    }

    List<String> texts()
    {
        return Flow.texts(_act.getWindow().getDecorView());
    }

    /** Waits until the screen shows all the texts; fails with what it shows. */
    void sees(String... texts) throws InterruptedException
    {
        if (!Flow.waitFor(() -> texts().containsAll(Arrays.asList(texts))))
            throw new AssertionError(Arrays.asList(texts) + " not in " + texts());
    }

    /** The last shown text view whose text or hint is text. */
    TextView last(String text)
    {
        TextView found = null;
        for (TextView tv : Flow.shown(_act.getWindow().getDecorView()))
        {
            if (text.equals(tv.getText().toString()) || text.equals(String.valueOf(tv.getHint())))
                found = tv;
        }
        return found;
    }

    /** The text view showing text in the list row that holds v. */
    static TextView inRow(View v, String text)
    {
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        return byText(v, text);
    }

    /** Checks the days in the repeat pop-up and taps its OK. */
    static void chooseDays(String... days)
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (String day : days)
            byText(popup.getContentView(), day).performClick();
        byText(popup.getContentView(), "OK").performClick();
        shadowOf(getMainLooper()).idle();
    }

    static TextView byText(View v, String text)
    {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                TextView tv = byText(((ViewGroup) v).getChildAt(i), text);
                if (tv != null)
                    return tv;
            }
        }
        return null;
    }

    /** The n-th chart view under v. */
    static View chart(View v, int[] n)
    {
        if (v.getClass().getSimpleName().equals("ChartView") && n[0]-- == 0)
            return v;
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View c = chart(((ViewGroup) v).getChildAt(i), n);
                if (c != null)
                    return c;
            }
        }
        return null;
    }

    static View chart(View root, int n)
    {
        return chart(root, new int[] {n});
    }

    /** How many pixels of the colour the view draws. */
    static int pixels(View v, int color)
    {
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0)
            return 0;
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        int n = 0;
        for (int x = 0; x < bm.getWidth(); x++)
            for (int y = 0; y < bm.getHeight(); y++)
                if (bm.getPixel(x, y) == color)
                    n++;
        return n;
    }
}

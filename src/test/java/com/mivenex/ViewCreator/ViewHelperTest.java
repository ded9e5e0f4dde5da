/*
 * Each test builds page configs as TreeNode trees with page() and item() and turns them into views
 * with ViewHelper.create on a MyRelativeLayout from layout(). It then reads the views back through
 * getCreator and getViewList, using the page id that create returned. Values go into views with
 * updateField and come out with setField. Actions write to the swap tree from UtilsApp.gsSwap(),
 * and the tests read it back to see which action ran. Every test runs between Flow.start and
 * Flow.stop. Work that clicks or touches posted to the main looper is run with
 * shadowOf(getMainLooper()).idle() before any assertion that depends on it.
 */
package com.mivenex.ViewCreator;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.kyleduo.switchbutton.SwitchButton;
import com.mivenex.Data.DataHelper;
import com.mivenex.Flow;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableListView;
import com.mivenex.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pages built from config items through ViewHelper.create as the screens build them: every
 * registered type gives its view, values go into and out of views, visibility and role rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest
{
    /**
     * Activity from Flow.start: the context for each layout, and the host for setContentView when
     * a test needs views that are laid out or touched.
     */
    Activity act;

    @Before
    public void startApp()
    {
        act = Flow.start();
    }

    @After
    public void stopApp()
    {
        // Runs after each test, passed or failed, so each Flow.start before a test is matched by a
        // stop.
        Flow.stop();
    }

    /** A page config on the 750 x 1200 design canvas. */
    static TreeNode page()
    {
        TreeNode page = new TreeNode();
        page.set("width", "750");
        page.set("height", "1200");
        return page;
    }

    /** Item n of the page, as the XML loader numbers array entries. */
    static TreeNode item(TreeNode page, int n, String type, String id)
    {
        // %04X gives four upper-case hex digits, so n = 0 gives "items.[0000]" and n = 10 gives
        // "items.[000A]".
        TreeNode item = page.node(String.format("items.[%04X]", n));
        item.set("type", type);
        item.set("id", id);
        // Every item starts visible; the visibility tests override this key with "0" or "" to hide
        // one.
        item.set("visibile.default", "1");
        item.set("left", "10");
        // Items are 100 high with a 10 gap, so item 0 sits at top 10, item 1 at 120 and item 2 at
        // 230.
        item.set("top", String.valueOf(10 + 110 * n));
        item.set("width", "300");
        item.set("height", "100");
        return item;
    }

    /**
     * The four size fields get the same 750 and 1200 that page() declares for its canvas.
     */
    MyRelativeLayout layout()
    {
        MyRelativeLayout layout = new MyRelativeLayout(act);
        layout._iw = 750;
        layout._ih = 1200;
        layout._vw = 750;
        layout._vh = 1200;
        return layout;
    }

    int build(TreeNode page, MyRelativeLayout layout)
    {
        // The page node is passed as both of the first two arguments, and the rect covers the
        // whole canvas; the tests treat a returned page id above 0 as a built page.
        return ViewHelper.create(page, page, layout, new Rect(0, 0, 750, 1200));
    }

    @Test
    public void everyRegisteredTypeBuildsItsViewOnThePage()
    {
        // the avatar loads its picture from the configured server (this machine)
        Server.init(UtilsApp.gsAppCfg().node("application.server"));
        // init fills _creators, which the next assertion and the loop read.
        ViewHelper.init();
        // the app adds the map view creator to the built-in table
        assertSame(CreatorAbsMapView.class, ViewHelper._creators.get("absmapview"));
        // Each registered type gets its own one-item page and layout, so one type's views never
        // count toward another's child count; the extra keys set below are harmless for types that
        // ignore them.
        for (Map.Entry<String, Class> e : ViewHelper._creators.entrySet())
        {
            String type = e.getKey();
            TreeNode page = page();
            TreeNode item = item(page, 0, type, "x");
            item.set("label", "Hello");
            // button grids need their cell count and buttons
            item.set("cell", "2");
            item.set("items.[0000].label", "A");
            item.set("items.[0001].label", "B");
            // row, column and section containers need an item inside
            item.set("items.[0000].type", "abslabel");
            item.set("items.[0000].rate", "100");
            item.set("items.[0000].items.[0000].type", "abslabel");
            item.set("image.default", "bg.png");
            MyRelativeLayout layout = layout();
            int vid = build(page, layout);
            assertTrue(type, vid > 0);
            // The creator is found by page id and item id "x", and its class must be exactly the
            // registered class.
            IViewCreator ctrl = ViewHelper.getCreator(vid, "x");
            assertSame(type, e.getValue(), ctrl.getClass());
            assertTrue(type + " placed nothing", layout.getChildCount() > 0);
        }

        // A LinkedHashMap keeps insertion order, so item n below gets the nth type and its
        // position; each value is the view class expected from that type's creator.
        Map<String, Class> kinds = new LinkedHashMap<>();
        kinds.put("abslistview", ListView.class);
        kinds.put("absgrplst", ListView.class);
        kinds.put("absslider", SeekBar.class);
        kinds.put("container", MyRelativeLayout.class);
        kinds.put("absgrp", MyRelativeLayout.class);
        kinds.put("absmapview", MapView.class);
        kinds.put("absmap", MapView.class);
        kinds.put("absbtn", Button.class);
        kinds.put("button", Button.class);
        kinds.put("abscheck", CheckBox.class);
        kinds.put("absswitch", SwitchButton.class);
        kinds.put("absradio", RadioGroup.class);
        kinds.put("absscroll", ScrollView.class);
        kinds.put("absweb", WebView.class);
        kinds.put("absvcode", EditText.class);
        kinds.put("abstimerprog", ProgressBar.class);
        kinds.put("tblist", TableListView.class);
        TreeNode page = page();
        int n = 0;
        for (String type : kinds.keySet())
            item(page, n++, type, type);
        int vid = build(page, layout());
        for (Map.Entry<String, Class> e : kinds.entrySet())
        {
            View v = ViewHelper.getCreator(vid, e.getKey()).getView();
            // isInstance also accepts subclasses of the expected class.
            assertTrue(e.getKey() + " gave " + v, e.getValue().isInstance(v));
        }
    }

    @Test
    public void labelShowsItsTextAndButtonRunsItsAction()
    {
        TreeNode page = page();
        item(page, 0, "abslabel", "title").set("label", "My vehicle");
        TreeNode btn = item(page, 1, "absbtn", "go");
        btn.set("label", "Go");
        // One savebind step sets swap key test.pressed to "yes", so the test can see whether the
        // click ran the action.
        btn.set("action.steps.[0000].type", "savebind");
        btn.set("action.steps.[0000].mode", "set");
        btn.set("action.steps.[0000].databind.type", "swap");
        btn.set("action.steps.[0000].databind.config", "test.pressed");
        btn.set("action.steps.[0000].value", "yes");
        // an item for another platform is left out of the page
        item(page, 2, "abslabel", "ios").set("platform", "ios");
        MyRelativeLayout layout = layout();
        int vid = build(page, layout);

        assertEquals("My vehicle", ((TextView) ViewHelper.getCreator(vid, "title").getView()).getText().toString());
        assertNull(ViewHelper.getCreator(vid, "ios"));
        // Two views, not three: the ios item was skipped at build time.
        assertEquals(2, ViewHelper.getViewList(vid).size());

        Button go = (Button) ViewHelper.getCreator(vid, "go").getView();
        assertEquals("Go", go.getText().toString());
        // Before the click the key reads back as "".
        assertEquals("", UtilsApp.gsSwap().get("test.pressed"));
        // performClick returns true only when a click listener is attached.
        assertTrue(go.performClick());
        // Runs whatever the click posted to the main looper before the swap key is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("yes", UtilsApp.gsSwap().get("test.pressed"));
    }

    /** Sets action.steps of node to one step that stores "yes" under key of the swap tree. */
    static void saveYes(TreeNode node, String key)
    {
        node.set("action.steps.[0000].type", "savebind");
        node.set("action.steps.[0000].mode", "set");
        node.set("action.steps.[0000].databind.type", "swap");
        node.set("action.steps.[0000].databind.config", key);
        node.set("action.steps.[0000].value", "yes");
    }

    @Test
    public void aLongPressRunsOnlyTheLongClickAction()
    {
        TreeNode page = page();
        String[] types = {"button", "listitem"};
        for (int n = 0; n < types.length; n++)
        {
            TreeNode it = item(page, n, types[n], types[n]);
            it.set("label", "Hold");
            // The tap action on the item and the long-click action on its "longclick" child write
            // different keys, so the test can tell which one ran.
            saveYes(it, "test." + types[n] + ".tap");
            saveYes(it.node("longclick"), "test." + types[n] + ".hold");
        }
        MyRelativeLayout layout = layout();
        int vid = build(page, layout);
        // Attaching the layout and idling lays the views out; without it getWidth and getHeight
        // give 0 and the touch would land at the corner.
        act.setContentView(layout);
        shadowOf(getMainLooper()).idle();

        // For the list item the touch goes to the creator's _layout, not to what getView returns.
        View[] views = {ViewHelper.getCreator(vid, "button").getView(), ((CreatorListItem) ViewHelper.getCreator(vid, "listitem"))._layout};
        for (int n = 0; n < types.length; n++)
        {
            View v = views[n];
            float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holding the finger down for the long-press timeout plus 100 ms lets the long-press
            // fire before the up event.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            // The up event keeps down time t, so both events form one gesture.
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(getMainLooper()).idle();
            assertEquals(types[n], "yes", UtilsApp.gsSwap().get("test." + types[n] + ".hold"));
            // The tap key staying "" shows that releasing after a long press did not also fire the
            // click.
            assertEquals(types[n], "", UtilsApp.gsSwap().get("test." + types[n] + ".tap"));
        }
    }

    @Test
    public void fieldsCarryValuesIntoAndOutOfViews()
    {
        TreeNode page = page();
        TreeNode speed = item(page, 0, "abslabel", "speed");
        speed.set("field", "spd");
        // The suffix is added to the shown text only: 42 shows as "42 km/h", but setField below
        // writes back "42".
        speed.set("field_subfix", " km/h");
        TreeNode sw = item(page, 1, "absswitch", "sw");
        sw.set("field", "lock");
        TreeNode name = item(page, 2, "abstexthint", "name");
        name.set("field", "user");
        MyRelativeLayout layout = layout();
        int vid = build(page, layout);

        TreeNode rec = new TreeNode();
        rec.set("spd", "42");
        rec.set("lock", "1");
        // updateField returns true for a page id that create returned.
        assertTrue(ViewHelper.updateField(vid, rec));
        TextView label = (TextView) ViewHelper.getCreator(vid, "speed").getView();
        assertEquals("42 km/h", label.getText().toString());
        SwitchButton swv = (SwitchButton) ViewHelper.getCreator(vid, "sw").getView();
        assertTrue(swv.isChecked());
        // "Y" also counts as on, anything else as off
        rec.set("lock", "Y");
        ViewHelper.updateField(vid, rec);
        assertTrue(swv.isChecked());
        rec.set("lock", "0");
        ViewHelper.updateField(vid, rec);
        assertFalse(swv.isChecked());

        // the values go back out into a record: the label's value, the switch state, the typed text
        EditText edit = (EditText) find(layout, EditText.class);
        edit.setText("anna");
        swv.setChecked(true);
        TreeNode out = new TreeNode();
        // true here because every input on the page has a field.
        assertTrue(ViewHelper.setField(vid, out));
        assertEquals("42", out.get("spd"));
        assertEquals("1", out.get("lock"));
        assertEquals("anna", out.get("user"));

        // an input without a field refuses, and setField stops there
        TreeNode page2 = page();
        // The field-less input is item 0, ahead of the switch, so setField fails before it reaches
        // the switch and out2's "lock" stays "".
        item(page2, 0, "abstexthint", "nofield");
        item(page2, 1, "absswitch", "sw2").set("field", "lock");
        int vid2 = build(page2, layout());
        TreeNode out2 = new TreeNode();
        assertFalse(ViewHelper.setField(vid2, out2));
        assertEquals("", out2.get("lock"));
        // unknown pages are refused
        assertFalse(ViewHelper.setField(-5, out2));
        assertFalse(ViewHelper.updateField(-5, rec));
    }

    @Test
    public void boundValuesComeFromAndGoToTheirStore()
    {
        // The store value is set before the build, so the label can show it as soon as it is
        // created.
        UtilsApp.gsSwap().set("test.mode", "3");
        TreeNode page = page();
        TreeNode label = item(page, 0, "abslabel", "mode");
        label.set("field", "mode");
        label.set("databind.type", "swap");
        label.set("databind.config", "test.mode");
        TreeNode sw = item(page, 1, "absswitch", "sw");
        sw.set("field", "on");
        sw.set("databind.type", "swap");
        sw.set("databind.config", "test.on");
        // test.on is still empty at build time, so the switch starts from this default of "1".
        sw.set("databind.default", "1");
        int vid = build(page, layout());

        // the label shows the bound value at once, and an update record does not override it
        TextView tv = (TextView) ViewHelper.getCreator(vid, "mode").getView();
        assertEquals("3", tv.getText().toString());
        TreeNode rec = new TreeNode();
        rec.set("mode", "9");
        ViewHelper.updateField(vid, rec);
        assertEquals("3", tv.getText().toString());
        // an empty store value falls back to databind.default
        SwitchButton swv = (SwitchButton) ViewHelper.getCreator(vid, "sw").getView();
        assertTrue(swv.isChecked());
        // the user's toggle is written to the bound store
        swv.setChecked(false);
        // No idle comes before this check, so the toggle writes the store while setChecked runs.
        assertEquals("0", UtilsApp.gsSwap().get("test.on"));

        // getBind: runtime. and config. prefixes pick the store; bad numbers read as 0
        TreeNode b = new TreeNode();
        // With type "config", the key prefix picks the store: "runtime." reads gsRuntime and
        // "config." reads getCfg.
        b.set("databind.type", "config");
        b.set("databind.config", "runtime.test.rt");
        UtilsApp.gsRuntime().set("test.rt", "12");
        assertEquals("12", ViewHelper.getBind(b));
        assertEquals(12, ViewHelper.getBindInt(b));
        UtilsApp.gsRuntime().set("test.rt", "x1");
        // "x1" is not a number, so getBindInt gives 0.
        assertEquals(0, ViewHelper.getBindInt(b));
        b.set("databind.config", "config.test.cf");
        UtilsApp.getCfg().set("test.cf", "on");
        assertEquals("on", ViewHelper.getBind(b));
        b.set("databind.config", "");
        b.set("databind.default", "d");
        // An empty databind.config gives "" even though a default is set, unlike the switch above,
        // whose empty store value took its default.
        assertEquals("", ViewHelper.getBind(b));
        // setBind from a record reads the bound key of that record
        TreeNode s = new TreeNode();
        s.set("databind.type", "swap");
        s.set("databind.config", "test.copy");
        TreeNode vfield = new TreeNode();
        vfield.set("test.copy", "v7");
        // setBind reads vfield at the bound key test.copy and stores that value under the same
        // swap key.
        ViewHelper.setBind(vid, s, vfield);
        assertEquals("v7", UtilsApp.gsSwap().get("test.copy"));
    }

    /**
     * A bound switch whose action fails (a refused field check) turns back, and its bound value
     * with it, and the other action does not run.
     */
    @Test
    public void failedActionPutsTheSwitchAndItsBindBack()
    {
        TreeNode page = page();
        // Both switch types share one page; their on and off actions live at page level under
        // names such as "absswitchon", and each item points to them through actionon and
        // actionoff.
        for (String type : new String[] {"absswitch", "abssw"})
        {
            // The on action would store "on" under test.swran.<type>; that key must stay "" to
            // show the on action never ran.
            page.set(type + "on.steps.[0000].type", "savebind");
            page.set(type + "on.steps.[0000].mode", "set");
            page.set(type + "on.steps.[0000].databind.type", "swap");
            page.set(type + "on.steps.[0000].databind.config", "test.swran." + type);
            page.set(type + "on.steps.[0000].value", "on");
            // The off action is a single field check on "phone" with a minimum length of 6, the
            // refused check that the method comment describes.
            page.set(type + "off.steps.[0000].type", "fldcheck");
            page.set(type + "off.steps.[0000].input", "field");
            page.set(type + "off.steps.[0000].field", "phone");
            page.set(type + "off.steps.[0000].minLen", "6");
            page.set(type + "off.steps.[0000].alert", "lang.act.alert.phone");
            TreeNode sw = item(page, type.equals("abssw") ? 0 : 1, type, type);
            sw.set("field", "on");
            sw.set("databind.type", "swap");
            sw.set("databind.config", "test.swbind." + type);
            sw.set("databind.default", "1");
            sw.set("actionon", type + "on");
            sw.set("actionoff", type + "off");
        }
        int vid = build(page, layout());
        for (String type : new String[] {"absswitch", "abssw"})
        {
            IViewCreator c = ViewHelper.getCreator(vid, type);
            // CreatorAbsSw keeps its switch in _switch; for the other type, the switch is the
            // creator's view.
            SwitchButton swv = c instanceof CreatorAbsSw ? ((CreatorAbsSw) c)._switch : (SwitchButton) c.getView();
            assertTrue(type, swv.isChecked());
            // Turning the switch off starts the off action, whose check then refuses.
            swv.setChecked(false);
            shadowOf(getMainLooper()).idle();
            // the refusal's alert, closed by its button, ends the action as failed
            View ok = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class);
            ok.performClick();
            shadowOf(getMainLooper()).idle();
            // After the alert closes, the switch is on again, its bind is back to "1" and the on
            // action's key is untouched.
            assertTrue(type, swv.isChecked());
            assertEquals(type, "1", UtilsApp.gsSwap().get("test.swbind." + type));
            assertEquals(type, "", UtilsApp.gsSwap().get("test.swran." + type));
        }
    }

    /**
     * Items without their optional parts: option wheels without a visibility field follow the
     * record, an image without frames flashes without a crash, and a data list's row template
     * without a width still gives rows.
     */
    @Test
    public void itemsWithoutOptionalPartsStillWork() throws Exception
    {
        TreeNode page = page();
        TreeNode wheel = item(page, 0, "abswheelopt", "wheel");
        // The wheel has a field and a range of 16 to 28 but no visibility field.
        wheel.set("field0", "temp");
        wheel.set("range.0.begin", "16");
        wheel.set("range.0.end", "28");
        item(page, 1, "absimgtimeout", "photo").set("image", "bg.png");
        MyRelativeLayout layout = layout();
        int vid = build(page, layout);

        TreeNode rec = new TreeNode();
        // the record holds the option's label, as setField writes it: 19 is the fourth option
        rec.set("temp", "19");
        ViewHelper.updateField(vid, rec);
        // getCurrentItem is zero-based: 19 − 16 = 3.
        assertEquals(3, ((com.bigkoo.pickerview.lib.WheelView) find(layout, com.bigkoo.pickerview.lib.WheelView.class)).getCurrentItem());

        IViewCreator photo = ViewHelper.getCreator(vid, "photo");
        // flashing(1, 0) starts the image flashing; flashing(-1, 0) in the finally block is
        // reached even when idling throws.
        photo.flashing(1, 0);
        Thread.sleep(100);
        try
        {
            shadowOf(getMainLooper()).idle();
        }
        finally
        {
            photo.flashing(-1, 0);
        }
        shadowOf(getMainLooper()).idle();

        // a data list whose row template has no width shows its rows
        TreeNode page2 = page();
        // tbcell names the page-level node "cell" as the row template; it gets a height of 50 and
        // no width, and holds one label bound to "name".
        item(page2, 0, "absdatalist", "list").set("tbcell", "cell");
        page2.set("cell.height", "50");
        item(page2.node("cell"), 0, "abslabel", "name").set("field", "name");
        MyRelativeLayout layout2 = layout();
        int vid2 = build(page2, layout2);
        // The list is attached to the activity so it lays out its rows before the text is read.
        act.setContentView(layout2);
        TreeNode rows = new TreeNode();
        // Entry 0 under "rows" becomes the list's first row, with its name field.
        rows.set("rows.0.name", "Demo car");
        ViewHelper.updateField(vid2, rows);
        shadowOf(getMainLooper()).idle();
        // The first TextView in the layout is the label in that row.
        assertEquals("Demo car", ((TextView) find(layout2, TextView.class)).getText().toString());
    }

    /** A table list's row reused for a row without a background or colour looks as a new row. */
    @Test
    public void aReusedTableRowLooksAsANewOne()
    {
        TreeNode page = page();
        TreeNode tb = item(page, 0, "tblist", "tb");
        tb.set("section.height", "50");
        tb.set("items.[0000].title", "Call");
        // Row 0 has a background and a text colour; row 1 has neither.
        tb.set("items.[0000].background", "bg.png");
        tb.set("items.[0000].textcolor", "FF0000");
        tb.set("items.[0001].title", "Mail");
        ListView lv = (ListView) ViewHelper.getCreator(build(page, layout()), "tb").getView();
        // Row 1 built from nothing, the reference for how a new row looks.
        View fresh = lv.getAdapter().getView(1, null, lv);
        // Row 0's view is passed in as the view to reuse for row 1, so any look left over from row
        // 0 would show here.
        View reused = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
        // Divider shown, no background, and the same text colour as the new row: nothing from row
        // 0 carries over.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.div_line).getVisibility());
        assertNull(reused.findViewById(R.id.lay_layout1).getBackground());
        assertEquals(((TextView) fresh.findViewById(R.id.title)).getCurrentTextColor(),
                ((TextView) reused.findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void visibilityFollowsTheVisibileRules()
    {
        TreeNode page = page();
        // hidden unless visibile.default is "1"
        item(page, 0, "absbtn", "hidden").set("visibile.default", "0");
        // Both "0" and "" hide, since neither is "1".
        item(page, 1, "abslabel", "hiddenlab").set("visibile.default", "");
        TreeNode st = item(page, 2, "abslabel", "state");
        st.set("field", "st");
        // The state label's visibility follows the "online" field of each record: "1" shows it, an
        // empty value hides it, and any other value uses the default of "1".
        st.set("visibile.field", "online");
        st.set("visibile.1", "1");
        st.set("visibile.empty", "0");
        st.set("visibile.default", "1");
        TreeNode alarm = item(page, 3, "abslabel", "alarm");
        alarm.set("field", "alarm");
        alarm.set("visibile.default", "0");
        // The alarm label has no visibile.field, so its own field "alarm" picks the entry: "on"
        // maps to "true", which shows it, and the default "0" hides it.
        alarm.set("visibile.on", "true");
        int vid = build(page, layout());

        assertEquals(View.GONE, ViewHelper.getCreator(vid, "hidden").getView().getVisibility());
        assertEquals(View.GONE, ViewHelper.getCreator(vid, "hiddenlab").getView().getVisibility());
        View state = ViewHelper.getCreator(vid, "state").getView();
        View al = ViewHelper.getCreator(vid, "alarm").getView();
        assertEquals(View.VISIBLE, state.getVisibility());
        // No record has come in yet, so each label uses its default.
        assertEquals(View.GONE, al.getVisibility());

        TreeNode rec = new TreeNode();
        rec.set("st", "ok");
        rec.set("online", "1");
        rec.set("alarm", "on");
        ViewHelper.updateField(vid, rec);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(View.VISIBLE, al.getVisibility());
        // The shown text is the alarm field's value.
        assertEquals("on", ((TextView) al).getText().toString());

        // an empty value uses the "empty" entry; a value without an entry uses "default"
        rec.set("online", "");
        rec.set("alarm", "off");
        ViewHelper.updateField(vid, rec);
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(View.GONE, al.getVisibility());
        // a hidden label keeps the text it showed last
        assertEquals("on", ((TextView) al).getText().toString());
    }

    @Test
    public void rolesAndConditionsDecideWhichItemsShow()
    {
        TreeNode it = new TreeNode();
        // An item with no conditions passes.
        assertTrue(ViewHelper.checkRole(it));
        // platform is a comma-separated list; "ads", "ads,android" and "android" pass, and "ios"
        // alone is refused.
        it.set("platform", "ads");
        assertTrue(ViewHelper.checkRole(it));
        it.set("platform", "ads,android");
        assertTrue(ViewHelper.checkRole(it));
        it.set("platform", "android");
        assertTrue(ViewHelper.checkRole(it));
        it.set("platform", "ios");
        assertFalse(ViewHelper.checkRole(it));
        it.erase("platform");

        // a role is refused only by an explicit "0"; urole 220013 always passes
        DataHelper.setcfg("role.menurole.m1", "0");
        DataHelper.setcfg("role.menurole.m2", "1");
        DataHelper.setcfg("role.usrrole.220013", "0");
        DataHelper.setcfg("role.usrrole.u1", "0");
        it.set("mrole", "m1");
        assertFalse(ViewHelper.checkRole(it));
        // checkMenuRole gives the same answer for "m1" as checkRole does with mrole "m1".
        assertFalse(ViewHelper.checkMenuRole("m1"));
        it.set("mrole", "m2");
        assertTrue(ViewHelper.checkRole(it));
        // A role name with no table entry and an empty name both pass.
        assertTrue(ViewHelper.checkMenuRole("none"));
        assertTrue(ViewHelper.checkMenuRole(""));
        it.set("urole", "220013");
        assertTrue(ViewHelper.checkRole(it));
        it.set("urole", "u1");
        assertFalse(ViewHelper.checkRole(it));
        it.erase("urole");

        // conditions: known names test the app state, unknown names pass
        it.set("check", "has_qq");
        // has_qq follows the QQ appid in the app config: empty refuses, "q1" passes.
        UtilsApp.gsAppCfg().set("application.third.qq.appid", "");
        assertFalse(ViewHelper.checkRole(it));
        UtilsApp.gsAppCfg().set("application.third.qq.appid", "q1");
        assertTrue(ViewHelper.checkRole(it));
        // The condition name is matched regardless of case.
        assertTrue(ViewHelper.checkCond("HAS_QQ"));
        UtilsApp.gsAppCfg().set("application.third.weixin.appid", "");
        // With the weixin appid empty, "has_wexin" is refused.
        assertFalse(ViewHelper.checkCond("has_wexin"));
        assertTrue(ViewHelper.checkCond("no_such_condition"));
        // phone_bind and phone_unbind are always opposite, whatever the current state.
        assertEquals(ViewHelper.checkCond("phone_bind"), !ViewHelper.checkCond("phone_unbind"));
        // skincolor follows whether the app config has widget.skin.colors.
        assertEquals(UtilsApp.gsAppCfg().has("widget.skin.colors"), ViewHelper.checkCond("skincolor"));
    }

    @Test
    public void layoutRulesPlaceItemsInTheirRect()
    {
        // A "%" value is that share of the base (50% of 200 = 100), spaces around the number and
        // sign are accepted, and a plain number is taken as it is.
        assertEquals(100, ViewHelper.convertUnit(200, "50%"));
        assertEquals(33, ViewHelper.convertUnit(100, " 33 %"));
        assertEquals(40, ViewHelper.convertUnit(200, "40"));

        Rect parent = new Rect(0, 0, 1000, 500);
        TreeNode it = new TreeNode();
        Rect r = new Rect(0, 100, 1000, 200);
        // With no layout node the rect is left as it was.
        ViewHelper.adjustLayout(parent, r, it);
        assertEquals(new Rect(0, 100, 1000, 200), r);
        it.set("layout.unit", "%");
        it.set("layout.width", "50");
        it.set("layout.height", "50");
        it.set("layout.margins.left", "10");
        it.set("layout.margins.right", "10");
        ViewHelper.adjustLayout(parent, r, it);
        // half the width less the right margin; half of the height left below the item's top
        assertEquals(new Rect(10, 100, 500, 300), r);
        // In px: left 5 + margin 10 = 15, right 15 + 50 − 10 = 55, bottom 5 + 50 = 55; the same
        // steps give 10 and 500 in the "%" case above.
        it.set("layout.unit", "px");
        r.set(5, 5, 0, 0);
        ViewHelper.adjustLayout(parent, r, it);
        assertEquals(new Rect(15, 5, 55, 55), r);
        // In absolute unit, left and top come from layout.left and layout.top instead of the rect:
        // left 10% of 1000 = 100 plus the 10 margin gives 110, and top 20 with a zero top margin
        // gives bottom 20 + 100 = 120.
        it.set("layout.unit", "absolute");
        it.set("layout.left", "10%");
        it.set("layout.top", "20");
        it.set("layout.width", "50%");
        it.set("layout.height", "100");
        it.set("layout.margins.top", "0");
        it.set("layout.margins.bottom", "0");
        ViewHelper.adjustLayout(parent, r, it);
        assertEquals(new Rect(110, 20, 590, 120), r);

        // items are stacked: each one starts below the height the previous one took
        TreeNode page = page();
        page.set("linespace", "0");
        page.set("lineheight_px", "60");
        // With an empty height, each item takes the page's lineheight_px of 60.
        item(page, 0, "space", "a").set("height", "");
        item(page, 1, "space", "b").set("height", "");
        MyRelativeLayout layout = layout();
        Rect area = new Rect(0, 0, 750, 1200);
        int vid = ViewHelper.create(page, page, layout, area);
        assertEquals(2, ViewHelper.getViewList(vid).size());
        // 60 px line height, and a missing line space counts as 1 px
        assertEquals(61, ((android.widget.RelativeLayout.LayoutParams) layout.getChildAt(1).getLayoutParams()).topMargin);
        assertEquals(60, layout.getChildAt(1).getLayoutParams().height);
        // create writes back the height it used into the rect it was given: two rows of 61 end at
        // 122.
        assertEquals(122, area.bottom);

        // a released page is forgotten
        ViewHelper.release(vid);
        assertNull(ViewHelper.getViewList(vid));
        assertNull(ViewHelper.getCreator(vid, "a"));
        assertFalse(ViewHelper.updateField(vid, new TreeNode()));
    }

    /**
     * Depth-first, parent before children; returns v itself if it matches, the first match found
     * below it otherwise, or null when nothing matches.
     */
    static View find(View v, Class<?> cls)
    {
        if (cls.isInstance(v))
            return v;
        if (v instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
            {
                View f = find(g.getChildAt(i), cls);
                if (f != null)
                    return f;
            }
        }
        return null;
    }
}

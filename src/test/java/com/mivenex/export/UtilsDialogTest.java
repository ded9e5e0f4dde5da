/*
 * Checks UtilsDialog against a ConfigActivity built by Robolectric and set as
 * ConfigActivity._topActivity, which the dialogs are shown over. Each handler from report()
 * records its name and msg.what in got, so the list shows which button reported and in what order
 * across a test. Dialogs and reports travel through the main looper, so every step is followed by
 * idle() before asserting. After each test the top activity is cleared, the activity destroyed and
 * UtilsApp.load() called, since tests write lang and application.sys keys into gsAppCfg.
 */
package com.mivenex.export;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's dialogs over the top activity (a bare ConfigActivity here): texts from the language tree, and each button
 * reporting to its handler.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsDialogTest
{
    final List<String> got = new ArrayList<>();
    ActivityController<ConfigActivity> act;

    Handler report(final String name)
    {
        // Bound to the main looper, so messages arrive only when the test idles it.
        return new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                got.add(name + msg.what);
            }
        };
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dlg, int id)
    {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    @Before
    public void start()
    {
        // setup() creates, starts and resumes the activity, giving it a window that can host
        // dialogs.
        act = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity._topActivity = act.get();
    }

    @After
    public void end()
    {
        ConfigActivity._topActivity = null;
        act.destroy();
        UtilsApp.load();
    }

    @Test
    public void alertFollowsInfoShowsItsTextsAndReportsTheClose()
    {
        // lang.tnt.a only points, through info, at lang.tnt.b, whose title and message fill the
        // dialog.
        UtilsApp.gsAppCfg().set("lang.tnt.a.info", "lang.tnt.b");
        UtilsApp.gsAppCfg().set("lang.tnt.b.title", "Title");
        // The stored text holds a backslash followed by n; the dialog shows a real line break.
        UtilsApp.gsAppCfg().set("lang.tnt.b.message", "Line1\\nLine2");
        UtilsDialog.showAlert("lang.tnt.a", report("close"));
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("Title", text(dlg, R.id.title));
        assertEquals("Line1\nLine2", text(dlg, R.id.msg));
        // OK is what the button shows when no button text is set.
        assertEquals("OK", text(dlg, R.id.ok));
        assertTrue(got.isEmpty());
        dlg.findViewById(R.id.ok).performClick();
        idle();
        assertFalse(dlg.isShowing());
        assertEquals("[close0]", got.toString());

        // no title or message: no dialog, the close is reported at once
        ShadowDialog.reset();
        // Here the message is empty, and that alone is enough for no dialog to open.
        UtilsDialog.showAlert("Title", "", "OK", report("empty"));
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[close0, empty0]", got.toString());
    }

    @Test
    public void confirmButtonsReportToTheirHandlers()
    {
        TreeNode node = new TreeNode();
        node.set("title", "Sure?");
        node.set("message", "Lock the car");
        node.set("button1", "Yes");
        node.set("button2", "No");
        // button1 labels the ok button and button2 the cancel button; each button reports to the
        // handler given in the same order.
        UtilsDialog.showConfirm(node, report("ok"), report("cancel"));
        idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Sure?", text(dlg, R.id.title));
        assertEquals("Yes", text(dlg, R.id.ok));
        assertEquals("No", text(dlg, R.id.cancel));
        dlg.findViewById(R.id.cancel).performClick();
        idle();
        assertFalse(dlg.isShowing());

        // application.sys.confirm_swap puts cancel on the first button
        UtilsApp.gsAppCfg().set("application.sys.confirm_swap", "1");
        UtilsDialog.showConfirm(node, report("ok"), report("cancel"));
        idle();
        dlg = ShadowDialog.getLatestDialog();
        // With the swap, the ok view carries the cancel text and pressing it reports to the cancel
        // handler, so got gains a second cancel0 and never an ok entry.
        assertEquals("No", text(dlg, R.id.ok));
        dlg.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("[cancel0, cancel0]", got.toString());
    }

    /**
     * Only two presses of back end the app: another key goes on to the dialog, and a held back
     * key's repeats and its release are no second press.
     */
    @Test
    public void onlyTheBackKeyCountsTowardsTheExitPress() throws Exception
    {
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // false: the key is not consumed and goes on to the dialog.
        assertFalse(UtilsDialog.dlbBack.onKey(null, KeyEvent.KEYCODE_ENTER, enter));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(UtilsDialog.dlbBack.onKey(null, KeyEvent.KEYCODE_BACK, back));
        // Real time passes before the repeat, as it would while back is held.
        Thread.sleep(300);
        assertTrue(UtilsDialog.dlbBack.onKey(null, KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, back.getEventTime() + 300, 1)));
        assertTrue(UtilsDialog.dlbBack.onKey(null, KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(back, KeyEvent.ACTION_UP)));
    }
}

package com.mivenex;

import android.view.View;
import android.view.ViewGroup;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.View.TitleBarView;

import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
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

    /** Clicks the tab bar's tab (the last text on screen with that label). */
    static void tab(ConfigActivity act, String label)
    {
        android.widget.TextView last = null;
        for (android.widget.TextView tv : Flow.shown(act.getWindow().getDecorView()))
        {
            if (label.equals(tv.getText().toString()))
                last = tv;
        }
        Flow.click(last);
    }

    static TitleBarView bar(View v)
    {
        if (v instanceof TitleBarView && v.isShown())
            return (TitleBarView) v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--)
            {
                TitleBarView b = bar(((ViewGroup) v).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    static void back(ConfigActivity act)
    {
        Flow.click(bar(act.topController())._btnLeft);
    }

    void show(ConfigActivity act, String what) throws Exception
    {
        Flow.waitFor(() -> false);
        View top = act.topController();
        System.out.println(what + " top=" + (top == null ? null : top.getClass().getSimpleName()) + " " + (top == null ? "" : Flow.texts(top)));
    }

    @Test
    public void logOutAndSignInAgain() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Log out"));
        show(act, "after logout");
        System.out.println("login=" + com.mivenex.Utils.UtilsField.login() + " uid=" + com.mivenex.Utils.UtilsField.uid() + " vis=" + act._login.getVisibility());
        Flow.login(act, PlatformServer.LNAME, PlatformServer.PASWD);
        Flow.waitFor(() -> act._login.getVisibility() == View.GONE);
        System.out.println("login=" + com.mivenex.Utils.UtilsField.login() + " vis=" + act._login.getVisibility() + Flow.texts(act._main));
    }

    static LockPatternView grid(View v)
    {
        if (v instanceof LockPatternView && v.isShown())
            return (LockPatternView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                LockPatternView g = grid(((ViewGroup) v).getChildAt(i));
                if (g != null)
                    return g;
            }
        return null;
    }

    /** Drags a finger through the dots (row, column pairs) of the shown pattern grid. */
    static void draw(ConfigActivity act, int... cells)
    {
        LockPatternView g = grid(act._login);
        float size = Math.min(g.getWidth(), g.getHeight()) / 3f;
        float left = (g.getWidth() - size * 3) / 2, top = (g.getHeight() - size * 3) / 2;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2)
            g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, i == 0 ? 0 : 2,
                    left + size * cells[i + 1] + size / 2, top + size * cells[i] + size / 2, 0));
        g.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, 0, 0, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The app's return after its process ended: a new process starts with no login state
     * (UtilsField.gsLogin 0) and the stored session, so login() is 0.
     */
    static ConfigActivity restart()
    {
        Flow.stop();
        UtilsField.gsLogin = 0;
        return Flow.start();
    }

    @Test
    public void patternLock() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Pattern lock"));
        Flow.find(act, "Set a pattern");
        draw(act, 0, 0, 2, 0, 2, 2);
        assertEquals("Draw it once more to confirm", ShadowToast.getTextOfLatestToast());
        draw(act, 0, 0, 2, 0, 2, 2);
        assertEquals("Pattern set", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, act._login.getVisibility());

        act = restart();
        assertEquals(0, UtilsField.login());
        // the check page: the grid between the title bar and the password button, all on screen
        LockPatternView g = grid(act._login);
        View pwd = Flow.find(act, "Sign in with password");
        assertTrue(g.getTop() >= bar(act._login).getBottom());
        assertTrue(pwd.getTop() >= g.getBottom() && pwd.getBottom() <= act._login.getHeight());
        draw(act, 0, 0, 0, 1, 0, 2, 1, 2);
        assertEquals("Wrong pattern, 4 tries left", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, act._login.getVisibility());
        draw(act, 0, 0, 2, 0, 2, 2);
        assertEquals(View.GONE, act._login.getVisibility());
        assertEquals(1, UtilsField.login());

        act = restart();
        for (int i = 0; i < 5; i++)
            draw(act, 0, 2, 1, 1, 2, 0, 2, 1);
        Flow.find(act, "Sign in");
        assertEquals("", UtilsField.uid());
        assertEquals("", UtilsField.pattern());
    }

    /** The harmless mistake: a pattern of fewer than 4 dots is refused before anything is kept. */
    @Test
    public void aPatternOfThreeDotsIsRefused() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Pattern lock"));
        draw(act, 0, 0, 1, 1, 2, 2);
        assertEquals("Connect at least 4 dots", ShadowToast.getTextOfLatestToast());
        Flow.find(act, "Set a pattern");
        assertEquals("", UtilsField.pattern());
    }
}

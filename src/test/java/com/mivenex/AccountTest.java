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

    /** The text view of the top page whose text or hint is text; fails when there is none. */
    static android.widget.TextView on(ConfigActivity act, String text)
    {
        View top = act.topController();
        for (android.widget.TextView tv : Flow.shown(top))
        {
            if (text.equals(tv.getText().toString()) || text.equals(String.valueOf(tv.getHint())))
                return tv;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + Flow.texts(top));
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

    /** The view of the top page's item with that id. */
    static View item(ConfigActivity act, String id)
    {
        return com.mivenex.ViewCreator.ViewHelper.getCreator(act.topController().getVid(), id).getView();
    }

    /** Taps a view that handles its own clicks (a switch, an option). */
    static void tap(View v)
    {
        v.performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the switch of the top page's item with that id. */
    static void toggle(ConfigActivity act, String id)
    {
        item(act, id).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fingerprint() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        toggle(act, "touchid");
        System.out.println("touchid=" + UtilsField.config().get("touchid"));
        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager)
                act.getSystemService(android.content.Context.FINGERPRINT_SERVICE);
        org.robolectric.shadows.ShadowFingerprintManager sfm = org.robolectric.shadow.api.Shadow.extract(fm);
        sfm.setIsHardwareDetected(true);
        sfm.setDefaultFingerprints(1);
        act = restart();
        show(act, "restart");
        System.out.println("login=" + UtilsField.login() + " " + Flow.texts(act._login));
        sfm.authenticationSucceeds();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("login=" + UtilsField.login() + " vis=" + act._login.getVisibility());
    }

    @Test
    public void fingerprintWithoutSensor() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        toggle(act, "touchid");
        act = restart();
        show(act, "restart");
        System.out.println("login=" + UtilsField.login() + " vis=" + act._login.getVisibility() + " " + Flow.texts(act._login));
    }

    @Test
    public void accountDetailsAndEditing() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "My account"));
        Flow.waitFor(() -> Flow.texts(act.topController()).contains("Demo user"));
        show(act, "details");
        Flow.click(on(act, "Edit profile"));
        show(act, "edit");
        on(act, "Demo user").setText("Max Mustermann");
        Flow.click(on(act, "Save"));
        Flow.waitFor(() -> false);
        show(act, "saved");
        back(act);
        show(act, "details2");
        Flow.click(on(act, "Change phone"));
        on(act, "13800000000").setText("13912345678");
        Flow.click(on(act, "Save"));
        Flow.waitFor(() -> false);
        back(act);
        show(act, "details3");
        toggle(act, "work_order");
        Flow.waitFor(() -> false);
        System.out.println("work_order=" + com.mivenex.Utils.UtilsApp.getAcct().get("work_order"));
    }

    /** Clicks the item of the latest dialog (a sheet or an alert) with that text. */
    static void choose(String text)
    {
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (android.widget.TextView tv : Flow.shown(dlg.getWindow().getDecorView()))
        {
            if (text.equals(tv.getText().toString()))
            {
                Flow.click(tv);
                return;
            }
        }
        throw new AssertionError("no dialog item \"" + text + "\" in " + Flow.texts(dlg.getWindow().getDecorView()));
    }

    @Test
    public void authorisations() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Authorisations"));
        show(act, "auth");
        Flow.click(on(act, "Add user"));
        System.out.println("sheet " + Flow.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        choose("Add a driver");
        show(act, "add");
        on(act, "Phone of the user").setText("13700000001");
        Flow.click(on(act, "Save"));
        Flow.waitFor(() -> false);
        back(act);
        show(act, "auth2");
        Flow.click(on(act, "Delete"));
        Flow.waitFor(() -> false);
        show(act, "auth3");
    }

    @Test
    public void thirdParty() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Third-party accounts"));
        Flow.click(on(act, "Sign in with WeChat"));
        Flow.waitFor(() -> !LoginTest.refusal().isEmpty());
        System.out.println("tip " + LoginTest.refusal());
        Flow.click(on(act, "Bind QQ"));
        Flow.waitFor(() -> !LoginTest.refusal().isEmpty());
        System.out.println("tip " + LoginTest.refusal());
        Flow.click(on(act, "Share with QQ"));
        Flow.waitFor(() -> false);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        show(act, "third");
    }

    /** The back key, as MainActivity handles it. */
    static void backKey(ConfigActivity act)
    {
        act.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static android.widget.ListView list(View v)
    {
        if (v instanceof android.widget.ListView && v.isShown())
            return (android.widget.ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                android.widget.ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    @Test
    public void screenTypes() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "My car"));
        show(act, "car");
        Flow.click(on(act, "Car and Bluetooth"));
        show(act, "bt");
        on(act, "Demo car 1").setText("Family car");
        Flow.click(on(act, "Save"));
        Flow.waitFor(() -> false);
        back(act);
        Flow.click(on(act, "Live status"));
        show(act, "status");
        backKey(act);
        show(act, "after back key");
        Flow.click(on(act, "Traffic violations"));
        Flow.waitFor(() -> Flow.texts(act.topController()).contains("Main Street 1"));
        show(act, "wz");
        android.widget.ListView lv = list(act.topController());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        show(act, "wzinfo");
        back(act);
        back(act);
        back(act);
        show(act, "tab");
        Flow.click(Flow.find(act, "My cars"));
        Flow.waitFor(() -> Flow.texts(act.topController()).contains("Demo car 2"));
        show(act, "cars");
        back(act);
        Flow.click(Flow.find(act, "My account"));
        Flow.click(on(act, "Tips"));
        show(act, "tips");
        System.out.println("ALL " + Flow.texts(act.getWindow().getDecorView()));
        Flow.click(Flow.find(act, "Edit your profile or change your phone here"));
        System.out.println("ALL " + Flow.texts(act.getWindow().getDecorView()));
        back(act);
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Help"));
        show(act, "help");
        android.webkit.WebView web = null;
        System.out.println("url " + org.robolectric.Shadows.shadowOf(act._webview).getLastLoadedUrl());
        back(act);
        Flow.click(on(act, "About"));
        show(act, "about");
        backKey(act);
        show(act, "after about");
    }

    static com.mivenex.View.LImageView image(View v)
    {
        if (v instanceof com.mivenex.View.LImageView && v.isShown())
            return (com.mivenex.View.LImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                com.mivenex.View.LImageView l = image(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    static int color(View v)
    {
        android.graphics.drawable.Drawable d = v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                ? ((android.widget.ImageView) v).getDrawable() : v.getBackground();
        if (d instanceof android.graphics.drawable.BitmapDrawable)
            return ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(1, 1);
        return -1;
    }

    @Test
    public void skin() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        System.out.println("tabimg " + Integer.toHexString(color(image(act._main))));
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Skin"));
        show(act, "skin");
        System.out.println("img " + Integer.toHexString(color(image(act.topController()))));
        tap(on(act, "Green"));
        Flow.waitFor(() -> false);
        show(act, "after");
        System.out.println("skin=" + com.mivenex.Data.DataHelper.getcfg("config.setting.skincolor") + " " + com.mivenex.Utils.ImageLoader._skinColor);
        System.out.println("ALL " + Flow.texts(act.getWindow().getDecorView()));
        System.out.println("tabimg " + Integer.toHexString(color(image(act._main))));
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Skin"));
        System.out.println("img " + Integer.toHexString(color(image(act.topController()))));
        tap(on(act, "Blue"));
        Flow.waitFor(() -> act.topController() == null);
        show(act, "after2");
        System.out.println("skin=" + com.mivenex.Data.DataHelper.getcfg("config.setting.skincolor") + " " + com.mivenex.Utils.ImageLoader._skinColor);
        System.out.println("tabimg " + Integer.toHexString(color(image(act._main))));
    }
}

package com.mivenex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.LockPatternView;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import server.AccountState;
import server.PlatformServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account area from the launcher, signed in as the stand-in's account: log out, pattern
 * lock, fingerprint, account details, authorisations, third-party sign-in and share, the screen
 * types on the account pages, skin, language and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerFlow
{

    @Test
    public void logOutAndSignInAgain() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Log out"));
        Flow.find(act, "Sign in");
        assertEquals(-1, UtilsField.login());
        assertEquals("", UtilsField.uid());

        Flow.login(act, PlatformServer.LNAME, PlatformServer.PASWD);
        assertTrue(Flow.waitFor(() -> act._login.getVisibility() == View.GONE));
        assertTrue(Flow.texts(act._main).containsAll(Arrays.asList("Signed in as", "demo")));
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
        // the grid lies between the title bar and the password button, all on screen
        LockPatternView g = grid(act);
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

    /** The area's harmless mistake: a pattern of fewer than 4 dots is refused, nothing is kept. */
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

    @Test
    public void fingerprint() throws Exception
    {
        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        toggle(act, "touchid");
        assertEquals("1", UtilsField.config().get("touchid"));

        act = restart();
        Flow.find(act, "Touch the fingerprint sensor");
        assertEquals(0, UtilsField.login());
        sensor.authenticationSucceeds();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, act._login.getVisibility());
        assertEquals(1, UtilsField.login());
    }

    /** A phone without a fingerprint sensor goes on to the password login. */
    @Test
    public void fingerprintWithoutSensor() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        toggle(act, "touchid");
        act = restart();
        Flow.find(act, "Sign in");
        Flow.login(act, PlatformServer.LNAME, PlatformServer.PASWD);
        ConfigActivity main = act;
        assertTrue(Flow.waitFor(() -> main._login.getVisibility() == View.GONE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountDetailsAndEditing() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "My account"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(
                Arrays.asList("demo", "Demo user", "demo@example.com", "13800000000"))));
        // the profile picture: the placeholder, as the stand-in serves no picture
        ImageView avatar = (ImageView) ViewTypesTest.field(creator(act, "avatar"), "_view");
        assertTrue(avatar.isShown());
        assertEquals(0xff888888, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(80, 80));

        Flow.click(on(act, "Edit profile"));
        on(act, "Nickname").setText("Max Mustermann");
        ViewTypesTest.whole(on(act, "Nickname"), on(act, "Email"));
        Flow.click(on(act, "Save"));
        back(act);
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).contains("Max Mustermann")));

        // a code to the current phone and one to the new phone; a sent code's button counts down
        Flow.click(on(act, "Change phone"));
        assertEquals("", on(act, "New phone").getText().toString());
        on(act, "New phone").setText("13912345678");
        Flow.click(button(act, "vcode_cur"));
        Flow.click(button(act, "vcode"));
        assertTrue(Flow.waitFor(() -> !AccountState.code(_server, "13800000000").isEmpty()
                && !AccountState.code(_server, "13912345678").isEmpty()
                && button(act, "vcode").getText().toString().matches("[1-6]?[0-9]")));
        String code = AccountState.code(_server, "13912345678");
        on(act, "Code").setText(AccountState.code(_server, "13800000000"));
        on(act, "New phone's code").setText(code.equals("000000") ? "111111" : "000000");
        ViewTypesTest.whole(on(act, "Code"), on(act, "New phone"), on(act, "New phone's code"));
        on(act, "Password").setText(PlatformServer.PASWD);
        Flow.click(on(act, "Save"));
        assertTrue(Flow.waitFor(() -> LoginTest.refusal().contains("Wrong verification code")));
        assertEquals("13912345678", on(act, "New phone").getText().toString());
        on(act, "New phone's code").setText(code);
        // the page closes on My account, which shows the new phone
        Flow.click(on(act, "Save"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("Edit profile", "13912345678"))));

        // the account option that the track upload reads comes back in the stored account
        toggle(act, "work_order");
        assertTrue(Flow.waitFor(() -> UtilsApp.getAcct().get("work_order").equals("0")));
        shadowOf(getMainLooper()).idle();
        assertFalse(((CompoundButton) item(act, "work_order")).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void authorisations() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Authorisations"));
        Flow.click(on(act, "Add user"));
        choose("Add a viewer");
        ViewTypesTest.whole(on(act, "Phone of the user"), on(act, "Your phone's code"));
        on(act, "Phone of the user").setText("13700000001");
        Flow.click(on(act, "Send code"));
        assertTrue(Flow.waitFor(() -> !AccountState.code(_server, "13800000000").isEmpty()));
        on(act, "Your phone's code").setText(AccountState.code(_server, "13800000000"));
        // without the owner's tick the form is refused
        Flow.click(on(act, "Save"));
        assertTrue(Flow.waitFor(() -> LoginTest.refusal().contains("Tick the box to let this user use your car.")));
        tap(on(act, "I let this user use my car"));
        Flow.click(on(act, "Save"));
        back(act);
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("13700000001", "Viewer"))));

        // the list comes from the stand-in; "Add a driver" still opens with Driver chosen
        back(act);
        Flow.click(Flow.find(act, "Authorisations"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("13700000001", "Viewer"))));
        Flow.click(on(act, "Add user"));
        choose("Add a driver");
        assertTrue(((CompoundButton) on(act, "Driver")).isChecked());
        back(act);
        Flow.click(on(act, "Delete"));
        assertTrue(Flow.waitFor(() -> !Flow.texts(act.topController()).contains("13700000001")));
    }

    @Test
    public void thirdPartySignInBindAndShareAreRefused() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Third-party accounts"));
        Flow.click(on(act, "Sign in with WeChat"));
        assertTrue(Flow.waitFor(() -> LoginTest.refusal().contains("The sign-in was refused")));
        Flow.click(on(act, "Bind QQ"));
        assertTrue(Flow.waitFor(() -> LoginTest.refusal().contains("The sign-in was refused")));
        Flow.click(on(act, "Share with QQ"));
        assertTrue(Flow.waitFor(() -> "QQ share onError:app id not set".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Form, data and authorisation lists with no row widget still list their rows. */
    @Test
    public void listsWithNoRowWidget() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        TreeNode wz = Flow.widget("widget.acct.wz");
        wz.set("background.image", "transparent");
        wz.set("table.sections.widget", "");
        Flow.widget("widget.acct.cars").set("cell_widget", "");
        Flow.widget("widget.acct.auth").set("cell_widget", "");
        tab(act, "Account");
        Flow.click(Flow.find(act, "My car"));
        Flow.click(on(act, "Traffic violations"));
        assertTrue(Flow.waitFor(() -> list(act.topController()).getChildCount() == 2));
        back(act);
        back(act);

        Flow.click(Flow.find(act, "My cars"));
        ListView cars = list(act.topController());
        assertTrue(Flow.waitFor(() -> Flow.rowsShown(cars)));
        back(act);

        // after the stand-in's (empty) list, a list with a row
        Flow.click(Flow.find(act, "Authorisations"));
        assertTrue(Flow.waitFor(() -> act.topController()._loaded == 1));
        TreeNode reply = new TreeNode();
        reply.set("sys_head.code", "700001");
        reply.set("body.rows.[0].auth_lname", "13700000001");
        act.topController().onNotify(new TreeNode(), reply);
        ListView auths = list(act.topController());
        assertTrue(Flow.waitFor(() -> Flow.rowsShown(auths)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenTypes() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        // title page: the title bar shows the current car
        Flow.click(Flow.find(act, "My car"));
        on(act, "Demo car 1");

        // button form: the car and its Bluetooth link; a new name, still there after the status
        // pushes of a slow typist, goes to the stand-in
        Flow.click(on(act, "Car and Bluetooth"));
        assertTrue(Flow.texts(act.topController()).containsAll(Arrays.asList("860000000000001", "Not connected")));
        on(act, "Car name").setText("Family car");
        ViewTypesTest.whole(on(act, "Car name"));
        long typed = System.currentTimeMillis();
        Flow.waitFor(() -> System.currentTimeMillis() - typed > 1500);
        assertEquals("Family car", on(act, "Car name").getText().toString());
        Flow.click(on(act, "Save"));
        back(act);
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).contains("Family car")));

        // tab item page that polls the car's status; the back key leaves it
        Flow.click(on(act, "Live status"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("Family car", "Locked", "12.6"))));
        Flow.backKey(act);

        // form list: the car's violations; a row opens its details or says it cannot be paid
        Flow.click(on(act, "Traffic violations"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("Main Street 1", "Park Road 7"))));
        ListView lv = list(act.topController());
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        shadowOf(getMainLooper()).idle();
        on(act, "This violation cannot be paid in the app");
        back(act);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(Flow.texts(act.topController()).containsAll(Arrays.asList("Main Street 1", "50")));
        back(act);
        back(act);
        back(act);

        // data list: the account's cars from the stand-in, with the new name
        Flow.click(Flow.find(act, "My cars"));
        assertTrue(Flow.waitFor(() -> Flow.texts(act.topController()).containsAll(Arrays.asList("Family car", "Demo car 2"))));
        back(act);

        // popup through the title bar's right text, above the page; a tap on it closes it
        Flow.click(Flow.find(act, "My account"));
        Flow.click(on(act, "Tips"));
        TextView tip = Flow.find(act, "Edit your profile or change your phone here");
        Flow.tap(tip);
        assertFalse(tip.isShown());
        back(act);

        // web page at the address of its config
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Help"));
        assertTrue(shadowOf(act._webview).getLastLoadedUrl().startsWith("http://127.0.0.1:47080/help/account.html?uid=10001&"));
        back(act);

        // tab item page; the back key leaves it
        Flow.click(on(act, "About"));
        on(act, "Car key app for the car's box and its platform");
        assertTrue(shadowOf(act._webview).getLastLoadedUrl().startsWith("http://127.0.0.1:47080/help/about.html?uid=10001&"));
        Flow.backKey(act);
        on(act, "Fingerprint");
    }

    @Test
    public void skin() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Skin"));
        tap(on(act, "Green"));
        // the main screen is built again with the colour's images; the skin page is gone
        assertTrue(Flow.waitFor(() -> act.topController() == null));
        assertEquals("green", DataHelper.getcfg("config.setting.skincolor"));
        assertEquals(0xff339933, color(image(act._main)));

        // a second change too
        Flow.click(Flow.find(act, "Settings"));
        Flow.click(on(act, "Skin"));
        assertEquals(0xff339933, color(image(act.topController())));
        tap(on(act, "Blue"));
        assertTrue(Flow.waitFor(() -> act.topController() == null));
        assertEquals("blue", DataHelper.getcfg("config.setting.skincolor"));
        assertEquals(0xff3366cc, color(image(act._main)));
    }

    @Test
    public void language() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        tap(on(act, "Deutsch"));
        // every screen is built again in German (the pushed pages close); the tab keeps its data
        assertTrue(Flow.waitFor(() -> act.topController() == null));
        tab(act, "Start");
        assertTrue(Flow.texts(act.getWindow().getDecorView()).containsAll(Arrays.asList("Verriegeln", "Geräte", "Konto")));
        tab(act, "Konto");
        assertTrue(Flow.texts(act._main).containsAll(Arrays.asList("Angemeldet als", "demo", "Einstellungen", "Mein Konto")));
        Flow.click(Flow.find(act, "Einstellungen"));
        assertTrue(Flow.texts(act.topController()).containsAll(Arrays.asList("Vibration", "Sprache", "Farbschema")));

        tap(on(act, "English"));
        assertTrue(Flow.waitFor(() -> act.topController() == null));
        assertTrue(Flow.texts(act.getWindow().getDecorView()).containsAll(Arrays.asList("Signed in as", "Settings", "Home", "Devices")));
    }

    @Test
    public void settings() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        tab(act, "Account");
        Flow.click(Flow.find(act, "Settings"));
        List<Boolean> before = switches(act);
        assertEquals(Arrays.asList(true, false, false, false), before);
        toggle(act, "vibrate");
        toggle(act, "shake");
        toggle(act, "walkup");
        // leaving the page saves them at the stand-in
        back(act);
        assertTrue(Flow.waitFor(() -> !AccountState.setting(_server, "virbate").isEmpty()));
        assertEquals("0", AccountState.setting(_server, "virbate"));
        assertEquals("1", AccountState.setting(_server, "bleshake"));
        assertEquals("1", AccountState.setting(_server, "btpke"));
        assertEquals(0, UtilsField.virbate());

        Flow.click(Flow.find(act, "Settings"));
        assertEquals(Arrays.asList(false, true, true, false), switches(act));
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

    /** Clicks the tab bar's tab (the last text on screen with that label). */
    static void tab(ConfigActivity act, String label)
    {
        TextView last = null;
        for (TextView tv : Flow.shown(act.getWindow().getDecorView()))
        {
            if (label.equals(tv.getText().toString()))
                last = tv;
        }
        Flow.click(last);
    }

    /** The text view of the top page whose text or hint is text; fails when there is none. */
    static TextView on(ConfigActivity act, String text)
    {
        View top = act.topController();
        for (TextView tv : Flow.shown(top))
        {
            if (text.equals(tv.getText().toString()) || text.equals(String.valueOf(tv.getHint())))
                return tv;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + Flow.texts(top));
    }

    /** The view of the top page's item with that id. */
    static View item(ConfigActivity act, String id)
    {
        return ViewHelper.getCreator(act.topController().getVid(), id).getView();
    }

    /** The creator of the top page's item with that id. */
    static IViewCreator creator(ConfigActivity act, String id)
    {
        return ViewHelper.getCreator(act.topController().getVid(), id);
    }

    /** The send button of the top page's verification code item with that id. */
    static TextView button(ConfigActivity act, String id)
    {
        try
        {
            return (TextView) ViewTypesTest.field(creator(act, id), "_button");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Taps a view that handles its own clicks (a switch, an option). */
    static void tap(View v)
    {
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void toggle(ConfigActivity act, String id)
    {
        tap(item(act, id));
    }

    static List<Boolean> switches(ConfigActivity act)
    {
        return Arrays.asList(((CompoundButton) item(act, "vibrate")).isChecked(),
                ((CompoundButton) item(act, "shake")).isChecked(),
                ((CompoundButton) item(act, "walkup")).isChecked(),
                ((CompoundButton) item(act, "touchid")).isChecked());
    }

    /** The title bar's back button of the top page. */
    static void back(ConfigActivity act)
    {
        Flow.click(bar(act.topController())._btnLeft);
    }

    /** Clicks the item of the latest dialog (an action sheet) with that text. */
    static void choose(String text)
    {
        Dialog dlg = ShadowDialog.getLatestDialog();
        for (TextView tv : Flow.shown(dlg.getWindow().getDecorView()))
        {
            if (text.equals(tv.getText().toString()))
            {
                Flow.click(tv);
                return;
            }
        }
        throw new AssertionError("no item \"" + text + "\" in " + Flow.texts(dlg.getWindow().getDecorView()));
    }

    static TitleBarView bar(View root)
    {
        return first(root, TitleBarView.class);
    }

    static ListView list(View root)
    {
        return first(root, ListView.class);
    }

    static LImageView image(View root)
    {
        return first(root, LImageView.class);
    }

    static LockPatternView grid(ConfigActivity act)
    {
        return first(act._login, LockPatternView.class);
    }

    /** The first shown view of that class under v, in view order. */
    static <T extends View> T first(View v, Class<T> cls)
    {
        if (!v.isShown())
            return null;
        if (cls.isInstance(v))
            return cls.cast(v);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                T found = first(((ViewGroup) v).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The colour of the image's placeholder (one solid colour). */
    static int color(View v)
    {
        return ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(1, 1);
    }

    /** Drags a finger through the dots (row, column pairs) of the shown pattern grid. */
    static void draw(ConfigActivity act, int... cells)
    {
        LockPatternView g = grid(act);
        float size = Math.min(g.getWidth(), g.getHeight()) / 3f;
        float left = (g.getWidth() - size * 3) / 2;
        float top = (g.getHeight() - size * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2)
        {
            g.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    left + size * cells[i + 1] + size / 2, top + size * cells[i] + size / 2, 0));
        }
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
    }
}

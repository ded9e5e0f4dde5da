package com.mivenex;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests that run the app: its start and end as Android runs them, the user's
 * typing and clicks found by the texts and hints that the asset config gives, and waiting for
 * replies.
 */
public final class Flow
{
    static final String APP_XML = "src/main/assets/zjbh/xml/app.xml";
    static ActivityController<MainActivity> app;

    /** Builds the launcher activity and lets the main looper run past the 2 s loading timer. */
    public static MainActivity start()
    {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return app.get();
    }

    /** Ends the started activity as Android does; its onDestroy unregisters what it registered. */
    public static void stop()
    {
        app.pause().stop().destroy();
        app = null;
    }

    /**
     * Runs the main looper while other threads answer, until cond holds or 10 s have passed; the
     * looper's clock moves on with the real time, so layout passes and timers run as they would.
     */
    static boolean waitFor(BooleanSupplier cond) throws InterruptedException
    {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return cond.getAsBoolean();
    }

    /**
     * Starts the app, signs in with the stand-in's account and waits until the login layer has
     * closed on the main screen.
     */
    static MainActivity signIn() throws InterruptedException
    {
        MainActivity act = start();
        login(act, server.PlatformServer.LNAME, server.PlatformServer.PASWD);
        if (!waitFor(() -> act._login.getVisibility() == View.GONE))
            throw new AssertionError("login layer still shown: " + texts(act.getWindow().getDecorView()));
        return act;
    }

    /** Types the user name and password into the login screen and clicks its button. */
    static void login(Activity act, String lname, String paswd)
    {
        find(act, "User name").setText(lname);
        find(act, "Password").setText(paswd);
        click(find(act, "Log in"));
    }

    /** The phone's back key, as the activity handles it. */
    static void backKey(Activity act)
    {
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the list row that shows v, as a finger on the row does. */
    static void tapRow(View v)
    {
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the view as a finger would: the nearest view up from v that takes clicks. */
    static void click(View v)
    {
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the screen at the middle of v, as a finger does: the view on top there takes it. */
    static void tap(View v)
    {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The widget's config as its file gives it, put in the app's config (where a test changes it)
     * in place of the file.
     */
    static TreeNode widget(String name)
    {
        TreeNode file = new TreeNode();
        UtilsApp.loadFileWidget(file, name);
        TreeNode w = UtilsApp.gsAppCfg().node(name);
        w.copy(file.node(name));
        UtilsApp.gsFileLink.node("filelink.file." + name).clear();
        return w;
    }

    /** Whether the list shows a row for each of its adapter's items, and has some. */
    static boolean rowsShown(ListView list)
    {
        return list.getAdapter().getCount() > 0 && list.getChildCount() == list.getAdapter().getCount();
    }

    /** The shown text view whose text or hint is text; fails when there is none. */
    static TextView find(Activity act, String text)
    {
        for (TextView tv : shown(act.getWindow().getDecorView()))
        {
            if (text.equals(tv.getText().toString()) || text.equals(String.valueOf(tv.getHint())))
                return tv;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + texts(act.getWindow().getDecorView()));
    }

    /** The texts of the shown text views under root, in view order. */
    static List<String> texts(View root)
    {
        List<String> out = new ArrayList<>();
        for (TextView tv : shown(root))
        {
            if (tv.getText().length() > 0)
                out.add(tv.getText().toString());
        }
        return out;
    }

    static List<TextView> shown(View root)
    {
        List<TextView> out = new ArrayList<>();
        add(root, out);
        return out;
    }

    static void add(View v, List<TextView> out)
    {
        if (!v.isShown())
            return;
        if (v instanceof TextView)
            out.add((TextView) v);
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                add(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

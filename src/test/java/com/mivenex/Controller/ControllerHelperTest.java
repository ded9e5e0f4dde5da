/*
 * Tests ControllerHelper's table of screen creators, the login and popup layers of the main
 * activity, and ControllerHelper's static activity stack. Each test runs on a fresh MainActivity
 * that Flow.start sets up before it and Flow.stop ends after it. The first test builds every
 * registered key and checks the class it makes. The second adds screens through addWidget,
 * startControler and showLogin, and reads which layer each one lands in. The third fills the
 * stack, then pops it and checks that the popped screens leave the _notify and _update lists.
 */
package com.mivenex.Controller;

import android.view.View;

import com.mivenex.Flow;
import com.mivenex.Utils.TreeNode;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Screens by name: ControllerHelper builds each registered controller, and the main screen shows
 * them in its login and popup layers.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerHelperTest
{
    /**
     * Set up again before each test; it is the context for every controller built here and the
     * root of the activity stack.
     */
    MainActivity act;

    @Before
    public void startApp()
    {
        act = Flow.start();
    }

    @After
    public void stopApp()
    {
        Flow.stop();
    }

    @Test
    public void everyKeyBuildsItsController()
    {
        // init fills _creators, so it must run before the map is read.
        ControllerHelper.init();
        // the map screens come from the app (MapInitHelper), the rest are built in
        String[] keys = {"AddressController", "GeoFenceController", "HistoryController", "TrackController",
                "TrackFlowController", "TrackListController", "LoginController", "FormController", "PopController",
                "DeviceListController", "TouchID", "DrawLock", "DebugController"};
        for (String key : keys)
            assertTrue(key, ControllerHelper._creators.containsKey(key));
        // Walks every registered key, not only the listed ones, so any extra key is also built and
        // checked.
        for (Map.Entry<String, ControllerHelper.CfgCreator> e : ControllerHelper._creators.entrySet())
        {
            String key = e.getKey();
            ConfigController ctrl = ControllerHelper.newCtrlCreator(key, act);
            assertNotNull(key, ctrl);
            // A controller's simple class name matches its key except for three keys; for example,
            // "DrawLock" builds an UnLockController.
            String expect = key;
            if (key.equals("DebugController"))
                expect = "FormController";
            else if (key.equals("DrawLock"))
                expect = "UnLockController";
            else if (key.equals("TouchID"))
                expect = "TouchIDController";
            assertEquals(key, expect, ctrl.getClass().getSimpleName());
            // each call builds a new screen
            assertTrue(key, ctrl != ControllerHelper.newCtrlCreator(key, act));
        }
        // Unknown and empty keys both give null rather than throwing.
        assertNull(ControllerHelper.newCtrlCreator("NoSuchController", act));
        assertNull(ControllerHelper.newCtrlCreator("", act));
    }

    @Test
    public void loginAndPopupLayersHoldOneScreenEach()
    {
        // the started app shows the login screen over the main screen
        assertSame(act, ConfigActivity.topActivity());
        assertEquals(View.VISIBLE, act._login.getVisibility());
        assertTrue(act.isLocked());
        // An unregistered name shows nothing and returns false.
        assertFalse(ControllerHelper.showLogin("NoSuchController"));

        // a popup is shown, shown again it closes; a different one replaces it
        ConfigController pop = ControllerHelper.newCtrlCreator("PopController", act);
        pop.setTitle("PopA");
        act.addWidget(pop, false);
        // The popup goes into act._pop, which becomes visible with it as its first child.
        assertEquals(View.VISIBLE, act._pop.getVisibility());
        assertSame(pop, act._pop.getChildAt(0));
        ConfigController same = ControllerHelper.newCtrlCreator("PopController", act);
        same.setTitle("PopA");
        act.addWidget(same, false);
        // A second screen with the same title closes the layer instead of stacking, so the title
        // is what marks it as the same popup.
        assertEquals(View.GONE, act._pop.getVisibility());
        // Reopens the popup so that the replacement case starts with the layer shown.
        act.addWidget(pop, false);
        ConfigController other = ControllerHelper.newCtrlCreator("PopController", act);
        other.setTitle("PopB");
        act.addWidget(other, false);
        assertEquals(View.VISIBLE, act._pop.getVisibility());
        // A different title replaces the shown popup: the layer keeps exactly one child.
        assertEquals(1, act._pop.getChildCount());
        assertSame(other, act._pop.getChildAt(0));

        // a login-style screen by config goes to the login layer and closes the popup
        TreeNode cfg = new TreeNode();
        cfg.set("controller", "DrawLock");
        // The config names its screen by a creator key, the same key newCtrlCreator takes.
        cfg.set("animated", "0");
        assertTrue(ControllerHelper.startControler(cfg, true));
        assertEquals(View.GONE, act._pop.getVisibility());
        assertEquals(View.VISIBLE, act._login.getVisibility());
        assertEquals(1, act._login.getChildCount());
        ConfigController lock = (ConfigController) act._login.getChildAt(0);
        assertTrue(lock instanceof UnLockController);
        // The title comes from the config's controller key.
        assertEquals("DrawLock", lock.getTitle());
        assertSame(lock, act.topController());

        // the login screen by name replaces it
        assertTrue(ControllerHelper.showLogin("LoginController"));
        // The login layer still holds one child, so showLogin swapped the screen instead of adding
        // one.
        assertEquals(1, act._login.getChildCount());
        assertTrue(act._login.getChildAt(0) instanceof LoginController);
    }

    @Test
    public void theActivityStackKeepsItsRoot()
    {
        ConfigActivity root = act;
        // Built without setup, these activities serve only as stack entries.
        ConfigActivity second = Robolectric.buildActivity(ConfigActivity.class).get();
        ConfigActivity third = Robolectric.buildActivity(ConfigActivity.class).get();
        second._ctrl = ControllerHelper.newCtrlCreator("FormController", act);
        third._ctrl = ControllerHelper.newCtrlCreator("FormController", act);
        // Registers third's controller in both update lists so the test can see finishActivity
        // remove it.
        ControllerHelper.regNotify(third._ctrl);
        ControllerHelper._update.add(third._ctrl);
        ControllerHelper.resetStack(root);
        assertSame(root, ConfigActivity.topActivity());
        ControllerHelper.checkTop(second);
        ControllerHelper.checkTop(second);
        // checkTop ran twice on second, yet the stack holds only root and second, so an activity
        // already on top is not pushed again.
        assertEquals(2, ControllerHelper._stack.size());
        ControllerHelper.showActivity(third);
        assertSame(third, ConfigActivity.topActivity());
        // finishing the middle one pops everything above it too, and their screens stop
        // hearing updates
        ControllerHelper.finishActivity(second);
        // Only root is left: third, which sat above second, was popped with it.
        assertEquals(1, ControllerHelper._stack.size());
        assertFalse(ControllerHelper._notify.contains(third._ctrl));
        assertFalse(ControllerHelper._update.contains(third._ctrl));
        assertSame(root, ConfigActivity.topActivity());
        // the root entry is never popped
        ControllerHelper.finishActivity(root);
        assertEquals(1, ControllerHelper._stack.size());
        assertSame(root, ConfigActivity.topActivity());
    }
}

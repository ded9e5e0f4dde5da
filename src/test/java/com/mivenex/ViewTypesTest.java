package com.mivenex;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The view types on the screens of the device actions area, a test per screen: signed in, the
 * screen opened by taps, each item's view is on screen and shows what its record gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewTypesTest
{
    PlatformServer _server;

    @Before
    public void startServer() throws Exception
    {
        _server = PlatformServer.fromConfig("src/main/assets/zjbh/xml/app.xml");
        _server.start();
    }

    @After
    public void stopServer()
    {
        _server.stop();
        Flow.stop();
    }

    /** The creator of the item id on the newest page that has one. */
    static IViewCreator creator(String id)
    {
        IViewCreator found = null;
        // page ids count up from 1; the newest page is the one on screen
        for (int vid = 1; vid < 5000; vid++)
        {
            List<IViewCreator> page = ViewHelper.getViewList(vid);
            for (IViewCreator c : page == null ? new ArrayList<IViewCreator>() : page)
            {
                if (c.getId().equals(id))
                    found = c;
            }
        }
        if (found == null)
            throw new AssertionError("no item " + id);
        return found;
    }

    /**
     * Whether the item's view is on screen: its getView(), or for a creator that keeps its views
     * only in its own fields, one of those.
     */
    static boolean shown(IViewCreator c)
    {
        if (c.getView() != null)
            return c.getView().isShown();
        for (Class<?> cls = c.getClass(); cls != IViewCreator.class; cls = cls.getSuperclass())
        {
            for (java.lang.reflect.Field f : cls.getDeclaredFields())
            {
                if (!View.class.isAssignableFrom(f.getType()))
                    continue;
                f.setAccessible(true);
                try
                {
                    View v = (View) f.get(c);
                    if (v != null && v.isShown())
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
        throw new AssertionError(name);
    }

    @Test
    public void carStatus() throws Exception
    {
        Activity act = Flow.signIn();
        ActionsTest.tap(act, "Home");
        Flow.click(Flow.find(act, "Car status"));
        assertEquals(new ArrayList<String>(), hidden("lockimg", "battery", "photo", "drive", "name", "engine_ani", "speed_ami",
                "fan", "charge", "photos", "runtime", "trip", "event", "fanlevel", "trunk", "lockbtn", "lockst", "slide",
                "menu", "quick", "climate", "drivemode"));
        // the car's record: its voltage on the battery, its mileage while the engine is off, its name
        List<String> record = Arrays.asList("12.6V", "Mileage\u00a012000\u00a0km", "Demo car 1", "Eco", "Normal", "Sport");
        assertTrue(Flow.waitFor(() -> Flow.texts(act.getWindow().getDecorView()).containsAll(record)));

        // the trunk button opens the trunk, then offers to close it
        Flow.click(field(creator("trunk"), "_view"));
        assertTrue(Flow.waitFor(() -> _server.state("860000000000001", "trunk").equals("1")));
        ActionsTest.shows(act, "Close trunk");
    }
}

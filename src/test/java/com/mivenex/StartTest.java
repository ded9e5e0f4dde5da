package com.mivenex;

import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.core.R;
import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (issue 10): the launcher activity shows the loading screen that
 * widget.root.loading defines, then after the 2 s timer the main screen with the tab bar of
 * widget.root.tabbar and the login layer over it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void loadingThenMainWithTabBar()
    {
        // setup() runs create, start and resume only, so the 2 s timer has not fired yet: the
        // loading screen is up and _tab is still null.
        ConfigActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();

        View bottom = act.findViewById(R.id.img2);
        assertNotNull("bottom image of widget.root.loading", bottom.getBackground());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        // The square must end exactly at the display's lower edge; on a 1920 px high display with
        // a 720 px square, topMargin is 1200.
        int height = act.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals("a square", lp.width, lp.height);
        assertEquals("on the lower edge", height, lp.topMargin + lp.height);
        assertNotNull("loading icon", act.findViewById(R.id.imageView1).getBackground());
        assertEquals(null, act._tab);

        // Idling the main looper for 3 s, past the 2 s timer, runs the switch to the main screen
        // without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The list is compared in order, so the tab order is part of what is checked.
        assertEquals(Arrays.asList("Home", "Devices", "Account"), Flow.texts(act._tab));
        assertEquals(View.VISIBLE, act._login.getVisibility());
        Flow.find(act, "Sign in");
    }
}

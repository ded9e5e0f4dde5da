package com.mivenex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The box parameter update in Bluetooth-only mode (job B9, step updble): after pairing with the
 * box's password, Car settings with "Horn on alarm" on, "Write to the box": the server keeps the
 * settings code and answers the parameters it makes, each is written to the box, the progress
 * bar reaches 100 % and the box holds the settings code.
 */
@RunWith(RobolectricTestRunner.class)
public class BleParamTest extends BleFlow
{
    @Test
    public void writeToTheBoxLeavesTheSettingsOnTheBox() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pairBox(act, "000000");
        // The parameter write needs an open session with the box.
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.xj().valid()));

        Flow.click(Flow.find(act, "Car settings"));
        toggle(act, "Horn on alarm");
        Flow.click(Flow.find(act, "Write to the box"));
        // The bar's range is 0 to 1000, so 1000 is the 100 % in the class comment.
        assertTrue("all written", Flow.waitFor(() -> progress(act.getWindow().getDecorView()) == 1000));
        assertTrue(Flow.texts(act.getWindow().getDecorView()).contains("Settings code:24000000"));
        // Parameter 0001 holds the settings code padded with zeros to 32 characters: "24000000"
        // followed by 24 zeros.
        assertEquals("24000000000000000000000000000000", _host.xj().param("0001"));
    }

    /** The shown progress bar's position. */
    static int progress(View v)
    {
        // Hidden bars are ignored.
        if (v instanceof ProgressBar && v.isShown())
            return ((ProgressBar) v).getProgress();
        // -1 means no bar is shown. With several bars shown, the highest position wins.
        int p = -1;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            p = Math.max(p, progress(((ViewGroup) v).getChildAt(i)));
        return p;
    }
}

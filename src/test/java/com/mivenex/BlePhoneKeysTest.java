package com.mivenex;

import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Box phone keys in Bluetooth-only mode (job B9): after pairing with the box's password, Home
 * "Box phone keys" lists the box's slots and shows their state as the box reports it (303169):
 * the slot of the phone's key, which opened the session, is in use, the others are free.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePhoneKeysTest extends BleFlow
{
    @Test
    public void boxPhoneKeysShowTheSlotsOfTheBox() throws Exception
    {
        ConfigActivity act = Flow.signIn();
        pairBox(act, "000000");
        assertTrue("session valid", Flow.waitFor(() -> BLESend.isValid() && _host.xj().valid()));

        Flow.click(Flow.find(act, "Box phone keys"));
        View page = act.getWindow().getDecorView();
        // Exactly one slot is in use, the one whose key opened this session. The rest show "Free".
        assertTrue("slots shown", Flow.waitFor(() -> Flow.texts(page).containsAll(Arrays.asList("Android 00", "Free"))
                && Collections.frequency(Flow.texts(page), "In use") == 1));
        List<String> texts = Flow.texts(page);
        // This relies on view-tree text order: a slot's state is the second text after its name.
        assertEquals("In use", texts.get(texts.indexOf("Android 00") + 2));
    }
}

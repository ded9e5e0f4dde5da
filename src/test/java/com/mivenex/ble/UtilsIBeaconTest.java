package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The distance rules of the automatic lock and unlock (UtilsIBeacon): the device's bounds, and
 * which recent distances count as near (1), unlock range (2) or gone (3).
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsIBeaconTest
{
    UtilsIBeacon ib;

    @Before
    public void start()
    {
        ib = UtilsApp.gsIbeacon();
        // The instance is shared by the app, so earlier distances are cleared.
        ib._dis.clear();
        lockState(0, 0, 0, 0);
    }

    @After
    public void reset()
    {
        BleRig.stop();
    }

    static void lockState(int unlocked, int locked, long timeunlock, long tmunlock)
    {
        BLESend._unlocked = unlocked;
        BLESend._locked = locked;
        BLESend._timeunlock = timeunlock;
        BLESend._tmunlock = tmunlock;
        // Lock times are always cleared; only the unlock state varies per test.
        BLESend._tmlock = 0;
        BLESend._timelock = 0;
    }

    void distances(double... newestLast)
    {
        ib._dis.clear();
        for (double d : newestLast)
            ib.addVal(d);
    }

    @Test
    public void boundsComeFromTheDeviceScaledByTheRate()
    {
        TreeNode dev = BleRig.device("860000000050", "BT101");
        // Read in order as _imin, _imax, _omin, _omax.
        dev.set("bt_dev", "0.5,1,2,3");
        ib.updateDisList();
        assertEquals("0.5 1.0 2.0 3.0", bounds());
        // A rate of 150 scales all four by 1.5: 0.5 becomes 0.75 and 3 becomes 4.5.
        UtilsApp.gsRuntime().set("config.btpkerate", "150");
        ib.updateDisList();
        assertEquals("0.75 1.5 3.0 4.5", bounds());
        // Cleared so the following bounds are not scaled.
        UtilsApp.gsRuntime().set("config.btpkerate", "");
        for (String bad : new String[] {"", "1,2,3", "a,1,2,3"})
        {
            dev.set("bt_dev", bad);
            ib.updateDisList();
            // Empty text, three values or a non-number all fall back to the same defaults.
            assertEquals(bad, "0.01 1.3 1.3 4.5", bounds());
        }
    }

    String bounds()
    {
        return ib._imin + " " + ib._imax + " " + ib._omin + " " + ib._omax;
    }

    @Test
    public void distanceDecision()
    {
        TreeNode dev = BleRig.device("860000000050", "BT101");
        dev.set("bt_dev", "0.01,1.3,1.3,4.5");
        ib.updateDisList();

        // the newest value first, eleven at most
        distances(9, 8, 7, 6, 5, 4, 3, 2, 1, 0.5, 0.4, 0.3);
        assertEquals(11, ib._dis.size());
        assertEquals(0.3, ib._dis.get(0), 0);
        assertEquals(8, ib._dis.get(10), 0);

        distances(1.0);
        // One value is too few for any decision.
        assertEquals(0, ib.getDistance());
        // the two newest within the inner bound
        distances(1.2, 1.2);
        // 1.2 is within the inner bound of 1.3.
        assertEquals(1, ib.getDistance());

        // locked (nothing unlocked): unlock range is two within 1.1 x 4.5
        distances(4.9, 4.9);
        // 1.1 x 4.5 = 4.95: 4.9 is within, 5.0 is not.
        assertEquals(2, ib.getDistance());
        distances(5.0, 4.9);
        assertEquals(0, ib.getDistance());
        // with three to nine values: two of the newest three within 1.2 x 4.5
        distances(9, 5.3, 5.3);
        // 1.2 x 4.5 = 5.4: both 5.3 count, 9 does not.
        assertEquals(2, ib.getDistance());

        // unlocked long ago: gone when two of the newest four are beyond 1.2 x 4.5
        long now = System.currentTimeMillis();
        lockState(1, 0, now - 60000, now - 56000);
        // 5.5 is beyond 5.4, and the two 5.5 values are the newest.
        distances(1, 1, 5.5, 5.5);
        assertEquals(3, ib.getDistance());
        // all three newest between the inner bound and 0.8 x 4.5: near the car
        distances(2, 2, 2);
        assertEquals(2, ib.getDistance());
        // unlocked under 5 s ago: gone only when four of the newest five are beyond 1.45 x 4.5
        lockState(1, 0, now - 4500, now);
        // 1.45 x 4.5 = 6.525: 5.5 is not beyond it, 6.6 is.
        distances(1, 5.5, 5.5, 5.5, 5.5);
        assertEquals(0, ib.getDistance());
        distances(1, 6.6, 6.6, 6.6, 6.6);
        assertEquals(3, ib.getDistance());

        // the average shown: up to the four newest, x 10; 250 with none
        distances(1, 2, 3, 4, 5);
        // The four newest are 5, 4, 3, 2, average 3.5, so 35.
        assertEquals(35, ib.getDis());
        ib._dis.clear();
        assertEquals(250, ib.getDis());
    }
}

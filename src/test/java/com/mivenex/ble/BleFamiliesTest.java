package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Box families that the stand-in box does not speak, as their classes build frames from a
 * transaction code and time a command out.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFamiliesTest
{
    @After
    public void stop()
    {
        BleRig.stop();
    }

    /** The password-setting codes 303333 and 303334 build the frames of subtypes 03 and 04. */
    @Test
    public void eachPasswordSubtypeHasItsCode()
    {
        TreeNode p = new TreeNode();
        p.set("paswd", "3030303030303030303030303030");
        for (IBleCmd ble : new IBleCmd[] {new BleBt05(), new BleObdXya(), new BleOF301(), new BleOFBT3()})
        {
            String four = ble.getCmd("303334", p);
            assertFalse(ble.getClass().getSimpleName(), four.isEmpty());
            assertNotEquals(ble.getClass().getSimpleName(), ble.getCmd("303333", p), four);
        }
    }

    @Test
    public void hboxUnlockIsNotTheLockFrame()
    {
        BleHboxXJ xj = new BleHboxXJ();
        assertEquals(xj.getCmd("27", "01", false), xj.getCmd("303130", new TreeNode()));
        assertEquals(xj.getCmd("27", "02", false), xj.getCmd("303131", new TreeNode()));
    }

    /** The WC box's first command waits the five seconds for its reply. */
    @Test
    public void wcFirstCommandIsNotTimedOutAtOnce() throws Exception
    {
        BleRig.device("860123456789", "WC001");
        BleRig.link();
        List<TreeNode> results = new ArrayList<>();
        BLESend.sendCmd(BLESendTest.request("303120", BleRig.slot(results), null));
        BleRig.idle();
        assertEquals(BleWC01.class, BleRig.chosen().getClass());
        BleRig.chosen().checkThread();
        BleRig.idle();
        assertTrue(results.toString(), results.isEmpty());
    }
}

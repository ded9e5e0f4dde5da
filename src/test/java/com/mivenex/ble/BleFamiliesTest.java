package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;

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
 * transaction code, read the box's status and time a command out.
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

    /** Connections that each reach validation keep the stored password. */
    @Test
    public void g8101KeepsThePasswordAcrossValidatedConnections()
    {
        BleRig.device("860123456789", "G8101");
        UtilsBt.setPaswd("000000");
        BleG8101 g = new BleG8101();
        for (int i = 0; i < 3; i++)
        {
            g.setConnect(true);
            g.setValid();
            g.setConnect(false);
        }
        assertFalse(UtilsBt.getBlePaswd().isEmpty());
    }

    /** The NX box's battery frame (status 02) reaches the car's status. */
    @Test
    public void nx01StatusFrameReachesTheCar()
    {
        BleRig.device("860123456789", "NX001");
        IBleCmd.BtMsg m = new IBleCmd.BtMsg();
        m.trcd = "02";
        m.msg = "0C1E3C32000064";
        new BleNx01().parserStatus01(m);
        assertEquals("3102", UtilsField.curdev().get("lloc.volt"));
    }

    /** A control reply to another sequence number leaves the request to time out. */
    @Test
    public void nx01ReplyToAnotherRequestLeavesThePendingOne()
    {
        List<TreeNode> results = new ArrayList<>();
        BleNx01 nx = new BleNx01();
        nx._req = BLESendTest.request("303130", BleRig.slot(results), null);
        nx._req._seq = "05";
        nx.onRecvice("FF150000" + "0600" + "00000000" + "B121" + "5900000000000000" + "00");
        nx._thtime = 0;
        nx.checkThread();
        BleRig.idle();
        assertEquals(1, results.size());
    }

    @Test
    public void ofan1BuildsItsValidFrame()
    {
        assertTrue(new BleOFAN1().getValid().startsWith("A5"));
    }

    /** The air frame's fan and heat levels are two bits each, 0 to 3. */
    @Test
    public void airFrameGivesFanAndHeatLevels()
    {
        BleRig.device("860123456789", "NX001");
        UtilsField.parseAir("0000000000CC00");
        assertEquals("3", UtilsField.curdev().get("air.rf_fan"));
        assertEquals("3", UtilsField.curdev().get("air.rf_hot"));
    }
}

package com.mivenex.ble;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The HM box protocol (dtype HM*) over the GATT link as BLESend drives it: frames "55AA" + type +
 * data + "0D0A", the password handshake, commands by transaction code, and the box's replies and
 * status reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BleHM01Test
{
    static final String TID = "860123456789";

    @Before
    public void link()
    {
        TreeNode dev = BleRig.device(TID, "HM001");
        dev.set("btkey", "00112233445566778899AABBCCDDEEFF");
        BleRig.link();
    }

    @After
    public void stop()
    {
        BleRig.stop();
    }

    @Test
    public void handshakeThenCommandAndItsReply()
    {
        // the link's coming up starts the session: EE + tid + last 12 digits of the key + check
        // byte (sum of the 12 bytes xor their xor)
        assertTrue(BleRig.sent.toString(), BleRig.sent.contains("55AAEE860123456789AABBCCDDEEFFC40D0A"));
        assertFalse(BLESend.isValid());
        // EE 00 refuses the session; only EE 01 makes it valid.
        BleRig.receive("55AAEE000D0A");
        assertFalse(BLESend.isValid());
        BleRig.receive("55AAEE010D0A");
        assertTrue(BLESend.isValid());

        List<TreeNode> results = new ArrayList<>();
        int slot = BleRig.slot(results);
        BleRig.sent.clear();
        BLESend.sendCmd(BLESendTest.request("303110", slot, null));
        BleRig.idle();
        // Nothing is answered before the box's CC reply arrives.
        assertEquals("[55AACC00010D0A]", BleRig.sent.toString());
        assertTrue(results.isEmpty());
        BleRig.receive("55AACC010D0A");
        assertEquals(1, results.size());
        assertEquals("000000", UtilsField.getRetCode(results.get(0)));

        BLESend.sendCmd(BLESendTest.request("303130", slot, null));
        BLESend.sendCmd(BLESendTest.request("303117", slot, null));
        BleRig.idle();
        // Each code has its own two-byte CC payload: 303130 is 4000, 303117 is 0800.
        assertEquals("[55AACC00010D0A, 55AACC40000D0A, 55AACC08000D0A]", BleRig.sent.toString());
        // a code the box has no frame for: EC0179 at once, nothing written
        BLESend.sendCmd(BLESendTest.request("303001", slot, null));
        BleRig.idle();
        assertEquals(3, BleRig.sent.size());
        // 303130 and 303117 still have no answer, so the refused code's result is the second one.
        assertEquals("EC0179", UtilsField.getRetCode(results.get(1)));
    }

    @Test
    public void statusReportsAndBoxErrors()
    {
        BleRig.receive("55AAEE010D0A");
        assertTrue(BLESend.isValid());

        // byte 0 windows/doors, byte 1: bit 3 set = unlocked, bit 6 engine; byte 5 temperature
        BleRig.receive("55AABB114800000085" + "0D0A");
        TreeNode lloc = UtilsField.curdev().node("lloc");
        assertEquals("1", lloc.get("wnd_lf"));
        assertEquals("1", lloc.get("wndst"));
        assertEquals("1", lloc.get("dor_lf"));
        assertEquals("0", lloc.get("dor_rf"));
        assertEquals("0", lloc.get("lockst"));
        assertEquals("1", lloc.get("eng"));
        assertEquals("5", lloc.get("temp"));
        // Byte 1 is 0 here: locked, engine off.
        BleRig.receive("55AABB000000000014" + "0D0A");
        lloc = UtilsField.curdev().node("lloc");
        assertEquals("0", lloc.get("wndst"));
        assertEquals("1", lloc.get("lockst"));
        assertEquals("0", lloc.get("eng"));
        assertEquals("20", lloc.get("temp"));

        // a status that carries a box error answers the pending command with TE20xx / TE27xx
        List<TreeNode> results = new ArrayList<>();
        int slot = BleRig.slot(results);
        BLESend.sendCmd(BLESendTest.request("303120", slot, null));
        // Byte 3 = 05 gives TE2005; in the next report byte 4 = 03 gives TE2703.
        BleRig.receive("55AABB000800050000" + "0D0A");
        BLESend.sendCmd(BLESendTest.request("303120", slot, null));
        BleRig.receive("55AABB000800000300" + "0D0A");
        // the status that shows what the command asked for (locked after 303110) answers it
        BLESend.sendCmd(BLESendTest.request("303110", slot, null));
        // Bit 3 of byte 1 clear means locked, which is what 303110 asked for.
        BleRig.receive("55AABB000000000000" + "0D0A");
        assertEquals(3, results.size());
        assertEquals("TE2005", UtilsField.getRetCode(results.get(0)));
        assertEquals("TE2703", UtilsField.getRetCode(results.get(1)));
        assertEquals("000000", UtilsField.getRetCode(results.get(2)));
    }

    @Test
    public void statusNotYetShowingTheCommandLeavesItPending()
    {
        BleRig.receive("55AAEE010D0A");
        List<TreeNode> results = new ArrayList<>();
        int slot = BleRig.slot(results);
        // lock (303110): the reports that still show the car unlocked do not answer it
        BLESend.sendCmd(BLESendTest.request("303110", slot, null));
        BleRig.receive("55AABB000800000000" + "0D0A");
        BleRig.receive("55AABB000800000000" + "0D0A");
        assertTrue(results.isEmpty());
        BleRig.receive("55AABB000000000000" + "0D0A");
        // A second matching report adds no second result.
        BleRig.receive("55AABB000000000000" + "0D0A");
        assertEquals(1, results.size());
        assertEquals("000000", UtilsField.getRetCode(results.get(0)));
    }
}

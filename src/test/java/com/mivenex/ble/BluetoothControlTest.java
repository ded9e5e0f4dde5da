/*
 * Drives BluetoothControl against the shadow GATT that BleRig sets up: a test makes an HM001
 * device current with BleRig.device, links it with BleRig.link, and runs the main looper with
 * BleRig.idle before reading BleRig.sent. Write checks clear sent after linking so the handshake
 * frame is not counted, and drop any EE frame resent later. The state-code and name-matching tests
 * need no link. Closing the link after each test means isConnected starts false in the next one.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT link as BluetoothControl keeps it: connecting, binding the write characteristic,
 * writing in 20-byte pieces, losing the link; the Bluetooth state checks; which scanned box is
 * the current device's.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControlTest
{
    /**
     * Twelve digits; the handshake frame carries them right after EE, followed by the key's last
     * twelve hex digits AABBCCDDEEFF.
     */
    static final String TID = "860123456789";

    @After
    public void stop()
    {
        BleRig.stop();
    }

    @Test
    public void linkUpWriteAndDown()
    {
        TreeNode dev = BleRig.device(TID, "HM001");
        dev.set("btkey", "00112233445566778899AABBCCDDEEFF");
        assertFalse(BluetoothControl.isConnected());
        // Without a link nothing is written and sendCfg reports false.
        assertFalse(BluetoothControl.sendCfg("55AA"));

        BleRig.link();
        assertTrue(BluetoothControl.isConnected());
        assertTrue(BluetoothControl.checkCharatis());
        // connected, the box's session not yet valid
        assertEquals("2", dev.get("btol"));

        BleRig.sent.clear();
        StringBuilder data = new StringBuilder();
        // 25 bytes make 50 hex digits: one full 20-byte piece of 40 digits and a 5-byte rest of
        // 10.
        for (int i = 0; i < 25; i++)
            data.append(String.format("%02X", i));
        assertTrue(BluetoothControl.sendCfg(data.toString()));
        // The pieces go out from the main looper, so they only appear in sent after idling.
        BleRig.idle();
        // the app's service thread resends the session request (EE) every 2 s of real time
        BleRig.sent.removeIf(f -> f.startsWith("55AAEE"));
        assertEquals(2, BleRig.sent.size());
        assertEquals(data.substring(0, 40), BleRig.sent.get(0));
        assertEquals(data.substring(40), BleRig.sent.get(1));

        BleRig.receive("55AAEE010D0A");
        assertTrue(BLESend.isValid());

        // Dropping the link from the box side unbinds the characteristic, marks btol 0 and ends
        // the session, so later writes fail again.
        shadowOf(BleRig.gatt).notifyDisconnection(BleRig.MAC);
        BleRig.idle();
        assertFalse(BluetoothControl.isConnected());
        assertFalse(BluetoothControl.checkCharatis());
        assertEquals("0", dev.get("btol"));
        assertFalse(BLESend.isValid());
        assertFalse(BluetoothControl.sendCfg("55AA"));
    }

    @Test
    public void aDeviceWithoutProfileDropsTheNotifyUuidOfTheOneBefore()
    {
        TreeNode other = BleRig.device("860000000077", "HM002");
        other.set("ble.blecode", "41");
        other.set("ble.uuid.service", "0000FFF0-0000-1000-8000-00805F9B34FB");
        other.set("ble.uuid.ctrl", "FFF1");
        other.set("ble.uuid.cfg", "FFF2");
        other.set("ble.uuid.noti", "FFF4");
        // init runs while the FFF0 device is current, so its profile is the one before the HM001
        // device below.
        BluetoothControl.init();

        TreeNode dev = BleRig.device(TID, "HM001");
        dev.set("btkey", "00112233445566778899AABBCCDDEEFF");
        BleRig.link();
        // The handshake still reaches FFE1, the fallback characteristic, and plain writes succeed.
        assertTrue(BleRig.sent.toString(), BleRig.sent.contains("55AAEE860123456789AABBCCDDEEFFC40D0A"));
        assertTrue(BluetoothControl.sendCfg("55AA"));
    }

    @Test
    public void sendsWithinTheGapGoOutInTheirOrder()
    {
        BleRig.device(TID, "HM001").set("btkey", "00112233445566778899AABBCCDDEEFF");
        BleRig.link();
        BleRig.sent.clear();
        BluetoothControl.tlsendcmd = 0; // no send of an earlier test holds the gap
        // 41 bytes go out as pieces of 20, 20 and 1 (the trailing 41), and the two one-byte sends
        // must come after all three.
        String first = "0102030405060708091011121314151617181920212223242526272829303132333435363738394041";
        assertTrue(BluetoothControl.sendCfg(first));
        assertTrue(BluetoothControl.sendCfg("A1"));
        assertTrue(BluetoothControl.sendCfg("B2"));
        BleRig.idle();
        BleRig.sent.removeIf(f -> f.startsWith("55AAEE"));
        assertEquals("[" + first.substring(0, 40) + ", " + first.substring(40, 80) + ", " + first.substring(80) + ", A1, B2]",
                BleRig.sent.toString());
    }

    @Test
    public void bluetoothStateCodes()
    {
        MyApplication app = MyApplication.getInstance();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(-1, BluetoothControl.isBLEOK(app));
        // Turns the feature on and enables the adapter; the next line switches only the adapter
        // off, which gives code 1.
        BleRig.bluetoothOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(1, BluetoothControl.isBLEOK(app));
        assertTrue(BLESend.needOpenBLE(app));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(0, BluetoothControl.isBLEOK(app));
        assertFalse(BLESend.needOpenBLE(app));
    }

    @Test
    public void scannedBoxIsTheCurrentDevices()
    {
        TreeNode dev = BleRig.device("AB12345", "HM001");
        dev.set("ble_mac", "66:55:44:33:22:11");
        // by name: it holds the tid (or "Na-" + module serial), or ends like the tid after LCBH
        assertTrue(BluetoothControl.checkDevice("00:00:00:00:00:01", "HM-AB12345 "));
        // LCBH-2345 matches because the tid AB12345 ends in 2345; 2346 does not.
        assertTrue(BluetoothControl.checkDevice("00:00:00:00:00:01", "LCBH-2345"));
        assertFalse(BluetoothControl.checkDevice("00:00:00:00:00:01", "LCBH-2346"));
        assertFalse(BluetoothControl.checkDevice("00:00:00:00:00:01", ""));
        // A MAC equal to the stored ble_mac matches whatever the name.
        assertTrue(BluetoothControl.checkDevice("66:55:44:33:22:11", "other"));
        dev.set("module.01.serial", "9988776655");
        // Once a module serial is set, the tid no longer matches; Na- with the serial's last eight
        // digits, 88776655, does.
        assertFalse(BluetoothControl.checkDevice("00:00:00:00:00:01", "HM-AB12345"));
        assertTrue(BluetoothControl.checkDevice("00:00:00:00:00:01", "Na-88776655"));
    }
}

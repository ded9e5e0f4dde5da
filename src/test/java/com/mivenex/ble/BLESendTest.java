/*
 * BLESend picks a protocol object for the current device and passes command requests to it. BleRig
 * sets the device from an id and a dtype, and chosen() gives the object that BLESend picked. A
 * blecode set on the device outranks the dtype, and with runtime "ofble" set, the app's ble_dtype
 * alone decides. sendCmd either gives a request back to its own Handler or delivers an error
 * record to the request's result slot, depending on the command code, the link state and whether a
 * protocol class exists. BleRig.stop runs after each test.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Message;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * BLESend picks the protocol class of the current device and routes command requests to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BLESendTest
{
    @After
    public void stop()
    {
        BleRig.stop();
    }

    @Test
    public void dtypeChoosesTheProtocolClass() throws Exception
    {
        // Each row pairs a dtype with its expected class; null means no protocol class. Several
        // dtypes share a class, for example AT106 and AT107.
        Object[][] table = {
            {"CY001", BleCY02.class}, {"TF101", BleTf01.class}, {"TF201", null},
            {"AT101", BleAT01.class}, {"AT102", BleAT02.class}, {"AT103", BleAT03.class},
            {"AT104", BleAT04.class}, {"AT105", BleAT05.class}, {"AT106", BleAT06.class},
            {"AT107", BleAT06.class}, {"AT109", BleAT.class}, {"AT201", null},
            {"AS101", BleASD01.class}, {"GL001", BleAT03.class}, {"GL301", BleAT03.class},
            {"GL103", BleYZGL1.class}, {"BA101", BleBA01.class}, {"BA201", null},
            {"YZ101", BleYZ01.class}, {"YZ201", BleYZ201.class},
            {"TD501", BleTD05.class}, {"TD101", BleTD01.class},
            {"G8001", BleG801.class}, {"G8101", BleG8101.class}, {"HM001", BleHM01.class},
            {"BT001", BleBt01.class}, {"BT101", BleBt01.class}, {"BT201", BleBt201.class},
            {"BT301", BleBt03.class}, {"BT401", BleTD01.class}, {"BT501", BleBt05.class},
            {"BTO01", BleNx01.class}, {"BT901", null},
            {"TQ101", BleNx01.class}, {"TQ201", BleZD01.class}, {"TQ311", BleTQ031.class},
            {"TQ301", BleTQ03.class}, {"TQ401", BleTQ04.class}, {"TQ501", BleTQ05.class},
            {"TQ601", BleTQ04.class}, {"TQ701", BleTQ07.class}, {"TQ901", BleTQ09.class},
            {"NX001", BleNx01.class}, {"LK001", BleLK01.class}, {"YH101", BleYH01.class},
            {"WC001", BleWC01.class},
            {"OFYZ1", BleOFYZ1.class}, {"OFCY2", BleOFCY2.class}, {"OFBT2", BleOFBT3.class},
            {"OF1A1", BleOFBT3.class}, {"OF2A1", BleOF201.class}, {"OF3A1", BleOF301.class},
            {"ZZ101", null},
        };
        for (Object[] row : table)
        {
            // Only the dtype changes between rows; the device id stays the same.
            BleRig.device("860000000001", (String) row[0]);
            IBleCmd ble = BleRig.chosen();
            assertEquals((String) row[0], row[1], ble == null ? null : ble.getClass());
        }

        // the same dtype keeps the handler it has
        BleRig.device("860000000001", "HM001");
        IBleCmd first = BleRig.chosen();
        // The second check returns the same object, not a new one.
        assertTrue(first == BleRig.chosen());
    }

    @Test
    public void blecodeComesFirstThenBleOnlyType() throws Exception
    {
        TreeNode dev = BleRig.device("860000000002", "CY001");
        dev.set("ble.blecode", "41");
        assertEquals(BleHM01.class, BleRig.chosen().getClass());
        // _bleins is cleared before each new blecode so the next check picks again, instead of
        // keeping the last handler as it does for an unchanged dtype.
        UtilsApp.gsBleSend()._bleins = "";
        dev.set("ble.blecode", "B4");
        assertEquals(BleOFTB1.class, BleRig.chosen().getClass());
        // a code not in the table falls back to the dtype
        UtilsApp.gsBleSend()._bleins = "";
        dev.set("ble.blecode", "99");
        assertEquals(BleCY02.class, BleRig.chosen().getClass());

        // BLE-only mode: the app's ble_dtype decides, whatever the device says
        dev.set("ble.blecode", "");
        String[][] table = {
            {"01BT1", "BleOFBT1"}, {"01CY2", "BleOFCY2"}, {"01ZX1", "BleZX01"}, {"01CD1", "BleZX01"},
            {"01WY1", "BleOFXJ1"}, {"01XJ1", "BleOFXJ1"}, {"01AN1", "BleOFAN1"}, {"01TB1", "BleOFTB1"},
            {"01AS3", "BleOFASD01"}, {"AS01", "BleASD01"}, {"01QQ1", null}, {"CY001", null},
        };
        UtilsApp.gsBleSend()._bleins = "";
        // "ofble" set to "1" turns on BLE-only mode; the finally block empties both keys even when
        // an assertion fails.
        UtilsApp.gsRuntime().set("ofble", "1");
        try
        {
            for (String[] row : table)
            {
                UtilsApp.gsAppCfg().set("application.sys.ble_dtype", row[0]);
                IBleCmd ble = BleRig.chosen();
                // Classes are compared by simple name.
                assertEquals(row[0], row[1], ble == null ? null : ble.getClass().getSimpleName());
                // the next check keeps the handler, with its session
                if (ble != null)
                    assertSame(row[0], ble, BleRig.chosen());
            }
        }
        finally
        {
            UtilsApp.gsRuntime().set("ofble", "");
            UtilsApp.gsAppCfg().set("application.sys.ble_dtype", "");
        }
    }

    @Test
    public void sendCmdRoutesByLinkAndCode()
    {
        // Every message delivered to h adds its what value, so the list's size counts the requests
        // handed back to the handler.
        final List<Integer> hb = new ArrayList<>();
        Handler h = new Handler(getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                hb.add(msg.what);
            }
        };
        List<TreeNode> results = new ArrayList<>();
        // Replies delivered to this slot land in results.
        int slot = BleRig.slot(results);
        BleRig.bluetoothOn();

        // a handler whose link is not valid
        BleRig.device("860000000003", "HM001");
        // After this the link reports as not valid, as the next assertion checks.
        BLESend.retsetConnect(false);
        assertTrue(!BLESend.isValid());

        // extension commands (3039..) never go over BLE: back to the request's handler
        BLESend.sendCmd(request("303901", slot, h));
        BleRig.idle();
        assertEquals(1, hb.size());
        assertTrue(results.isEmpty());

        // other commands on an invalid link: EC0173 on the slot, or nothing for 303599
        BLESend.sendCmd(request("303599", slot, h));
        BleRig.idle();
        assertTrue(results.isEmpty());
        BLESend.sendCmd(request("303110", slot, h));
        BleRig.idle();
        assertEquals(1, results.size());
        assertEquals("EC0173", UtilsField.getRetCode(results.get(0)));
        // Neither of the last two requests went back to the handler.
        assertEquals(1, hb.size());

        // no protocol class for the device: the request goes back to its handler
        BleRig.device("860000000003", "ZZ101");
        BLESend.sendCmd(request("303110", slot, h));
        BleRig.idle();
        assertEquals(2, hb.size());
        assertEquals(1, results.size());
    }

    static CmdRequest request(String trcd, int slot, Handler hb)
    {
        CmdRequest cr = new CmdRequest();
        cr._trcd = trcd;
        cr._keys = new TreeNode();
        cr._slot = slot;
        cr._mode = 1;
        cr._hb = hb;
        // The request has empty keys and expires 30 s from now, so it stays live for the whole
        // test.
        cr._expire = System.currentTimeMillis() + 30000;
        return cr;
    }
}

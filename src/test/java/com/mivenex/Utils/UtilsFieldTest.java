package com.mivenex.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Persisting runtime, devices and settings: UtilsField saves the trees as JSON in the app
 * database (DbUtil/MyDatabaseHelper) and load() reads them back; the login fields and the
 * selected device are kept in SpUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsFieldTest
{
    /**
     * SpUtil and UtilsField keep state across tests. Clearing both before and after each test
     * keeps one test's login, selection and devices out of the next.
     */
    @Before
    public void start()
    {
        SpUtil.getInstance().setLogin(null);
        SpUtil.getInstance().setSelDev(null);
        UtilsField.clear();
    }

    @After
    public void end()
    {
        start();
    }

    @Test
    public void runtimeIsSavedWithoutDevicesAndLoadedBackWithTheLoginOnTop() throws Exception
    {
        TreeNode run = new TreeNode();
        run.set("uid", "U1");
        run.set("ssk", "K1");
        run.set("lname", "bob");
        run.set("#v", "2");
        run.set("role.menurole.m1", "1");
        run.set("dev.T1.tid", "T1");
        // setRuntime keeps the tree without dev.* in memory, sets app_cfg to 1 and stores a JSON
        // copy under "sys_cfg." + gsRun_Ori.
        assertTrue(UtilsField.setRuntime(run));
        assertEquals("U1", UtilsApp.gsRuntime().get("uid"));
        assertFalse(UtilsApp.gsRuntime().has("dev.T1"));
        assertEquals("1", UtilsApp.gsRuntime().get("app_cfg"));
        // The JSONObject constructor throws if the stored copy is not JSON.
        new JSONObject(DbUtil.getInstance().getString("sys_cfg." + UtilsField.gsRun_Ori));
        // the login store answers before the runtime tree
        UtilsApp.gsRuntime().set("uid", "other");
        // uid() reads the login store first, so changing the runtime tree does not change its
        // answer.
        assertEquals("U1", UtilsField.uid());

        // saveLogin writes run.file, which load() lays over run_ori.file
        UtilsApp.gsRuntime().set("uid", "U1");
        UtilsApp.gsRuntime().set("lname", "alice");
        assertTrue(UtilsField.saveLogin());
        // The in-memory tree is cleared before load(), so every value below must come back from
        // the stored copies.
        UtilsApp.gsRuntime().clear();
        UtilsField.load();
        TreeNode back = UtilsApp.gsRuntime();
        assertEquals("U1", back.get("uid"));
        assertEquals("K1", back.get("ssk"));
        // lname comes from the later saveLogin write, which is laid over the setRuntime copy.
        assertEquals("alice", back.get("lname"));
        assertEquals("2", back.get("#v"));
        assertEquals("1", back.get("role.menurole.m1"));
        // load() marks the tree with sys_field_load = 1.
        assertEquals("1", back.get("sys_field_load"));

        // clear() empties the stored copies too
        UtilsField.clear();
        UtilsApp.gsRuntime().clear();
        UtilsField.load();
        assertEquals("", UtilsApp.gsRuntime().get("ssk"));
    }

    @Test
    public void devicesAndTheSelectionAreSavedAndLoaded()
    {
        TreeNode d1 = new TreeNode();
        d1.set("tid", "86012345678");
        d1.set("tname", "Car");
        d1.set("#ver", "2");
        d1.set("btkey", "00112233");
        d1.set("module.#at", "a");
        d1.set("module.01.serial", "S1");
        UtilsField.addDevs(d1);
        TreeNode d2 = new TreeNode();
        d2.set("tid", "T2");
        d2.set("dev_name", "Van");
        UtilsField.addDevs(d2);
        // a device without tid is not added
        UtilsField.addDevs(new TreeNode());
        assertEquals(2, UtilsField.devices().size());

        // no selection: the first device, with its display id
        UtilsField.setDefaultTid();
        assertEquals("86012345678", UtilsField.tid());
        assertEquals("Car", UtilsField.tname());
        // dev_isd is "ISD-" and the last 5 digits of tid: 86012345678 gives ISD-45678.
        assertEquals("ISD-45678", UtilsField.curdev().get("dev_isd"));
        // a known selection is kept; the name falls back to dev_name
        SpUtil.getInstance().setSelDev(d2);
        UtilsField.setDefaultTid();
        assertEquals("T2", UtilsApp.getCfg().get("tid"));
        // d2 has no tname, so tname() takes dev_name.
        assertEquals("Van", UtilsField.tname());

        UtilsApp.getDevices().clear();
        UtilsApp.getCfg().clear();
        // Devices and cfg are cleared in memory, so the devices and the selected tid below are
        // read back from storage.
        UtilsField.load();
        TreeNode back = UtilsField.getDevice("86012345678");
        assertEquals("2", back.get("#ver"));
        assertEquals("a", back.get("module.#at"));
        assertEquals("S1", back.get("module.01.serial"));
        assertEquals("00112233", UtilsField.btkey("86012345678"));
        assertEquals("T2", UtilsApp.getCfg().get("tid"));

        // an unknown selection falls back to the first device
        TreeNode gone = new TreeNode();
        gone.set("tid", "T9");
        SpUtil.getInstance().setSelDev(gone);
        // T9 is not among the devices, so curdev() and tid() both use the first device.
        assertEquals("86012345678", UtilsField.curdev().get("tid"));
        assertEquals("86012345678", UtilsField.tid());

        // removing a device that is not the last one picks a new default and saves the list
        UtilsField.removeDevs(back);
        UtilsApp.getDevices().clear();
        assertEquals(null, UtilsField.getDevice("86012345678"));
        assertEquals("T2", UtilsField.tid());
    }

    @Test
    public void theBoxMacIsKeptWithItsDevice()
    {
        TreeNode d = new TreeNode();
        d.set("tid", "T1");
        UtilsField.addDevs(d);
        UtilsField.setDefaultTid();
        // setMac stores the MAC on the current device chosen by setDefaultTid. After the in-memory
        // clear, load() has to bring it back.
        UtilsField.setMac("AA:BB:CC:DD:EE:FF");
        UtilsApp.getDevices().clear();
        UtilsField.load();
        assertEquals("AA:BB:CC:DD:EE:FF", UtilsField.getMac());
    }
}

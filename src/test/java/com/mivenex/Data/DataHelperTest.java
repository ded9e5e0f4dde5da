package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Packed device data through DataHelper: bit fields ("bits") and byte runs ("hex") inside a
 * Base64 field, and settings paths resolved through data.struct of the app config.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest
{
    static String b64(String hex)
    {
        // NO_WRAP keeps line breaks out of the stored field.
        return Base64.encodeToString(Hex.hexToBytes(hex), Base64.NO_WRAP);
    }

    static String hex(String b64)
    {
        return Hex.bytesToHex(Base64.decode(b64, Base64.NO_WRAP));
    }

    static TreeNode struct(String type, String field, int len, int pos, int size)
    {
        TreeNode s = new TreeNode();
        s.set("type", type);
        s.set("field", field);
        s.set("len", "" + len);
        s.set("pos", "" + pos);
        s.set("size", "" + size);
        return s;
    }

    /**
     * Tests write devices, the selected device, runtime values and data.struct into shared trees;
     * this resets them all and reloads the config.
     */
    @After
    public void end()
    {
        UtilsApp.getDevices().clear();
        SpUtil.getInstance().setSelDev(null);
        UtilsApp.gsRuntime().clear();
        UtilsApp.load();
    }

    @Test
    public void bitsReadAndWriteOneFieldOfAByte()
    {
        TreeNode data = new TreeNode();
        // Bytes 0x01 0x30. With len 2, pos 1, size 2 and off 4, the field is bits 4..5 of 0x30
        // (0011 0000), which is 3.
        data.set("st", b64("0130"));
        TreeNode s = struct("bits", "st", 2, 1, 2);
        s.set("off", "4");
        assertEquals("3", DataHelper.get(s, data));
        s.set("adj", "1");
        // adj is added on read: 3 + 1 = 4.
        assertEquals("4", DataHelper.get(s, data));
        // write 2 (+adj): only bits 4..5 of byte 1 change
        DataHelper.set(s, data, "3");
        // The written 3 - adj = 2 is binary 10, so byte 1 becomes 0x20; byte 0 keeps 0x01.
        assertEquals("0120", hex(data.get("st")));

        // "index" (hex) picks one bit: 0x0D is byte 1, bit 5
        TreeNode bit = struct("bits", "st", 2, 0, 0);
        // 0x0D = 13 = 8×1 + 5. Byte 1 is now 0x20, so its bit 5 is 1.
        bit.set("index", "0D");
        assertEquals("1", DataHelper.get(bit, data));
        DataHelper.set(bit, data, "0");
        assertEquals("0100", hex(data.get("st")));

        // "dinfo" lives in lloc.dinfo; a set on missing data creates len zero bytes
        TreeNode d = new TreeNode();
        TreeNode di = struct("bits", "dinfo", 3, 2, 1);
        di.set("off", "7");
        DataHelper.set(di, d, "1");
        // Three zero bytes are created; bit 7 of byte 2 gives 0x80.
        assertEquals("000080", hex(d.get("lloc.dinfo")));
        assertEquals("1", DataHelper.get(di, d));

        // short data gives defval, a field past the byte or the length gives "0"
        di.set("defval", "dv");
        d.set("lloc.dinfo", b64("00"));
        // Only one byte is present, but pos 2 is needed, so the result is defval.
        assertEquals("dv", DataHelper.get(di, d));
        di.set("size", "2");
        // off 7 with size 2 would cross into the next bit, so the result is "0" even with defval
        // set.
        assertEquals("0", DataHelper.get(di, d));
        // pos 2 is not inside a 2-byte len, so the result is "0".
        assertEquals("0", DataHelper.get(struct("bits", "st", 2, 2, 1), data));
    }

    @Test
    public void hexReadsAndWritesByteRuns()
    {
        TreeNode data = new TreeNode();
        data.set("raw", b64("A1B2C3"));
        TreeNode s = struct("hex", "raw", 4, 1, 2);
        // Bytes 1..2 of A1 B2 C3.
        assertEquals("B2C3", DataHelper.get(s, data));
        // a shorter buffer is padded to len on write
        DataHelper.set(s, data, "0102");
        // The 3 bytes are padded to 4 (A1 B2 C3 00), then bytes 1..2 are replaced.
        assertEquals("A1010200", hex(data.get("raw")));
        // bad hex and bad ranges write nothing
        IData dc = new DataHex();
        // "zz" is not hex.
        assertEquals(-1, dc.set(s, data, "zz"));
        // pos 3 + size 2 = 5 runs past len 4.
        assertEquals(-1, dc.set(struct("hex", "raw", 4, 3, 2), data, "0102"));
        assertEquals("A1010200", hex(data.get("raw")));
        // A range past len reads "0". A range inside len but past the data, as below (5 + 2 ≤ 8
        // against 4 bytes), reads defval.
        assertEquals("0", DataHelper.get(struct("hex", "raw", 4, 3, 2), data));
        TreeNode far = struct("hex", "raw", 8, 5, 2);
        far.set("defval", "none");
        assertEquals("none", DataHelper.get(far, data));
    }

    @Test
    public void hexValueShorterThanTheRunWritesNothing()
    {
        TreeNode data = new TreeNode();
        data.set("raw", b64("A1B2C3D4"));
        // "01" is one byte, but size asks for two.
        assertEquals(-1, new DataHex().set(struct("hex", "raw", 4, 1, 2), data, "01"));
        assertEquals("A1B2C3D4", hex(data.get("raw")));
    }

    @Test
    public void structsAndSettingPathsChooseWhereValuesLive()
    {
        TreeNode data = new TreeNode();
        data.set("plain", "p");
        // no type or an unknown one reads and writes the plain field
        assertEquals("p", DataHelper.get(struct("", "plain", 0, 0, 0), data));
        assertEquals("p", DataHelper.get(struct("nosuch", "plain", 0, 0, 0), data));
        DataHelper.set(struct("", "other", 0, 0, 0), data, "o");
        assertEquals("o", data.get("other"));

        // app settings live in the runtime tree
        DataHelper.setcfg("config.setting.sound", "0");
        assertEquals("0", UtilsApp.gsRuntime().get("config.setting.sound"));
        assertEquals(7, DataHelper.getcfgInt("config.setting.none", 7));
        // device settings live on the current device, "" without one
        assertEquals("def", DataHelper.getcfg("config.devcfg.hcode", "def"));
        TreeNode dev = UtilsApp.getDevices().node("TD1");
        dev.set("tid", "TD1");
        SpUtil.getInstance().setSelDev(dev);
        DataHelper.setcfg("config.devcfg.hcode", "AB12");
        assertEquals("AB12", dev.get("config.devcfg.hcode"));

        // a struct in the app config decodes the path
        TreeNode st = UtilsApp.gsAppCfg().node("data.struct.config.devcfg.door");
        // A bits struct on lloc.dinfo: len 1, pos 0, size 1; with off 2, writing 1 gives 1 << 2 =
        // 0x04.
        st.copy(struct("bits", "dinfo", 1, 0, 1));
        st.set("off", "2");
        DataHelper.setcfg("config.devcfg.door", "1");
        assertEquals("04", hex(dev.get("lloc.dinfo")));
        assertEquals("1", DataHelper.getcfg("config.devcfg.door"));
    }
}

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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The CY box protocol (dtype CY*) over the GATT link as BLESend drives it. A frame is "FF55",
 * length, "30", kind (10 before the session, 30 in it), the AES-128/ECB cipher text of type, id,
 * sequence, length, pad count, data, zero pad and a check byte (sum of kind and those bytes), then
 * a check byte (sum from the length on) and "00". Before the session the key is the device's
 * btkey; the box's random number then becomes the session key.
 */
@RunWith(RobolectricTestRunner.class)
public class BleCY02Test
{
    /**
     * Device key of the box. Pre-session frames and the box's kind-10 replies are encrypted with
     * it.
     */
    static final String KEY = "0123456789ABCDEF0123456789ABCDEF";
    /**
     * The 16-byte random number the box sends. Once the handshake ends it is the session key.
     */
    static final String RAND = "A1A2A3A4A5A6A7A8A9AAABACADAEAFB0";

    @Before
    public void link()
    {
        TreeNode dev = BleRig.device("860000000040", "CY001");
        dev.set("btkey", KEY);
        BleRig.link();
    }

    @After
    public void stop()
    {
        BleRig.stop();
    }

    @Test
    public void handshakeGivesTheSessionKeyForCommands() throws Exception
    {
        BLESend.retsetConnect(true);
        BleRig.sent.clear();
        BLESend.sendValid();
        BleRig.idle();
        // Session request: kind 10, type and id 2701, encrypted with the device key.
        String f = last(frames(KEY), "10", "2701");
        // Offsets are hex digits after the kind. 8-10 is length 0B = 2 data + 8 pad + 1 check, and
        // 10-12 is the pad count. 5 header + 2 + 8 + 1 = 16 bytes, one AES block.
        assertEquals("0B08" + "0110" + "0000000000000000", f.substring(8, 32));

        // the box's random number: the app answers with it encrypted with the device key
        BleRig.sent.clear();
        // The data is 01 + 0000 + RAND, 19 bytes. That gives pad (16 - 25 % 16) % 16 = 7, so 32
        // bytes, two blocks.
        BleRig.receive(reply(KEY, "1", "6701", "01" + "0000" + RAND));
        f = last(frames(KEY), "10", "2702");
        // The data is 0110 plus RAND encrypted with the device key, 18 bytes, read from digits
        // 12-48.
        assertEquals("0110" + aes(Cipher.ENCRYPT_MODE, KEY, RAND), f.substring(12, 48));
        assertFalse(BLESend.isValid());
        // An answer of 00 does not start the session; only 01 does.
        BleRig.receive(reply(KEY, "1", "6702", "00"));
        assertFalse(BLESend.isValid());
        BleRig.receive(reply(KEY, "1", "6702", "01"));
        assertTrue(BLESend.isValid());

        // in the session commands are encrypted with the random number
        List<TreeNode> results = new ArrayList<>();
        int slot = BleRig.slot(results);
        BleRig.sent.clear();
        BLESend.sendCmd(BLESendTest.request("303106", slot, null));
        BleRig.idle();
        // In the session frames are kind 30 and are decrypted with RAND, not the device key.
        f = last(frames(RAND), "30", "2F22");
        // Length 0B = 1 data + 9 pad + 1 check; again 16 bytes.
        assertEquals("0B09" + "01" + "000000000000000000", f.substring(8, 32));
        assertTrue(results.isEmpty());
        // Sym 3 makes a kind-30 reply. It is what answers the pending 303106.
        BleRig.receive(reply(RAND, "3", "6F22", "01"));
        assertEquals(1, results.size());
    }

    @Test
    public void statusReportGoesToTheDevice() throws Exception
    {
        // vst from bytes 0-1, 3, 2; volt = byte 6 x 10; mileage bytes 6-9; speed byte 14
        BleRig.receive(reply(KEY, "1", "6201", "AABBCCDDEEFF" + "0C0000FF" + "11223344" + "3C" + "00000000000000"));
        TreeNode lloc = UtilsField.curdev().node("lloc");
        assertEquals("AABBDD10CC000000", lloc.get("vst"));
        assertEquals("120", lloc.get("volt"));
        // 0x0C0000FF read as one number, 201326847.
        assertEquals("" + 0x0C0000FF, lloc.get("mileage"));
        assertEquals("60", lloc.get("speed"));
    }

    /**
     * The frames written since the list was cleared, each checked (outer check byte, trailing 00)
     * and given as kind + decrypted plain text.
     */
    static List<String> frames(String key) throws Exception
    {
        // A frame longer than 20 bytes is written in several pieces, so the pieces are joined
        // before frames are cut out.
        String all = String.join("", BleRig.sent);
        List<String> out = new ArrayList<>();
        int p = 0;
        while (p < all.length())
        {
            // The length byte at digits 4-6 lies between FF55 and 30, so it is skipped here.
            assertEquals(all, "FF5530", all.substring(p, p + 4) + all.substring(p + 6, p + 8));
            // The length counts 30, the kind, the cipher text and the outer check byte. FF55 and
            // the trailing 00 add the 4. A one-block frame has length 0x13 and 23 bytes.
            int n = (4 + Integer.parseInt(all.substring(p + 4, p + 6), 16)) * 2;
            String f = all.substring(p, p + n);
            // The outer check covers the length byte through the end of the cipher text.
            assertEquals(f, sum(f.substring(4, n - 4)), f.substring(n - 4, n - 2));
            assertEquals("00", f.substring(n - 2));
            // The kind is kept in front because the inner check byte includes it.
            out.add(f.substring(8, 10) + aes(Cipher.DECRYPT_MODE, key, f.substring(10, n - 4)));
            p += n;
        }
        return out;
    }

    /** The last frame of this kind and type + id; its inner check byte is checked. */
    static String last(List<String> frames, String kind, String typeId)
    {
        String found = null;
        for (String f : frames)
            if (f.startsWith(kind + typeId))
                found = f;
        assertTrue(frames.toString(), found != null);
        // The sum of kind, type, id and all following bytes must equal the final byte.
        assertEquals(found, sum(found.substring(0, found.length() - 2)), found.substring(found.length() - 2));
        return found;
    }

    /** A frame from the box: sym 1 = device key, 3 = session key. */
    static String reply(String key, String sym, String typeId, String data) throws Exception
    {
        int n = data.length() / 2;
        // Pads 5 header bytes + data + 1 check byte up to whole 16-byte blocks. Two data bytes
        // give pad 8.
        int pad = (16 - (5 + n + 1) % 16) % 16;
        StringBuilder plain = new StringBuilder(typeId + "00" + String.format("%02X%02X", n + pad + 1, pad) + data);
        for (int i = 0; i < pad; i++)
            plain.append("00");
        plain.append("00");
        String enc = aes(Cipher.ENCRYPT_MODE, key, plain.toString());
        // sym + "0" is the kind byte, 10 or 30. The length is cipher bytes + 3 for 30, kind and
        // outer check.
        String body = String.format("%02X", enc.length() / 2 + 3) + "30" + sym + "0" + enc;
        return "FF55" + body + sum(body) + "00";
    }

    static String aes(int mode, String key, String hex) throws Exception
    {
        // NoPadding takes only whole 16-byte blocks, which is why reply pads itself.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(bytes(key), "AES"));
        return BleRig.hex(c.doFinal(bytes(hex)));
    }

    static String sum(String hex)
    {
        int n = 0;
        for (byte b : bytes(hex))
            n += b & 0xFF;
        return String.format("%02X", n % 256);
    }

    /**
     * With an odd digit count the last digit is ignored.
     */
    static byte[] bytes(String hex)
    {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}

package com.mivenex.Utils;

import com.mivenex.crypto.AESEbcHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Hex text of BLE frames, the password digest, date text, the BLE AES cipher
 * (AESEbcHelper over BleHelper with the key in SpUtil), and zip archives.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest
{
    @After
    public void end()
    {
        SpUtil.getInstance().setBtKey("");
    }

    @Test
    public void hexRoundTripAndBadText()
    {
        byte[] b = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x0A};
        assertEquals("007F80FF0A", Hex.bytesToHex(b));
        assertArrayEquals(b, Hex.hexToBytes("007f80ff0a"));
        assertEquals("ABC", Hex.hexStringToString("414243"));
        assertEquals("00FF", Hex.char2hex(Hex.hex2char("00ff")));
        for (String bad : new String[]{"ABC", "0G"})
        {
            try
            {
                Hex.hexToBytes(bad);
                fail(bad);
            }
            catch (IllegalArgumentException e)
            {
                // odd length or a non-hex digit
            }
        }
    }

    @Test
    public void passwordIsTheSha1DigestInHex()
    {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Password.encode("abc"));
        assertFalse(Password.encode("abc").equals(Password.encode("abd")));
    }

    @Test
    public void dateTextTakesSecondsOrMilliseconds()
    {
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try
        {
            // 2021-03-04 05:06:07 UTC
            assertEquals("2021-03-04 05:06:07", DateTime.format(1614834367L, "Y-m-d h:i:s", 0));
            assertEquals("2021-03-04 05:06:07", DateTime.format(1614834367000L, "Y-m-d H:i:s", 0));
            assertEquals("21/03/04", DateTime.format("1614834367", "y/M/D", 0));
            assertEquals("soon", DateTime.format("soon", "Y", 0));
        }
        finally
        {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void aesDecryptGivesBackWhatEncryptGave()
    {
        String plain = "0123456789ABCDEF00112233445566778899AABBCCDDEEFF0011223344556677";
        SpUtil.getInstance().setBtKey("2B7E151628AED2A6ABF7158809CF4F3C");
        String enc = AESEbcHelper.encrypt(plain);
        assertEquals(64, enc.length());
        assertFalse(enc.equals(plain));
        assertEquals(enc.toUpperCase(), enc);
        assertEquals(plain, AESEbcHelper.decrypt(enc));
        // ECB: equal blocks give equal cipher blocks
        String twice = AESEbcHelper.encrypt(plain.substring(0, 32) + plain.substring(0, 32));
        assertEquals(twice.substring(0, 32), twice.substring(32));

        // another key gives another text; a short key is filled up with zeros
        SpUtil.getInstance().setBtKey("0011");
        String enc2 = AESEbcHelper.encrypt(plain);
        assertFalse(enc2.equals(enc));
        SpUtil.getInstance().setBtKey("00110000000000000000000000000000");
        assertEquals(enc2, AESEbcHelper.encrypt(plain));

        // no padding: a part block cannot be encrypted or decrypted
        assertEquals("", AESEbcHelper.encrypt("0011"));
        assertNull(AESEbcHelper.decrypt("0011"));
    }

    /** A zip archive that cannot be read is not reported as unpacked. */
    @Test
    public void aMissingArchiveIsNotUnzipped()
    {
        String dir = MyApplication.getInstance().getCacheDir().getPath();
        assertEquals(-1, UtilsZip.unzip(dir, dir + "/none.zip"));
    }
}

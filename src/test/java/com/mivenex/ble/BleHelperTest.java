package com.mivenex.ble;

import com.mivenex.Utils.SpUtil;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The frame cipher of the BLE drivers: AES-128/ECB without padding, over hex text, with the key
 * last set by the driver (SpUtil btkey, hex).
 */
public class BleHelperTest
{
    static final String PLAIN = "00112233445566778899AABBCCDDEEFF";

    @After
    public void noKey()
    {
        // The key is shared through SpUtil, so it is cleared for the tests that follow.
        SpUtil.getInstance().setBtKey("");
    }

    @Test
    public void aesEcbWithTheBtKey()
    {
        // FIPS-197 C.1
        SpUtil.getInstance().setBtKey("000102030405060708090A0B0C0D0E0F");
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", BleHelper.bleenc(PLAIN));
        assertEquals(PLAIN, BleHelper.decrypt("69C4E0D86A7B0430D8CDB78070B4C55A"));
        // block by block: two blocks give two
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A69C4E0D86A7B0430D8CDB78070B4C55A", BleHelper.bleenc(PLAIN + PLAIN));

        // a short key is filled up with '0' digits; none is the zero key
        SpUtil.getInstance().setBtKey("0001");
        // "0001" and that key padded on the right with '0' to 32 digits encrypt alike.
        String shortKey = BleHelper.bleenc(PLAIN);
        SpUtil.getInstance().setBtKey("00010000000000000000000000000000");
        assertEquals(shortKey, BleHelper.bleenc(PLAIN));
        SpUtil.getInstance().setBtKey(null);
        assertEquals("66E94BD4EF8A2C3B884CFA59CA342B2E", BleHelper.bleenc("00000000000000000000000000000000"));

        // text that is not whole blocks gives nothing
        assertEquals("", BleHelper.bleenc("0011"));
        assertNull(BleHelper.decrypt("0011"));
    }
}

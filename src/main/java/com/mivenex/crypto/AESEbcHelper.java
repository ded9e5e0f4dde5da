package com.mivenex.crypto;

import com.mivenex.ble.BleHelper;

/**
 * AES/ECB over hex text with the current BLE key (SpUtil.getBtKey, set by the caller just before).
 * The cipher itself is com.mivenex.ble.BleHelper; this is the name the BLE drivers call it by.
 */
public class AESEbcHelper
{
    /**
     * Hex in, upper-case hex out; "" when it cannot encrypt.
     */
    public static String encrypt(String hex)
    {
        // Both calls forward the hex unchanged, so results and failure values, "" here and null
        // below, are BleHelper's.
        return BleHelper.bleenc(hex);
    }

    /**
     * Hex in, upper-case hex out; null when it cannot decrypt.
     */
    public static String decrypt(String hex)
    {
        return BleHelper.decrypt(hex);
    }
}

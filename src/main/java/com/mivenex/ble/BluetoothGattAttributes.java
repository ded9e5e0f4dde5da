package com.mivenex.ble;

/**
 * Standard GATT attribute UUIDs.
 */
public class BluetoothGattAttributes
{
    /** Heart Rate Measurement characteristic (0x2A37). */
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}

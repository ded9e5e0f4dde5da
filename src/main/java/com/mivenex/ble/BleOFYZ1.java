package com.mivenex.ble;

/**
 * Offline YZ device, dtype OF with YZ: the YZ1 protocol of BleYZ01.
 */
public class BleOFYZ1 extends BleYZ01
{
}

package com.mivenex.ble;

/**
 * BLE-only (no login) device, ble_dtype ZX1/CD1: the offline box protocol of BleOFBT1.
 */
public class BleZX01 extends BleOFBT1
{
}

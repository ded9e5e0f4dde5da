package com.mivenex.ble;

/**
 * Blecode "43", dtype TQ2: the TQ module protocol of BleNx01 (TQ1).
 */
public class BleZD01 extends BleNx01
{
}

package com.mivenex.ble;

/**
 * LK passive keyless entry (pke), blecode "48", dtype LK: the pke protocol of BleNx01.
 */
public class BleLK01 extends BleNx01
{
}

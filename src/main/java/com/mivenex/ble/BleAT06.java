package com.mivenex.ble;

/**
 * AT box, blecode "A6", dtype AT1?6 and AT1?7: the protocol of its sibling BleAT05.
 */
public class BleAT06 extends BleAT05
{
}

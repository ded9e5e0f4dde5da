package com.mivenex.ble;

/**
 * AT box, blecode "A4", dtype AT1?4: the protocol of its sibling BleAT05.
 */
public class BleAT04 extends BleAT05
{
}

package com.mivenex.ble;

/**
 * AT box, blecode "A3", dtype AT1?3 and every GL dtype but GL103: the protocol of its sibling BleAT01.
 */
public class BleAT03 extends BleAT01
{
}

package com.mivenex.ble;

/**
 * AT box, blecode "A2", dtype AT1?2: the protocol of its sibling BleAT01.
 */
public class BleAT02 extends BleAT01
{
}

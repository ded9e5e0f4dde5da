package com.mivenex.ble;

/**
 * Carplay box, blecode "44", dtype G80: the protocol of its sibling BleG8101 (G81).
 */
public class BleG801 extends BleG8101
{
}

package com.mivenex.ble;

/**
 * Bluetooth box (蓝牙盒子), blecode "31", dtype BT0/BT1: the BT1 box protocol of BleOFBT1.
 */
public class BleBt01 extends BleOFBT1
{
}

package com.mivenex.ble;

/**
 * Owner-side second-generation Bluetooth box (车主端二代蓝牙盒子), blecode "33", dtype BT3: the BT3 box protocol of BleOFBT3.
 */
public class BleBt03 extends BleOFBT3
{
}

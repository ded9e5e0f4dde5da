package com.mivenex.ble;

/**
 * Dtype YH1: the protocol of BleYZ01 (YZ1).
 */
public class BleYH01 extends BleYZ01
{
}

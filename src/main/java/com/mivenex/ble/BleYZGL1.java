package com.mivenex.ble;

/**
 * Dtype GL103: the YZ protocol of BleYZ01.
 */
public class BleYZGL1 extends BleYZ01
{
}

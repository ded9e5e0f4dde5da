package com.mivenex.ble;

/**
 * TQ instrument module (仪表), blecode "13", dtype TQ3: the TQ module protocol of BleNx01 (TQ1).
 */
public class BleTQ03 extends BleNx01
{
}

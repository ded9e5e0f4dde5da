package com.mivenex.ble;

/**
 * CarPlay box (CARPLAY盒子), dtype TF1: the carplay box protocol of BleG8101.
 */
public class BleTf01 extends BleG8101
{
}

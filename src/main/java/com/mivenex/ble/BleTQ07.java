package com.mivenex.ble;

/**
 * TQ master entry point and lock (总入点、总锁车), blecode "17", dtype TQ7 (电眼): the TQ module protocol of BleTQ03.
 */
public class BleTQ07 extends BleTQ03
{
}

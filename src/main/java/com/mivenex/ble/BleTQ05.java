package com.mivenex.ble;

/**
 * TQ entry-point and car-lock module (入点+锁车模块), blecode "15", dtype TQ5: the protocol of its sibling BleTQ04.
 */
public class BleTQ05 extends BleTQ04
{
}

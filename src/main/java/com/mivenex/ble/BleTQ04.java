package com.mivenex.ble;

/**
 * TQ entry-point and car-lock module (入点+锁车模块), blecode "14", dtype TQ4 and TQ6 (仪表 可与17配对): the TQ module protocol of BleTQ03.
 */
public class BleTQ04 extends BleTQ03
{
}

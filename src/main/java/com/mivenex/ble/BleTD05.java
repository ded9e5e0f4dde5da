package com.mivenex.ble;

/**
 * TD box, blecode "25", dtype TD5: the protocol of its sibling BleTD01.
 */
public class BleTD05 extends BleTD01
{
}

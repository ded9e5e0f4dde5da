package com.mivenex.ble;

/**
 * TQ instrument module (仪表), dtype TQ311: the protocol of its sibling BleTQ03.
 */
public class BleTQ031 extends BleTQ03
{
}

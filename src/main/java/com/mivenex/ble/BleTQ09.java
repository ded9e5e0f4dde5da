package com.mivenex.ble;

/**
 * TQ electronic eye (电眼), dtype TQ9: the protocol of its sibling BleTQ07.
 */
public class BleTQ09 extends BleTQ07
{
}

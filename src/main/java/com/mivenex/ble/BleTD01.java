package com.mivenex.ble;

/**
 * TD box, blecode "21", dtype TD (generation other than 5) and BT4: the Bluetooth box protocol of BleBt05.
 */
public class BleTD01 extends BleBt05
{
}

package com.mivenex.ble;

/**
 * OBD over BLE, blecode "47": the OBD protocol of BleObdXya.
 */
public class BleObdCyw extends BleObdXya
{
    /**
     * Asks the OBD for its fault codes, whose "#ATDTC" reply parserStatusFault writes into
     * lloc.obd. The request bytes are not in the tree, so nothing is sent.
     */
    public void cmdGetFault()
    {
    }
}

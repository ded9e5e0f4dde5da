/*
 * BleAT07 starts with baud code "34", and setHBox installs a BleHboxXJ whose own baud replaces it.
 */
package com.mivenex.ble;

public class BleAT07 extends BleAT
{
    private boolean			_bound = false;

    public BleAT07() {
        _baud	= "34";
    }

    //	设置硬件-----------------------------------------------------
    @Override
    public void setHBox(String code) {
        _hbox	= new BleHboxXJ();
        _hcode	= code;
        _baud	= _hbox.getBaud();
    }
}

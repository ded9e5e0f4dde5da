package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

/**
 * Bluetooth box (蓝牙盒子): the BT box session of BleG8101 (login, baud check, box chosen by
 * config.devcfg.hcode); once valid, received data goes to onDataRecvice, which the AT variants
 * override and which by default is the box's.
 */
public class BleAT extends BleG8101
{
    CmdRequest  _req;               //当前请求
    long        _stime;             //发送时刻
    long        _thtime;            //最大等待时刻
    String      btrand = "";        //认证后的随机码
    int         gsSequence = 0;     //流水号
    String      _setpaswd = "";     //待设置的密码

    @Override
    public void setHBox(String hcode)
    {
        super.setHBox(hcode);
        // Must follow super.setHBox, which chooses _hbox; the baud is then the chosen box's.
        _baud = _hbox.getBaud();
    }

    @Override
    public boolean onRecvice(String rec)
    {
        // Below mode 7 the session (login, baud check) is still running and BleG8101 handles it;
        // from 7 on, data goes to the box.
        if (btmode < 7)
            return super.onRecvice(rec);
        return onDataRecvice(rec);
    }

    /**
     * Data after the session is valid.
     * @return false = 不继续处理
     */
    public boolean onDataRecvice(String data)
    {
        return _hbox.onDataRecvice(data);
    }
}

package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

/**
 * Box protocol behind a BT box handler (BleG8101, BleAT): the handler runs the BLE session and
 * hands commands, received data and its timer to the box chosen by the box code.
 */
public abstract class IBleHBox
{
    /** Message of a box, as parsed from its frames. */
    public static class BtMsg extends IBleCmd.BtMsg
    {
    }

    /**
     * The box's own baud code; BleAT copies getBaud() into its session after choosing the box.
     */
    String      _baud = "34";       //波特率
    CmdRequest  _req;               //当前请求
    CmdRequest  _qreq;              //当前查询请求
    String      buf = "";           //接收缓存
    int         mlen = 0;           //当前报文长度
    long        _stime;             //发送时刻
    long        _thtime;            //最大等待时刻
    String      _lscmd = "";        //上次发送的指令
    long        _t_ctl;             //控制指令时刻
    String      _trcd = "";         //控制指令
    int         gsSequence = 0;     //流水号
    int         _retry = 0;
    int         _timerseq = 0;
    String      pkecmd = "";

    /**
     * Sends the request to the box.
     * @return 0 when sent, -1 when busy or nothing to send
     */
    public abstract int sendCmd(CmdRequest req);

    public abstract void setConnect(boolean st);

    public abstract String getBaud();

    public abstract void onTimer();

    public abstract int blePKELock();

    public abstract int blePKEUnLock();

    /**
     * Returns false when the received data should not be processed further; BleAT passes this
     * result on unchanged.
     */
    public abstract boolean onDataRecvice(String data);

    /**
     * Shake lock/unlock of the box.
     * @return 1 = handled by the box, 0 = not handled
     */
    public int bleShake()
    {
        // Boxes that do not override this leave every shake unhandled.
        return 0;
    }
}

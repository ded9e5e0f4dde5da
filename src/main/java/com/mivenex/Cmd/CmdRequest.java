package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/**
 * One request in flight: target servers, body, slot and mode, the handlers that receive the
 * outcome, and the reply. The same object travels through the TCP threads and the BLE drivers.
 * Strings read without a null check start empty; the BLE fields _seq, _bleparm and _blecmd start
 * as null because the drivers test them for null.
 */
public class CmdRequest
{
    public String _trcd = "";
    public TreeNode _keys;
    public TreeNode _cfg;
    public String _req = "";
    public String _rsp = "";
    public TreeNode _trecv;
    public String _code = "";

    public String _ip = "";
    public String _domain = "";
    public String _domain2 = "";
    public String _domain3 = "";
    public int _port;
    public int _timeout;
    /**
     * An absolute time in milliseconds, set by ActionBleSync to the current time plus _timeout.
     */
    public long _expire;

    /**
     * -1, like 0, names no slot, so a request that never gets one reports to no delegate.
     */
    public int _slot = -1;
    public int _mode;
    public int _ret;

    public Handler _h;
    public Handler _hb;
    public Handler _hbs;

    public String _bleparm;
    public String _seq;
    public String _blecmd;
    public long _tmsend;
}

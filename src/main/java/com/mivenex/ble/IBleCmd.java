/*
 * Base class for a Bluetooth command channel that decides when to send lock, unlock and shake
 * requests, with subclasses doing the actual transport through sendCmd and the other abstract
 * methods. The lock and unlock methods share the static counters and timestamps in BLESend: an
 * unlock raises _unlocked one above _locked, and a later lock brings _locked back up to match,
 * with millisecond gaps between these steps enforced.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public abstract class IBleCmd {

    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_BRAUD = 4;
    static final int MODE_BRAUD_SET = 5;
    static final int MODE_RESTART = 6;
    static final int MODE_VALID = 7;

    public void setScreen(boolean on) {
    }

    /**
     * Holds one parsed Bluetooth message; onBleMsg receives it and getResponse is given it.
     */
    public static class BtMsg {
        public String pack;
        public String type;
        public String msg;
        public String txncode;
        public String trcd;
        public String trsq;
        public String rsp;
        public String mode;
        public String value;
        public String id;
        public int flen;
    }

    protected String pkecmd = "";

    /**
     * Records a lock locally without sending anything, once more than 4000 ms have passed since an
     * unlock that has not yet been matched by a lock.
     */
    public int sendBleLockSet() {
        if (!UtilsField.isBlePke())return -1;
        if(BLESend._unlocked <= BLESend._locked) return -1;
        if(BLESend._timeunlock <= 0 || System.currentTimeMillis() - BLESend._timeunlock <= 4000) return -1;
        BLESend._locked = BLESend._unlocked;
        BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();
        return 0;
    }

    public int sendBleLock() {
        if (!UtilsField.isBlePke()||!isValid()) return -1;
        // When there is no pending unlock, continue only if the counters are equal and _tmlock is
        // zero.
        if ((BLESend._unlocked != BLESend._locked || BLESend._tmlock != 0) && BLESend._unlocked <= BLESend._locked)
            return -1;
        if (BLESend._unlocked <= BLESend._locked) {
            // With no pending unlock, at least 900 ms must separate this lock from the previous
            // one.
            if (BLESend._tmlock != 0 || System.currentTimeMillis() - BLESend._timelock < 900)
                return -1;
        }
        // Locking also requires an unlock to have been recorded more than 4000 ms ago; for
        // example, with _unlocked 3, _locked 2 and the unlock 5 s old, the command is sent and
        // _locked becomes 3.
        if (BLESend._timeunlock <= 0 || System.currentTimeMillis() - BLESend._timeunlock <= 4000)
            return -1;
        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();
        req._ip = "";
        req._domain = "";
        req._domain2 = "";
        req._domain3 = "";
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = -1;
        req._mode = 1;
        req._trcd = "303112";
        sendCmd(req);
        BLESend._locked = BLESend._unlocked;
        BLESend._tmlock = 0;
        BLESend._timelock = System.currentTimeMillis();
        return 0;
    }

    public int sendBleUnlock() {
        if (!UtilsField.isBlePke()||!isValid()) return -1;
        // A pending unlock is resent only between 2200 and 4000 ms after the last one. Past 4000
        // ms, _tmunlock is stamped, which blocks later resends.
        if (BLESend._unlocked != BLESend._locked) {
            if (BLESend._tmunlock != 0)
                return -1;
            if (System.currentTimeMillis() - BLESend._timeunlock < 2200)
                return -1;
            if (System.currentTimeMillis() - BLESend._timeunlock > 4000) {
                BLESend._tmunlock = System.currentTimeMillis();
                return -1;
            }
        } else if (BLESend._unlocked > 0)
            return -1;

        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();
        req._ip = "";
        req._domain = "";
        req._domain2 = "";
        req._domain3 = "";
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = -1;
        req._mode = 1;
        req._trcd = "303117";
        // The counters and time are updated before sending, so a repeat call within 2200 ms is
        // refused.
        BLESend._unlocked = BLESend._locked + 1;
        BLESend._tmunlock = 0;
        BLESend._timeunlock = System.currentTimeMillis();
        sendCmd(req);
        return 0;
    }

    public abstract int bleLock();

    public abstract int bleUnLock();

    public abstract int bleShake();

    public void sendShake() {
        if (!UtilsField.btShake()) return;
        TreeNode dev = UtilsField.curdev();
        if (!isValid() || dev == null)
            return;

        // A positive result means the subclass handled the shake itself.
        if (bleShake() > 0) return;

        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();
        req._ip = Server.getIp();
        req._domain = Server.getDomain();
        req._domain2 = Server.getDomain2();
        req._domain3 = Server.getDomain3();
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._tmsend = System.currentTimeMillis();

        req._slot = -1;
        req._mode = 1;
        // Flips the stored lock state: "1" becomes "0" with code 303118, and anything else becomes
        // "1" with code 303113.
        if (dev.get("lloc.lockst").equals("1")) {
            dev.set("lloc.lockst", "0");
            req._trcd = "303118";
        } else {
            dev.set("lloc.lockst", "1");
            req._trcd = "303113";
        }

        dev.set("last_wcmd", req._trcd);

        sendCmd(req);
        MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
    }

    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;
    public static final char TST_VCL_LOK = ' ';
    public static final char TST_VCL_ENG = 16;
    public static final char TST_AUTO_LEFT = ' ';

    public abstract void initFrimUpdate(OnBleMsg listener, int time);

    public abstract void sendFirm(String sn);

    public abstract void sendFirmInfo(String flen);

    public abstract void sendFirmCheck(String pmd5);

    public abstract void sendFirmUpdate(String pack);

    public abstract void sendCmd(CmdRequest cmd);

    public abstract void setConnect(boolean onLine);

    public abstract boolean onRecvice(String cmd);

    public abstract boolean getResponse(BtMsg bm);

    public abstract void clear();

    public abstract void checkThread();

    public abstract boolean isValid();

    public abstract String getValid();

    public abstract void sendValid();

    public abstract String getCmd(String trcd, TreeNode data);

    /**
     * Callback that delivers parsed messages, for example to the listener passed to
     * initFrimUpdate.
     */
    public interface OnBleMsg {
        public abstract void onBleMsg(BtMsg bm);
    }
}

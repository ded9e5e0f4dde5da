/*
 * Sends one command identified by a code of at least six characters. send fills a CmdRequest with
 * the caller's keys and config, the reply handler hCall, and an endpoint. Later steps override
 * earlier ones: Server defaults or stored server settings, the device's own server for 303
 * commands, and then fixed endpoints for codes 100010 and 2030. The request then goes over BLE,
 * OBD or the ConnTcp queue, and replies come back through the inherited hCall. hBt and hBs travel
 * with the request: hBt starts the poll and queues over TCP, and hBs cancels the poll.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

public class SendTcp extends SendJson
{
    Handler hBt = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            setCheck();
            ConnTcp.putRequest(_req);
        }
    };

    Handler hBs = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            clearCheck();
        }
    };

    /**
     * Returns -1 only for codes shorter than 6 characters, after hiding the waiting indicators;
     * otherwise it returns 0, and the result later reaches the slot.
     */
    @Override
    public int send(String trcd, TreeNode cfg, TreeNode param, int mode, int slot) {
        CmdRequest req = new CmdRequest();
        TreeNode  dev = UtilsField.curdev();
        _mode = mode;
        _cfg  = cfg != null ? cfg : new TreeNode();
        _slot = slot;

        if(trcd.length() < 6) {
            MainActivity._mainAct.hideWaiting();
            MainActivity.topActivity().hideWaiting();
            return -1;
        }

        if(_call != null)
            _call.beginExecute(0, param);

        req._keys   = new TreeNode();
        req._cfg    = new TreeNode();
        if(cfg != null)
            req._cfg.copy(cfg);
        req._keys.copy(param);
        req._ip       = Server.getIp();
        req._domain   = Server.getDomain();
        req._domain2  = Server.getDomain2();
        req._domain3  = Server.getDomain3();
        req._port     = Server.getPortCmd();
        req._timeout  = Server.getTimeout();
        // _expire uses the Server timeout; only the 100010 and 2030 branches recompute it after
        // the timeout changes.
        req._expire   = System.currentTimeMillis() + req._timeout;
        req._slot     = slot;
        req._mode     = mode;
        req._trcd     = trcd;
        req._h        = hCall;
        req._hb       = hBt;
        req._hbs      = hBs;

        // _req is set before routing, so hCall, h1 and setCheck all see this request.
        _req = req;
        boolean be = false;
        // For 303 codes other than 303599 and 303902, a fifth character from '1' to '3' (char
        // codes 49 to 51) records last_wcmd. For example, 303120 has '2' and is recorded.
        if(trcd.substring(0, 3).equals("303") && !trcd.equals("303599")  && !trcd.equals("303902") && dev != null) {
            if (((int) trcd.charAt(4) > 48) && ((int) trcd.charAt(4) < 52))
                dev.set("last_wcmd", trcd);
            // The device's server is used only when srvauth is "1", the auth key is longer than 12
            // characters, domain and ip are set, and portcmd is positive.
            if(dev.get("srvauth").equals("1") && dev.get("authkey").length() > 12 && !dev.get("domain").isEmpty() && !dev.get("ip").isEmpty() && dev.getInt("portcmd") > 0) {
                req._ip = dev.get("ip");
                req._domain = dev.get("domain");
                req._domain2 = dev.get("domain2");
                req._domain3 = dev.get("domain3");
                req._port = dev.getInt("portcmd");
                be = true;
            }
        }
        if(!be) {
            String sz = SpUtil.getInstance().getServer("enable", UtilsApp.gsRuntime().get("srvauth.enable"));
            if (sz.equals("1")) {
                TreeNode ts = UtilsField.runtime().node("srvauth");
                req._ip = SpUtil.getInstance().getServer("ip", ts.get("ip"));
                req._domain = SpUtil.getInstance().getServer("domain", ts.get("domain"));
                req._domain2 = SpUtil.getInstance().getServer("domain2", ts.get("domain2"));
                req._domain3 = SpUtil.getInstance().getServer("domain3", ts.get("domain3"));
                req._port = SpUtil.getInstance().getServerInt("portcmd", ts.getInt("portcmd"));
                if(trcd.substring(0, 3).equals("303")) {
                    // Control timeouts are clamped to 6000–50000 ms and others to 10000–50000 ms;
                    // for example, a stored 3000 becomes 6000 for a 303 code.
                    req._timeout = SpUtil.getInstance().getServerInt("ctrltimeout", ts.getInt("ctrltimeout"));
                    if(req._timeout > 50000)
                        req._timeout = 50000;
                    if (req._timeout < 6000)
                        req._timeout = 6000;
                } else {
                    req._timeout = SpUtil.getInstance().getServerInt("mngtimeout", ts.getInt("mngtimeout"));
                    if(req._timeout > 50000)
                        req._timeout = 50000;
                    if (req._timeout < 10000)
                        req._timeout = 10000;
                }
            } else {
                req._ip         = Server.getIp();
                req._domain     = Server.getDomain();
                req._domain2    = Server.getDomain2();
                req._domain3    = Server.getDomain3();
                req._port       = Server.getPortCmd();
                req._timeout    = Server.getTimeout();
            }
        }
        // 100010 re-initialises Server from the app config and overrides every endpoint chosen
        // above.
        if(trcd.substring(0, 6).equals("100010")) {
            Server.init(UtilsApp.gsAppCfg().node("application.server"));
            req._ip         = Server.getIp();
            req._domain     = Server.getDomain();
            req._domain2    = Server.getDomain2();
            req._domain3    = Server.getDomain3();
            req._port       = Server.getPortCmd();
            req._timeout    = Server.getTimeout();
            req._expire     = System.currentTimeMillis() + req._timeout;
        } else if(trcd.substring(0, 4).equals("2030")) {
            req._ip         = "203.0.113.10";
            req._domain     = "s1.primary.example";
            req._domain2    = "s2.primary.example";
            req._domain3    = "s1.backup.example";
            req._port       = 3050;
            req._timeout    = Server.getTimeout();
            req._expire     = System.currentTimeMillis() + req._timeout;
        }
        // A begin trigger with the final timeout goes out for each 303 command; the shared swap
        // node is overwritten each time.
        if(trcd.substring(0, 3).equals("303")){
            TreeNode tr =  UtilsApp.gsSwap().node("trigger");
            tr.set("event", trcd);
            tr.set("action", "begin");
            tr.set("timeout", "" + req._timeout);
            ControllerHelper.sendTrigger(tr);
        }

        // In BLE control mode, codes starting with 30 (except 3039) go only over BLE. The return
        // skips payload building, polling, skip handling and starttime updates.
        if(UtilsField.bleCtrl() && !trcd.startsWith("3039") && trcd.startsWith("30")) {
            BLESend.sendCmd(_req);
            _blesend = true;
            return 0;
        }
        req._req = CmdBuilder.getTcp(trcd, param);

        // With a valid BLE link, every 303 code goes over BLE; only 303599 and 303902 are also
        // polled and queued over TCP here.
        if((trcd.substring(0, 3).equals("303") || trcd.equals("303432") || trcd.equals("303433")) && BLESend.isValid()) {
            BLESend.sendCmd(_req);
            _blesend = true;
            if(trcd.equals("303599") || trcd.equals("303902")) {
                setCheck();
                ConnTcp.putRequest(_req);
            }
        }
        else if(trcd.substring(0, 4).equals("3034")) {
            if(!BLESend.sendObd(_req)){
                setCheck();
                ConnTcp.putRequest(_req);
            }
        }
        else {
            setCheck();
            ConnTcp.putRequest(_req);
        }

        // skip answers the caller immediately with 0 and a null body, and hCall then does not
        // forward the success reply.
        if(_cfg.getInt("skip") > 0) {
            Log.i("lzhtcpsend", "_cfg.getInt(skip)");
            CmdHelper.sendMessage(slot, 0, null);
        }
        // Start commands record starttime in ms, and stop commands 303125–303127 reset it to "0";
        // both save the field store.
        if(_req._trcd.equals("303120") || _req._trcd.equals("303121") || _req._trcd.equals("303122")) {
            if(dev != null) {
                dev.set("starttime", "" + System.currentTimeMillis());
                UtilsField.save();
            }
        } else if(_req._trcd.equals("303125") || _req._trcd.equals("303126") || _req._trcd.equals("303127")) {
            if(dev != null) {
                dev.set("starttime", "0");
                UtilsField.save();
            }
        }
        return 0;
    }

    public String type() {
        return "cmdtcp";
    }
}

/*
 * Asks an update server whether a newer app or app configuration is available and acts on the
 * answer. execute throttles requests, then sends transaction 880001 to the host and port from
 * application.updsrv in the app config, and the reply arrives on the main thread in hCall. hCall
 * records the time of the successful check and hands a config update to an ActionUpdateUI
 * instance. For an app update it either runs the registered updchk action or shows a confirm
 * dialog whose handler opens the update page in a browser. The caller's slot learns the outcome
 * through CmdHelper.sendMessage.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class ActionUpdateCheck implements IAction, IAction.Delegate {
    CmdRequest _req = new CmdRequest();
    /**
     * Time of the last request sent, in seconds since the epoch; it is static, so the 10-second
     * guard holds across instances.
     */
    static long _treq = 0L;
    protected int _slot;
    protected int _slot2;
    protected int _vid;
    protected TreeNode _cfg;
    protected TreeNode recv = new TreeNode();
    ActionUpdateUI gsActionUpdateUI = new ActionUpdateUI();

    public ActionUpdateCheck() {

    }

    @Override
    public String type() {
        return "fldcmp";
    }

    public void finish(TreeNode cfg, TreeNode req) {
    }

    public int execute(TreeNode root, TreeNode cfg, TreeNode keys, int slot, int vid) {
        CmdRequest req = _req;
        _slot = slot;
        _vid = vid;
        long now = System.currentTimeMillis()/1000;
        // Throttling is skipped when keys.force is 1 or the app version string contains debug;
        // null keys count as not forced.
        if ((keys == null || !keys.get("force").equals("1")) && !Distribute.getAppVersion().contains("debug")) {
            // E.g. now 5000 and _treq 4995 gives 5, so the call returns 0 without sending.
            if (now - _treq < 10) //避免短時間內重複請求
                return 0;
            // hCall stores this value in seconds, the same unit as now.
            if (now - UtilsVar.getLong("sys.checkupdate") < 3600) //1小時內有做過 不用再做
                return 0;
        }
        // Stamped before the request goes out, so even a failed request blocks another one for 10
        // seconds.
        _treq = now;

        req._keys = new TreeNode();
        req._cfg = new TreeNode();
        req._keys.copy(keys);
        TreeNode srv = UtilsApp.gsAppCfg().node("application.updsrv");
        req._ip = Server.getIp();
        // The updsrv settings replace Server's address; each key falls back to the default shown
        // when it is missing.
        req._ip = srv.get("ip", "203.0.113.10");
        req._domain = srv.get("domain", "primary.example");
        req._domain2 = srv.get("domain2", "backup.example");
        req._domain3 = srv.get("domain3", "mirror.example");
        // A non-numeric port throws NumberFormatException out of execute before anything is
        // queued.
        req._port = Integer.parseInt(srv.get("port", "3050"));
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = slot;
        req._mode = 0;
        req._trcd = "880001";
        req._ret = 999;
        req._h = hCall;
        req._req = CmdBuilder.getTcp("880001", req._keys);
        ConnTcp.putRequest(_req);

        return 0;
    }

    String _upduri;
    /**
     * Opens _upduri with a VIEW intent through a chooser, but only when some installed activity
     * can handle it; otherwise nothing happens.
     */
    Handler uriHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Intent intent=new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(_upduri);
            intent.setData(uri);
            Context cx = MyApplication.getInstance();
            if (intent.resolveActivity(cx.getPackageManager())!= null) {
                intent.resolveActivity(cx.getPackageManager());
                MainActivity._mainAct.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            }
        }
    };

    public void beginExecute(int ret, TreeNode cfg) {
    }

    public void endExecute(int ret, TreeNode cfg) {
    }

    public void finishExecute(int ret, TreeNode cfg) {

    }

    public void exceptinExecute(int ret, TreeNode cfg) {
    }

    /**
     * Handles only replies with arg1 0 and a body that parses; anything else sends nothing to the
     * slot.
     */
    public Handler hCall = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            try {
                if (msg.arg1 == 0) {
                    CmdRequest req = (CmdRequest) msg.obj;
                    _req = req;
                    _req._trecv = recv;
                    if (req._rsp.length() > 0 && TreeJson.parse(recv, req._rsp)) {
                        boolean response = false;
                        // Treated as failure only when ret_code is not 000000 and status is not S.
                        if (!recv.get("sys_head.ret_code").equals("000000") && !recv.get("sys_head.status").equals("S")) {
                            CmdHelper.sendMessage(req._slot, 0, recv);
                        }
                        else {
                            UtilsVar.setString("sys.checkupdate", "" + (System.currentTimeMillis()/1000));
                            // A notify section sets response so the whole reply is not also sent
                            // at the end; the updapp branches below decide what the slot receives.
                            if (recv.has("notify")) {
                                response = true;
                                TreeNode notify = recv.node("notify");
                                if (notify.has("updappcfg")) {
                                    if (notify.get("updappcfg.update").equals("1")) {
                                        // Runs ActionUpdateUI on the swap tree with the updappcfg
                                        // node as its config; this branch sends nothing to the
                                        // slot itself.
                                        gsActionUpdateUI.execute(UtilsApp.gsSwap(), recv, notify.node("updappcfg"), 0, 0);
                                    }
                                }
                                if (notify.has("updapp")) {
                                    if (notify.get("updapp.update").equals("1") && !notify.get("updapp.uri").isEmpty()) {
                                        String upd_force = notify.get("updapp.upd_force");
                                        String tod = DateTime.format("YMd");
                                        // With upd_force D the update is offered at most once per
                                        // day: if sys.updapp_chk already holds today's YMd date,
                                        // the handler returns and the slot gets no message.
                                        if (upd_force.equals("D") && UtilsVar.getString("sys.updapp_chk").equals(tod))
                                            return;

                                        // A registered updchk action takes over; otherwise the
                                        // dialog below needs a non-empty pageuri, which uriHandler
                                        // opens.
                                        IAction action = CmdHelper.getAction("updchk");
                                        if (action != null)
                                            action.execute(UtilsApp.gsSwap(), recv, notify.node("updapp"), 0, 0);
                                        else {
                                            _upduri = notify.get("updapp.pageuri");
                                            if (!_upduri.isEmpty()) {
                                                // uriHandler is passed as the second handler, so
                                                // only that answer opens the page.
                                                UtilsDialog.showConfirm(null
                                                        , Lang.get("lang.usr.update.title")
                                                        , Lang.get("lang.usr.update.message")
                                                        , Lang.get("lang.usr.update.button2")
                                                        , Lang.get("lang.usr.update.button1")
                                                        , null, uriHandler);
                                            }
                                        }
                                    }
                                    else // 沒有更新時補送回去
                                        CmdHelper.sendMessage(_slot, 0, null);
                                }
                                else // 沒有更新時補送回去
                                    CmdHelper.sendMessage(_slot, 0, null);
                            }
                            // Reached without notify, in which case the slot receives the whole
                            // parsed reply.
                            if (!response) {
                                CmdHelper.sendMessage(req._slot, 0, recv);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Exceptions report ret -1 with no payload to the slot saved by execute.
                e.printStackTrace();
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    };

}

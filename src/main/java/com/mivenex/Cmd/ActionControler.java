/*
 * Opens a screen or an external app as described by a configuration node. With no package name, it
 * first prepares the web page address and title in the shared swap store when the target is the
 * web controller, then starts the configured controller. With a package name, it opens that app if
 * installed; otherwise it shows the configured exception text or falls back to the controller. A
 * translated title is stored in the shared translation store first. The caller's slot is answered
 * with 0 at the end, except when the phone-binding action is launched instead.
 */
package com.mivenex.Cmd;

import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionControler implements IAction, IAction.Delegate {
    static Callback.Alert alertCallback = new Callback.Alert() {
        @Override
        public void execute(int result) {

        }
    };
    protected int _slot;
    protected TreeNode _cfg;
    protected int _slot2;

    @Override
    public String type() {
        return "fldcmp";
    }

    @Override
    public void finish(TreeNode context, TreeNode cfg) {
    }

    @Override
    public int execute(TreeNode context, TreeNode cfg, TreeNode view, int slot, int fid) {
        String packet = cfg.get("packet");
        String controller = cfg.get("controller");
        String title = cfg.get("title");
        // The title is treated as a language key, and the emptiness check is repeated on the
        // translated result before it is stored.
        if (!title.isEmpty()) title = Lang.get(title);
        if (!title.isEmpty()) UtilsApp.gsTrans().set("controller_title", title);

        TreeNode dev = UtilsField.curdev();
        if (packet.isEmpty()) {
            if (controller.equals("FormWebController")) {
                if (!cfg.get("field").isEmpty()) {
                    UtilsApp.gsSwap().set("web.loadurl", view.get(cfg.get("field")));
                } else {
                    // In "cyb" mode the login phone must be exactly 11 characters long. Otherwise
                    // the bind-phone action runs and execute returns without answering the slot.
                    if(cfg.get("mode").equals("cyb") ){
                        if (UtilsField.lphone().length() != 11) {
                            CmdHelper.callAction("actions.manager.login.bindphone", -1, cfg.get("session_trans"));
                            return 0;
                        }
                        String url;
                        // With no current device, or a device whose lloc.lat is "0", the URL
                        // carries only the phone as platformCode. Otherwise latitude and longitude
                        // are appended as well, giving uri + "&platformCode=" + phone +
                        // "&latitude=" + lat + "&longitude=" + lng.
                        if (dev == null || dev.get("lloc.lat").equals("0")) {
                            url = cfg.get("uri") + "&platformCode=" + UtilsField.lphone();
                        } else {
                            url = cfg.get("uri") + "&platformCode=" + UtilsField.lphone() + "&latitude=" + dev.get("lloc.lat") + "&longitude=" + dev.get("lloc.lng");
                        }
                        UtilsApp.gsSwap().set("web.loadurl", url);
                    }else if (!cfg.get("uri").isEmpty()) {
                            UtilsApp.gsSwap().set("web.loadurl", cfg.get("uri"));
                        }
                }
                if(!view.get("title").isEmpty()) UtilsApp.gsSwap().set("web.title", cfg.get("title"));
             }
            ControllerHelper.startControler(cfg, fid, true);
        } else {
            if (Utils.isInstallApp(ConfigActivity.topActivity(), packet)) {
                Utils.openApp(ConfigActivity.topActivity(), packet, cfg.get("data"));
            } else {
                // With neither the app installed nor a controller configured, nothing is opened.
                if (controller.isEmpty()) {
                } else {
                    if(!cfg.get("exception").isEmpty()){
                        ToastUtil.makeText(cfg.get("exception"), Gravity.CENTER);
                    }else {
                        if (controller.equals("FormWebController")) {
                            UtilsApp.gsSwap().set("web.loadurl", cfg.get("url"));
                        }
                        ControllerHelper.startControler(cfg, fid, true);
                    }
                }
            }
        }
        // Reached on every path except the bind-phone return, so the caller gets 0 even when
        // nothing was opened.
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void beginExecute(int code, TreeNode data) {

    }

    @Override
    public void finishExecute(int code, TreeNode data) {

    }

    @Override
    public void exceptinExecute(int code, TreeNode data) {
    }

    @Override
    public void endExecute(int code, TreeNode data) {

    }
}

/*
 * Builds a payment page URL from the message's "user" and "host_ssn" values and opens it in a
 * browser picked by the user from the top activity. The URL also carries a callback page on the
 * current server domain. After any channel branch, execute reports 0 on the slot. A null message
 * returns -1 with no slot reply.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;

import java.net.URLEncoder;

public class ActionPayWz implements IAction, IAction.Delegate {
    TreeNode _cfg;
    int _vid;
    int _slot;
    public String type(){ return "";}


    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode msg, int onSlot, int vid) {
        // A null message stops here before any slot message, so the caller's slot gets no reply.
        if(msg == null)
        {
            return -1;
        }

        String chnl = cfg.get("chnl");

        if(chnl.equals("alipay"))
        {
            // The payment page is given this page on the app's own server domain as its callback
            // URL.
            String failUrl = "http://" + Server.getDomain() + "/mp/wzpay.html";

            //跳转
            String url = "http://wz.violation.example/?a=violation&c=pay&user=" + URLEncoder.encode(msg.get("user")) + "&paymentCode=" + URLEncoder.encode(msg.get("host_ssn")) + "&callBackUrl=" + URLEncoder.encode(failUrl);

            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");

            Uri browser_url = Uri.parse(url);

            intent.setData(browser_url);

            // resolveActivity returns null when no installed app can handle the VIEW intent, and
            // startActivity would then throw, so the chooser is only started when a handler
            // exists.
            if (intent.resolveActivity(MyApplication.getInstance().getPackageManager()) != null) {
                Log.e("wzpay", "componentName = " + intent.resolveActivity(MyApplication.getInstance().getPackageManager()).getClassName());
                // A chooser is wrapped around the intent so the user picks a browser each time
                // instead of a saved default.
                ConfigActivity.topActivity().startActivity(Intent.createChooser(intent, "请选择浏览器"));
            } else {
                ToastUtil.makeText("没有匹配的程序", 17);
            }

        }
        else if(chnl.equals("wxpay"))
        {

        }

        // This success reply is sent for every non-null message, including when no browser was
        // found or the channel matched neither branch.
        CmdHelper.sendMessage(onSlot, 0, null);

        return 0;
    }


    @Override
    public void exceptinExecute(int ret, TreeNode msg) {
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg) {
    }


    @Override
    public void beginExecute(int onSlot, TreeNode cfg) {
    }

    @Override
    public void finishExecute(int finishSlot, TreeNode cfg) {
    }

    @Override
    public void endExecute(int endSlot, TreeNode cfg) {
    }
}

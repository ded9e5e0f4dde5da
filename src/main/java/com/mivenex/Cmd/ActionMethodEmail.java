/*
 * Opens an email composer addressed to the command's "email", or else the data value named by
 * "field", or else the view binding, and then sends 0 to the slot.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

// description: 发送邮件
public class ActionMethodEmail implements IAction {
    protected TreeNode _cfg;
    protected int _slot;
    @Override
    public int execute(TreeNode widget, TreeNode cmd, TreeNode data, int slot, int vid) {
        String sub0 = cmd.get("email");
        String field= cmd.get("field");

        if ( sub0.isEmpty() ) {
            if ( !field.isEmpty() ) {
                sub0 = data.get(field);
            }
        }
        if ( sub0.isEmpty() ) {
            if ( ViewHelper.hasBind(cmd) ) {
                sub0 = ViewHelper.getBind(cmd);
            }
        }

        if ( !sub0.isEmpty() ) {
            // ACTION_SENDTO with a mailto: URI limits the handlers to mail apps; the subject is
            // always "Sales" and no body is set.
            Intent intent  = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+sub0));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sales");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ConfigActivity.topActivity().startActivity(intent);
        }
        // This is sent even when no address was found, so the chain goes on without a composer
        // opening.
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode widget, TreeNode cmd) {

    }

    @Override
    public String type() {
        return null;
    }
}

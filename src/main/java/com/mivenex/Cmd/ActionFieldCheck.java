/*
 * Validates one field of the command data against a rule chosen by cfg "input", and on failure
 * shows an alert or confirm dialog and returns -1. execute stores cfg, slot, vid and widget in
 * fields because the dialog handlers run later on the main looper and need them to report -1 on
 * the slot or to run the "button0"/"button1" sub-commands with this object as their delegate. When
 * the check passes, or the input type matches no rule, it reports 0 on the slot at once.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionFieldCheck implements IAction,IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    public ActionFieldCheck()
    {

    }

    /**
     * Plain-alert callback: whatever the message holds, it ends the check by reporting -1 on the
     * stored slot.
     */
    Handler alertHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    TreeNode _widget;
    Handler confirmButton0Handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            // An arg1 of -1 fails the slot without running any sub-command.
            if(msg.arg1 == -1)
            {
                CmdHelper.sendMessage(_slot, -1, null);
                return;
            }

            if(_cfg.has("button0"))
            {
                // Runs the button0 sub-command with this object as delegate and passes
                // session_trans through; unlike the button1 path, the stored slot is not deleted
                // here.
                CmdHelper.execute(_widget, _cfg.node("button0"), _vid, ActionFieldCheck.this, false, _cfg.get("session_trans") );
            }
            else
            {
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    };

    Handler confirmButton1Handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == -1)
            {
                CmdHelper.sendMessage(_slot, -1, null);
                return;
            }

            if(_cfg.has("button1"))
            {
                CmdHelper.execute(_widget, _cfg.node("button1"), _vid, ActionFieldCheck.this, false, _cfg.get("session_trans"));
                // The slot is deleted right after the button1 sub-command is started.
                CmdHelper.delSlot(_slot);
            }
            else
            {
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    };


    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        String field = cfg.get("field");
        String input = cfg.get("input");
        // The checked value is data[field], and input selects the rule; for example, input "phone"
        // with the value "12345" fails because its length of 5 is below 6.
        String s = data.get(field);
        _cfg = cfg;
		_slot = slot;
		_vid = vid;
		_widget = widget;

        // Each preset rule is either a minimum length or an exact value; an input type not listed
        // here skips every check and succeeds.
        if(input.equals("lname"))
        {
            if(s.length() < 4)
            {
                showAlert("lang.usr.field.lname",alertHandler);

                return -1;
            }
        }
        else
            if(input.equals("phone"))
            {
                if(s.length() < 6)
                {
                    showAlert("lang.usr.field.phone",alertHandler);

                    return -1;
                }
            }
            else
            if(input.equals("paswd"))
            {
                if(s.length() < 6)
                {
                    showAlert("lang.usr.field.paswd", alertHandler);

                    return -1;
                }
            }
            else
            if(input.equals("agreement"))
            {
                if(!s.equals("1"))
                {
                    showAlert("lang.usr.field.agreement", alertHandler);

                    return -1;
                }
            }
            else
            if(input.equals("field"))
            {
                int minLen = cfg.getInt("minLen");
                int maxLen = cfg.getInt("maxLen");

                // [-1,-1]全开放限制
                // [-1,max]最大限制
                // [min,-1]最小限制
                // [min,max]区间
                if(minLen > 0 && s.length() < minLen)
                {
                    showAlert(cfg.get("alert"),alertHandler);

                    return -1;
                }

                if(maxLen > 0 && s.length() > maxLen)
                {
                    showAlert(cfg.get("alert"), alertHandler);
                    return -1;
                }
            }

        // This line is reached only when no rule failed, so success is reported with no dialog.
        CmdHelper.sendMessage(_slot, 0, null);

        return 0;
    }


    /**
     * In confirm mode the dialog shows cfg "alert" and its two buttons lead to
     * confirmButton0Handler and confirmButton1Handler; otherwise an alert shows s and alertHandler
     * fails the slot.
     */
    public void showAlert(String s, Handler h)
    {
        if(_cfg.get("mode").equals("confirm"))
        {
            UtilsDialog.showConfirm(_cfg.get("alert"), confirmButton0Handler,confirmButton1Handler);


        }
        else
        {
            UtilsDialog.showAlert(s,alertHandler);
        }
    }

    @Override
    public void beginExecute(int slot, TreeNode data)
    {

    }

    @Override
    public void finishExecute(int slot, TreeNode data)
    {

    }

    @Override
    public void exceptinExecute(int slot, TreeNode data)
    {
        // Forwards a failure from a button sub-command: the incoming slot number is sent as the
        // result code on the stored slot with data as the payload, and the stored slot is then
        // deleted.
        CmdHelper.sendMessage(_slot, slot, data);
        CmdHelper.delSlot(_slot);
    }

    @Override
    public void endExecute(int slot, TreeNode data)
    {

    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg)
    {

    }

    @Override
    public String type()
    {
        return "fldcmp";
    }
}

package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

/**
 * Report page: a form (labels, charts) filled from one platform query. When the page appears
 * (at most once every 3000 ms) it sends its txncode for the current user and device, with the
 * page's transaction fields (for example a chosen period) as the request, and shows the reply
 * body in its fields.
 */
public class ReportController extends FormController
{
    /**
     * Reply of the page's query, handed to showReply.
     */
    IAction.Delegate hQry = new IAction.Delegate()
    {
        public void finishExecute(int id, TreeNode data)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            showReply(data);
        }

        public void beginExecute(int id, TreeNode data)
        {
        }

        public void endExecute(int id, TreeNode data)
        {
        }

        // An exception only hides the dialog: no tip is shown and the fields keep their values.
        public void exceptinExecute(int id, TreeNode data)
        {
            UtilsDialog.hideWaiting();
        }
    };

    public ReportController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidAppear()
    {
        // This is measured before super.viewDidAppear runs. For example, if the last query was
        // 2000 ms ago, no new query is sent.
        boolean due = System.currentTimeMillis() - queryTime > 3000;
        super.viewDidAppear();
        if (due)
        {
            queryReport();
        }
    }

    /**
     * Sends the report query; nothing is sent when the page has no txncode.
     */
    public void queryReport()
    {
        String txncode = _vcfg.get("txncode");
        if (txncode.isEmpty())
        {
            return;
        }
        UtilsDialog.showWaiting();
        TreeNode data = new TreeNode();
        // Without a transaction, only uid and tid are sent.
        if (!_trans.isEmpty())
        {
            // data is a new node, so the uid and tid added by sendQuery never land in the shared
            // transaction node.
            data.copy(UtilsApp.gsTrans().node(_trans));
        }
        sendQuery(txncode, data);
    }

    /**
     * Sends txncode with data and the current uid and tid; the reply goes to showReply.
     */
    protected void sendQuery(String txncode, TreeNode data)
    {
        data.set("uid", UtilsField.uid());
        data.set("tid", UtilsField.tid());
        // Each query takes a new slot, and hQry frees it when the reply arrives.
        _slot = CmdHelper.getSlot(hQry, true);
        // The same node serves as both the step config and the parameters.
        Command.send(txncode, data, data, 0, _slot);
    }

    /**
     * Shows the reply body in the page's fields. On a non-success code the code and message are
     * shown as a tip.
     */
    protected void showReply(TreeNode data)
    {
        if (data.get("sys_head.ret_code").equals("000000"))
        {
            final TreeNode body = data.node("body");
            // The fields are updated on the UI thread, since the reply may arrive on another.
            ConfigActivity.topActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ViewHelper.updateField(_vid, body);
                }
            });
        }
        else
        {
            // The code and message are joined with no separator between them.
            UtilsTips.showTips(data.get("sys_head.ret_code") + data.get("sys_head.ret_msg"), "");
        }
    }
}

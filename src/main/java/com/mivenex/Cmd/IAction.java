package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * One step of a configured action list. CmdInvoker calls execute for each step; the step reports
 * its result through CmdHelper.sendMessage on the slot it was given, and finish is called once
 * the step has succeeded.
 */
public interface IAction
{
    String type();

    void finish(TreeNode cfg, TreeNode result);

    int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid);

    /**
     * Callback of a running action list or of a slot.
     */
    interface Delegate
    {
        void beginExecute(int code, TreeNode data);

        /**
         * Called on the main looper by CmdHelper's handler, with the code and data given to
         * sendMessage.
         */
        void finishExecute(int code, TreeNode data);

        void exceptinExecute(int code, TreeNode data);

        /**
         * Reached through CmdHelper.sendEndMessage instead of finishExecute.
         */
        void endExecute(int code, TreeNode data);
    }
}

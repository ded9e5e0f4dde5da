/*
 * Vibrates the device through MediaUtil and then reports result 0 with no payload on the given
 * slot; the delegate callbacks and finish do nothing, so no other work follows execute.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;

public class ActionDeviceVibrate implements IAction, IAction.Delegate
{
    TreeNode _cfg;
    int _slot;
    int _vid;

    public ActionDeviceVibrate()
    {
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
    }


    @Override
    public void endExecute(int slot, TreeNode data)
    {
    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        MediaUtil.onVibrate();
        // The result is sent as soon as onVibrate returns, which lets the command chain go on from
        // this slot.
        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    @Override
    public String type()
    {
        return "";
    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg)
    {

    }
}

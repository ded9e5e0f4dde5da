package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * A transport that sends one transaction code with its step config and parameters for a slot
 * (TCP, status connection, BLE, SMS or HTTPS).
 */
public interface ICommand
{
    /**
     * The shown senders return 0 once the request is handed on, and -1 when they answer the slot
     * at once.
     */
    int send(String trcd, TreeNode cfg, TreeNode param, int mode, int slot);

    String type();

    void setDelegate(IAction.Delegate call);

    void onRequestCompleted(int ret, String msg);
}

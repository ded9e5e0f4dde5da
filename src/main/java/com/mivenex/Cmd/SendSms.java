package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

/**
 * SMS sender (Command mode 2). The tree defines no SMS number or message format, so the slot is
 * answered with EC0110, the code Command uses when no sender is available.
 */
public class SendSms extends SendJson
{
    @Override
    public int send(String trcd, TreeNode cfg, TreeNode param, int mode, int slot)
    {
        // The slot is answered at once on the caller's thread, before send returns -1.
        UtilsMsg.response(slot, mode, "EC0110");
        return -1;
    }
}

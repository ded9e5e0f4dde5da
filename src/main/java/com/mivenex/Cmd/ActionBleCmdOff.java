package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Offline command mode of the BLE box. A notify or reply whose app.blecmd block is not enabled
 * turns the mode off for the current device (offlineCmd); once a BLE link becomes valid, get()
 * asks for the pending offline commands (actions.device.203181) unless the mode was turned off.
 */
public class ActionBleCmdOff
{
    public static void offlineCmd(TreeNode blecmd)
    {
        TreeNode dev = UtilsField.curdev();
        if (dev == null)
            return;

        // The whole blecmd block is kept on the device, so get() sees the enable value last
        // received; the device fields are then saved.
        dev.node("blecmd").copy(blecmd);
        UtilsField.save();
    }

    public static void get()
    {
        TreeNode dev = UtilsField.curdev();
        if (dev == null)
            return;

        // A device that never received a blecmd block still asks; only a block without enable 1
        // stops the query.
        if (dev.has("blecmd") && !dev.get("blecmd.enable").equals("1"))
            return;

        SendAction.queryOfflineCmd(true);
    }
}

package com.mivenex.payment;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Checks the paid service period of the current device after login.
 */
public class PayUtils
{
    /**
     * The device's "expire_date" (seconds, as the server sends it) is compared with the current
     * time; once it has passed, the pay-expiry screen (actions.sys.payexpire) is opened. A device
     * without an expiry date is not checked.
     */
    public static void checkExpire()
    {
        TreeNode dev = UtilsField.curdev();
        if (dev == null || dev.get("expire_date").isEmpty())
            return;
        // Milliseconds to seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
        long now = System.currentTimeMillis() / 1000;
        // Strictly less: a date equal to now does not open the screen yet.
        if (dev.getLong("expire_date") < now)
            SendAction.payExpireController(null);
    }
}

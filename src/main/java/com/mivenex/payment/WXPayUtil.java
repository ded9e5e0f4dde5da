package com.mivenex.payment;

import com.mivenex.Cmd.SendAction;

/**
 * Handles the result of a WeChat payment when the app comes back from the payment flow.
 * <p>
 * The WeChat pay SDK is not part of this build, so its result comes from a billing stand-in that
 * answers "unpaid". Only a test may make it answer "paid", through setPaidForTest; no main code
 * calls that.
 */
public class WXPayUtil
{
    /**
     * False unless setPaidForTest set it since the last payRsp().
     */
    private static boolean _paid = false;

    /**
     * For tests only: sets the answer of the billing stand-in for the next payRsp().
     */
    public static void setPaidForTest(boolean paid)
    {
        _paid = paid;
    }

    /**
     * A paid answer asks the server for the payment result (actions.manager.pay.query_result),
     * which updates the expiry date; an unpaid answer changes nothing. Each answer is used once.
     */
    public static void payRsp()
    {
        boolean paid = _paid;
        // Cleared before acting, so a second payRsp() without a new setPaidForTest answers unpaid
        // and queries nothing.
        _paid = false;
        if (paid)
            SendAction.payCallQry(null);
    }
}

package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;

/**
 * Pushed form page bound to the signed-in user's account (for example the account details or
 * their editing). Its fields are filled from the stored account, the queried account and the login
 * names when it appears and whenever a reply changes the account.
 */
public class FormAcctController extends FormController
{
    public FormAcctController(Context context)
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
        ControllerHelper.regNotify(this);
        super.viewDidAppear();
        TabAcctController.showAcct(this);
    }

    @Override
    public void viewDidDisappear()
    {
        // Once unregistered, a hidden account form neither refreshes nor closes on replies.
        ControllerHelper.unregNotify(this);
        super.viewDidDisappear();
    }

    /**
     * Account query (601810) and account change (100091, 100291) replies refresh the page; the
     * car's status updates do not, so what the user types stays. The phone change's reply
     * (100291) closes the shown page (Change phone), after the other pages have had the reply.
     */
    @Override
    public void onNotify(TreeNode req, TreeNode rsp)
    {
        // The page closes only when it is on top. A 100291 reply arriving while it is covered
        // falls through to the refresh below.
        if (req.get("code").equals("100291") && ControllerHelper.topController() == this)
        {
            // The close is posted, so the other registered pages get this reply before the page is
            // removed.
            post(new Runnable()
            {
                public void run()
                {
                    ControllerHelper.popControler(FormAcctController.this, true);
                }
            });
        }
        else if (TabAcctController.acctChanged(req))
        {
            TabAcctController.showAcct(this);
        }
    }
}

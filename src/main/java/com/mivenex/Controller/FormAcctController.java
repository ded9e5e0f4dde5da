package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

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
    }

    @Override
    public void viewDidDisappear()
    {
        ControllerHelper.unregNotify(this);
        super.viewDidDisappear();
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode acct = TabAcctController.acctData();
                ViewHelper.updateField(_vid, acct);
                if (_titleView != null)
                {
                    _titleView.refreshData(acct);
                }
            }
        });
    }

    /**
     * Account query (601810) and account change (100091, 100291) replies refresh the page.
     */
    @Override
    public void onNotify(TreeNode req, TreeNode rsp)
    {
        String code = req.get("code");
        if (code.equals("601810") || code.equals("100091") || code.equals("100291"))
        {
            refreshData(0, null);
        }
    }
}

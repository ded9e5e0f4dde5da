package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Main-tab page of the signed-in user's account. Its fields are filled from the account data: the
 * stored account (UtilsApp.getAcct()), the queried account (runtime "acct", 601810) and the login
 * names, and they are refilled whenever a reply changes the account.
 */
public class TabAcctController extends TabItemController
{
    public TabAcctController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();
        // The tab registers once at load and is not unregistered in this class, so it refreshes
        // even while another tab shows.
        ControllerHelper.regNotify(this);
    }

    /**
     * The account data as one node; later sources overwrite earlier ones.
     */
    static TreeNode acctData()
    {
        TreeNode acct = new TreeNode();
        // Order matters here: the queried account overrides the stored one.
        acct.copy(UtilsApp.getAcct());
        acct.copy(UtilsApp.gsRuntime().node("acct"));
        // uid and lname from the login are set last, so they win over both account sources.
        acct.set("uid", UtilsField.uid());
        acct.set("lname", UtilsField.lname());
        return acct;
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        showAcct(this);
    }

    /**
     * Fills the page's fields and title with the account data, on the UI thread.
     */
    static void showAcct(final ConfigController page)
    {
        // This is static so FormAcctController fills its fields exactly the same way.
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode acct = acctData();
                ViewHelper.updateField(page._vid, acct);
                if (page._titleView != null)
                {
                    page._titleView.refreshData(acct);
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
        if (acctChanged(req))
        {
            refreshData(0, null);
        }
    }

    /**
     * Whether req is an account query (601810) or account change (100091, 100291).
     */
    static boolean acctChanged(TreeNode req)
    {
        String code = req.get("code");
        // FormAcctController uses this same test, so a code added here refreshes both pages.
        return code.equals("601810") || code.equals("100091") || code.equals("100291");
    }
}

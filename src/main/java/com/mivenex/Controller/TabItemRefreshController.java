package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Main-tab page that keeps its data fresh: while it is shown it polls the current device's state
 * (every qry_delay ms, 8000 by default) and every update refills its fields and title from the
 * current device.
 */
public class TabItemRefreshController extends TabItemController
{
    public TabItemRefreshController(Context context)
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
        // refresh is forced to "1" before super.viewDidLoad, whatever the page's config says.
        _vcfg.set("refresh", "1");
        super.viewDidLoad();
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        if (UtilsField.curdev() == null)
        {
            return;
        }
        showDev(this);
    }

    /**
     * Fills the page's fields and title with the current device, on the UI thread; nothing
     * without a current device.
     */
    static void showDev(final ConfigController page)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode dev = UtilsField.curdev();
                // The device is checked again on the UI thread, as it may be gone by the time the
                // posted runnable runs.
                if (dev == null)
                {
                    return;
                }
                ViewHelper.updateField(page._vid, dev);
                if (page._titleView != null)
                {
                    page._titleView.refreshData(dev);
                }
            }
        });
    }
}

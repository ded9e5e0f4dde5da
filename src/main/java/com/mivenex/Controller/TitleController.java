package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Form page whose title bar carries the screen: every update refreshes the bar (plain,
 * titlebar.widget or the shared titlebar.bglink config) from the page's transaction, or from the
 * current device when the page has no transaction.
 */
public class TitleController extends FormController
{
    public TitleController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Without a transaction the current device is used. When there is none, the bar
                // keeps what it shows.
                TreeNode src = _trans.isEmpty() ? UtilsField.curdev() : UtilsApp.gsTrans().node(_trans);
                if (src != null)
                {
                    _titleView.refreshData(src);
                }
            }
        });
    }
}

package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Page editing one schedule (time, repeat cycle, switch, ...). The schedule is the page's
 * transaction node: the row it was opened with, or a new empty "schedule_set" node when it was
 * opened without one. Its widgets write into that node, and every appearance shows the node again,
 * so values picked on sub-pages appear on return.
 */
public class ScheduleSetController extends FormController
{
    public ScheduleSetController(Context context)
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
        if (_trans.isEmpty())
        {
            _trans = "schedule_set";
            // The node is cleared so values of a schedule edited earlier do not show on a new one.
            UtilsApp.gsTrans().node(_trans).clear();
        }
        // The node name is set before super.viewDidLoad, so the widgets are loaded with this
        // transaction.
        super.viewDidLoad();
    }

    @Override
    public void refreshTrans()
    {
        // The node is read when the runnable runs, so values written on sub-pages are shown.
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode schedule = UtilsApp.gsTrans().node(_trans);
                ViewHelper.updateField(_vid, schedule);
                if (_titleView != null)
                {
                    _titleView.refreshData(schedule);
                }
            }
        });
    }
}

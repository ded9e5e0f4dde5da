package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Page listing the schedules of the current device: the rows of the reply to its txncode, one
 * cell widget per row (each bound to its row, transaction "schedule" unless the page names
 * another), kept up to date by the add, update and delete replies. When another device becomes
 * the current one, its schedules are queried again.
 */
public class ScheduleController extends DataListController
{
    /** Device whose schedules are listed. */
    private String _tid = "";

    public ScheduleController(Context context)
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
        // The default is set before super.viewDidLoad, which loads the page with this config.
        if (_vcfg.get("trans").isEmpty())
        {
            _vcfg.set("trans", "schedule");
        }
        super.viewDidLoad();
        // The device is taken after load, so a later update for the same device sends no new
        // query.
        _tid = UtilsField.tid();
    }

    @Override
    public void viewDidAppear()
    {
        UtilsField.regUpdate(this);
        super.viewDidAppear();
    }

    @Override
    public void viewDidDisappear()
    {
        UtilsField.unregUpdate(this);
        super.viewDidDisappear();
    }

    @Override
    public void refreshData(int ctrl, TreeNode data)
    {
        String tid = UtilsField.tid();
        // Updates for the device already listed send nothing; only a change of device queries
        // again.
        if (tid.equals(_tid))
        {
            return;
        }
        _tid = tid;
        // queryTime is marked as just queried before the page's didAppear action runs.
        queryTime = System.currentTimeMillis();
        String action = _vcfg.get("didAppear");
        if (!action.isEmpty())
        {
            // This reuses the page's didAppear action, so the query is the same one the page sends
            // when it appears.
            CmdHelper.ctrlAction(_widget, action, _vid, _trans);
        }
    }
}

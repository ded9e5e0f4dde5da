package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

/**
 * Firmware page of the current device. When it appears it asks the device for its firmware
 * version with the page's txncode (for a BLE box the version query 303402); a reply carrying
 * body.firmware is kept on the device as "firmware" and shown with the rest of the device's
 * fields. The update itself is started by the page's configured actions (update steps report
 * their progress to the page's "process" widget).
 */
public class FirmwareController extends FormController
{
    IAction.Delegate hVer = new IAction.Delegate()
    {
        public void finishExecute(int id, TreeNode data)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            String firmware = data.get("body.firmware");
            TreeNode dev = UtilsField.curdev();
            if (!firmware.isEmpty() && dev != null)
            {
                dev.set("firmware", firmware);
                UtilsField.saveDevs();
            }
            refreshData(0, null);
        }

        public void beginExecute(int id, TreeNode data)
        {
        }

        public void endExecute(int id, TreeNode data)
        {
        }

        public void exceptinExecute(int id, TreeNode data)
        {
            UtilsDialog.hideWaiting();
        }
    };

    public FirmwareController(Context context)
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
        boolean due = System.currentTimeMillis() - queryTime > 3000;
        super.viewDidAppear();
        if (due)
        {
            queryVersion();
        }
    }

    /**
     * Sends the version query for the current device; nothing is sent without a txncode or a
     * current device.
     */
    public void queryVersion()
    {
        String txncode = _vcfg.get("txncode");
        if (txncode.isEmpty() || UtilsField.curdev() == null)
        {
            return;
        }
        UtilsDialog.showWaiting();
        TreeNode data = new TreeNode();
        data.set("uid", UtilsField.uid());
        data.set("tid", UtilsField.tid());
        _slot = CmdHelper.getSlot(hVer, true);
        Command.send(txncode, data, data, 0, _slot);
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode dev = UtilsField.curdev();
                if (dev == null)
                {
                    return;
                }
                ViewHelper.updateField(_vid, dev);
                if (_titleView != null)
                {
                    _titleView.refreshData(dev);
                }
            }
        });
    }
}

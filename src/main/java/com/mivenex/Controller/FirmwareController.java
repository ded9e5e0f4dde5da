package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

/**
 * Firmware page of the current device. When it appears it asks the device for its firmware
 * version with the page's txncode (for a BLE box the version query 303402); a reply carrying
 * body.firmware is kept on the device as "firmware" and shown with the rest of the device's
 * fields. The update itself is started by the page's configured actions (update steps report
 * their progress to the page's "process" widget).
 */
public class FirmwareController extends ReportController
{
    public FirmwareController(Context context)
    {
        super(context);
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();
        // The page registers at load and is not unregistered in this class, so update replies
        // reach it while hidden.
        ControllerHelper.regNotify(this);
    }

    /**
     * The last progress reply of an update carries the new body.firmware: it is kept as the
     * version query's is, so the device's later refreshes show it.
     */
    @Override
    public void onNotify(TreeNode req, TreeNode rsp)
    {
        // Only notifications carrying body.firmware are handled; all others are ignored.
        if (!rsp.get("body.firmware").isEmpty())
        {
            showReply(rsp);
        }
    }

    /**
     * Sends the version query for the current device; nothing is sent without a txncode or a
     * current device.
     */
    @Override
    public void queryReport()
    {
        String txncode = _vcfg.get("txncode");
        // The waiting dialog is shown only after both checks, so an early return leaves no dialog
        // open.
        if (txncode.isEmpty() || UtilsField.curdev() == null)
        {
            return;
        }
        UtilsDialog.showWaiting();
        // The query carries only the uid and tid that sendQuery adds, not the page's transaction
        // fields.
        TreeNode data = new TreeNode();
        sendQuery(txncode, data);
    }

    /**
     * Keeps a reported body.firmware on the current device, then shows the device's fields; a
     * refusal is shown as the report page shows it.
     */
    @Override
    protected void showReply(TreeNode data)
    {
        // On a refusal the tip is shown and the stored version is left unchanged.
        if (!data.get("sys_head.ret_code").equals("000000"))
        {
            super.showReply(data);
            return;
        }
        String firmware = data.get("body.firmware");
        TreeNode dev = UtilsField.curdev();
        if (!firmware.isEmpty() && dev != null)
        {
            dev.set("firmware", firmware);
            UtilsField.saveDevs();
        }
        refreshData(0, null);
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        // This shows the current device rather than the reply body, so the kept firmware appears
        // with the device's other fields.
        TabItemRefreshController.showDev(this);
    }
}

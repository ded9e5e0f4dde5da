package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;

/**
 * Form page for the Bluetooth link of the current device. When it appears it asks for the
 * Bluetooth permission where the app uses BLE and fills its fields from the current device
 * together with the link state "btconn" ("1" connected, "0" not); the device list's reply fills
 * them again, a status update only the link state, so what the user types stays.
 */
public class FormBtController extends FormController
{
    public FormBtController(Context context)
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
        BluetoothControl.checkBlePermission();
        show(null);
    }

    @Override
    public void viewDidDisappear()
    {
        ControllerHelper.unregNotify(this);
        super.viewDidDisappear();
    }

    @Override
    public void onNotify(TreeNode req, TreeNode rsp)
    {
        // 20101010 is the device list's reply, and it refills every field.
        if (req.get("code").equals("20101010"))
        {
            show(null);
        }
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        // A status update refills only btconn, so values typed in the other fields stay.
        show(ViewHelper.getCreator(_vid, "btconn"));
    }

    /**
     * Fills the item, or every field when item is null, and the title from the current device
     * and the link state, on the UI thread.
     */
    void show(final IViewCreator item)
    {
        // Views are touched only on the UI thread, whichever thread calls show.
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode bt = new TreeNode();
                bt.copy(UtilsField.curdev());
                // btconn is set on a new node, never on the device node. The link state is read
                // when the runnable runs.
                bt.set("btconn", BluetoothControl.isConnected() ? "1" : "0");
                if (item != null)
                    item.updateField(bt);
                else
                    ViewHelper.updateField(_vid, bt);
                if (_titleView != null)
                {
                    _titleView.refreshData(bt);
                }
            }
        });
    }
}

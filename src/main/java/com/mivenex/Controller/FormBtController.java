package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;

/**
 * Form page for the Bluetooth link of the current device. When it appears it asks for the
 * Bluetooth permission where the app uses BLE, and every update refills its fields from the
 * current device together with the link state "btconn" ("1" connected, "0" not).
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
        super.viewDidAppear();
        BluetoothControl.checkBlePermission();
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                TreeNode bt = new TreeNode();
                bt.copy(UtilsField.curdev());
                bt.set("btconn", BluetoothControl.isConnected() ? "1" : "0");
                ViewHelper.updateField(_vid, bt);
                if (_titleView != null)
                {
                    _titleView.refreshData(bt);
                }
            }
        });
    }
}

/*
 * Shows a list of Bluetooth devices reported through the MyApplication.BleCallback interface and
 * lets the user pick one for the current device. The controller registers itself as the callback
 * while visible. Each addBle call hops to the UI thread and adds a row to LeDeviceListAdapter,
 * which drops duplicate MAC addresses and tags the current device with its link state. On load,
 * when a link is already connected or valid, the current device is listed first under its best
 * available name. Tapping a row binds, stores a password or connects, depending on the application
 * config, and the last two leave the screen.
 */
package com.mivenex.Controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;

public class BleScanController extends ConfigController implements MyApplication.BleCallback {
    protected boolean _setbg = false;

    protected View _baseView;
    protected RelativeLayout _root;
    protected ListView mListView;

    /**
     * Text color for list rows; empty means the row layout's own colors are kept.
     */
    protected String _tcolor = "";
    protected TreeNode _tnode;

    public BleScanController(Context context) {
        super(context);
        _context = context;

        Utils.canBle(false);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void findView() {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
    }

    private void initView() {
        // loadView(0) must return 0 for the list to be set up; otherwise mListView and _adapter
        // stay null.
        if (loadView(0) != 0)
            return;

        IViewCreator vc = ViewHelper.getCreator(_vid, "listview");
        if (vc != null) {
            mListView = (ListView) vc.getView();
            if (mListView != null) {
                _tnode = vc._node;

                // The app-wide table cell label color takes precedence over the list view's own
                // style.label.color.
                if (!UtilsApp.gsAppCfg().get("widget.root.style.tablecell_label.style.label.color").isEmpty()) {
                    _tcolor = UtilsApp.gsAppCfg().get("widget.root.style.tablecell_label.style.label.color");
                } else if (_tnode != null && !_tnode.get("style.label.color").isEmpty()) {
                    _tcolor = _tnode.get("style.label.color");
                }

                _adapter = new LeDeviceListAdapter();
                mListView.setAdapter(_adapter);
                mListView.setOnItemClickListener(new OnItemClickListenerImpl());
            }
        }
    }

    protected void release() {
        // Frees the form only once; _vid -1 marks it as never built or already released.
        if (_vid == -1)
            return;

        ViewHelper.release(_vid);
        _vid = -1;
    }

    /* common event */

    @Override
    public void viewDidLoad() {
        findView();
        initView();

        initTitleView();
        setBackground("form");
        setTouchBack(mListView, false);

        Utils.canBle(true);
        // When a link to the current device already exists, it is listed first under the first
        // non-empty of ble_name, dev_name, name or tid, with its tid passed in the address slot.
        if (BLESend.isConnected() || BLESend.isValid()) {
            TreeNode node = UtilsField.curdev();
            if (node != null) {
                String s = node.get("ble_name");
                if (s.isEmpty()) {
                    s = node.get("dev_name");
                }
                if (s.isEmpty()) {
                    s = node.get("name");
                }
                if (s.isEmpty()) {
                    s = node.get("tid");
                }
                addBle(s, node.get("tid"));
            }
        }
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        // Registering here and clearing in viewDidDisappear means scan results reach this adapter
        // only while the screen is visible.
        MyApplication.getInstance().setBleCallback(this);
        ViewHelper.updateField(_vid, UtilsApp.gsSwap().node("nil"));
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        MyApplication.getInstance().setBleCallback(null);
    }

    /// BLE call back
    @Override
    public void addBle(String ble, String mac) {
        final String name = ble;
        // The adapter is changed only on the UI thread, as ListView adapters require; an exception
        // from addDevice is swallowed and the list is refreshed anyway.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _adapter.addDevice(name, mac);
                } catch (Exception e) {
                }
                _adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void refreshData(int tid, TreeNode node) {

    }

    private LeDeviceListAdapter _adapter;
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Rows in arrival order; a row's position in this list is also its item id.
         */
        private ArrayList<Item> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();

            mLeDevices = new ArrayList<Item>();
            mInflator = ConfigActivity.topActivity().getLayoutInflater();
        }

        /**
         * Ignores a null name and any MAC already listed, skipping rows whose mac is null in that
         * comparison. When the name equals the current tid or the mac equals the current MAC, the
         * label gets the valid text if the link is valid, else the connected text if connected,
         * else nothing.
         */
        public void addDevice(String name, String mac) {
            if (name==null)
                return;
            for (Item item: mLeDevices) {
                if (item.mac != null)
                {
                    if (item.mac.equals(mac))
                        return;
                }
            }

            String s = name;
            if (name.equals(UtilsField.tid()) || mac.equals(UtilsField.mac())) {
                if (BLESend.isValid()) {
                    s += "(" + Lang.get("lang.device.dict.bt.1") + ")";
                }
                else if (BLESend.isConnected())
                {
                    s += "(" + Lang.get("lang.device.dict.bt.2") + ")";
                }
            }
            // Constructor order is (name, mac, display): name receives the decorated label shown
            // in the row, and display the raw name used for binding.
            Item it = new Item(s, mac, name);
            mLeDevices.add(it);
        }

        public Item getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class Item {
            String name = "";
            String display = "";
            String mac = "";
            public Item(String _name, String _mac, String _dis) {
                name = _name;
                display = _dis;
                mac = _mac;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // General ListView optimization code.
            if (view == null) {
                // Colors are set only when a row is inflated; recycled rows keep them, which holds
                // up because every row uses the same _tcolor.
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);

                // init
                if (_tcolor != null && !_tcolor.isEmpty()) {
                    viewHolder.deviceAddress.setTextColor(DensityUtil.getArgb(_tcolor));
                    viewHolder.deviceName.setTextColor(DensityUtil.getArgb(_tcolor));
                    viewHolder.deviceName.setText("");
                    viewHolder.deviceAddress.setText("");

                    TextView title = (TextView) view.findViewById(R.id.textView1);
                    title.setTextColor(DensityUtil.getArgb(_tcolor));
                    title = (TextView) view.findViewById(R.id.textView2);
                    title.setTextColor(DensityUtil.getArgb(_tcolor));
                }
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            Item device = mLeDevices.get(i);
            final String deviceName = device.name;
            // A null or empty label falls back to the unknown_device string.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(device.mac);

            return view;
        }
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            final LeDeviceListAdapter.Item device = _adapter.getDevice(position);
            // Taps do nothing without a current device. The ble_bind setting is checked before
            // ble_manual, and when neither is "1" a confirm dialog offers a direct connection.
            TreeNode node = UtilsField.curdev();
            if (node == null) return;
            if (device == null) return;

            if (UtilsApp.gsAppCfg().get("application.sys.ble_bind").equals("1")) {
                String name = device.display;
                String mac = device.mac;

                // Binding passes the raw name and MAC through the swap tree to the bind_ble action
                // and stays on this screen.
                UtilsApp.gsSwap().set("ble.bt_name", name);
                UtilsApp.gsSwap().set("ble.bt_mac", mac);
                CmdHelper.callAction("actions.ble.bind_ble", -1, "");
            } else if (UtilsApp.gsAppCfg().get("application.sys.ble_manual").equals("1")) {
                final EditText inputServer = new EditText(getContext());
                // The password input type hides the typed characters.
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                        .setNegativeButton(Lang.get("lang.common.keys.cancel"), null);
                builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pwd = inputServer.getText().toString();

                        String name = device.display;
                        String mac = device.mac;
                        // A password shorter than six characters only shows an alert; the dialog
                        // still closes and nothing is stored.
                        if (pwd.length() < 6) {
                            UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
                        }
                        else {
                            long serial_number = (System.currentTimeMillis()/1000);

                            TreeNode dev = UtilsField.curdev();
                            dev.set("ble_mac", mac);

                            // The password is stored as typed when ble_output is "none", otherwise
                            // in the form returned by UtilsBt.getPaswd.
                            if (UtilsApp.gsAppCfg().get("application.sys.ble_output").equals("none")) {
                                dev.set("bld_paswd", pwd);
                            } else {
                                String tmp = UtilsBt.getPaswd(pwd);
                                dev.set("bld_paswd", tmp);
                            }
                            UtilsField.saveDevs();

                            // After saving, the current link is dropped and marked not connected,
                            // and the callback is cleared before the screen is popped.
                            BluetoothControl.disconnect();
                            BLESend.setConnect(false);

                            MyApplication.getInstance().setBleCallback(null);
                            ConfigActivity.topActivity().popController(true);
                        }
                    }
                });

                builder.show();
            }
            else {
                androidx.appcompat.app.AlertDialog.Builder msg = new androidx.appcompat.app.AlertDialog.Builder(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
                msg.setIcon(android.R.drawable.ic_dialog_info).setTitle(Lang.get("lang.sys.code.EC0182"))
                        .setNegativeButton(Lang.get("lang.common.keys.cancel"), null);
                msg.setPositiveButton(Lang.get("lang.common.keys.connect"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Drops any existing link first, records the chosen MAC under the current
                        // tid, then connects to it and leaves the screen.
                        BluetoothControl.disconnect();
                        BLESend.setConnect(false);

                        UtilsVar.setBTMac(UtilsField.tid(), device.mac);
                        BluetoothControl.connect(device.mac);

                        MyApplication.getInstance().setBleCallback(null);
                        ControllerHelper.popControler(true);
                    }
                });
                msg.show();
            }
        }
    }
}

/*
 * Shows a list of Bluetooth devices and saves the one the user taps as the current device. The
 * list is filled from the BLE device already known to be connected or valid, from callbacks into
 * addBle while the screen is visible, and from bonded classic devices that report a live
 * connection. Tapping a row stores its undecorated name and address in _btname and _btmac. If the
 * app config turns the BLE password off, the device is saved at once; otherwise a password dialog
 * decides between checking an encrypted token and saving the device record. viewDidLoad must build
 * the adapter before addBle or checkClassic run, since both use _adapter.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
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
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

/**
 * Registers itself as the application's BLE callback in viewDidAppear and clears it in
 * viewDidDisappear or after a device is chosen, so device reports reach addBle only while this
 * screen is active.
 */
public class BleConnController extends ConfigController implements MyApplication.BleCallback {

    /**
     * Created only in initView, and only when a "listview" creator exists; addBle, checkClassic
     * and the click listener all dereference it.
     */
    private LeDeviceListAdapter _adapter;
    /**
     * Label colour for list rows; an empty value leaves the layout's own colours in place.
     */
    protected String _tcolor = "";
    protected ListView mListView;
    /**
     * Filled on row tap and read later by the password dialog, so they carry the chosen device
     * from the click to the OK handler.
     */
    protected String _btmac;
    protected String _btname;
    protected RelativeLayout _root;
    protected boolean _setbg = false;
    protected MyApplication _app;
    protected View _baseView;
    protected Context _context;
    protected TreeNode _tnode;

    public BleConnController(Context context) {
        super(context);
        _context = context;
        // On API 23 and above, coarse location is requested through the top activity with request
        // code 705; the constructor goes on without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ConfigActivity.topActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 705);
            }
        }
        // Bluetooth is enabled each time this controller is constructed.
        BluetoothControl.enableBLE(context);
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
            public void onClick(View view) {
                ControllerHelper.popControler(true);
            }
        });
    }

    private void initView() {
        // A nonzero result from loadView stops setup early, leaving mListView and _adapter null.
        if (loadView(0) != 0) {
            return;
        }
        IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
        if (creator != null) {
            mListView = (ListView) creator.getView();
            if (mListView == null)
                return;
            _tnode = creator._node;
            // The app-wide table-cell colour wins over the list node's own style, e.g. if both are
            // set, the app-wide value is used and the node's value is ignored.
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

    /**
     * _vid of -1 marks an already released view, so repeated calls do nothing.
     */
    protected void release() {
        if (_vid == -1) return;
        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void viewDidLoad() {
        // initView must come before the addBle call below, because addBle posts work that uses
        // _adapter.
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(mListView, false);
        Utils.canBle(true);
        // The current device is listed by its "tname", falling back to "tid" when the name is
        // empty; "tid" is also passed as the address.
        if (BLESend.isConnected() || BLESend.isValid()) {
            TreeNode info = UtilsField.curdev();
            if (info != null) {
                String name = info.get("tname");
                addBle(name.isEmpty() ? info.get("tid") : name, info.get("tid"));
            }
        }
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        MyApplication.getInstance().setBleCallback(this);
        // Each appearance clears the field view, marks the device offline and drops any BLE
        // connection before the list is rebuilt.
        ViewHelper.updateField(_vid, UtilsApp.gsSwap().node("nil"));
        UtilsField.setBtOffline(1);
        BluetoothControl.disconnect();
        BLESend.setConnect(false);
        if (BLESend.isConnected() || BLESend.isValid())
            addBle(UtilsApp.gsBtCtrl().mBluetoothLeService.mTid, UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr);
        // Adds classic devices that are connected right now to the existing list.
        checkClassic();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        MyApplication.getInstance().setBleCallback(null);
        UtilsField.setBtOffline(1);
    }

    public void checkClassic() {
        // Calls the device store's enumerator with -1 before the classic-device scan.
        UtilsField.devices().enumerator(-1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Uses reflection to call the adapter's hidden connection-state method; any failure,
            // such as a missing method or a null adapter, is caught and printed, and the list
            // stays unchanged.
            Method connentionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            connentionState.setAccessible(true);
            int state = (Integer) connentionState.invoke(adapter, (Object[]) null);
            // Bonded devices are checked only when the adapter as a whole reports STATE_CONNECTED;
            // each named device is kept only if its own isConnected call returns true.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    if (device.getName() != null) {
                        boolean con = false;
                        Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                        connentionState.setAccessible(true);
                        con = (Boolean) isConnected.invoke(device, (Object[]) null);
                        if (con)
                            _adapter.addDevice(device.getName(), device.getAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addBle(final String name, final String mac) {
        // Null or empty names are dropped before any UI work is posted.
        if (name == null || name.isEmpty()) return;
        // The list is changed and refreshed on the UI thread, because the ListView reads the
        // adapter there.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from adding is swallowed so that the classic scan and the
                    // refresh below still run.
                    _adapter.addDevice(name, mac);
                } catch (Exception e) {
                }
                checkClassic();
                _adapter.notifyDataSetChanged();
            }
        });
    }

    //適配器
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Rows in insertion order; getItemId returns the position, so ids shift if rows are
         * cleared.
         */
        private ArrayList<Item> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<Item>();
            mInflator = ConfigActivity.topActivity().getLayoutInflater();
        }

        /**
         * Skips a null name and any address already listed, so repeated reports of one device add
         * a single row.
         */
        public void addDevice(String uname, String device) {
            if (uname == null)
                return;
            for (Item item : mLeDevices) {
                if (item.mac != null && item.mac.equals(device))
                    return;
            }
            String dname = uname;
            // When the name matches the saved tid or the address matches the saved mac, a status
            // text is appended, e.g. "Dev1" with BLESend.isValid() true becomes "Dev1(" plus the
            // first localized status plus ")"; validity is checked before connection.
            if (uname.equals(UtilsField.tid()) || device.equals(UtilsField.mac())) {
                if (BLESend.isValid())
                    dname = dname + "(" + Lang.get("lang.device.dict.bt.1") + ")";
                else if (BLESend.isConnected())
                    dname = dname + "(" + Lang.get("lang.device.dict.bt.2") + ")";
            }
            // The constructor takes (name, mac, display), so the decorated label goes into name
            // and the raw name into display.
            mLeDevices.add(new Item(dname, device, uname));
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

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Captions, holder and colours are set only when a row is first inflated; recycled
            // rows reuse the holder stored in the tag.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                TextView textView1 = (TextView) view.findViewById(R.id.textView1);
                TextView textView2 = (TextView) view.findViewById(R.id.textView2);
                textView1.setText(Lang.get("lang.ble.info.name"));
                textView2.setText(Lang.get("lang.ble.info.addr"));

                view.setTag(viewHolder);
                // All four text views get the same colour, parsed by DensityUtil.getArgb.
                if (_tcolor != null && !_tcolor.isEmpty()) {
                    viewHolder.deviceAddress.setTextColor(DensityUtil.getArgb(_tcolor));
                    viewHolder.deviceName.setTextColor(DensityUtil.getArgb(_tcolor));

                    TextView tv1 = (TextView) view.findViewById(R.id.textView1);
                    tv1.setTextColor(DensityUtil.getArgb(_tcolor));

                    TextView tv2 = (TextView) view.findViewById(R.id.textView2);
                    tv2.setTextColor(DensityUtil.getArgb(_tcolor));
                }
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Item device = mLeDevices.get(i);
            final String deviceName = device.name;
            // A null or empty label shows the unknown-device string resource instead.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }

            viewHolder.deviceAddress.setText(device.mac);
            return view;
        }

        class Item {
            /**
             * name is the shown label, which may carry a status suffix; display keeps the name as
             * passed in; mac is the address used for matching.
             */
            String name = "", display = "", mac = "";

            public Item(String nn, String mm, String dd) {
                name = nn;
                display = dd;
                mac = mm;
            }
        }
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The undecorated display value is used, so the status suffix never reaches the saved
            // device name.
            LeDeviceListAdapter.Item device = _adapter.getDevice(position);
            if (device == null)
                return;
            _btname = device.display;
            _btmac = device.mac;
            final EditText inputServer = new EditText(getContext());
            inputServer.setInputType(129);
            // When the config value is "0", no password is asked: the device node, selected mac
            // and app config are saved at once and the screen closes.
            if (UtilsApp.gsAppCfg().get("application.sys.ble_paswd").equals("0")) {
                TreeNode node = UtilsField.devices().node(_btmac);
                // An empty name falls back to the address, so "tname" and "dev_name" are never
                // saved empty here.
                if (_btname.isEmpty()) {
                    _btname = _btmac;
                }
                node.set("tname", _btname);
                node.set("dev_name", _btname);
                node.set("tid", _btmac);
                node.set("mac", _btmac);
                node.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
                UtilsField.updateSelMac(_btmac);
                UtilsField.saveDevs();
                UtilsApp.getCfg().set("tid", _btmac);
                UtilsApp.getCfg().set("tname", _btname);
                BluetoothControl.disconnect();
                BLESend.setConnect(false);
                MyApplication.getInstance().setBleCallback(null);
                ConfigActivity.topActivity().popController(true);

                return;
            }
            // Cancel only closes the dialog; all other work happens in the OK handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                    .setNegativeButton(Lang.get("lang.common.keys.cancel"), null);
            builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String paswd = inputServer.getText().toString();
                    // A password under six characters shows an alert and leaves this screen open
                    // for another try.
                    if (paswd.length() < 6) {
                        UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
                    } else {
                        long now = (long) System.currentTimeMillis() / 1000;
                        // A 64-character entry is treated as an encrypted token rather than a
                        // password, and no device record is written for it.
                        if (paswd.length() == 64) {
                            // The key is the first 32 hex digits of the name padded with sixteen
                            // characters, so even a one-character name yields 16 bytes: "A"
                            // becomes 17 bytes, 34 hex digits, cut to 32.
                            SpUtil.getInstance().setBtKey(Hex.bytesToHexString((_btname + "0000000000000000").getBytes()).substring(0, 32));
                            String re = AESEbcHelper.decrypt(paswd);
                            // Only a decrypted text starting with this fixed 8-character prefix
                            // gets the expiry check; any other text falls through to closing the
                            // screen.
                            if (re.substring(0, 8).equals("61757468")) {
                                re.substring(8, 8 + 28);
                                Long.parseLong(re.substring(8 + 28, 8 + 28 + 14), 16);
                                // Characters 50 to 63 are read as a hex count of seconds; if now
                                // is later, e.g. 200 against 100, the alert shows and the return
                                // keeps the screen open.
                                if (now - Long.parseLong(re.substring(50, 50 + 14), 16) > 0) {
                                    UtilsDialog.showAlert("lang.ble.alert.auth_exp", null);
                                    return;
                                }
                            }
                        } else {
                            // Every other length clears the stored device list, so only the chosen
                            // device remains.
                            TreeNode tinfo = UtilsField.devices();
                            tinfo.clear();
                            TreeNode node = tinfo.node(_btmac);
                            if (_btname.isEmpty()) {
                                _btname = _btmac;
                            }
                            node.set("ble_name", _btname);
                            node.set("dev_name", _btname);
                            node.set("tid", _btmac);
                            node.set("ble_mac", _btmac);
                            // Fixed encoded role values are written for each device saved through
                            // this path.
                            node.set("mrole", "OgAPAD4A/wH+AP8HDgD/A/8BBwA/5AAAPwC9AgcADwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
                            node.set("drole", "fqDAEADAChXSDAwAAAAAAAAAAABMABEoAAAFABAAmQMAAAAAPwAyAAwAMgAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
                            node.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
                            UtilsField.updateSelMac(_btmac);
                            // With output set to "none" the password is stored as typed; otherwise
                            // it is passed to UtilsBt and the value returned by getPaswd is
                            // stored.
                            if (UtilsApp.gsAppCfg().get("application.sys.ble_output").equals("none")) {
                                node.set("bld_paswd", paswd);
                            } else {
                                UtilsBt.setPaswd(paswd);
                                node.set("bld_paswd", UtilsBt.getPaswd(paswd));
                            }
                            UtilsField.saveDevs();
                            UtilsApp.getCfg().set("tid", _btmac);
                            UtilsApp.getCfg().set("tname", _btname);
                            BluetoothControl.disconnect();
                            BLESend.setConnect(false);
                            MyApplication.getInstance().setBleCallback(null);
                        }
                        // Reached after a saved device or a token that passed the expiry check or
                        // lacked the prefix.
                        ConfigActivity.topActivity().popController(true);
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Does nothing; this screen's rows come from addBle and checkClassic instead.
     */
    @Override
    public void refreshData(int mid, TreeNode node) {

    }
}

/*
 * Shows a list of Bluetooth devices the user can pick as the current device, and saves the choice
 * into the device store and the app config. Rows come from two sources: addBle, which receives BLE
 * results while this view is registered with MyApplication, and checkClassic, which lists bonded
 * classic devices through reflection. Registration happens on create and on each appearance and is
 * cleared on disappearance. LeDeviceListAdapter removes duplicates by MAC and draws each row from
 * a configured cell widget. A tap either saves the device at once or first asks for a password,
 * then drops the current link and closes the window.
 */
package com.mivenex.ViewCreator;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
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

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BleHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class CreatorAbsBleConn extends IViewCreator implements MyApplication.BleCallback {
    ListView _view;
    int _idx;
    private LeDeviceListAdapter _adapter;
    /**
     * Raw name (without any status suffix) and MAC of the row last tapped; the dialog's OK handler
     * reads them after the tap returns.
     */
    protected String _btname;
    protected String _btmac;
    protected boolean _setbg = false;
    protected String _tcolor = "";
    /**
     * When non-empty, addBle drops devices whose name does not start with it; the initial empty
     * value accepts every name.
     */
    protected String _prefix = "";

    /**
     * Holds the row position it was created for; getView attaches one of these to each row's conn
     * view.
     */
    class MyOnClickListener implements View.OnClickListener {
        public int sidx;

        MyOnClickListener(int i) {
            sidx = i;
        }

        public void onClick(View v) {
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onResize() {
        // Recomputes il/it/iw/ih and reapplies them as margins and size, matching the layout set
        // up in create.
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _view.setLayoutParams(params);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        super.create(idx, parent, node, rect, scale);
        _idx = idx;
        _view = new ListView(parent.getContext());
        _gv = _view;
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        // Any value other than 1, including an empty one, hides the list.
        if (!node.get("visibile.default").equals("1")) {
            _view.setVisibility(View.GONE);
        }
        super.styleListBackground(_view, null);
        _view.setPadding(5, 5, 5, 5);
        _view.setDivider(new ColorDrawable(Color.TRANSPARENT));
        _adapter = new LeDeviceListAdapter();
        _view.setAdapter(_adapter);
        _view.setOnItemClickListener(new OnItemClickListenerImpl());
        parent.addView(_view, params);
        MyApplication.getInstance().setBleCallback(this);
        return 0;
    }


    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        MyApplication.getInstance().setBleCallback(this);
        if (BLESend.isConnected() || BLESend.isValid()) {
            addBle(UtilsApp.gsBtCtrl().mBluetoothLeService.mTid, UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr);
        }
        checkClassic();
    }


    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        // Unregisters so scan results stop reaching this view while it is hidden.
        MyApplication.getInstance().setBleCallback(null);
        UtilsField.setBtOffline(1);
    }


    /**
     * Lists bonded classic devices that report themselves connected, using two non-public methods
     * reached by reflection. Any failure, including a null default adapter, is caught and printed,
     * and the list keeps its current rows.
     */
    public void checkClassic() {
        UtilsField.devices().enumerator(-1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // hidden APIs, reached through reflection
            Method methodGetConnecState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            methodGetConnecState.setAccessible(true);
            int state = (int) methodGetConnecState.invoke(adapter);
            // Bonded devices are walked only when the adapter reports a connected state.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();

                for (BluetoothDevice device : devices) {
                    // Bonded devices without a name are skipped.
                    if (device.getName() == null) continue;
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    methodGetConnecState.setAccessible(true);
                    if ((boolean) isConnected.invoke(device)) {
                        String btname = device.getName();
                        String btmac = device.getAddress();
                        // addDevice ignores MACs already listed, so running checkClassic
                        // repeatedly does not create duplicate rows.
                        _adapter.addDevice(btname, btmac);
                        _adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void addBle(String btname, String btmac) {
        if (btname != null && !btname.isEmpty()) {
            if (!_prefix.isEmpty() && !btname.startsWith(_prefix)) return;
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from addDevice is swallowed so that the classic check and
                        // the refresh still run.
                        _adapter.addDevice(btname, btmac);
                    } catch (Exception e) {

                    }
                    // Each BLE result also reruns the classic check.
                    checkClassic();
                    _adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Cached on each row view: vid is the id ViewHelper returned for the cell widget, and the two
     * TextViews are that widget's name and addr children, either of which may be null.
     */
    static class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
        TextView deviceName;
        TextView deviceAddress;
    }

    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Rows in insertion order; they are only removed through clear().
         */
        private ArrayList<Item> mLeDevices;
        private LayoutInflater mInflator;


        class Item {
            public Item(String btname, String btmac, String btdisplay) {
                name = btname;
                display = btdisplay;
                mac = btmac;
            }

            String name = "";
            String display = "";
            String mac = "";
        }


        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<LeDeviceListAdapter.Item>();
            mInflator = ConfigActivity.topActivity().getLayoutInflater();
        }

        /**
         * Ignores null names and any MAC already present. A device matching the selected tid or
         * mac gets a localized status suffix, with valid taking precedence over connected. The
         * suffix is fixed when the row is added, because a later call returns at the MAC check
         * first.
         */
        public void addDevice(String btnme, String btmac) {
            if (btnme == null) return;
            for (Item item : mLeDevices) {
                if (item.mac != null) {
                    if (item.mac.equals(btmac)) {
                        return;
                    }
                }
            }
            String btname = btnme;
            if (btnme.equals(UtilsField.tid()) || btmac.equals(UtilsField.mac())) {
                if (BLESend.isValid()) {
                    btname += "(" + Lang.get("lang.device.dict.bt.1") + ")";
                } else if (BLESend.isConnected()) {
                    btname += "(" + Lang.get("lang.device.dict.bt.2") + ")";
                }
            }
            // name keeps the suffixed text for display, while display keeps the raw name, so a tap
            // saves the name without the suffix.
            mLeDevices.add(new Item(btname, btmac, btnme));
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
            Rect rect = new Rect();
            ViewHolder holder;
            if (null == view) {
                String cw = _node.get("cell_widget");
                if (cw.isEmpty()) {
                    view = mInflator.inflate(R.layout.fragment_table_panel, null);
                    return view;
                }
                TreeNode cwn = _widget.node(cw);
                holder = new ViewHolder();
                view = mInflator.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout) view.findViewById(R.id.layout);
                holder.layout._iw = ConfigActivity._width;
                Rect prect = MainActivity._mainAct.pushRect();
                // The width taken from ConfigActivity._width is overwritten here by the pushRect
                // width.
                holder.layout._iw = prect.width();
                // Row height keeps the widget's aspect ratio. With no size configured, 750x300 is
                // assumed, so a row 1080 px wide gets _ih = 300*1080/750 = 432.
                if (cwn.getInt("width") == 0 || cwn.getInt("height") == 0) {
                    holder.layout._vw = 750;
                    holder.layout._vh = 300;
                    holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                } else {
                    holder.layout._vw = cwn.getInt("width");
                    holder.layout._vh = cwn.getInt("height");
                    holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                }
                holder.vid = ViewHelper.create(_widget, cwn, holder.layout, rect);
                view.setTag(holder);
                IViewCreator creator = ViewHelper.getCreator(holder.vid, "conn");
                if (creator != null) {
                    View gv = creator.getView();
                    gv.setClickable(true);
                    gv.setOnClickListener(new MyOnClickListener(i));
                }
                creator = ViewHelper.getCreator(holder.vid, "name");
                if (creator != null) holder.deviceName = (TextView) creator.getView();
                creator = ViewHelper.getCreator(holder.vid, "addr");
                if (creator != null) holder.deviceAddress = (TextView) creator.getView();
            } else {
                holder = (ViewHolder) view.getTag();
                if (holder == null) return view;
            }
            // Set again on every bind, because a recycled view still holds a listener with its old
            // position.
            IViewCreator creator = ViewHelper.getCreator(holder.vid, "conn");
            if (creator != null) {
                View gv = creator.getView();
                gv.setClickable(true);
                gv.setOnClickListener(new MyOnClickListener(i));
            }
            Item device = mLeDevices.get(i);
            final String deviceName = device.name;
            if (holder.deviceName != null) {
                // A null or empty name falls back to the unknown_device string.
                if (null != deviceName && deviceName.length() > 0) {
                    holder.deviceName.setText(deviceName);
                } else {
                    holder.deviceName.setText(R.string.unknown_device);
                }
            }
            if (holder.deviceAddress != null) holder.deviceAddress.setText(device.mac);
            return view;
        }
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LeDeviceListAdapter.Item device = (LeDeviceListAdapter.Item) _adapter.getDevice(position);
            if (device == null) return;
            _btname = device.display;
            _btmac = device.mac;
            final EditText inputServer = new EditText(_parent.getContext());
            inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // When ble_paswd is 0 no password is asked. The device node is written and saved, made
            // the selected tid and tname, the current link is dropped, the callback is cleared,
            // and the window closes immediately.
            if (UtilsApp.gsAppCfg().get("application.sys.ble_paswd").equals("0")) {
                TreeNode btif = UtilsField.devices().node(_btmac);
                if (_btname.isEmpty()) _btname = _btmac;
                btif.set("tname", _btname);
                btif.set("dev_name", _btname);
                btif.set("tid", _btmac);
                btif.set("mac", _btmac);
                btif.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
                UtilsField.updateSelMac(_btmac);
                UtilsField.saveDevs();
                UtilsApp.getCfg().set("tid", _btmac);
                UtilsApp.getCfg().set("tname", _btname);
                BluetoothControl.disconnect();
                BLESend.setConnect(false);
                MyApplication.getInstance().setBleCallback(null);
                ActionMngInput.closeWnd();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(_parent.getContext());
                builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(
                        android.R.drawable.ic_dialog_info).setView(inputServer)
                        .setNegativeButton(Lang.get("lang.common.keys.cancel"), null);

                builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String paswd = inputServer.getText().toString();
                        // Fewer than six characters only shows an alert; closeWnd is not reached
                        // and nothing is saved.
                        if (paswd.length() < 6) {
                            UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
                        } else {
                            long gt = System.currentTimeMillis() / 1000L;
                            if (paswd.length() == 64) {
                                // 64 chars: encrypted authorization code, keyed by the device name
                                SpUtil.getInstance().
                                        setBtKey(Hex.bytesToHexString((_btname + "0000000000000000").getBytes()).substring(0, 32));
                                // The key set just before is the hex of the name's bytes padded
                                // with sixteen '0' characters and cut to 32 hex digits, which
                                // covers the first 16 bytes. For example, name AB gives 4142
                                // followed by fourteen 30 pairs.
                                String more = BleHelper.decrypt(paswd);
                                // The decrypted text is read as fixed hex slices: chars 0-8 are
                                // compared with a marker, 8-36 are the tid, 36-50 a uid and 50-64
                                // an expiry in epoch seconds, parsed base 16.
                                if (more.substring(0, 8).equals("61757468")) {
                                    String tid = more.substring(8, 36);
                                    long uid = Long.parseLong(more.substring(36, 50), 16);
                                    long le = Long.parseLong(more.substring(50, 64), 16);
                                    // A positive difference means the current second is past the
                                    // expiry; the alert shows and the early return skips closeWnd.
                                    if (gt - le > 0) {
                                        UtilsDialog.showAlert("lang.ble.alert.auth_exp", null);
                                        return;
                                    }
                                }
                            } else {
                                // Any other length of six or more takes the plain-password path.
                                // The whole device store is cleared first, so after saving it
                                // holds only this device.
                                TreeNode btif = UtilsField.devices();
                                btif.clear();
                                btif = btif.node(_btmac);
                                if (_btname.isEmpty()) _btname = _btmac;
                                btif.set("ble_name", _btname);
                                btif.set("dev_name", _btname);
                                btif.set("tid", _btmac);
                                btif.set("ble_mac", _btmac);

                                // Fixed role values are stored with every device saved on this
                                // path.
                                btif.set("mrole", "OgAPAD4A/wH+AP8HDgD/A/8BBwA/5AAAPwC9AgcADwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
                                btif.set("drole", "fqDAEADAChXSDAwAAAAAAAAAAABMABEoAAAFABAAmQMAAAAAPwAyAAwAMgAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");

                                btif.set("dtype", UtilsApp.gsAppCfg().get("application.sys.ble_dtype"));
                                UtilsField.updateSelMac(_btmac);
                                // With ble_output set to none the password is stored as typed;
                                // otherwise it is passed to UtilsBt.setPaswd, and the stored value
                                // is what UtilsBt.getPaswd returns for it.
                                if (UtilsApp.gsAppCfg().get("application.sys.ble_output").equals("none")) {
                                    btif.set("bld_paswd", paswd);
                                } else {
                                    UtilsBt.setPaswd(paswd);
                                    btif.set("bld_paswd", UtilsBt.getPaswd(paswd));
                                }
                                UtilsField.saveDevs();
                                UtilsApp.getCfg().set("tid", _btmac);
                                UtilsApp.getCfg().set("tname", _btname);
                                BluetoothControl.disconnect();
                                BLESend.setConnect(false);
                                MyApplication.getInstance().setBleCallback(null);
                            }
                            // Runs for both password branches that do not return early.
                            ActionMngInput.closeWnd();
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Reports false from verify, and the field hooks below accept anything without changing the
     * view.
     */
    @Override
    public boolean verify() {
        return false;
    }

    public void refreshData(int vid, TreeNode data) {
    }

    @Override
    public boolean setField(TreeNode data) {

        return true;
    }

    @Override
    public boolean updateField(TreeNode action) {
        return true;
    }

}

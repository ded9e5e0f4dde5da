/*
 * Shows the device list as a ListView whose rows are built from a configured cell widget. The list
 * is filled from server replies or notifications through setData. setData copies the rows into the
 * shared device node _rows and keeps their ids, in order, in _list. Row positions map to devices
 * through _list, and rows are read from _rows. Tapping a row makes that device the tracked
 * selection and saves it. The controller registers for notifications while visible and unregisters
 * when hidden. On appear it runs the "didAppear" action at most once per second.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MaintainController  extends ConfigController {
    private MyListAdapter _adapter;
    private ListView mListView;
    private View mBaseView;
    private View mAdd;
    protected RelativeLayout _root;
    /**
     * Device ids in display order; list positions index into it.
     */
    private List<String> _list = new ArrayList<String>();
    /**
     * Holds the node returned by UtilsField.devices(), so clearing or filling it changes the
     * shared device set.
     */
    protected TreeNode _rows;

    public MaintainController(Context context) {
        super(context);
        this._context =context;
    }
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad() {
        // The device set is emptied on load and stays empty until setData fills it from a reply.
        _rows = UtilsField.devices();
        _rows.clear();
        findView();
        initView();
        initTitleView();
        setBackground("form");
        setTouchBack(mListView, false);
        // 0 marks that no query has finished yet; the query delegate sets it to 1.
        _loaded = 0;
    }

    protected void findView() {
        super.findView();
        // The controller itself is the root view.
        _root = this;
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(false);
            }
        });

        // viewDidLoad calls initView first, so mAdd already exists when this role check hides it.
        if (!ViewHelper.checkMenuRole("maintain_add")) {
            if (mAdd != null)
                mAdd.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // If loadView fails (no configuration), no list or add button is wired, and mListView and
        // mAdd stay null.
        if (loadView(0) != 0)
            return;

        // The list and the add button are looked up by their ids inside the loaded widget tree.
        IViewCreator cp = ViewHelper.getCreator(_vid, "listview");
        if (cp != null) {
            mListView = (ListView) cp.getView();
            if (mListView != null) {
                // 生成Adapter
                _adapter = new MyListAdapter(_context);
                mListView.setAdapter(_adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onItemClickHis(position);
                    }
                });
            }
        }

        cp = ViewHelper.getCreator(_vid, "add");
        if (cp != null) {
            mAdd = (View)cp.getView();
            mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CmdHelper.ctrlAction(_widget, "actions.device.module_add", _vid, _cfg.get("session_trans"));
                }
            });
        }
    }

    /**
     * Moves the tracked selection from the current device to the tapped one, saves the device
     * state and triggers a state update. The list is then redrawn so each row shows the new
     * selection.
     */
    protected void onItemClickHis(int pos) {
        //选中设备
        if (UtilsField.curdev() != null) {
            // The previous device loses its tracking flag before the bounds check, so a tap past
            // the end only clears the selection.
            UtilsField.curdev().set("track_info", "0");
        }
        if (pos >= _list.size())
            return;
        // Position is resolved to a device id through _list and then to the node in _rows.
        TreeNode node = _rows.node(_list.get(pos));
        if (node != null) {
            node.set("track_info", "1");
            node.set("ontrack", "1");
            UtilsField.updateSelDev(node);
            UtilsField.save();
            CmdHelper.runUpdateState();
        }
        // Redraws the list even when the id has no node in _rows.
        _adapter.notifyDataSetChanged();
    }

    /*
        适配器
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return _list == null? 0 : _list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mViewChild=null;
            ViewHolder holder=null;

            Rect lvrect = new Rect();

            // An empty "cell_widget" gives a plain panel with no holder tag; such a row is returned
            // as is when recycled.
            if (convertView == null) {
                // The cell layout is read from _vcfg on each inflate, while the row background
                // comes from _cfg.
                String w = _vcfg.get("cell_widget");

                MyRelativeLayout layout = null;
                if (w.isEmpty()) {
                    mViewChild = mInflater.inflate(R.layout.fragment_table_panel, null);
                    return mViewChild;
                }
                // The cell widget is looked up by name among the controller's widget definitions.
                TreeNode widget = _widget.node(w);
                holder = new ViewHolder();
                mViewChild = mInflater.inflate(R.layout.fragment_table_panel, null);
                layout = (MyRelativeLayout)mViewChild.findViewById(R.id.layout);
                holder.layout = layout;

                holder.layout._iw = ConfigActivity._width;
                // Row height keeps the widget's aspect ratio at full screen width: width 1080 with
                // a 750x300 widget gives 432. A widget width of 0 keeps the widget height.
                holder.layout._ih = widget.getInt("width") > 0 ? ConfigActivity._width * widget.getInt("height")/widget.getInt("width") : widget.getInt("height");
                holder.layout._vw = widget.getInt("width");
                holder.layout._vh = widget.getInt("height");
                // Each recycled row keeps the view id created here, so the widget tree is built
                // once per row view.
                holder.vid = ViewHelper.create(_widget, widget, layout, lvrect);
                mViewChild.setTag(holder);

                // "transparent" selects the transparent drawable, a value starting with '@'
                // selects a drawable resource, and any other non-empty value is loaded as an
                // image. Empty leaves the background as inflated.
                String bg = _cfg.get("background.image");
                if (bg.equalsIgnoreCase("transparent")) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                }
                else if (!bg.isEmpty()) {
                    holder.layout.setBackgroundResource(0);
                    // The resource background is applied only when the lookup returns a positive
                    // id, so an unknown name leaves no background.
                    if (bg.charAt(0) == '@') {
                        int ir = ResUtil.getDraw(bg);
                        if (ir > 0)
                            holder.layout.setBackgroundResource(ir);
                    }
                    else {
                        holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bg));
                    }
                }
            }
            else {
                mViewChild = convertView;
                holder = (ViewHolder) convertView.getTag();
                // Rows made for an empty cell_widget carry no holder and are returned unchanged.
                if (holder == null)
                    return mViewChild;
                //释放取消事件
                if (holder.vid == -1) {
                    ViewHelper.release(holder.vid);
                }
            }

            // Every row, new or recycled, is rebound here to the device at this position.
            TreeNode obj = _rows.node(_list.get(position));
            // The flag marks the row whose tid matches the current UtilsField.tid(), so the cell
            // can show it differently.
            if (obj.get("tid").equals(UtilsField.tid())) {
                obj.set("vecl_selflg", "1");
            }
            else
                obj.set("vecl_selflg", "0");

            // Field bindings are scoped to "device.<id>", so each row reads its own device's
            // entries.
            ViewHelper.setTrans(holder.vid, "device."+_list.get(position));
            ViewHelper.updateField(holder.vid, obj);
            return mViewChild;
        }
    }

    static class ViewHolder {
        /**
         * Stays -1 until ViewHelper.create assigns the row's view id.
         */
        public int vid = -1;
        public MyRelativeLayout layout;
    }


    /**
     * Replaces the list with the given rows and derives display fields on each copied device. A
     * device with an empty "auth_end" is shown as owned; otherwise it is shown as authorized. An
     * empty "expire_date" becomes "0", and "blesup" is "1" when a BLE configuration exists for it.
     */
    public void setData(TreeNode rows) {
        // _list and _rows are cleared together so positions and nodes stay in step.
        _list.clear();
        _rows.clear();
        UtilsField.copyDevs(_rows, rows);
        Iterator<String> iterator;
        // Ids are taken in the order _rows enumerates them after the copy, which sets the row
        // order.
        iterator = _rows.enumerator(-1).iterator();
        while (iterator != null && iterator.hasNext()) {
            String id = iterator.next();
            _list.add(id);
            TreeNode k = _rows.node(id);
            if (k.get("auth_end").isEmpty()) {
                k.set("vecl_own", Lang.get("lang.device.info.carOwner"));
                k.set("vecl_author", "0");
            }
            else {
                k.set("vecl_own", Lang.get("lang.device.info.carAuthor"));
                k.set("vecl_author", "1");
            }
            if (k.get("expire_date").isEmpty())
                k.set("expire_date", "0");

            if (BluetoothControl.bleCfg(k) != null)
                k.set("blesup", "1");
            else
                k.set("blesup", "0");
        }
        // The shared device store is updated from the incoming rows, not from the copies with the
        // derived fields.
        UtilsField.updateDevs(rows);
        _adapter.notifyDataSetChanged();
    }

    private Handler handler = new Handler();
    /**
     * Handles the result of the list query: it hides the waiting dialog, frees the command slot
     * and marks the list as loaded. Id 0 loads "body.rows". Any other id only redraws, which
     * leaves the list empty because _list was cleared first.
     */
    IAction.Delegate hQry = new IAction.Delegate() {
        public void finishExecute(int id, TreeNode out) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            _list.clear();
            _loaded = 1;
            if (id == 0) {
                setData(out.node("body.rows"));
            }
            else
                _adapter.notifyDataSetChanged();
        }

        public void beginExecute(int id, TreeNode out) {
        }

        public void endExecute(int id, TreeNode out) {
        }

        public void exceptinExecute(int id, TreeNode out) {
            UtilsDialog.hideWaiting();
        }
    };

    Handler mDel = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }
    };

    @Override
    public void refreshData(int event, TreeNode sender) {
    }

    /**
     * Time of the last "didAppear" action in milliseconds. It starts at 0, so the first appear
     * always runs the action.
     */
    public long queryTime=0;

    @Override
    public void onNotify(TreeNode sender, TreeNode msg) {
        TreeNode body = msg.node("body");
        String code = msg.get("sys_head.code");
        // A reply with the configured query code or delete code refreshes the list the same way,
        // from "body.rows".
        if (code.equals(_vcfg.get("txncode"))) {//更新数据
            TreeNode rows = msg.node("body.rows");
            setData(rows);
        }
        else if (code.equals(_vcfg.get("delcode"))) {
            TreeNode rows = msg.node("body.rows");
            setData(rows);
        }
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        //当前控制器注册为事件接受者
        ControllerHelper.regNotify(this);

        // Without a configuration, no tip is shown and no action runs, but the controller stays
        // registered for notifications.
        if (_vcfg != null) {
            String tip = _vcfg.get("tips");
            if (!tip.isEmpty())
                ToastUtil.makeText(Lang.get(tip), Gravity.CENTER);
            // Appearing again within one second of the last query does not run the action a second
            // time.
            if (System.currentTimeMillis() - queryTime > 1000) {
                queryTime = System.currentTimeMillis();
                String action = _vcfg.get("didAppear");
                CmdHelper.ctrlAction(_widget, action, _vid, _trans);
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        // Pairs with the registration in viewDidAppear, so notifications are handled only while
        // the list is visible.
        ControllerHelper.unregNotify(this);
    }
}

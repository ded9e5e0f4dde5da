/*
 * Shows a list of devices held in a tree node keyed by device id. The list stays in step with
 * server replies or, in BLE mode, with the local device store. viewDidLoad builds the views, seeds
 * _rows from UtilsField.devices() and rebuilds _list, the ordered key list the adapter maps
 * positions through. onNotify routes each reply by its sys_head.code to the full-list load, the
 * add step or the delete step. A delete click stores its row in _delrow first, so the later reply
 * knows which entry to drop; tapping a row makes that device the selected one and then calls
 * SendAction.trackController.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;

public class TrackListController extends ConfigController {
    private ListView mListView;
    private View mAdd;
    /**
     * Built only when initView finds a "listview" creator for this view.
     */
    private MyListAdapter _adapter;
    protected RelativeLayout _root;
    /**
     * Device rows by key. The adapter's binding paths are "device_list.<key>", so these keys must
     * match the entries of _list.
     */
    protected TreeNode _rows;

    /**
     * Row order for the adapter: position n shows _rows.node(_list.get(n)). Every path that
     * changes _rows rebuilds or trims this list to match.
     */
    private List<String> _list = new ArrayList<>();
    /**
     * Time of the last "didAppear" request in milliseconds. It starts at 0, so the first
     * appearance always sends a request.
     */
    public long queryTime = 0;

    public TrackListController(Context context) {
        super(context);

        _context = context;
        _trans = "device_list";
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    public void viewDidLoad() {
        _trans = "device_list";
        // _rows is the shared trans node itself, so clearing it also clears what any other reader
        // of "device_list" sees.
        _rows = UtilsApp.gsTrans().node(_trans);
        _rows.clear();

        ControllerHelper.regNotify(this);
        findView();
        initView();
        initTitleView();
        setBackground("form");
        // initView runs before initTitleView, so mAdd is already set when initTitleView decides
        // whether to hide it.
        setTouchBack(mListView, false);

        _loaded = 0;

        _list.clear();
        _rows.clear();
        // Seeds the list from the locally stored devices before any server reply arrives.
        _rows.copy(UtilsField.devices());

        setList();
        _adapter.notifyDataSetChanged();
    }

    protected void findView() {
        super.findView();
        _root = this;
    }

    protected void initTitleView() {
        if (!_vcfg.get("titlebar.hide").equals("1")) {
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControllerHelper.unregNotify(TrackListController.this);
                    ControllerHelper.popControler(false);
                }
            });
        }
        // Hides the add button only when the user has neither add role. If either role is held,
        // the button stays and the click handler shows only the matching items.
        if (!ViewHelper.checkMenuRole("dev_list_add") && !ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
            if (mAdd != null) {
                mAdd.setVisibility(View.GONE);
            }
        }
    }

    private void initView() {
        // A non-zero result from loadView skips all view lookup, leaving mListView, _adapter and
        // mAdd unset.
        if (loadView(0) != 0) {
            return;
        }

        IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
        if (creator != null) {
            mListView = (ListView) creator.getView();
            if (mListView != null) {
                _adapter = new MyListAdapter(_context);
                mListView.setAdapter(_adapter);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                        onItemClickHis(position);
                    }
                });
            }
        }
        creator = ViewHelper.getCreator(_vid, "add");
        if (creator != null) {
            mAdd = creator.getView();
            mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionSheetDialog dialog = new ActionSheetDialog(ConfigActivity.topActivity()).builder();
                    dialog.setCancelable(true).setCanceledOnTouchOutside(true);
                    // Counts the sheet items added. With no permitted item the sheet is not shown,
                    // and a "not open" alert appears in its place.
                    int count = 0;
                    if (ViewHelper.checkMenuRole("dev_list_add")) {
                        ++count;
                        dialog.addSheetItem(Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int witch) {
                                        // Both add actions pass the session trans from the config;
                                        // the reply is matched against "addcode" in onNotify.
                                        CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
                                    }
                                });
                    }
                    if (ViewHelper.checkMenuRole("dev_list_add_lcdble")) {
                        ++count;
                        dialog.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int witch) {
                                        CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
                                    }
                                });
                    }
                    if (count > 0) {
                        dialog.show();
                    } else {
                        UtilsDialog.showAlert("lang.common.alert.not_open", null);
                    }
                }
            });
        }
    }

    // -----------------------------------------------------------------------
    protected void onItemClickHis(int idx) {
        // The track flag on the previously selected device is cleared before any range check, so
        // even an out-of-range tap drops it.
        if (UtilsField.curdev() != null) {
            UtilsField.curdev().set("track_info", "0");
        }
        if (idx >= _list.size()) {
            return;
        }
        TreeNode node = _rows.node(_list.get(idx));
        if (node != null) {
            // In BLE mode the device is selected by its "mac" field only. The track flags, save
            // and state update below are used only in the other mode.
            if (UtilsField.bleMode()) {
                UtilsField.updateSelDev(node.get("mac"));
            } else {
                node.set("track_info", "1");
                node.set("ontrack", "1");
                UtilsField.updateSelDev(node);
                UtilsField.save();

                CmdHelper.runUpdateState();
            }
        }
        // Redraws every cell so getView recomputes "vecl_selflg" for the new selection.
        _adapter.notifyDataSetChanged();

        SendAction.trackController(null);
    }

    // -----------------------------------------------------------------------
    // 数据处理
    // -----------------------------------------------------------------------
    public void setData(TreeNode data) {
        // Rebuilds both _list and _rows from a server row set. Rows with an empty "tid" are left
        // out of _list; a tid that occurs twice is added to _list twice.
        _list.clear();
        _rows.clear();
        UtilsField.copyDevs(_rows, data);

        for (String k : data.enumerator(-1)) {
            TreeNode row = data.node(k);
            String tid = row.get("tid");

            if (!tid.isEmpty()) {
                _rows.node(tid).copy(row);
                _list.add(tid);
            }
        }
        UtilsField.updateDevs(_rows);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds _list from the current keys of _rows in enumeration order, pushes _rows to the
     * device store and redraws.
     */
    public void setList() {
        _list.clear();
        for (String k : _rows.enumerator(-1)) {
            _list.add(k);
        }
        UtilsField.updateDevs(_rows);
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        ControllerHelper.regNotify(this);

        if (_vcfg != null) {
            if (UtilsField.bleMode()) {
                _rows.clear();
                _rows.copy(UtilsField.devices());
                setList();
            } else {
                // Throttles server refreshes to one per second. For example, after a query at 5000
                // ms, an appearance at 5600 ms sends nothing and one at 6200 ms sends again.
                if (System.currentTimeMillis() - queryTime > 1000) {
                    queryTime = System.currentTimeMillis();

                    String code = _vcfg.get("didAppear");
                    // The reply to this request carries the "txncode" code, which onNotify hands
                    // to setData.
                    CmdHelper.ctrlAction(_widget, code, _vid, _trans);
                }
            }
        }
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    /**
     * The three codes come from the view config. A code that matches none of them is ignored.
     */
    public void onNotify(TreeNode src, TreeNode msg) {
        TreeNode body = msg.node("body");
        String code = msg.get("sys_head.code");

        if (code.equals(_vcfg.get("txncode"))) {
            setData(body.node("rows"));
        } else if (code.equals(_vcfg.get("addcode"))) {
            // An added device needs both a tid and a drole. It goes into the device store and
            // _rows, and setList then rebuilds the order.
            if (!body.get("tid").isEmpty() && !body.get("drole").isEmpty()) {
                UtilsField.addDevs(body);

                _rows.node(body.get("tid")).copy(body);
                setList();
                _adapter.notifyDataSetChanged();
            }
        } else if (code.equals(_vcfg.get("delcode"))) {
            // _delrow is valid only between a delete click and its reply. Afterwards it is set to
            // _list.size(), an out-of-range value, so a stray second delete reply removes nothing.
            if (_delrow < _list.size()) {
                UtilsField.removeDevs(_rows.node(_list.get(_delrow)));

                _rows.erase(_list.get(_delrow));
                _list.remove(_delrow);
                _delrow = _list.size();
                _adapter.notifyDataSetChanged();
            }
        }
    }

    public void refreshData(int idx, TreeNode node) {
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Row data is reached through _list and _rows inside getView, not through getItem or
         * getItemId.
         */
        public int getCount() {
            if (_list == null) {
                return 0;
            }
            return _list.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Rect rect = new Rect();

            if (convertView == null || convertView.getTag() == null) {
                String cell_widget = _vcfg.get("cell_widget");
                if (cell_widget.isEmpty()) {
                    // Without a configured cell widget the bare panel is returned with no
                    // ViewHolder tag, so an untagged convertView is inflated afresh instead of
                    // going through the recycle branch.
                    return mInflater.inflate(R.layout.fragment_table_panel, null);
                }
                // The cell layout is described by the widget node named by "cell_widget".
                TreeNode widget = _widget.node(cell_widget);

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
                holder.layout._iw = ConfigActivity._width;

                // The layout's inner width is the window width, and its height keeps the widget's
                // aspect ratio. For a 1080-wide window with the default 750x300 size, _ih = 300 *
                // 1080 / 750 = 432.
                Rect winRect = MainActivity._mainAct.pushRect();
                holder.layout._iw = winRect.width();
                if (widget.getInt("width") == 0 || widget.getInt("height") == 0) {
                    holder.layout._vw = 750;
                    holder.layout._vh = 300;
                    holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                } else {
                    holder.layout._vw = widget.getInt("width");
                    holder.layout._vh = widget.getInt("height");
                    holder.layout._ih = (int) (holder.layout._vh * holder.layout._iw / holder.layout._vw);
                }
                // Creates the cell's child views and returns the view id used below for field
                // binding and creator lookup.
                holder.vid = ViewHelper.create(_widget, widget, holder.layout, rect);
                convertView.setTag(holder);

                // "transparent" gives a transparent drawable. A value starting with '@' is
                // resolved as a resource id and applied only if positive; any other non-empty
                // value is loaded as an image; an empty value keeps the layout's own background.
                String fill = _cfg.get("background.image");
                if (fill.equalsIgnoreCase("transparent")) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else {
                    if (!fill.isEmpty()) {
                        holder.layout.setBackgroundResource(0);

                        if (fill.charAt(0) == '@') {
                            int bg = ResUtil.getDraw(fill);
                            if (bg > 0) {
                                holder.layout.setBackgroundResource(bg);
                            }
                        } else {
                            Drawable drawable = ImageLoader.getDrawable(ConfigActivity.topActivity(), fill);
                            holder.layout.setBackground(drawable);
                        }
                    }
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder.vid == -1) {
                    ViewHelper.release(holder.vid);
                }
            }

            TreeNode row = _rows.node(_list.get(position));
            // Marks the row that matches the current device id, so the cell template can show it
            // as selected.
            if (row.get("tid").equals(UtilsField.tid())) {
                row.set("vecl_selflg", "1");
            } else {
                row.set("vecl_selflg", "0");
            }
            // Binds the cell's fields under "device_list.<key>" and then fills them from the row.
            ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
            ViewHelper.updateField(holder.vid, row);

            IViewCreator creator = ViewHelper.getCreator(holder.vid, "delete");
            if (creator != null) {
                View delete = creator.getView();
                delete.setClickable(true);
                // The listener keeps the position from this bind. Recycling rebinds it, so a tap
                // acts on the row the cell shows at that moment.
                delete.setOnClickListener(new DeleteOnClickListener(holder.vid, position,
                        creator._node, _trans + "." + _list.get(position)));
            }
            return convertView;
        }
    }

    /**
     * Handles a tap on a cell's delete view, for the row index and binding path given when the
     * cell was bound.
     */
    class DeleteOnClickListener implements View.OnClickListener {
        public int _idx;
        protected int _vid;
        protected TreeNode _node;
        protected String _trans;

        DeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        public void onClick(View v) {
            if (UtilsField.bleMode()) {
                // In BLE mode the device is removed at once with no request, and _rows keeps its
                // entry; viewDidAppear later rebuilds _rows from the device store and _list from
                // it.
                TreeNode row = _rows.node(_list.get(_idx));
                UtilsField.removeDevs(UtilsField.getDevice(row.get("tid")));
                _list.remove(_idx);
                _adapter.notifyDataSetChanged();
            } else {
                // The row is only removed when the matching "delcode" reply arrives in onNotify,
                // which reads this index.
                _delrow = _idx;
                CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
            }
        }
    }

    static class ViewHolder {
        public MyRelativeLayout layout;
        /**
         * -1 until ViewHelper.create assigns the cell's view id.
         */
        public int vid = -1;
    }
}

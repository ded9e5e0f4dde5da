/*
 * A device list screen backed by the shared "device_list" trans node and the local device store in
 * UtilsField. viewDidLoad and setList fill _rows and _list, and the adapter draws one configured
 * cell per device. It also marks the currently selected device and attaches a delete handler to
 * each cell. In server mode, appearing runs the didAppear action at most once a second, and
 * notifications with the config codes replace, add or remove rows. In BLE mode, appearing reloads
 * rows from the store and deletion happens locally. Server deletion takes two steps:
 * DeleteOnClickListener saves the row index in _delrow and sends the view action, and the later
 * delcode notification removes that row.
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

public class DeviceListController extends ConfigController {
    private MyListAdapter _adapter;
	private ListView mListView;
    protected RelativeLayout _root;
    protected TreeNode _rows;
    private View mAdd;
    private View mBaseView;

    private List<String> _list = new ArrayList<String>();

    /**
     * Builds the add menu from the menu roles dev_list_add and dev_list_add_lcdble: with neither
     * role a "not open" alert is shown, with one its action runs at once, and with both the action
     * sheet is shown.
     */
    View.OnClickListener onRightClick = new View.OnClickListener() {
        public void onClick(View v) {
            final ActionSheetDialog dialog = new ActionSheetDialog(ConfigActivity.topActivity()).builder()
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            // Holds the action of the last item added; when count is 1 it is the only item.
            String first = "";
            int count = 0;
            if( ViewHelper.checkMenuRole("dev_list_add") ) {
                dialog.addSheetItem(Lang.get("lang.device.menu.device_add"), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                CmdHelper.ctrlAction(_widget, "actions.device.device_add", _vid, _cfg.get("session_trans"));
                            }
                        });
                first = "actions.device.device_add";
                ++count;
            }

            // 当只有一个开启时，直接执行
            if( ViewHelper.checkMenuRole("dev_list_add_lcdble") ) {
                dialog.addSheetItem(Lang.get("lang.device.menu.device_add_lcdble"), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                CmdHelper.ctrlAction(_widget, "actions.device.device_add_lcdble", _vid, _cfg.get("session_trans"));
                            }
                        });
                ++count;
                first = "actions.device.device_add_lcdble";
            }
            if( count>0 )
            {
                if( count==1 ) {
                    CmdHelper.ctrlAction(_widget, first, _vid, _cfg.get("session_trans"));
                } else {
                    dialog.show();
                }
            } else {
                UtilsDialog.showAlert("lang.common.alert.not_open", null);
            }
        }
    };

    /**
     * Time in milliseconds of the last didAppear action; appearances within 1 second of it send no
     * new query.
     */
    public long queryTime = 0;

    public DeviceListController(Context context) {
        super(context);
        _context = context;
        // _trans is fixed to "device_list" here and again in viewDidLoad.
        _trans  = "device_list";
    }

    public String getName() {
        return getClass().getSimpleName();
    }

	public void viewDidLoad() {
		_trans 	= "device_list";
        _rows	= UtilsApp.gsTrans().node(_trans);
		_rows.clear();

        // This registration may be repeated by viewDidAppear, which registers again each time
        // because viewDidDisappear unregisters.
        ControllerHelper.regNotify(this);
        findView();
        initView();
        // initTitleView runs after initView because it hides mAdd, which initView sets.
        initTitleView();
        setBackground("form");
        setTouchBack(mListView, false);
        _loaded = 0;

        _list.clear();
        _rows.clear();
        // Rows are seeded from the local device store, so the list has content before any server
        // reply.
        _rows.copy(UtilsField.devices());
        setList();
        _adapter.notifyDataSetChanged();
	}

    @Override
    protected void findView() {
        super.findView();
        // _root is the controller itself, which the language allows because ConfigController is a
        // RelativeLayout here.
        _root = this;
    }

    protected void initTitleView() {
        if( !_vcfg.get("titlebar.hide").equals("1") ) {
            _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unregistering before the pop stops notifications from reaching a controller
                    // that is no longer shown.
                    ControllerHelper.unregNotify(DeviceListController.this);
                    ControllerHelper.popControler(false);
                }
            });
        }

        // 设备列表
        if( !ViewHelper.checkMenuRole("dev_list_add") && !ViewHelper.checkMenuRole("dev_list_add_lcdble") && mAdd != null ) {
            mAdd.setVisibility(View.GONE);
        }
    }

	private void initView() {
        // A nonzero result from loadView stops setup, leaving the list, adapter and add button
        // unset.
        if( loadView(0) != 0 ) {
            return;
        }

        IViewCreator vc = ViewHelper.getCreator(_vid, "listview");
        if( vc != null && (mListView = (ListView) vc.getView()) != null ) {
            _adapter = new MyListAdapter(_context);
            mListView.setAdapter(_adapter);

            // 点击设备执行定位
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    onItemClickHis(i);
                }
            });
        }

        // 添加按钮
        vc = ViewHelper.getCreator(_vid, "add");
        // A separate "add" widget is used when the layout has one; otherwise the title bar's right
        // button opens the add menu.
        if( vc != null ) {
            mAdd = vc.getView();
            mAdd.setOnClickListener(onRightClick);
        } else if( _titleView._btnRight != null ){
            _titleView._btnRight.setOnClickListener(onRightClick);
        }
    }

    protected void onItemClickHis(int position) {
        // The previously current device's history display is switched off before the bounds check,
        // so an out-of-range tap still turns it off.
        if( UtilsField.curdev() != null)
            UtilsField.curdev().set("track_info", "0"); //取消之前设备显示历史点

        if (position >= _list.size())
            return;

        TreeNode row = _rows.node(_list.get(position));
        if( row != null ) {
            // In BLE mode the device is selected by its mac only; otherwise its track flags are
            // set, the selection is saved and a state query is sent at once.
            if(UtilsField.bleMode()) {
                UtilsField.updateSelDev(row.get("mac"));
            } else {
                row.set("track_info", "1");   //显示历史轨迹
                row.set("ontrack", "1");    //显示实时轨迹
                UtilsField.updateSelDev(row);
                UtilsField.save();

                //立即查询更新
                CmdHelper.runUpdateState();
            }
        }

        // The redraw makes getView recompute vecl_selflg, moving the selection mark to the tapped
        // device.
        _adapter.notifyDataSetChanged();
    }

    // 全部清除
    public void setData(TreeNode data) {
        // Rows are keyed by each entry's "tid" field, not by the entry's own key; entries with an
        // empty tid are skipped, and a repeated tid is copied into the same row and its key is
        // added to _list again.
        _list.clear();
        _rows.clear();
        UtilsField.copyDevs(_rows, data);

        for( String tid : data.enumerator(-1) ) {
            TreeNode row = data.node(tid);
            String rxid = row.get("tid");
            if( !rxid.isEmpty() ) {
                _rows.node(rxid).copy(row);
                _list.add(rxid);
            }
        }

        // The rebuilt rows are pushed to the device store so it matches what the list shows.
        UtilsField.updateDevs(_rows);
        _adapter.notifyDataSetChanged();
    }

    // 只用清map
    public void setList()
    {
        // Rebuilds the display order from the enumeration of _rows and then syncs the device
        // store; callers change _rows first.
        _list.clear();
        for( String rid : _rows.enumerator(-1) ) {
            _list.add(rid);
        }

        UtilsField.updateDevs(_rows);
        _adapter.notifyDataSetChanged();
    }

    public void viewDidAppear() {
        super.viewDidAppear();
        ControllerHelper.regNotify(this);
        if( _vcfg == null )
            return;

        // BLE mode has no server query, so the list is reloaded from the local store on each
        // appearance.
        if( UtilsField.bleMode() ) {
            _rows.copy(UtilsField.devices());
            setList();

            return;
        }

        // 1 seconds before refresh
        if( System.currentTimeMillis() - queryTime > 1*1000 ) {
            queryTime = System.currentTimeMillis();
            String action = _vcfg.get("didAppear");
            CmdHelper.ctrlAction(_widget, action, _vid, _trans);
        }
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    @Override
    public void refreshData(int ctrl, TreeNode data) {
    }

    public void onNotify(TreeNode widget, TreeNode data) {
        TreeNode body = data.node("body");
        String code = data.get("sys_head.code");
        if( code.equals(_vcfg.get("txncode")) ) {
            setData(body.node("rows"));
        }
        else
        if( code.equals(_vcfg.get("addcode"))) {
            // 新增设备
            if (!body.get("tid").isEmpty() && !body.get("drole").isEmpty()) {
                UtilsField.addDevs(body);
                _rows.node(body.get("tid")).copy(body);
                setList();
                _adapter.notifyDataSetChanged();
            }
        }
        else
        if( code.equals(_vcfg.get("delcode")) ) {
            // 删除设备
            if( _delrow < _list.size()) {
                UtilsField.removeDevs(_rows.node(_list.get(_delrow)));
                _rows.erase(_list.get(_delrow));
                _list.remove(_delrow);
                _delrow = _list.size();
                _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Captures the cell's view id, its position at bind time, the delete widget's node and the
     * row's trans path.
     */
    class DeleteOnClickListener implements View.OnClickListener {
        public int		    _idx;
        protected int	    _vid;
        protected TreeNode  _node;
        protected String    _trans;

        DeleteOnClickListener(int vid, int idx, TreeNode node, String trans) {
            _idx = idx;
            _vid = vid;
            _node = node;
            _trans = trans;
        }

        public void onClick(View b1) {
            if( UtilsField.bleMode() ) {
                // BLE mode deletes locally at once, removing the device from the store, the row
                // from _rows and the key from the list.
                String tid = _rows.node(_list.get(_idx)).get("tid");
                TreeNode dev = UtilsField.getDevice(tid);
                UtilsField.removeDevs(dev);
                _rows.erase(_list.get(_idx));
                _list.remove(_idx);
                _adapter.notifyDataSetChanged();
            } else {
                // Deletion waits for the server's delcode notification, which removes the row
                // saved here.
                _delrow = _idx;
                CmdHelper.viewAction(_vid, _widget, _node, null, _trans);
            }
        }
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return (_list == null) ? 0:_list.size();
        }
        public Object getItem(int arg0) {
            return null;
        }
        public long getItemId(int arg0) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Rect rc = new Rect();
            ViewHolder holder = null;
            if( convertView == null )
            {
                String name = _vcfg.get("cell_widget");
                if( name.isEmpty() ) {
                    // With no cell widget a blank panel without a holder is returned, and it is
                    // returned as is when reused.
                    return mInflater.inflate(R.layout.fragment_table_panel, null);
                }

                TreeNode cfg = _widget.node(name);
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
                // This width is overwritten by the width of the rectangle from pushRect two lines
                // below.
                holder.layout._iw = ConfigActivity._width;
                Rect rcItem = MainActivity._mainAct.pushRect();
                holder.layout._iw = rcItem.width();
                // With no configured width the design size defaults to 750x300, so a 1080 px row
                // gets a height of 300*1080/750 = 432 px; otherwise the configured size is scaled
                // the same way and the result truncated to an int.
                if( cfg.getInt("width") ==0 || cfg.getInt("width") == 0 ) {
                    holder.layout._vw = 750;
                    holder.layout._vh = 300;
                    holder.layout._ih = (int) ((float) holder.layout._vh * (float) holder.layout._iw / (float) holder.layout._vw);
                } else {
                    holder.layout._vw = cfg.getInt("width");
                    holder.layout._vh = cfg.getInt("height");
                    holder.layout._ih = (int) ((float) holder.layout._vh * (float) holder.layout._iw / (float) holder.layout._vw);
                }

                holder.vid = ViewHelper.create(_widget, cfg, holder.layout, rc);
                convertView.setTag(holder);

                String path = _cfg.get("background.image");
                if( path.equalsIgnoreCase("transparent") ) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if( !path.isEmpty() ) {
                    holder.layout.setBackgroundResource(0);
                    if( path.charAt(0) == '@' ) {
                        int imgId = ResUtil.getDraw(path);
                        if( imgId > 0 ) {
                            holder.layout.setBackgroundResource(imgId);
                        }
                    } else {
                        Drawable d = ImageLoader.getDrawable(ConfigActivity.topActivity(), path);
                        holder.layout.setBackground(d);
                    }
                }
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
                // A blank panel made without a cell widget has no holder, so it is returned
                // unchanged.
                if( holder == null ) {
                    return convertView;
                }
                if( holder.vid == -1 ) {
                    ViewHelper.release(holder.vid);
                }
            }

            TreeNode data = _rows.node(_list.get(position));
            // The row is marked with vecl_selflg "1" when its tid matches the current device's,
            // before updateField, so the cell can show the selection.
            if( data.get("tid").equals(UtilsField.tid()) ) {
                data.set("vecl_selflg", "1");
            } else {
                data.set("vecl_selflg", "0");
            }

            ViewHelper.setTrans(holder.vid, _trans+"."+_list.get(position));
            ViewHelper.updateField(holder.vid, data);

            // A new delete listener is attached on each bind, so a recycled cell uses its current
            // position and row path.
            IViewCreator vc = ViewHelper.getCreator(holder.vid, "delete");
            if( vc != null ) {
                View v = vc.getView();
                v.setClickable(true);
                v.setOnClickListener(new DeleteOnClickListener(holder.vid, position, vc._node, _trans+"."+_list.get(position)));
            }

            return convertView;
        }
    }

    /**
     * Per-row cache of the cell layout and the widget view id; vid stays -1 until a widget is
     * created.
     */
    static class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
    }
}

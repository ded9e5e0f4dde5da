/*
 * A configurable list screen whose rows arrive as notifications. viewDidLoad points _rows at the
 * shared transaction node named by the view config's "trans" (default "datalist") and attaches
 * MyListAdapter to the "listview" widget. onNotify compares sys_head.code with the config codes:
 * txncode replaces every row, the update codes overwrite one row by index, addcode appends a row
 * and delcode removes one. _list holds row keys in display order and _rows holds row data by key,
 * so each change edits both before the adapter is told to redraw.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class DataListController extends ConfigController {
    private MyListAdapter _adapter;
	private ListView mListView;

    /**
     * Row data keyed by row id; viewDidLoad replaces this with the shared trans node, so the cell
     * paths "_trans.<key>" given to ViewHelper.setTrans point into it.
     */
    protected TreeNode _rows = new TreeNode();
    /**
     * Keys of _rows in display order; list position i shows the row _rows.node(_list.get(i)).
     */
    private List<String> _list = new ArrayList<String>();

    /**
     * Time in milliseconds of the last didAppear action, used to run that action at most once
     * every 3 seconds.
     */
    public long queryTime = 0;

    public DataListController(Context context) {
        super(context);
        _context = context;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Lays out view 0 again for the new size and reapplies the "form" background.
     */
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

	public void viewDidLoad() {
		if( _vcfg.get("trans").isEmpty() ){
			_trans = "datalist";
		} else {
			_trans = _vcfg.get("trans");
		}
        // The shared node is cleared so rows left from an earlier visit to this screen are not
        // shown.
        _rows	= UtilsApp.gsTrans().node(_trans);
		_rows.clear();

        findView();

        initView();
        initFormTitleView();
        setBackground("form");

        // register for notification
        ControllerHelper.regNotify(this);

        setTouchBack(mListView, false);
	}

	/**
	 * Without a "listview" creator this returns early, leaving mListView and _adapter unset.
	 */
	private void initView() {
        loadView(0);

        IViewCreator vc = ViewHelper.getCreator(_vid, "listview");
        if( vc == null )
            return;
        mListView = (ListView) vc.getView();

        _adapter = new MyListAdapter(_context);
        mListView.setAdapter(_adapter);

        // A ColorDrawable of 0 is fully transparent, so rows are drawn with no visible divider.
        mListView.setDivider(new ColorDrawable(0));
    }

    public void viewDidAppear() {
        // 3 seconds before refresh
        if( _vcfg != null && !UtilsField.bleMode() && System.currentTimeMillis() - queryTime > 3*1000 ) {
            // The timestamp is updated even when no didAppear action is configured.
            queryTime = System.currentTimeMillis();
            String action = _vcfg.get("didAppear");
            if( !action.isEmpty() ) {
                CmdHelper.ctrlAction(_widget, action, _vid, _trans);
            }
        }
        super.viewDidAppear();
    }

    public void viewDidDisappear()
    {
        super.viewDidDisappear();
    }

    @Override
	public void onNotify(TreeNode widget, TreeNode data) {
        TreeNode body = data.node("body");
        String code = data.get("sys_head.code");
        // txncode carries a full result set, replacing the list with body.rows.
        if( code.equals(_vcfg.get("txncode"))) {
            setData(data.node("body.rows"));
        }
        else
        if( code.equals(_vcfg.get("updcode")) || code.equals(_vcfg.get("updcode2")) || code.equals(_vcfg.get("updcode3")) ) {
            final String idx = data.get("body.idx");
            // An empty idx means the update has no target row, so it is ignored instead of reading
            // a number.
            if (!idx.isEmpty()) {
                final int i = data.getInt("body.idx");
                if (this._list.size() > i) {
                    // The body is copied into the row at that position on the calling thread; only
                    // the redraw is posted to the UI thread.
                    _rows.node(this._list.get(i)).copy(data.node("body"));
                    MainActivity.topActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            _adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        else
        if( code.equals(_vcfg.get("addcode")) ) {
            MainActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A new key is size+1 written as four hex digits in brackets, e.g. 9 rows give
                    // "[000A]"; if that key is taken the loop tries "[000B]" and so on until a
                    // free one is found.
                    int num = _list.size() + 1;
                    String rid = String.format("[%04X]", num++);
                    while( _rows.has(rid) ) {
                        rid = String.format("[%04X]", num++);
                    }
                    _list.add(rid);
                    _rows.node(rid).copy(data.node("body"));
                    _adapter.notifyDataSetChanged();
                }
            });
        }
        else
        if( code.equals(_vcfg.get("delcode")) ) {
            if( !data.get("body.idx").isEmpty() ) {
                // The index is read here, but the bounds check runs on the UI thread so it sees
                // the list as it is when the removal happens.
                final int idx = data.getInt("body.idx");
                MainActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (_list.size() > idx) {
                            _rows.erase(_list.get(idx));
                            _list.remove(idx);
                            _adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    // get data from cmd command
    public void setData(final TreeNode data) {
        // All steps run on the UI thread; _list is rebuilt from _rows.enumerator(-1), so the
        // display order is the enumeration order of the copied rows.
        MainActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                _list.clear();
                _rows.clear();
                _rows.copy(data);

                for( String rid : _rows.enumerator(-1) ) {
                    _list.add(rid);
                }

                _adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void refreshData(int ctrl, TreeNode data) {}

    /**
     * Per-row cache of the cell layout and the widget view id; vid stays -1 when no widget was
     * created.
     */
    public final class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}
    /**
     * getItem and getItemId return placeholders; getView reads _list and _rows directly by
     * position.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return (_list == null) ? 0:_list.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Rect rc = new Rect();
            ViewHolder holder = null;
            if( convertView == null )
            {
                // "tbcell" takes precedence over "cell_widget" as the name of the widget used for
                // each cell.
                String name = _vcfg.get("tbcell");
                if( name.isEmpty() ) {
                    name = _vcfg.get("cell_widget");
                }
                if( name.isEmpty() ) {
                    // With no cell widget configured the row is an empty panel.
                    convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                    convertView.setTag(new ViewHolder());
                    return convertView;
                }

                TreeNode cfg = _widget.node(name);
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
                // The width of the rectangle from pushRect becomes the cell's real width.
                Rect rcItem = MainActivity._mainAct.pushRect();
                holder.layout._iw = rcItem.width();
                // The cell height scales the configured height by the real width, e.g. 750x300 on
                // a 1080 px row gives 432 px; a width of 0 in the config keeps the configured height.
                holder.layout._ih = cfg.getInt("width") > 0 ? cfg.getInt("height")*rcItem.width()/cfg.getInt("width") : cfg.getInt("height");
                // The configured width and height are kept as the design size the cell widgets are
                // laid out against.
                holder.layout._vw = cfg.getInt("width");
                holder.layout._vh = cfg.getInt("height");

                // ViewHelper.create builds the cell widgets inside the layout and returns the view
                // id later used for setTrans and updateField.
                holder.vid = ViewHelper.create(_widget, cfg, holder.layout, rc);
                convertView.setTag(holder);

                // The controller's "background.image" picks the cell background: "transparent" in
                // any case uses the transparent drawable, a leading '@' names a resource that is
                // applied only if ResUtil finds it, and any other value is loaded through
                // ImageLoader.
                String path = _cfg.get("background.image");
                if( path.equalsIgnoreCase("transparent") ) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if( !path.isEmpty() ) {
                    // The background is cleared first, so a resource name that does not resolve
                    // leaves the cell with no background.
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
                if( holder.vid == -1 ) {
                    ViewHelper.release(holder.vid);
                }
            }

            // Recycled cells are rebound on each call: setTrans points the cell at e.g.
            // "datalist.[000A]" and updateField fills its fields from that row.
            TreeNode data = _rows.node(_list.get(position));
            ViewHelper.setTrans(holder.vid, _trans+"."+_list.get(position));
            ViewHelper.updateField(holder.vid, data);

            return convertView;
        }
    }
}

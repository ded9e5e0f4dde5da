/*
 * Binds a config-built list panel to the rows of one platform reply and turns a tapped row into a
 * history query on the owning controller. initView must run first: it stores the panel id and
 * parent layout that the appear calls and the cell sizing use. The row node and its key list are
 * shared by the adapter, the click handler and onNotify, and are swapped only on the UI thread.
 */
package com.mivenex.map;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List panel of the trip history screen (widget.map.historyListView). Its "didAppear" action
 * queries the trips, the reply with the panel's "txncode" fills the list (one "cell_widget" per
 * row), and picking a row plays that trip (bgdt..eddt) on the owner's map.
 */
public class HistoryListView
{
    private Context _context;
    private TreeNode _widget;
    private TreeNode _node;
    private HistoryController _owner;
    private int _vid = -1;
    private MyRelativeLayout _parent;
    private ListView _listView;
    private MyListAdapter _adapter;
    private TreeNode _rows = new TreeNode();
    /** Row keys of _rows in display order. */
    private List<String> _list = new ArrayList<String>();

    public HistoryListView(Context context, TreeNode widget, TreeNode node, HistoryController owner)
    {
        _context = context;
        _widget = widget;
        _node = node;
        _owner = owner;
    }

    /**
     * Binds to the "listview" widget of the panel created under vid.
     */
    public void initView(int vid, MyRelativeLayout parent)
    {
        _vid = vid;
        _parent = parent;
        IViewCreator vc = ViewHelper.getCreator(vid, "listview");
        // Without a listview widget in the panel, the adapter and click listener are never set;
        // onNotify still stores rows but skips the refresh.
        if (vc == null)
        {
            return;
        }
        _listView = (ListView) vc.getView();
        _adapter = new MyListAdapter(_context);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes the key list, whose key picks the row node; the trip's
                // start and end times go to the owner as longs.
                TreeNode row = _rows.node(_list.get(position));
                _owner.onQueryHis(row.getLong("bgdt"), row.getLong("eddt"));
            }
        });
    }

    public void viewDidAppear()
    {
        String action = _node.get("didAppear");
        // An empty didAppear action skips the query, but the panel's own appear handling at the
        // next step still runs.
        if (!action.isEmpty())
        {
            CmdHelper.ctrlAction(_widget, action, _vid, _owner._trans);
        }
        ViewHelper.viewDidAppear(_vid);
    }

    public void viewDidDisappear()
    {
        ViewHelper.viewDidDisappear(_vid);
    }

    /**
     * A reply to the panel's txncode replaces the rows.
     */
    public void onNotify(TreeNode tx, TreeNode rx)
    {
        // Replies to other transaction codes are ignored, so the list changes only for its own
        // query.
        if (!rx.get("sys_head.code").equals(_node.get("txncode")))
        {
            return;
        }
        final TreeNode rows = new TreeNode();
        rows.copy(rx.node("body.rows"));
        final List<String> list = new ArrayList<String>();
        // Keys are collected here in enumeration order, which becomes the display order of the
        // rows.
        for (String key : rows.enumerator(-1))
        {
            list.add(key);
        }
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Both fields are replaced together on the UI thread before the refresh, so
                // getCount and getView never pair a new key list with old rows.
                _rows = rows;
                _list = list;
                if (_adapter != null)
                {
                    _adapter.notifyDataSetChanged();
                }
            }
        });
    }

    static class ViewHolder
    {
        public MyRelativeLayout layout;
        public int vid = -1;
    }

    /**
     * One cell widget per row, sized to the panel width; recycled cells are only refilled.
     */
    class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        MyListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return _list.size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                TreeNode cfg = _widget.node(_node.get("cell_widget"));
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
                holder.layout._iw = _parent._iw;
                // Cell height keeps the config's aspect at the panel's width, in integer math:
                // config 300 by 60 with panel width 1080 gives 60 * 1080 / 300 = 216. A zero
                // config width keeps the raw height and avoids dividing by zero.
                holder.layout._ih = cfg.getInt("width") > 0 ? cfg.getInt("height") * _parent._iw / cfg.getInt("width") : cfg.getInt("height");
                holder.layout._vw = cfg.getInt("width");
                holder.layout._vh = cfg.getInt("height");
                // The cell widget is created once per inflated view; the view id kept in the
                // holder is what later refills use.
                holder.vid = ViewHelper.create(_widget, cfg, holder.layout, new Rect());
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Runs for new and recycled cells alike, filling the cell's fields from the row at
            // this position.
            ViewHelper.updateField(holder.vid, _rows.node(_list.get(position)));
            return convertView;
        }
    }
}

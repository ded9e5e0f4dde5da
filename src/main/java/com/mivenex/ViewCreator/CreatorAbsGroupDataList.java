package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Grouped (sectioned) form of CreatorDataList, placed by design coordinates ("absgrpdatalst").
 * updateField takes "rows": each child is a group whose own "rows" are its entries. A group is
 * shown as a header row built from the "tbhead" widget (skipped when not set) with the group
 * node as data, followed by one row per entry built from the "tbcell" widget; both are nested
 * pages whose design size is the widget's "width"/"height", scaled to the list width. Entry rows
 * use the trans path <trans>.<group>.<row>, header rows <trans>.<group>.
 */
public class CreatorAbsGroupDataList extends CreatorAbsFrame {
    ListView _list;
    MyAdapter _adapter;
    protected TreeNode _rows = new TreeNode();
    /**
     * One entry per list row: the group key for a header, group key + "." + row key for a cell.
     */
    List<String> _keys = new ArrayList<>();
    /**
     * Same length and order as _keys; true marks a header row.
     */
    List<Boolean> _heads = new ArrayList<>();

    public CreatorAbsGroupDataList()
    {
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        _list = new ListView(parent.getContext());
        _list.setClipToPadding(false);
        _list.setClipChildren(false);
        _list.setDivider(new ColorDrawable(0x00000000));
        _adapter = new MyAdapter();
        _list.setAdapter(_adapter);
        styleLayout(_list);
        _gv = _list;
        parent.addView(_list, layoutParams());
        // Always 0: this list never reserves height.
        return 0;
    }

    @Override
    public boolean updateField(TreeNode root)
    {
        if (root != null && root.has("rows"))
            setData(root.node("rows"));
        return true;
    }

    /**
     * Copies the groups and rebuilds the row list; the adapter is told on the UI thread.
     */
    public void setData(TreeNode data)
    {
        // Built on local lists and swapped in on the UI thread, so the adapter never reads lists
        // that are half built or of different lengths.
        final List<String> keys = new ArrayList<>();
        final List<Boolean> heads = new ArrayList<>();
        final TreeNode rows = new TreeNode();
        // Copied, so later changes to the caller's node do not reach the list.
        rows.copy(data);
        // Without "tbhead" the groups get no header row, only their entries.
        boolean head = !_node.get("tbhead").isEmpty();
        for (String grp : rows.enumerator(-1))
        {
            if (head)
            {
                keys.add(grp);
                heads.add(true);
            }
            for (String row : rows.node(grp + ".rows").enumerator(-1))
            {
                keys.add(grp + "." + row);
                heads.add(false);
            }
        }
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _rows = rows;
                _keys = keys;
                _heads = heads;
                _adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean setField(TreeNode root)
    {
        return true;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    final class ViewHolder {
        MyRelativeLayout layout;
        int vid = -1;
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount()
        {
            return _keys.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // Headers and cells are recycled separately, so a reused row always holds the page of
            // its own kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            return _heads.get(position) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group)
        {
            boolean head = _heads.get(position);
            String key = _keys.get(position);
            ViewHolder holder;
            if (convertView == null)
            {
                String cfg = _node.get(head ? "tbhead" : "tbcell");
                // With no widget configured the row is an empty untagged View; when it is reused,
                // the null holder returns it unchanged.
                if (cfg.isEmpty())
                    return new View(_parent.getContext());
                TreeNode elements = _widget.node(cfg);
                holder = new ViewHolder();
                holder.layout = new MyRelativeLayout(_parent.getContext());
                holder.layout._iw = (int)iw;
                // Row height keeps the widget's aspect over the list width: width 320 and height
                // 60 on 1080 px give 202 px.
                holder.layout._ih = (int)(iw * elements.getFloat("height") / elements.getFloat("width"));
                holder.layout._vw = elements.getFloat("width");
                holder.layout._vh = elements.getFloat("height");
                holder.layout.setLayoutParams(new AbsListView.LayoutParams(holder.layout._iw, holder.layout._ih));
                holder.vid = ViewHelper.create(_widget, elements, holder.layout, new Rect(0, 0, holder.layout._iw, holder.layout._ih));
                convertView = holder.layout;
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null)
                    return convertView;
            }
            // A cell key "a.3" reads the entry "a.rows.3", with the group taken as the text before
            // the first '.'; a header key "a" reads the group node.
            TreeNode data = head ? _rows.node(key) : _rows.node(key.substring(0, key.indexOf('.')) + ".rows" + key.substring(key.indexOf('.')));
            // The trans path is set before the data, so bindings in the row resolve to this group
            // and entry.
            ViewHelper.setTrans(holder.vid, _trans + "." + key);
            ViewHelper.updateField(holder.vid, data);
            return convertView;
        }
    }
}

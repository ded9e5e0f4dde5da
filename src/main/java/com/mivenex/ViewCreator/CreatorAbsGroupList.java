/*
 * Builds one row per role-permitted group once, in create, and never rebuilds them. Three parallel
 * lists (_groups, _rows, _vids) share one index per list position. The ListView adapter hands back
 * these prebuilt rows, and a tap looks up the group at the same index. Page calls for trans,
 * records, setField, saveField, language and appear/disappear are passed to each nested page id in
 * _vids, in build order.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * List placed by design coordinates whose entries are groups of items ("absgrplst"). Each child
 * of "items" (role-checked, in key order) is one entry: a nested page built by ViewHelper from
 * that group's own "items" over the list width, as tall as the group's "width"/"height" ratio
 * gives. Records, language and lifecycle calls go to every entry; tapping an entry runs the
 * group's "action" when it has one.
 */
public class CreatorAbsGroupList extends CreatorAbsFrame {
    ListView _list;
    /**
     * _groups, _rows and _vids are appended together, so position i refers to the same entry in
     * all three.
     */
    List<TreeNode> _groups = new ArrayList<>();
    List<MyRelativeLayout> _rows = new ArrayList<>();
    List<Integer> _vids = new ArrayList<>();

    public CreatorAbsGroupList()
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

        TreeNode items = _node.node("items");
        for (String name : items.enumerator(-14))
        {
            TreeNode grp = items.node(name);
            // Skipped groups leave no gap, so list positions count only the groups that passed the
            // role check.
            if (!ViewHelper.checkRole(grp))
                continue;
            MyRelativeLayout row = new MyRelativeLayout(parent.getContext());
            // The row gets the page's trans before its nested page is built.
            row._trans = _trans;
            row._iw = (int)iw;
            // The row height keeps the group's design aspect at the list's pixel width. For
            // example, iw 600 with group width 300 and height 100 gives a 200 px row.
            row._ih = (int)(iw * grp.getFloat("height") / grp.getFloat("width"));
            row._vw = grp.getFloat("width");
            row._vh = grp.getFloat("height");
            row.setLayoutParams(new AbsListView.LayoutParams(row._iw, row._ih));
            styleBackground(grp, row);
            _groups.add(grp);
            _rows.add(row);
            // The id returned by ViewHelper.create is what every later call uses to reach this
            // group's nested page.
            _vids.add(ViewHelper.create(_widget, grp, row, new Rect(0, 0, row._iw, row._ih)));
        }

        _list = new ListView(parent.getContext());
        _list.setDivider(new ColorDrawable(0x00000000));
        _list.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return _rows.size();
            }

            @Override
            public Object getItem(int position)
            {
                return _groups.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup group)
            {
                // convertView is ignored so that each row view stays tied to its own nested page
                // id.
                return _rows.get(position);
            }
        });
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The position indexes _groups exactly as it indexes the rows shown.
                TreeNode grp = _groups.get(position);
                if (grp.has("action"))
                    CmdHelper.viewAction(_vidx, _widget, grp, null, _trans);
            }
        });
        styleLayout(_list);
        // The list starts hidden unless visibile.default is exactly "1".
        if (!_node.get("visibile.default").equals("1"))
            _list.setVisibility(View.GONE);
        _gv = _list;
        parent.addView(_list, layoutParams());

        // Only "1" reports ih as the height taken; any other value reports 0.
        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    @Override
    public void setTrans(String trans)
    {
        // The base trans is set first, then each nested page gets the same trans.
        super.setTrans(trans);
        for (int vid : _vids)
            ViewHelper.setTrans(vid, trans);
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // A null record returns false without touching any entry.
        if (node == null)
            return false;
        for (int vid : _vids)
            ViewHelper.updateField(vid, node);
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        for (int vid : _vids)
        {
            // Negative ids are skipped, and the first nested page that refuses stops the loop. For
            // example, with ids [3, -1, 5] and 3 refusing, page 5 is never written.
            if (vid >= 0 && !ViewHelper.setField(vid, node))
                return false;
        }
        return true;
    }

    @Override
    public void saveField()
    {
        for (int vid : _vids)
            ViewHelper.saveBindField(vid);
    }

    @Override
    public void changeLang(TreeNode info)
    {
        for (int vid : _vids)
            ViewHelper.changeLang(vid, info);
    }

    @Override
    public void viewDidAppear()
    {
        for (int vid : _vids)
            ViewHelper.viewDidAppear(vid);
    }

    @Override
    public void viewDidDisappear()
    {
        for (int vid : _vids)
            ViewHelper.viewDidDisappear(vid);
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
}

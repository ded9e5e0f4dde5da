/*
 * Keeps an in-memory list of message strings with the newest at index 0, and shows it in a
 * ListView through the inner adapter. updateField is the only writer of _lines. After each insert
 * it calls notifyDataSetChanged, so the ListView queries getCount and getView again. Lines are
 * only ever added, so the list grows for as long as the item lives.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the messages of a running process (progress steps, errors) at the item's design
 * position. Each update whose "field" holds a message different from the last one adds it as a
 * line; the newest line is shown first.
 */
public class CreatorAbsListInfo extends CreatorAbsFrame
{
    ListView _view;
    InfoAdapter _adapter;
    /**
     * Shared by updateField, which writes it, and InfoAdapter, which reads it by position.
     */
    List<String> _lines = new ArrayList<String>();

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

        _view = new ListView(parent.getContext());
        _gv = _view;
        styleListBackground(_view, null);
        // A transparent divider lets consecutive lines read as one block.
        _view.setDivider(new ColorDrawable(Color.TRANSPARENT));
        _adapter = new InfoAdapter();
        _view.setAdapter(_adapter);

        return addFrame(parent, _view);
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // A record without the field leaves the existing lines untouched.
        if (node == null || _node.get("field").isEmpty() || !node.has(_node.get("field")))
            return true;
        String msg = FormatterHelper.get(_node, node);
        // Only the newest line is compared, so an older message can come back. For example,
        // updates A, B, A give three lines, while A, A gives one.
        if (msg.isEmpty() || (!_lines.isEmpty() && _lines.get(0).equals(msg)))
            return true;
        // Inserting at 0 shifts the older lines down, which puts the newest line at the top of the
        // list.
        _lines.add(0, msg);
        _adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    /**
     * One text line per message, coloured and sized by "style.label.color" and "style.label.size"
     * (dp; 14 when unset).
     */
    class InfoAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _lines.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _lines.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is already styled and only gets new text, so style settings are
            // applied when a TextView is created, not on every bind.
            TextView text = (TextView) convertView;
            if (text == null)
            {
                text = new TextView(parent.getContext());
                float size = _node.getFloat("style.label.size");
                // Sizes below 1 fall back to 14 dp.
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size >= 1 ? size : 14);
                if (!_node.get("style.label.color").isEmpty())
                    text.setTextColor(DensityUtil.getRgb(_node.get("style.label.color")));
                // Padding is in raw pixels, not dp.
                text.setPadding(5, 2, 5, 2);
            }
            text.setText(_lines.get(position));
            return text;
        }
    }
}

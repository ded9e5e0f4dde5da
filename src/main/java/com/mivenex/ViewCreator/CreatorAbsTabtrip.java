/*
 * Builds a tab strip with a ViewPager below it, where each tab found under "items" gets a label
 * and its own nested page. _tabs, _labels and _pages are parallel lists indexed by tab position,
 * and the view ids from ViewHelper.create collect in _vids for the forwarding done by
 * CreatorAbsGroupList. The current index lives in _cur and changes only in select. select runs
 * from the pager's page-change listener, so label taps, swipes and updateField all reach it by
 * moving the pager. onResize rebuilds the strip and pager params from fresh sizes and passes the
 * resize to every page's views.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Page tabs placed by design coordinates ("abstabstrip"). Each child of "items" (role-checked, in
 * key order) is one tab: its Lang "label" goes into the strip along the top ("tabheight" dp high,
 * 40 when unset) and its own "items" are laid out by ViewHelper as that tab's page, in the page's
 * design units, below the strip. Tapping a tab or swiping the pages switches tabs; the current
 * tab's label takes text.color_sel, the others text.color_nor (red and gray when unset). With a
 * "field" the tab index is read by updateField and written by setField. Data, language and
 * lifecycle calls go to every page, as CreatorAbsGroupList does for its entries.
 */
public class CreatorAbsTabtrip extends CreatorAbsGroupList {
    LinearLayout _strip;
    ViewPager _pager;
    List<TreeNode> _tabs = new ArrayList<>();
    List<TextView> _labels = new ArrayList<>();
    List<MyRelativeLayout> _pages = new ArrayList<>();
    int _clrNor;
    int _clrSel;
    int _cur = 0;

    public CreatorAbsTabtrip()
    {
    }

    float tabHeight()
    {
        // A tabheight of about 0 or unset falls back to 40 dp. The dp value is converted to
        // pixels, so 48 dp at density 2 gives 96 px.
        float dp = _node.getFloat("tabheight");
        return DensityUtil.dip2px(_parent.getContext(), dp > 0.01 ? dp : 40);
    }

    RelativeLayout.LayoutParams stripParams()
    {
        // The strip uses the item's own position and width, changing only its height.
        RelativeLayout.LayoutParams rp = layoutParams();
        rp.height = (int)tabHeight();
        return rp;
    }

    RelativeLayout.LayoutParams pagerParams()
    {
        RelativeLayout.LayoutParams rp = layoutParams();
        // The pager sits directly under the strip. For example, with it 100, a strip of 96 and ih
        // 600, the topMargin is 196 and the height 504.
        rp.topMargin = (int)(it + tabHeight());
        rp.height = (int)(ih - tabHeight());
        return rp;
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        // color_nor decides both colours: when it is set, color_sel is read as well, and when it
        // is not, both theme colours are used.
        if (!_node.get("text.color_nor").isEmpty())
        {
            _clrNor = DensityUtil.getRgb(_node.get("text.color_nor"));
            _clrSel = DensityUtil.getRgb(_node.get("text.color_sel"));
        }
        else
        {
            _clrNor = parent.getResources().getColor(R.color.gray);
            _clrSel = parent.getResources().getColor(R.color.red);
        }

        _strip = new LinearLayout(parent.getContext());
        _strip.setOrientation(LinearLayout.HORIZONTAL);
        styleLayout(_strip);
        _pager = new ViewPager(parent.getContext());

        // Each page's pixel size is turned back into design units with the parent's scale. For
        // example, pw 720 with _sx 2 gives _vw 360, so child items keep the page's units.
        int pw = (int)iw;
        int ph = (int)(ih - tabHeight());
        TreeNode items = _node.node("items");
        for (String name : items.enumerator(-14))
        {
            TreeNode tab = items.node(name);
            // Skipped tabs get no label or page, so idx counts only kept tabs and the three lists
            // stay aligned.
            if (!ViewHelper.checkRole(tab))
                continue;
            final int idx = _tabs.size();
            _tabs.add(tab);

            TextView label = new TextView(parent.getContext());
            label.setGravity(Gravity.CENTER);
            label.setText(Lang.get(tab, "label"));
            label.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tap only moves the pager. The colour change then comes through
                    // onPageSelected and select.
                    _pager.setCurrentItem(idx);
                }
            });
            _labels.add(label);
            // Width 0 with weight 1 gives every label an equal share of the strip.
            _strip.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            MyRelativeLayout page = new MyRelativeLayout(parent.getContext());
            page._trans = _trans;
            page._iw = pw;
            page._ih = ph;
            page._vw = pw / parent._sx;
            page._vh = ph / parent._sy;
            _pages.add(page);
            // Children are placed from the page's own origin, not from the item's position on the
            // parent.
            _vids.add(ViewHelper.create(_widget, tab, page, new Rect(0, 0, pw, ph)));
        }

        _pager.setAdapter(new ViewPagesAdapter(_pages));
        _pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                select(position);
            }
        });
        // Tab 0 starts highlighted. With no tabs, this only sets _cur to 0.
        select(0);

        _gv = _pager;
        parent.addView(_strip, stripParams());
        parent.addView(_pager, pagerParams());

        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    void select(int idx)
    {
        _cur = idx;
        for (int i = 0; i < _labels.size(); i++)
            _labels.get(i).setTextColor(i == idx ? _clrSel : _clrNor);
    }

    @Override
    public void onResize()
    {
        initSize();
        _strip.setLayoutParams(stripParams());
        _pager.setLayoutParams(pagerParams());
        for (int vid : _vids)
            ViewHelper.onResize(vid);
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (node == null)
            return false;
        String field = _node.get("field");
        // An empty value leaves the tab alone. An index out of range or equal to _cur is ignored,
        // so "2" with three pages shows the third, while "5" does nothing.
        if (!field.isEmpty() && !node.get(field).isEmpty())
        {
            int idx = node.getInt(field);
            if (idx >= 0 && idx < _pages.size() && idx != _cur)
                _pager.setCurrentItem(idx);
        }
        // The pages' own fields are filled after the tab switch.
        return super.updateField(node);
    }

    @Override
    public boolean setField(TreeNode node)
    {
        // The tab index is written as text, for example "1", before the pages add their fields.
        if (!_node.get("field").isEmpty())
            node.set(_node.get("field"), "" + _cur);
        return super.setField(node);
    }

    @Override
    public void changeLang(TreeNode info)
    {
        // Labels are looked up again per tab, so the same index still maps each label to its tab.
        for (int i = 0; i < _tabs.size(); i++)
            _labels.get(i).setText(Lang.get(_tabs.get(i), "label"));
        super.changeLang(info);
    }
}

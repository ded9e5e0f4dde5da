package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Group placed by design coordinates ("absgrp"): its own "items" are laid out by ViewHelper as a
 * nested page inside the group's rect, in the same design units as the page around it. Data,
 * language, trans, size and lifecycle calls are passed on to the nested page. The group takes the
 * item's background style; with a "visibile" node it starts hidden unless visibile.default is
 * "1" and follows the visibile rules for the record's "field".
 */
public class CreatorAbsGroupView extends CreatorAbsFrame {
    MyRelativeLayout _layout;
    /**
     * Id of the nested page, -1 before it is built.
     */
    int _gvid = -1;

    public CreatorAbsGroupView()
    {
    }

    /**
     * Gives the nested layout the group's pixel size and the page's scale.
     */
    void sizeLayout()
    {
        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        // Dividing the pixel size by the page's scale gives design units (iw 540 at _sx 1.5 is
        // 360), so nested items use the page's units.
        _layout._vw = iw / _parent._sx;
        _layout._vh = ih / _parent._sy;
    }

    /**
     * The view added to the parent; the nested layout itself here, a scroll view around it in the
     * scroll creators.
     */
    View wrap(MyRelativeLayout layout)
    {
        return layout;
    }

    /**
     * Called with the rect whose bottom is where the nested items ended.
     */
    void fitContent(Rect content)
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

        _layout = new MyRelativeLayout(parent.getContext());
        _layout._trans = _trans;
        sizeLayout();
        _gv = wrap(_layout);
        styleLayout(_gv);
        // Without a visibile node the group is always shown.
        if (_node.has("visibile") && !_node.get("visibile.default").equals("1"))
            _gv.setVisibility(View.GONE);
        // Added to the parent before the nested items are built into it.
        parent.addView(_gv, layoutParams());

        // ViewHelper.create is given this rect and fitContent reads it afterwards, so its bottom
        // tells where the items ended.
        Rect content = new Rect(0, 0, (int)iw, (int)ih);
        _gvid = ViewHelper.create(_widget, _node, _layout, content);
        fitContent(content);

        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    @Override
    public void onResize()
    {
        // Order matters: the rect first, then the nested size and scale, then the params; only
        // then does the nested page re-lay out with the new scale.
        initSize();
        sizeLayout();
        _gv.setLayoutParams(layoutParams());
        ViewHelper.onResize(_gvid);
    }

    @Override
    public void setTrans(String trans)
    {
        super.setTrans(trans);
        _layout._trans = trans;
        ViewHelper.setTrans(_gvid, trans);
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        if (node == null)
            return false;
        String field = _node.get("field");
        // Visibility follows the rules only when both a visibile node and a field exist; an empty
        // value uses "empty" when configured, else "default".
        if (_node.has("visibile") && !field.isEmpty())
        {
            TreeNode vsbl = _node.node("visibile");
            String val = node.get(field);
            if (val.isEmpty())
                val = vsbl.get("empty").isEmpty() ? "default" : "empty";
            String vsb = vsbl.get(val);
            if (vsb.isEmpty())
                vsb = vsbl.get("default");
            _gv.setVisibility((vsb.equals("1") || vsb.equalsIgnoreCase("true")) ? View.VISIBLE : View.GONE);
        }
        // The nested page gets the record even while the group is hidden.
        ViewHelper.updateField(_gvid, node);
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        // A child that refuses its value stops the page's setField, as on the page itself.
        if (_gvid < 0)
            return true;
        return ViewHelper.setField(_gvid, node);
    }

    @Override
    public void saveField()
    {
        ViewHelper.saveBindField(_gvid);
    }

    @Override
    public void changeLang(TreeNode info)
    {
        ViewHelper.changeLang(_gvid, info);
    }

    @Override
    public void onTrigger(TreeNode msg)
    {
        ViewHelper.sendTrigger(_gvid, msg);
    }

    @Override
    public void viewDidAppear()
    {
        ViewHelper.viewDidAppear(_gvid);
    }

    @Override
    public void viewDidDisappear()
    {
        ViewHelper.viewDidDisappear(_gvid);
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

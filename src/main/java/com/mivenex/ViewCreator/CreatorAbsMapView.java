package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.amap.api.maps.MapView;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Map host placed by design coordinates ("absmapview"). It only creates the map view (an AMap
 * MapView) and returns it from getView(); the screen that finds it (id "mapview") hands it to
 * MapUtils.getMapView, and that map backend drives it and its lifecycle.
 */
public class CreatorAbsMapView extends CreatorAbsFrame {
    MapView _mapview;

    public CreatorAbsMapView()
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

        // Only the view is made here; onCreate and the other lifecycle calls are left to the map
        // backend that takes it.
        _gv = _mapview = new MapView(parent.getContext());
        parent.addView(_mapview, layoutParams());

        // With "hasspace" = "1" the item reports its height ih as used space; otherwise 0.
        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // Records do not touch the map here.
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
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
}

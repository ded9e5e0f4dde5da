package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/**
 * Self-contained map item ("absmap"): the map view of CreatorAbsMapView together with its own
 * map backend of the app's map type (MapUtils.getMapView), so a page shows the map without a map
 * screen around it. The backend runs in "mode" (1 = live vehicles when unset), follows the page's
 * appear/disappear as resume/pause, and each record refreshes the vehicle position.
 */
public class CreatorAbsMap extends CreatorAbsMapView {
    IMap _map;

    public CreatorAbsMap()
    {
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        int n = super.create(vidx, parent, node, rect, rx);

        // The backend drives the MapView that super.create made, with this item's widget.
        _map = MapUtils.getMapView(_widget, UtilsField.getMapType(), _mapview);
        _map._vid = vidx;
        ConfigActivity act = ConfigActivity.topActivity();
        // Restores from the top ConfigActivity's saved state, or null when there is no such
        // activity.
        _map.onCreate(act != null ? act._savedInstanceState : null);
        int mode = _node.getInt("mode");
        // An unset or non-positive mode means 1.
        _map.setMode(mode > 0 ? mode : 1);
        return n;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        // Every record refreshes the position, whatever its content and even when null.
        _map.updateLocation();
        return true;
    }

    @Override
    public void viewDidAppear()
    {
        // The map follows the page: resume on appear, pause on disappear.
        _map.onResume();
    }

    @Override
    public void viewDidDisappear()
    {
        _map.onPause();
    }
}

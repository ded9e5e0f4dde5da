/*
 * Places a circular progress bar in the configured rectangle. create reads the "actions" node and
 * the "delay" value and adds the bar. onResize recomputes its bounds. updateField only checks for
 * a null device and changes nothing on the bar.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;

public class CreatorAbsProcess extends IViewCreator {
    CircleProgressBar _view;
    ArrayList<String> _imglst = new ArrayList<String>();
    TreeNode _act;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(vidx, parent, node, prect, trans);

        _view = new CircleProgressBar(parent.getContext());
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();
        // _vidx is set after initSize here, unlike the other creators, so initSize does not see
        // the new index from this line.
        _vidx = vidx;

        _act = _node.node("actions");
        _delay = _node.getInt("delay");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;
        parent.addView(_view, params);

        // Reserves space only when "hasspace" is exactly "1", returning the unscaled-to-int item
        // height, for example 48 for ih 48.7.
        if (_node.get("hasspace").equals("1"))
            return (int) ih;

        return 0;
    }

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        _view.setLayoutParams(params);
    }

    @Override
    public boolean updateField(TreeNode dev) {
        TreeNode visibile = _node.node("visibile");
        String field = _node.get("field");

        // A null device reports failure; any other node is accepted without changing the view.
        if (dev == null)
            return false;

        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

}

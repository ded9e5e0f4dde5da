package com.mivenex.ViewCreator;

import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.View.MyRelativeLayout;

/**
 * Base of the widgets placed by design coordinates: gives the layout parameters of the widget's
 * rectangle as set by initSize (il, it, iw, ih) and moves the widget's view (_gv) there on a
 * resize.
 */
public abstract class CreatorAbsFrame extends IViewCreator
{
    RelativeLayout.LayoutParams layoutParams()
    {
        // MATCH_PARENT is overwritten by the explicit size below; the float bounds are truncated
        // toward zero.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)il;
        rp.topMargin = (int)it;
        rp.width = (int)iw;
        rp.height = (int)ih;
        return rp;
    }

    /**
     * Adds view to parent over the widget's rectangle; returns the height taken when the node
     * has "hasspace", else 0.
     */
    int addFrame(MyRelativeLayout parent, View view)
    {
        RelativeLayout.LayoutParams params = layoutParams();
        parent.addView(view, params);
        // Any "hasspace" value, even "0", reserves the height here.
        if (_node.has("hasspace"))
            return params.height;
        return 0;
    }

    @Override
    public void onResize()
    {
        // The rect is recomputed before it is reapplied; create must have set _gv first.
        initSize();
        _gv.setLayoutParams(layoutParams());
    }
}

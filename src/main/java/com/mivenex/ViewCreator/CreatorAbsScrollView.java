package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mivenex.View.MyRelativeLayout;

/**
 * Scrollable region placed by design coordinates ("absscroll"). Like CreatorAbsGroupView it lays
 * its own "items" out as a nested page, here inside a vertical ScrollView: the content is as tall
 * as the items need (at least the region), so items past the region's bottom scroll into view.
 */
public class CreatorAbsScrollView extends CreatorAbsGroupView {

    public CreatorAbsScrollView()
    {
    }

    /**
     * The scroll container that holds the nested layout.
     */
    ViewGroup newScroll()
    {
        return new ScrollView(_parent.getContext());
    }

    @Override
    View wrap(MyRelativeLayout layout)
    {
        ViewGroup scroll = newScroll();
        scroll.setVerticalScrollBarEnabled(false);
        // The layout starts at the region's height and spans its width, so only vertical scrolling
        // happens; fitContent later replaces this height once the items are known.
        scroll.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)ih));
        return scroll;
    }

    @Override
    void fitContent(Rect content)
    {
        // Items placed by design coordinates take no room in the flow: the content also reaches
        // the lowest of them.
        for (int i = 0; i < _layout.getChildCount(); i++)
        {
            ViewGroup.LayoutParams lp = _layout.getChildAt(i).getLayoutParams();
            // Only margin params carry a design position; others add nothing. Example: an item at
            // topMargin 900 with height 120 pushes the content bottom to at least 1020.
            if (lp instanceof ViewGroup.MarginLayoutParams)
                content.bottom = Math.max(content.bottom, ((ViewGroup.MarginLayoutParams) lp).topMargin + lp.height);
        }
        // Never shorter than the region, so a short page still fills it.
        int height = Math.max(content.bottom, (int)ih);
        // The scale stays that of the page, so the design height grows with the content.
        _layout._ih = height;
        // Example: height 1200 at _sy 2 gives a design height of 600.
        _layout._vh = height / _parent._sy;
        // The params are set again so that the new height takes effect in layout.
        ViewGroup.LayoutParams lp = _layout.getLayoutParams();
        lp.height = height;
        _layout.setLayoutParams(lp);
    }
}

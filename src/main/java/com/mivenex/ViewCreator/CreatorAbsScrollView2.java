package com.mivenex.ViewCreator;

import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

/**
 * Second scrollable region ("absscroll2"): the same nested page as CreatorAbsScrollView, held in a
 * NestedScrollView so that it scrolls inside another scrolling parent.
 */
public class CreatorAbsScrollView2 extends CreatorAbsScrollView {

    public CreatorAbsScrollView2()
    {
    }

    @Override
    ViewGroup newScroll()
    {
        // Only the container differs; NestedScrollView hands scrolling on to a parent that takes
        // part in nested scrolling.
        return new NestedScrollView(_parent.getContext());
    }
}

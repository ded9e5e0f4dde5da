/*
 * Serves a fixed list of views to a ViewPager. instantiateItem attaches the view at the position
 * and returns that same view as its key, so isViewFromObject matches by identity and destroyItem
 * removes that view again.
 */
package com.mivenex.ViewCreator;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager adapter over a list of page views: each position shows its view of the list.
 */
class ViewPagesAdapter extends PagerAdapter
{
    final List<? extends View> _pages;

    ViewPagesAdapter(List<? extends View> pages)
    {
        // The list is held by reference, so it must not change without the pager being told.
        _pages = pages;
    }

    @Override
    public int getCount()
    {
        return _pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        container.addView(_pages.get(position));
        return _pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView(_pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}

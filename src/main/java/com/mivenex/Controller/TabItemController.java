package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Main-tab page built from its tab item's widget config. It is laid out like a form page but ends
 * above the main tab bar, has no back action of its own, and otherwise follows the form page's
 * appear/disappear, refresh and query handling.
 */
public class TabItemController extends FormController
{
    /** Height of the main tab bar, kept free below the page. */
    protected int _tabheight = 0;

    public TabItemController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    /**
     * Every layout pass of this page leaves room for the tab bar.
     */
    @Override
    protected int loadView(int bottom)
    {
        // The tab bar height is added to the bottom space. For example, bottom 0 with a 120 px bar
        // gives 120.
        return super.loadView(bottom + _tabheight);
    }

    @Override
    public void viewDidLoad()
    {
        // The bar height is measured before findView and checkView, since loadView adds it on
        // every layout pass.
        _tabheight = (int) UtilsField.mainTabHeight(getContext(), null);
        findView();
        checkView();
        setBackground("tab");
        // The layout is clickable so taps on the page's empty area are not passed to views beneath
        // it.
        _layout.setClickable(true);
    }

    @Override
    public void onResize()
    {
        // A resize keeps the same bar space as the load.
        onResizeView(_tabheight);
        setBackground("tab");
        ViewHelper.onResize(_vid);
    }
}

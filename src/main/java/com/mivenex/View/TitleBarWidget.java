package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Title bar built from a widget of the configuration instead of the fixed parts of TitleBarView.
 * The widget is named by "widget" of the title config (titlebar.bglink target) or by
 * "titlebar.widget" of the screen config, is looked up in its widget file first and in the app
 * configuration otherwise, and sets the bar's height (_ih and _title_height).
 */
public class TitleBarWidget extends TitleBarView
{
    public TitleBarWidget(Context context, TreeNode cfg)
    {
        super(context);
        String name = cfg.get("widget");
        // A name in the title config wins over the screen config's titlebar.widget.
        if (name.isEmpty())
            name = cfg.get("titlebar.widget");
        TreeNode widget = new TreeNode();
        UtilsApp.loadFileWidget(widget, name);
        // When the widget file lacks the name, the whole app configuration is the tree it is
        // looked up in.
        if (!widget.has(name))
            widget = UtilsApp.gsAppCfg();
        int vid = ViewHelper.initVid();
        ViewHelper.createView(widget, this, widget.node(name), vid);
        // Must come after createView, which is where the widget leaves its height in _ih.
        _title_height = _ih;
    }

    /**
     * The plain parts are still made, hidden until setConfig shows what the config asks for, so
     * the controllers' calls on them keep working; the widget's own views are then put back on
     * top of them.
     */
    @Override
    public void initView(Rect rect)
    {
        // Counted before super adds the plain parts after the widget's views.
        int widgetViews = getChildCount();
        super.initView(rect);
        // Moving the first child to the end once per widget view keeps their order. For widget
        // views A, B and plain parts P, Q: ABPQ → BPQA → PQAB.
        for (int i = 0; i < widgetViews; i++)
            getChildAt(0).bringToFront();
    }
}

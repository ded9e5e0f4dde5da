package com.mivenex.Controller;

import android.content.Context;
import android.view.View;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Popup page shown over the current screen in the activity's popup layer (ctrlalpha steps,
 * widgetControler). Its content comes from its widget config on a see-through background
 * (background.* or widget.root.pop); a tap outside the content closes it, and it is also closed by
 * removeWidget or by opening it again.
 */
public class PopController extends ConfigController
{
    public PopController(Context context)
    {
        super(context);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad()
    {
        findView();
        // If the load fails, the page is left without its see-through background and without
        // tap-to-close.
        if (loadView(0) != 0)
        {
            return;
        }
        // Colour 0 is fully transparent, so the screen beneath shows around the content.
        setBackgroundColor(0);
        setBackground("pop");
        _layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ControllerHelper.removeWidget();
            }
        });
    }

    @Override
    public void onResize()
    {
        // The popup keeps no bottom space, unlike tab pages, which reserve the tab bar.
        onResizeView(0);
        setBackground("pop");
        ViewHelper.onResize(_vid);
    }

    @Override
    public void viewDidAppear()
    {
        // The popup is registered only while shown, so a hidden popup gets no updates.
        UtilsField.regUpdate(this);
        super.viewDidAppear();
        ViewHelper.viewDidAppear(_vid);
    }

    @Override
    public void viewDidDisappear()
    {
        UtilsField.unregUpdate(this);
        super.viewDidDisappear();
        ViewHelper.viewDidDisappear(_vid);
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The source is the page's transaction, else the current device. When that is
                // null, the fields keep their values.
                TreeNode src = _trans.isEmpty() ? UtilsField.curdev() : UtilsApp.gsTrans().node(_trans);
                if (src != null)
                {
                    ViewHelper.updateField(_vid, src);
                }
            }
        });
    }
}

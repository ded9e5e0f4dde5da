package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Page for choosing the skin colour. The choice is made by its configured widgets, which write
 * config.setting.skincolor (one of widget.skin.colors); when the setting has changed, the colour
 * is handed to ImageLoader, this page is rebuilt and the main screen is reloaded, which shows the
 * new images and closes the pages pushed over it.
 */
public class SkinController extends FormController
{
    public SkinController(Context context)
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
        // _skincolor holds the colour stored when the page loads. checkSkinColor works against it.
        _skincolor = DataHelper.getcfg("config.setting.skincolor");
        super.viewDidLoad();
    }

    /**
     * Applies a changed skin colour; true when it did.
     */
    @Override
    public boolean checkSkin()
    {
        if (!checkSkinColor())
        {
            return false;
        }
        release();
        // Reloading also takes the new colour into _skincolor, so the same change is not applied
        // twice.
        viewDidLoad();
        ConfigActivity._mainAct.forceReshowMain();
        return true;
    }

    @Override
    public void refreshData(int type, TreeNode data)
    {
        super.refreshData(type, data);
        // Posted, not run at once: a rebuild changes the update list that is calling this.
        post(new Runnable()
        {
            public void run()
            {
                if (checkSkin())
                {
                    // The rebuilt widgets get their appear call, since the page stays shown.
                    ViewHelper.viewDidAppear(_vid);
                }
            }
        });
    }
}

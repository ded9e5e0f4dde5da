package com.mivenex.View;

import android.content.Context;

/**
 * Image button of the image creators. It is an LImageView: the configured image is set by name
 * through setImage, and clicks and touches come from the listeners the creators add.
 */
public class LImageButton extends LImageView
{
    /**
     * With only a context constructor, it is made in code and cannot be inflated from XML.
     */
    public LImageButton(Context context)
    {
        super(context);
    }
}

// Stand-in for the com.allure.thirdlogin library (shared web page), written for this project.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

/**
 * A web page to share: title, description, address and thumbnail.
 */
public class ShareWebMedia extends ShareMedia
{
    private String mTitle;
    private String mDescription;
    private String mWebPageUrl;
    private Bitmap mThumb;

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public void setWebPageUrl(String url)
    {
        mWebPageUrl = url;
    }

    public void setThumb(Bitmap thumb)
    {
        mThumb = thumb;
    }
}

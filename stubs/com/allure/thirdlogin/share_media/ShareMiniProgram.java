// Stand-in for the com.allure.thirdlogin library (shared mini program), written for this project.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

/**
 * A mini program to share: title, app id, parameter, description, fallback web address and
 * thumbnail.
 */
public class ShareMiniProgram extends ShareMedia
{
    private String mTitle;
    private String mAppid;
    private String mParam;
    private String mDescription;
    private String mWebPageUrl;
    private Bitmap mThumb;

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setAppid(String appid)
    {
        mAppid = appid;
    }

    public void setParam(String param)
    {
        mParam = param;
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

// Stand-in for the com.allure.thirdlogin library (shared mini program), written for this project.
package com.allure.thirdlogin.share_media;

/**
 * A mini program to share: app id and parameter, with the title, description, fallback web
 * address and thumbnail of a shared web page.
 */
public class ShareMiniProgram extends ShareWebMedia
{
    private String mAppid;
    private String mParam;

    public void setAppid(String appid)
    {
        mAppid = appid;
    }

    public void setParam(String param)
    {
        mParam = param;
    }
}

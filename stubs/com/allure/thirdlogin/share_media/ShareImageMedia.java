// Stand-in for the com.allure.thirdlogin library (shared image), written for this project.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

/**
 * An image to share.
 */
public class ShareImageMedia extends ShareMedia
{
    private Bitmap mImage;

    public void setImage(Bitmap image)
    {
        mImage = image;
    }
}

package com.mivenex.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;

/**
 * Images handed over by web pages.
 */
public class WebUtils
{
    /**
     * Turns a data URL ("data:image/png;base64,...") or an http(s) image URL into a bitmap and
     * saves it to the phone's pictures. Runs on the caller's thread (the web view's JavaScript
     * bridge thread); returns null when the image cannot be read.
     */
    public static Bitmap url2bitmap(String url)
    {
        Bitmap bmp = null;
        try
        {
            if (url.startsWith("data:"))
            {
                // Everything after the first comma is the Base64 payload; with no comma, indexOf
                // gives -1 and the whole string is decoded.
                byte[] data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            else
            {
                InputStream is = new URL(url).openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            }
            if (bmp != null)
            {
                // Saved only when decoding produced a bitmap; the title is the current time in
                // milliseconds.
                MediaStore.Images.Media.insertImage(MyApplication.getInstance().getContentResolver(), bmp, "" + System.currentTimeMillis(), "");
            }
        }
        catch (Exception e)
        {
            // Any failure (Base64, network, decoding, saving) ends here; a bitmap already decoded
            // is still returned.
            e.printStackTrace();
        }
        return bmp;
    }
}

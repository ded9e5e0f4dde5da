package com.mivenex.Utils;

import android.net.Uri;

/**
 * Holder of the file picker callback type.
 */
public class FileSelectUtils
{
    /**
     * Receives the Uri chosen in the system file picker, or null when nothing was picked.
     */
    public interface Call
    {
        void onFileSelect(Uri uri);
    }
}

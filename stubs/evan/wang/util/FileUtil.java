// Stand-in for the evan.wang image clip library (file helper), written for this project.
package evan.wang.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers for the image clip screen.
 */
public class FileUtil
{
    /**
     * The file path behind a Uri: the path of a file: (or scheme-less) Uri, the DATA column of a
     * content: Uri, or null when it cannot be found.
     */
    public static String getRealFilePathFromUri(Context context, Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
        {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme))
        {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (index >= 0)
                        {
                            return cursor.getString(index);
                        }
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        return null;
    }
}

package com.mivenex.Utils;

import java.io.File;

/**
 * Local storage folders of the app: one per distribution or config version, inside the app's
 * private files directory.
 */
public class UtilsFile
{
    /**
     * Absolute path of the folder sub, ending with "/", created when missing; callers append a
     * file name ("images/x.png") or "/app.db".
     */
    public static String getPath(String sub)
    {
        // A nested sub such as "a/b" also gets its missing parent folders.
        File dir = new File(MyApplication.getInstance().getFilesDir(), sub);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // The trailing "/" lets callers append a file name directly; an empty sub gives the files
        // directory itself.
        return dir.getAbsolutePath() + "/";
    }
}

package com.mivenex.Utils;

import java.io.File;

/**
 * Checks for files kept in the distribution's local folder (UtilsFile.getPath).
 */
public class FileLoader
{
    public static boolean check(String fileName)
    {
        // fileName is appended to the folder path directly, with no separator added.
        return new File(UtilsFile.getPath(Distribute.distribute()) + fileName).exists();
    }
}

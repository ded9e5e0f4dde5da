package com.mivenex.Utils;

import android.util.Base64;

/**
 * Base64 text of a byte array, on one line, so android.util.Base64.decode(..., NO_WRAP) reads it
 * back (DataBits, DataHex).
 */
public class Base64Encoder
{
    public static String encode(byte[] data)
    {
        // NO_WRAP leaves out the line breaks that DEFAULT puts every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

package com.mivenex.Formatter;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

/**
 * Hex text of single-byte characters shown as the characters ("414243" shows "ABC"), without the
 * zero bytes that pad it; set stores typed text as hex again. Text that is not hex is shown as it
 * is.
 */
public class FormatterHex2Ascii implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        try
        {
            return Hex.hexStringToString(value).replace("\u0000", "");
        }
        catch (IllegalArgumentException e)
        {
            return value;
        }
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        data.set(def.get("field"), Hex.bytesToHex(value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
    }
}

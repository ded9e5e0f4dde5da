package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

/**
 * A timestamp (seconds or milliseconds) as date text with format.fmt (DateTime letters); without
 * format.fmt "date" shows "Y-m-d" and "datetime" "Y-m-d h:i:s". 0 or empty shows defval.
 */
public class FormatterDate implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        // Only an exact "0" counts as unset. Other text goes on to the formatting.
        if (value.isEmpty() || value.equals("0"))
            return def.get("defval");
        String fmt = def.get("format.fmt");
        if (fmt.isEmpty())
            fmt = def.get("format.type").equals("datetime") ? "Y-m-d h:i:s" : "Y-m-d";
        // A non-numeric value comes back unchanged from DateTime.format.
        return DateTime.format(value, fmt, 0);
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        // Typed text is stored as it is. It is not turned back into a timestamp.
        data.set(def.get("field"), value);
    }
}

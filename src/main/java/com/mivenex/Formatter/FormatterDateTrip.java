package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

/**
 * The time of a trip point: a timestamp as "m-d h:i" (or format.fmt); 0 or empty shows defval.
 */
public class FormatterDateTrip implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty() || value.equals("0"))
            return def.get("defval");
        String fmt = def.get("format.fmt");
        // Without year, so points on one trip stay short.
        if (fmt.isEmpty())
            fmt = "m-d h:i";
        // A non-numeric value is shown unchanged.
        return DateTime.format(value, fmt, 0);
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        // Typed text is stored as it is, not as a timestamp.
        data.set(def.get("field"), value);
    }
}

package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

/**
 * An expiry date in seconds as "Y-m-d" (or format.fmt). Values at or below 1e9 are no date and
 * show defval, as VeclListController treats expire_date.
 */
public class FormatterExpDate implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        long t;
        try
        {
            t = Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            // Blanks are trimmed before the parse. Non-numeric text is shown as it is, and only
            // empty text shows defval.
            return value.isEmpty() ? def.get("defval") : value;
        }
        // Millisecond values also pass this test. DateTime.format takes values from 1e11 up as
        // milliseconds.
        if (t <= 1000000000L)
            return def.get("defval");
        String fmt = def.get("format.fmt");
        if (fmt.isEmpty())
            fmt = "Y-m-d";
        return DateTime.format(t, fmt, 0);
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        data.set(def.get("field"), value);
    }
}

package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * A duration in seconds as days, hours and minutes with the language units
 * (lang.common.unit.day, .houe, .minute), e.g. "1d2h5min"; leading zero parts are left out and
 * anything under a minute shows as 0 minutes. Negative durations count as 0.
 */
public class FormatterTripTime implements IFormatter
{
    public static String format(long seconds)
    {
        if (seconds < 0)
            seconds = 0;
        // Example: 93900 s is 1 day (86400), then 2 h (7200), then 5 min (300), shown as
        // "1d2h5min".
        long day = seconds / (24 * 3600);
        long hour = (seconds % (24 * 3600)) / 3600;
        long minute = (seconds % 3600) / 60;
        String s = "";
        if (day > 0)
            s += day + Lang.get("lang.common.unit.day");
        // Hours stay once days are shown, so one day and five minutes gives "1d0h5min".
        if (day > 0 || hour > 0)
            s += hour + Lang.get("lang.common.unit.houe");
        s += minute + Lang.get("lang.common.unit.minute");
        return s;
    }

    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        try
        {
            // Blanks are trimmed. A fractional or non-numeric value is shown as it is.
            return format(Long.parseLong(value.trim()));
        }
        catch (NumberFormatException e)
        {
            return value;
        }
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        data.set(def.get("field"), value);
    }
}

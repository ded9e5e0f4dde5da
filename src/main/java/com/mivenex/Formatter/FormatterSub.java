package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * Part of the value: format.start (from 0) and format.len characters; no len (or 0) keeps the
 * rest. Ranges past the end are cut to the text.
 */
public class FormatterSub implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        int start = Math.max(0, def.getInt("format.start"));
        int len = def.getInt("format.len");
        // A start past the end gives "", not defval.
        if (start >= value.length())
            return "";
        // Example: "ABCDEFG" with start 2 and len 3 gives "CDE".
        int end = (len > 0) ? Math.min(value.length(), start + len) : value.length();
        return value.substring(start, end);
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        data.set(def.get("field"), value);
    }
}

package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * A phone number with its middle digits hidden: "13812345678" shows as "138****5678". Numbers
 * shorter than 7 characters are shown as they are.
 */
public class FormatterPhoneMask implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        // This keeps both substrings in range. Under four characters, length - 4 would be negative
        // and substring would throw.
        if (value.length() < 7)
            return value;
        return value.substring(0, 3) + "****" + value.substring(value.length() - 4);
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        data.set(def.get("field"), value);
    }
}

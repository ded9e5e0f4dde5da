package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * A number without its fraction ("12.7" shows as "12"); text that is not a number is shown as it
 * is.
 */
public class FormatterInt implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        try
        {
            // The cast cuts toward zero, so "-12.7" shows "-12" and "1e3" shows "1000".
            return "" + (long) Double.parseDouble(value.trim());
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

package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Locale;

/**
 * A latitude or longitude with six decimals; text that is not a number is shown as it is.
 */
public class FormatterLatLng implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        try
        {
            // Locale.US keeps the decimal point a dot in every device locale. "31.2345678" shows
            // "31.234568".
            return String.format(Locale.US, "%.6f", Double.parseDouble(value));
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

package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Locale;

/**
 * The value times format.rate, shown with format.decimal decimals (0 by default); set divides by
 * the rate again. A rate of 0 or none counts as 1; text that is not a number is shown as it is.
 */
public class FormatterMultiply implements IFormatter
{
    static double rate(TreeNode def)
    {
        double rate = def.getFloat("format.rate");
        // A rate of 0 would make set divide by zero.
        return (rate == 0) ? 1 : rate;
    }

    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        try
        {
            double v = Double.parseDouble(value) * rate(def);
            int dec = Math.max(0, def.getInt("format.decimal"));
            // Example: "1234", rate 0.01 and decimal 2 show "12.34".
            return String.format(Locale.US, "%." + dec + "f", v);
        }
        catch (NumberFormatException e)
        {
            return value;
        }
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        String raw = value;
        try
        {
            // The result is rounded to a whole number, so "12.34" at rate 0.01 stores "1234".
            // Non-numeric text is stored unchanged.
            raw = String.format(Locale.US, "%d", Math.round(Double.parseDouble(value) / rate(def)));
        }
        catch (NumberFormatException e)
        {
        }
        data.set(def.get("field"), raw);
    }
}

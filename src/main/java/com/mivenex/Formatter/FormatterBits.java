package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * Bits of a number: format.size bits (1 by default) from bit format.pos, the number read in
 * format.radix (10 by default, 16 for hex text). set writes those bits back into the stored
 * number and keeps the others.
 */
public class FormatterBits implements IFormatter
{
    static int radix(TreeNode def)
    {
        int radix = def.getInt("format.radix");
        // Any radix other than 16 reads as decimal, so 8 gives 10.
        return (radix == 16) ? 16 : 10;
    }

    static long parse(String value, int radix)
    {
        try
        {
            return Long.parseLong(value.trim(), radix);
        }
        catch (NumberFormatException e)
        {
            // Empty or unparsable text counts as 0. In set, the stored number is then rebuilt from
            // 0.
            return 0;
        }
    }

    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        int pos = Math.max(0, def.getInt("format.pos"));
        int size = def.getInt("format.size");
        if (size <= 0)
            size = 1;
        long v = parse(value, radix(def));
        // Example: "A5" in radix 16, pos 4, size 4 gives (0xA5 >> 4) & 0xF = 10, shown as "10".
        return "" + ((v >> pos) & ((1L << size) - 1));
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        String field = def.get("field");
        int radix = radix(def);
        int pos = Math.max(0, def.getInt("format.pos"));
        int size = def.getInt("format.size");
        if (size <= 0)
            size = 1;
        long mask = ((1L << size) - 1) << pos;
        long cur = parse(data.get(field), radix);
        // The new value is always read as decimal, whatever the radix. Bits beyond size are cut
        // off by the mask.
        long bits = (parse(value, 10) << pos) & mask;
        long v = (cur & ~mask) | bits;
        data.set(field, (radix == 16) ? Long.toHexString(v).toUpperCase() : "" + v);
    }
}

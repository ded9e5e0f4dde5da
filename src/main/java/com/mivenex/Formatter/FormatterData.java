package com.mivenex.Formatter;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;

/**
 * A packed value described inline: format.param is a data struct node (field, type "bits"/"hex",
 * len, pos, …) read and written through DataHelper.
 */
public class FormatterData implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        // The value argument is not used. The struct reads straight from data, and an empty result
        // shows defval.
        String ret = DataHelper.get(def.node("format.param"), data);
        if (ret.isEmpty())
            return def.get("defval");
        return ret;
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        // The value goes to the struct's decoder, or to its plain field, as it is.
        DataHelper.set(def.node("format.param"), data, value);
    }
}

package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Dictionary text of a value: format.dict names a language dictionary ("lang.device.dict.devst"),
 * and the value's entry in it is shown; a value without an entry is shown as it is.
 */
public class FormatterDict implements IFormatter
{
    public String get(TreeNode def, TreeNode data, String value)
    {
        if (value.isEmpty())
            return def.get("defval");
        // The raw value is the lookup key, so empty text never reaches the dictionary.
        return Lang.getDict(def.get("format.dict"), value);
    }

    public void set(TreeNode def, TreeNode data, String value)
    {
        // The key is stored, not the dictionary text.
        data.set(def.get("field"), value);
    }
}

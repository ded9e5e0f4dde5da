package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * One display format (a "format.type" value of a field definition): get turns the raw value into
 * display text, set stores a typed value back into the data tree under the field "field".
 */
public interface IFormatter
{
    /**
     * FormatterData ignores value and reads data itself, so data must always be passed.
     */
    String get(TreeNode def, TreeNode data, String value);

    void set(TreeNode def, TreeNode data, String value);
}

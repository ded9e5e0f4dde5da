package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;

/**
 * Decoder of one kind of packed field ("bits", "hex"), selected by the "type" of a data struct
 * node of the app config (data.struct.*). param is that struct node.
 */
public interface IData
{
    /**
     * DataHelper keys its registry by map key, not by type().
     */
    String type();

    String get(TreeNode param, TreeNode data);

    int set(TreeNode param, TreeNode data, String val);
}

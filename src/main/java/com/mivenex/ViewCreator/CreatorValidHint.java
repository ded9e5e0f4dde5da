package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Verification-code row without a label: the code input shows its hint, and the send button at
 * the right end runs the action and then counts down 60 seconds before it can send again.
 */
public class CreatorValidHint extends CreatorListValid
{
    /**
     * Any rx the layout passes in is discarded, so this row never shows a label.
     */
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        // A label ratio of 0 hides the label, so input and button take the whole row.
        return super.create(vidx, parent, node, rect, 0);
    }
}

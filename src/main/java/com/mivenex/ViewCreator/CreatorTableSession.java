package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Table-style form in sections. Each entry of "items" is a section: a header row with its
 * "label" (as high as this item's row), then its own "items" stacked below like page items, on a
 * background from the section's style. The rows join the page, so the form's fields are read and
 * filled with the rest of the page; create returns the height of all sections.
 */
public class CreatorTableSession extends IViewCreator
{
    List<TextView> _headers = new ArrayList<TextView>();
    List<TreeNode> _sections = new ArrayList<TreeNode>();

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSizeFlat();

        int y = rect.top;
        TreeNode items = node.node("items");
        for (String name : items.enumerator(-14))
        {
            TreeNode section = items.node(name);
            // Sections that fail checkRole take no space and get no background.
            if (!ViewHelper.checkRole(section))
                continue;

            // The background goes in first so the header and rows are drawn over it.
            View back = new View(parent.getContext());
            styleBackground(section, back);
            // The height starts at 0 and the real bounds are set once the section's rows are
            // placed.
            parent.addView(back, new RelativeLayout.LayoutParams(rect.width(), 0));

            int top = y;
            if (!section.get("label").isEmpty())
            {
                TextView header = new TextView(parent.getContext());
                styleLabel(header);
                header.setText(Lang.get(section, "label"));
                RelativeLayout.LayoutParams hp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The header is inset 0.35 row heights on the left and 0.2 on the right. For a
                // 1000x80 row, that gives x +28 and width 956.
                hp.leftMargin = (int) (rect.left + rect.height() * 0.35);
                hp.topMargin = y;
                hp.width = (int) (rect.width() - rect.height() * 0.55);
                hp.height = rect.height();
                parent.addView(header, hp);
                // Headers and sections are kept in pairs for changeLang. Sections without a label
                // get no header and are not listed.
                _headers.add(header);
                _sections.add(section);
                y += rect.height();
            }

            // The bottom starts at the parent's pixel height as a limit. create moves it to the
            // end of the section's rows, which becomes the next y.
            Rect area = new Rect(rect.left, y, rect.right, parent._ih);
            ViewHelper.create(_widget, section, parent, area, vidx);
            y = area.bottom;

            RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            bp.leftMargin = rect.left;
            bp.topMargin = top;
            bp.width = rect.width();
            // The background spans the header and all rows of the section.
            bp.height = y - top;
            back.setLayoutParams(bp);
        }
        // The total height of all sections, so the following items start below them.
        return y - rect.top;
    }

    @Override
    public void changeLang(TreeNode info)
    {
        for (int i = 0; i < _headers.size(); i++)
            _headers.get(i).setText(Lang.get(_sections.get(i), "label"));
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        return true;
    }
}

package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.CircleImageView;
import com.mivenex.View.CircleView;
import com.mivenex.View.MyRelativeLayout;

/**
 * Round item placed by design coordinates; the type name picks the view.
 * "abscircle" is a round-cropped image: "image.default", or "image.<value>" for the record's
 * "field", shown or hidden by the visibile rules; "clickable"/"longclick" run actions.
 * "abscirclemenu" is the rotating button menu of CircleView (its "items" on a ring that can be
 * dragged and flung; a tap runs the button's command).
 */
public class CreatorAbsCircle extends CreatorAbsFrame {
    CircleImageView _image;
    CircleView _menu;
    String _simg = "";

    public CreatorAbsCircle()
    {
    }

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;

        initSize();

        if (_node.get("type").equals("abscirclemenu"))
        {
            _gv = _menu = new CircleView(parent.getContext(), _widget);
            // The menu gets local coordinates: origin 0,0 and the item's pixel size, not its place
            // on the page.
            _menu.init(_node, new Rect(0, 0, (int)iw, (int)ih));
        }
        else
        {
            _gv = _image = new CircleImageView(parent.getContext());
            setImage(_node.get("image.default"));
            setActions(_image);
        }

        // Without visibile.default = "1" the item starts hidden, even when there is no visibile
        // node at all.
        if (!_node.get("visibile.default").equals("1"))
            _gv.setVisibility(View.GONE);
        parent.addView(_gv, layoutParams());

        // Only "hasspace" = "1" reserves the height; any other value returns 0.
        if (_node.get("hasspace").equals("1"))
            return (int)ih;
        return 0;
    }

    /**
     * Skips an empty name and the name already shown, so an unchanged record does not reload the
     * bitmap.
     */
    void setImage(String img)
    {
        if (img.isEmpty() || img.equals(_simg))
            return;
        _simg = img;
        _image.setImageBitmap(ImageLoader.getBitmap(_image.getContext(), img));
    }

    @Override
    public boolean updateField(TreeNode dev)
    {
        if (dev == null)
            return false;
        String field = _node.get("field");
        // The menu form has no _image, so records never change it.
        if (_image == null || field.isEmpty())
            return true;
        String val = dev.get(field);
        // An empty value uses both the "default" visibility rule and image.default.
        if (val.isEmpty())
            val = "default";

        TreeNode vsbl = _node.node("visibile");
        String vsb = vsbl.get(val);
        if (vsb.isEmpty())
            vsb = vsbl.get("default");
        // A hidden image keeps its last picture; the picture only changes while the image is
        // shown.
        if (!vsb.equals("1") && !vsb.equalsIgnoreCase("true"))
        {
            _image.setVisibility(View.GONE);
            return true;
        }
        _image.setVisibility(View.VISIBLE);

        String img = _node.get("image." + val);
        if (img.isEmpty())
            img = _node.get("image.default");
        setImage(img);
        return true;
    }

    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public String getLabel()
    {
        return null;
    }
}

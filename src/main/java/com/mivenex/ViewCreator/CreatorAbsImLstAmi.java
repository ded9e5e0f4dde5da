package com.mivenex.ViewCreator;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;

import java.util.ArrayList;

/**
 * Image list placed by design coordinates; the type name picks the behaviour.
 * "absimglst" is a carousel: a ViewPager of the frames "image1".."imageN" that also moves to the
 * next page every "delay" ms when a delay is set. "absimglstami" (and a node without type, as on
 * the loading screen) is the looping animation of CreatorAbsImgAmi with a fluctuation multiple:
 * when "multiple" is set, the frame period is delay / (field value x multiple), and a value that
 * is not a positive number holds the current frame.
 * On the loading screen MainActivity builds it directly on a layout without design size; the item
 * then fills the rect it is given, and a record with "rflag" = "1" shows and runs it.
 */
public class CreatorAbsImLstAmi extends CreatorAbsImgAmi {
    ViewPager _pager;
    ArrayList<View> _pages = new ArrayList<>();
    float _rate = 1;

    public CreatorAbsImLstAmi()
    {
    }

    @Override
    void initLayout()
    {
        // The parent has no design size, so the item fills the rect it was given instead of using
        // design coordinates.
        if (_parent._vw < 0.01 || _parent._vh < 0.01)
        {
            il = _prect.left;
            it = _prect.top;
            iw = _prect.width();
            ih = _prect.height();
        }
        else
            initSize();
    }

    @Override
    View createView()
    {
        if (!_node.get("type").equals("absimglst"))
            return super.createView();

        _pager = new ViewPager(_parent.getContext());
        // create fills _imglst before calling createView, so every frame becomes a page.
        for (String img : _imglst)
        {
            ImageView page = new ImageView(_parent.getContext());
            page.setBackground(ImageLoader.getDrawable(_parent.getContext(), img));
            _pages.add(page);
        }
        _pager.setAdapter(new ViewPagesAdapter(_pages));
        _gv = _pager;
        return _pager;
    }

    @Override
    long period()
    {
        if (_pager != null)
            return _delay;
        // Delay 1000 with rate 4 gives a frame every 250 ms; the 100 ms floor applies to the
        // delay, not to this result.
        return (long)(_delay / _rate);
    }

    @Override
    void nextFrame()
    {
        if (_pager == null)
        {
            super.nextFrame();
            return;
        }
        _pos = _pager.getCurrentItem() + 1;
        if (_pos >= _pages.size())
            _pos = 0;
        // Wrapping back to page 0 jumps there instead of scrolling through every page.
        _pager.setCurrentItem(_pos, _pos != 0);
    }

    @Override
    void startAmi()
    {
        // A carousel without a configured delay only moves when swiped.
        if (_pager != null && _node.getInt("delay") <= 0)
            return;
        super.startAmi();
    }

    @Override
    public boolean updateField(TreeNode dev)
    {
        if (dev == null)
            return false;
        // rflag = "1" shows and runs the item regardless of the field rules.
        if (dev.get("rflag").equals("1"))
        {
            show(true);
            return true;
        }
        String field = _node.get("field");
        if (field.isEmpty())
            return true;
        String val = dev.get(field);
        show(isVisible(val));
        if (_pager == null && _node.has("multiple"))
        {
            float m = 0;
            try
            {
                m = Float.parseFloat(val) * _node.getFloat("multiple");
            }
            catch (NumberFormatException e)
            {
            }
            // Field "2" with multiple 0.5 gives rate 1. show has just started the animation; a
            // value that is not positive stops it again, leaves it shown and keeps the previous
            // rate.
            if (m > 0)
                _rate = m;
            else
                stopAmi();
        }
        return true;
    }
}

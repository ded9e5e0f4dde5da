package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;

/**
 * Container of one tab page of the main activity (layout0..layout5). When the tab bar is in
 * slider mode the activity is handed in through setActivite, and a horizontal fling on the page
 * switches to the next tab (fling to the left) or the previous one (fling to the right).
 */
public class TabRelativeLayout extends RelativeLayout
{
    private MainActivity _activity;
    private GestureDetector _detector;

    public TabRelativeLayout(Context context)
    {
        super(context);
    }

    public TabRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Each call replaces the detector; until the first call, no flings are watched.
     */
    public void setActivite(MainActivity activity)
    {
        _activity = activity;
        _detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // e1 can be null when the detector did not see the gesture's down event.
                if (e1 == null || e2 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A fling counts when it is mostly sideways and longer than a fifth of the page.
                if (Math.abs(dx) < Math.abs(dy) || Math.abs(dx) < getWidth() / 5f)
                    return false;
                // The page's position in the activity's _used list decides its neighbours; a page
                // not in the list ignores flings.
                int idx = _activity._used.indexOf(TabRelativeLayout.this);
                if (idx < 0)
                    return false;
                // A fling to the left (dx < 0) goes forward; a fling to the right goes back, but
                // never below the first tab.
                if (dx < 0)
                    _activity.setTabItem(idx + 1);
                else if (idx > 0)
                    _activity.setTabItem(idx - 1);
                return true;
            }
        });
    }

    /**
     * The page's children still get every touch; the detector only watches them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (_detector != null)
            _detector.onTouchEvent(ev);
        // The event always reaches the children, whatever the detector made of it.
        return super.dispatchTouchEvent(ev);
    }
}

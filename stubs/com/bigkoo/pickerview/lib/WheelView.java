// Stand-in for the com.bigkoo.pickerview library (wheel), written for this project.
package com.bigkoo.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items with the chosen one in the middle. Dragging turns the wheel;
 * on release it settles on the nearest item and tells the listener. A cyclic wheel wraps around.
 */
public class WheelView extends View
{
    /** Told the index the wheel settled on. */
    public interface OnItemSelectedListener
    {
        void onItemSelected(int index);
    }

    private static final int VISIBLE_ITEMS = 7;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> mItems = new ArrayList<>();
    private int mCurrent;
    private float mOffset;
    private float mLastY;
    private boolean mCyclic;
    private String mLabel;
    private int mXOffset;
    private int mTextColorCenter = Color.BLACK;
    private OnItemSelectedListener mListener;

    public WheelView(Context context)
    {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(18 * getResources().getDisplayMetrics().density);
    }

    public void setTextColorCenter(int color)
    {
        mTextColorCenter = color;
        invalidate();
    }

    public void setTextSize(float px)
    {
        if (px > 0)
        {
            mPaint.setTextSize(px);
            invalidate();
        }
    }

    public void setLabel(String label)
    {
        mLabel = label;
        invalidate();
    }

    public void setTextXOffset(int offset)
    {
        mXOffset = offset;
        invalidate();
    }

    public void setCyclic(boolean cyclic)
    {
        mCyclic = cyclic;
        invalidate();
    }

    /** Sets the items (their toString() is shown) and keeps the current index within them. */
    public void setItems(List<?> items)
    {
        mItems = items == null ? new ArrayList<>() : items;
        setCurrentItem(mCurrent);
    }

    public int getItemsCount()
    {
        return mItems.size();
    }

    public void setCurrentItem(int index)
    {
        mCurrent = Math.max(0, Math.min(index, mItems.size() - 1));
        mOffset = 0;
        invalidate();
    }

    public int getCurrentItem()
    {
        return mCurrent;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        mListener = listener;
    }

    private float itemHeight()
    {
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS : mPaint.getTextSize() * 2;
    }

    /** Index of the item n places from the current one, or -1 when there is none. */
    private int indexAt(int n)
    {
        int size = mItems.size();
        if (size == 0)
        {
            return -1;
        }
        int i = mCurrent + n;
        if (mCyclic)
        {
            return ((i % size) + size) % size;
        }
        return i >= 0 && i < size ? i : -1;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float h = itemHeight();
        float cx = getWidth() / 2f + mXOffset;
        float cy = getHeight() / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float base = -(fm.ascent + fm.descent) / 2;
        for (int n = -VISIBLE_ITEMS / 2 - 1; n <= VISIBLE_ITEMS / 2 + 1; n++)
        {
            int i = indexAt(n);
            if (i < 0)
            {
                continue;
            }
            // Items are drawn flat at equal spacing, unlike the library's WheelView, which draws
            // them on a curve that narrows toward the top and bottom.
            float y = cy + n * h + mOffset;
            boolean center = Math.abs(y - cy) < h / 2;
            mPaint.setColor(center ? mTextColorCenter : Color.GRAY);
            String text = String.valueOf(mItems.get(i));
            if (center && mLabel != null && !mLabel.isEmpty())
            {
                text = text + mLabel;
            }
            canvas.drawText(text, cx, y + base, mPaint);
        }
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(0, cy - h / 2, getWidth(), cy - h / 2, mPaint);
        canvas.drawLine(0, cy + h / 2, getWidth(), cy + h / 2, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float h = itemHeight();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Whole items dragged past the middle turn the wheel by one each.
                while (mOffset > h / 2 && indexAt(-1) >= 0)
                {
                    mCurrent = indexAt(-1);
                    mOffset -= h;
                }
                while (mOffset < -h / 2 && indexAt(1) >= 0)
                {
                    mCurrent = indexAt(1);
                    mOffset += h;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the wheel jumps straight to the current item, with no fling or
                // settling scroll. The library's WheelView keeps turning after a fling and glides
                // to the nearest item before it reports the index.
                mOffset = 0;
                invalidate();
                if (mListener != null && !mItems.isEmpty())
                {
                    mListener.onItemSelected(mCurrent);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}

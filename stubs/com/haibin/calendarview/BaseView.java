// Stand-in for the com.haibin.calendarview library (common base of the day-grid views), written for this project.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Draws a grid of days (7 per row) through the subclass hooks and lets the user select several
 * days by tapping them; a second tap deselects a day.
 */
public abstract class BaseView extends View
{
    protected int mItemWidth;
    protected int mItemHeight;
    protected float mTextBaseLine;

    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCurDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mOtherMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCurMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Days shown, row by row. */
    List<Calendar> mItems = new ArrayList<>();
    /** Selected days, by day number. */
    Set<Long> mSelected = new HashSet<>();

    public BaseView(Context context)
    {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        Paint[] texts = {mSelectTextPaint, mCurDayTextPaint, mSchemeTextPaint, mOtherMonthTextPaint, mCurMonthTextPaint};
        for (Paint p : texts)
        {
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(14 * density);
        }
        mSelectTextPaint.setColor(Color.WHITE);
        mCurDayTextPaint.setColor(Color.RED);
        mSchemeTextPaint.setColor(Color.BLACK);
        mOtherMonthTextPaint.setColor(Color.LTGRAY);
        mCurMonthTextPaint.setColor(Color.BLACK);
        mSelectedPaint.setColor(0xFF1E88E5);
        mSchemePaint.setColor(0xFF1E88E5);
        mSchemePaint.setStrokeWidth(2 * density);
    }

    /** Called after the cell size is known, before drawing. */
    protected void onPreviewHook()
    {
    }

    /** Whether the day is within the selectable range; no range is set, so every day is. */
    protected boolean isInRange(Calendar calendar)
    {
        // The library checks the day against the range set on the calendar view; this stub refuses
        // only null.
        return calendar != null;
    }

    /** Whether selecting the day is refused; no interceptor is set, so none is. */
    protected boolean onCalendarIntercept(Calendar calendar)
    {
        // The library asks the interceptor set on the calendar view; this stub never refuses.
        return false;
    }

    /** Number of rows of the grid. */
    abstract int rows();

    /** Draws one day cell whose top left corner is x, y. */
    abstract void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
            boolean isSelected, boolean isSelectedPre, boolean isSelectedNext);

    /** Fills mItems with the days starting at the given date, for rows() weeks. */
    void fill(java.util.Calendar start, int month)
    {
        mItems.clear();
        java.util.Calendar today = java.util.Calendar.getInstance();
        java.util.Calendar c = (java.util.Calendar) start.clone();
        for (int i = 0; i < rows() * 7; i++)
        {
            Calendar day = new Calendar();
            day.year = c.get(java.util.Calendar.YEAR);
            day.month = c.get(java.util.Calendar.MONTH) + 1;
            day.day = c.get(java.util.Calendar.DAY_OF_MONTH);
            day.currentMonth = c.get(java.util.Calendar.MONTH) == month;
            day.currentDay = c.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)
                    && c.get(java.util.Calendar.DAY_OF_YEAR) == today.get(java.util.Calendar.DAY_OF_YEAR);
            mItems.add(day);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = w / 7;
        mItemHeight = rows() > 0 ? h / rows() : h;
        Paint.FontMetrics fm = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (fm.ascent + fm.descent) / 2f;
        onPreviewHook();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        for (int i = 0; i < mItems.size(); i++)
        {
            Calendar day = mItems.get(i);
            long key = day.key();
            int x = (i % 7) * mItemWidth;
            int y = (i / 7) * mItemHeight;
            // hasScheme is always false in this stub, unlike the library, which passes true for
            // days given a scheme.
            drawDay(canvas, day, x, y, false, mSelected.contains(key),
                    mSelected.contains(key - 1), mSelected.contains(key + 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP && mItemWidth > 0 && mItemHeight > 0)
        {
            int idx = (int) (event.getY() / mItemHeight) * 7 + (int) (event.getX() / mItemWidth);
            if (idx >= 0 && idx < mItems.size())
            {
                Calendar day = mItems.get(idx);
                if (isInRange(day) && !onCalendarIntercept(day))
                {
                    long key = day.key();
                    if (!mSelected.remove(key))
                    {
                        mSelected.add(key);
                    }
                    invalidate();
                }
            }
        }
        return true;
    }
}

// Stand-in for the com.haibin.calendarview library (multi-select month view), written for this project.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Month grid (6 weeks from the Sunday on or before the 1st of the current month) in which several
 * days can be selected; subclasses draw the cells.
 */
public abstract class MultiMonthView extends BaseView
{
    public MultiMonthView(Context context)
    {
        super(context);
        java.util.Calendar start = java.util.Calendar.getInstance();
        int month = start.get(java.util.Calendar.MONTH);
        start.set(java.util.Calendar.DAY_OF_MONTH, 1);
        // Always the current month from Sunday, unlike the library, which follows the calendar
        // view's month and week start.
        start.add(java.util.Calendar.DAY_OF_MONTH, 1 - start.get(java.util.Calendar.DAY_OF_WEEK));
        fill(start, month);
    }

    /**
     * Draws a selected day; isSelected and isRangeEnd tell whether the day before and the day
     * after are selected too. Returning true also draws the scheme mark of a day that has one.
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y,
            boolean hasScheme, boolean isSelected, boolean isRangeEnd);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y,
            boolean hasScheme, boolean isSelected);

    @Override
    int rows()
    {
        return 6;
    }

    @Override
    void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
            boolean isSelected, boolean isSelectedPre, boolean isSelectedNext)
    {
        boolean drawScheme = hasScheme;
        if (isSelected)
        {
            drawScheme = onDrawSelected(canvas, calendar, x, y, hasScheme, isSelectedPre, isSelectedNext) && hasScheme;
        }
        if (drawScheme)
        {
            onDrawScheme(canvas, calendar, x, y, hasScheme);
        }
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }
}

// Stand-in for the com.haibin.calendarview library (multi-select week view), written for this project.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * One-week row (the current week, from Sunday) in which several days can be selected;
 * subclasses draw the cells.
 */
public abstract class MultiWeekView extends BaseView
{
    public MultiWeekView(Context context)
    {
        super(context);
        java.util.Calendar start = java.util.Calendar.getInstance();
        int month = start.get(java.util.Calendar.MONTH);
        // Always the current week from Sunday, unlike the library, which follows the calendar
        // view's week and week start.
        start.add(java.util.Calendar.DAY_OF_MONTH, 1 - start.get(java.util.Calendar.DAY_OF_WEEK));
        fill(start, month);
    }

    /**
     * Draws a selected day; isSelected and isRangeEnd tell whether the day before and the day
     * after are selected too. Returning true also draws the scheme mark of a day that has one.
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x,
            boolean hasScheme, boolean isSelected, boolean isRangeEnd);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x,
            boolean hasScheme, boolean isSelected);

    @Override
    int rows()
    {
        return 1;
    }

    @Override
    void drawDay(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
            boolean isSelected, boolean isSelectedPre, boolean isSelectedNext)
    {
        boolean drawScheme = hasScheme;
        if (isSelected)
        {
            drawScheme = onDrawSelected(canvas, calendar, x, hasScheme, isSelectedPre, isSelectedNext) && hasScheme;
        }
        if (drawScheme)
        {
            onDrawScheme(canvas, calendar, x, hasScheme);
        }
        onDrawText(canvas, calendar, x, hasScheme, isSelected);
    }
}

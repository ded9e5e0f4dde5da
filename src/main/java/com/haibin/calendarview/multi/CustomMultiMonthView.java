/*
 * Draws each day cell of a month grid for multi-date selection. onPreviewHook sizes the shared
 * radius and turns the scheme paint into an outline. onDrawSelected then paints a circle or band
 * behind chosen days, onDrawScheme rings days that carry data, and onDrawText picks the digit's
 * paint. All three draw methods center on the cell at (x, y) and read mRadius, so onPreviewHook
 * has to run before them.
 */
package com.haibin.calendarview.multi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MultiMonthView;

/**
 * 带有月视图的日期选择
 */
public class CustomMultiMonthView extends MultiMonthView {

    /**
     * 选中圆形半径
     */
    private int mRadius;

    
    public CustomMultiMonthView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        // Integer steps give two fifths of the smaller cell side, rounded down at the division: a
        // 100 by 80 cell gives 80 / 5 * 2 = 32.
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        mSchemePaint.setStyle(Paint.Style.STROKE);//空心圆
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected, boolean isRangeEnd) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        // Bands are 2 * mRadius tall around the cell centre. Selected with range end fills the
        // whole width; selected alone fills the left half plus the circle; range end alone fills
        // the right half plus the circle; neither draws only the circle.
        if(isSelected){
            if(isRangeEnd){
                canvas.drawRect(x, cy - mRadius, x + mItemWidth, cy + mRadius,mSelectedPaint);
            }else {
                canvas.drawRect(x, cy - mRadius, cx, cy + mRadius,mSelectedPaint);
                canvas.drawCircle(cx,cy,mRadius,mSelectedPaint);
            }
        }else {
            if(isRangeEnd){
                canvas.drawRect(cx, cy - mRadius, x + mItemWidth, cy + mRadius,mSelectedPaint);
            }
            canvas.drawCircle(cx,cy,mRadius,mSelectedPaint);
        }
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // Drawn as a ring only because onPreviewHook switched this paint to STROKE.
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, mRadius, mSchemePaint);//空心
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        float baselineY = mTextBaseLine + y;
        int cx = x + mItemWidth / 2;
        // A day that is out of range or rejected by onCalendarIntercept falls to
        // mOtherMonthTextPaint unless it is today.
        boolean isInRange = isInRange(calendar);
        boolean isEnable = !onCalendarIntercept(calendar);
        if (isSelected) {
            // Selection styling wins over both today and scheme styling.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() && isInRange && isEnable ? mSchemeTextPaint : mOtherMonthTextPaint);

        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() && isInRange && isEnable ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }

}

/*
 * Draws the day cells of a single week row for multi-date selection, with the same shapes as the
 * month view. onPreviewHook sets mRadius and makes the scheme paint an outline. onDrawSelected,
 * onDrawScheme and onDrawText then draw around each cell at horizontal offset x. With one row
 * there is no y argument, so every vertical position comes from mItemHeight or mTextBaseLine
 * alone.
 */
package com.haibin.calendarview.multi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MultiWeekView;

public class CustomMultiWeekView extends MultiWeekView {
    /**
     * Radius read by every draw method below; zero until onPreviewHook runs.
     */
    private int mRadius;
    
    public CustomMultiWeekView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        // Same rule as the month view, e.g. a 60 by 90 cell gives 60 / 5 * 2 = 24.
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        mSchemePaint.setStyle(Paint.Style.STROKE);//空心圆
    }

    /**
     * 选中日期
     * @param canvas
     * @param calendar
     * @param x
     * @param hasScheme
     * @param isSelected
     * @param isRangeEnd
     * @return
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected, boolean isRangeEnd) {
        int cx = x + mItemWidth / 2;
        // The row starts at the top of the view, so the vertical centre is simply half the cell
        // height.
        int cy = mItemHeight / 2;
        // Selected with range end fills the full cell width; selected alone fills the left half
        // and adds the circle; range end alone fills the right half plus the circle; neither draws
        // only the circle. Every branch returns false.
        if(isSelected){
            if(isRangeEnd) {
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

    /**
     * 描绘圆点-有数据的日期
     * @param canvas
     * @param calendar
     * @param x
     * @param hasScheme
     */
    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        // A ring rather than a disc, because onPreviewHook set the scheme paint to STROKE.
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, mRadius, mSchemePaint);
    }

    /**
     * 描绘文字-数字
     *
     * @param canvas     canvas
     * @param calendar   日历日历calendar
     * @param x          日历Card x起点坐标
     * @param hasScheme hasScheme 非standard模式下有效
     */
    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        // Local copy that shadows the field; the baseline is used as is since the row has no y
        // offset.
        final float mTextBaseLine = this.mTextBaseLine;
        int cx = x + mItemWidth / 2;
        boolean isInRange = isInRange(calendar);
        // Only current-month, in-range, non-intercepted days get mCurMonthTextPaint or
        // mSchemeTextPaint; today keeps mCurDayTextPaint whatever the other flags are.
        boolean isEnable = !onCalendarIntercept(calendar);
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine, mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() && isInRange && isEnable ? mSchemeTextPaint : mOtherMonthTextPaint);


        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() && isInRange && isEnable ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }

}

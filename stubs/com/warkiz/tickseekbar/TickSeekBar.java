// Stand-in for the com.warkiz.tickseekbar library (the seek bar view), written for this project.
package com.warkiz.tickseekbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal seek bar from 0 to max. With a tick count above 1 the thumb snaps to the ticks and
 * their texts are drawn under the track (position 0) or above it (any other position); otherwise
 * it moves in whole steps.
 */
public class TickSeekBar extends View
{
    private final Builder mBuilder;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;
    private OnSeekChangeListener mListener;

    public TickSeekBar(Builder builder)
    {
        super(builder.context);
        mBuilder = builder;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress)
    {
        mProgress = snap(progress);
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener)
    {
        mListener = listener;
    }

    /** Limits a value to 0..max and moves it to the nearest tick (or whole step). */
    private float snap(float value)
    {
        float max = mBuilder.max;
        value = Math.max(0, Math.min(max, value));
        if (mBuilder.tickCount > 1 && max > 0)
        {
            float step = max / (mBuilder.tickCount - 1);
            return Math.round(value / step) * step;
        }
        return Math.round(value);
    }

    private float left()
    {
        return getPaddingLeft() + getHeight() / 4f;
    }

    private float right()
    {
        return getWidth() - getPaddingRight() - getHeight() / 4f;
    }

    private float xOf(float value)
    {
        return mBuilder.max <= 0 ? left() : left() + (right() - left()) * value / mBuilder.max;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float density = getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(3 * density);
        mPaint.setColor(mBuilder.tickMarksColor);
        canvas.drawLine(left(), cy, right(), cy, mPaint);
        mPaint.setColor(mBuilder.trackProgressColor);
        canvas.drawLine(left(), cy, xOf(mProgress), cy, mPaint);
        if (mBuilder.tickCount > 1)
        {
            float step = mBuilder.max / (mBuilder.tickCount - 1);
            for (int i = 0; i < mBuilder.tickCount; i++)
            {
                float x = xOf(i * step);
                mPaint.setColor(mBuilder.tickMarksColor);
                canvas.drawCircle(x, cy, 3 * density, mPaint);
                if (mBuilder.tickTextsArray != null && i < mBuilder.tickTextsArray.length && mBuilder.tickTextsArray[i] != null)
                {
                    mPaint.setColor(mBuilder.thumbTextColor);
                    float ty = mBuilder.tickTextsPosition == 0 ? cy + 18 * density : cy - 10 * density;
                    canvas.drawText(mBuilder.tickTextsArray[i], x, ty, mPaint);
                }
            }
        }
        mPaint.setColor(mBuilder.thumbColor);
        canvas.drawCircle(xOf(mProgress), cy, 8 * density, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null)
                {
                    mListener.onStartTrackingTouch(this);
                }
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveTo(event.getX());
                if (mListener != null)
                {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x)
    {
        float width = right() - left();
        float value = snap(width <= 0 ? 0 : (x - left()) / width * mBuilder.max);
        if (value != mProgress)
        {
            mProgress = value;
            invalidate();
            if (mListener != null)
            {
                // Only progress is filled in here, while the library's SeekParams also carries the
                // seek bar, progressFloat, fromUser, thumbPosition and tickText.
                mListener.onSeeking(new SeekParams(Math.round(value)));
            }
        }
    }
}

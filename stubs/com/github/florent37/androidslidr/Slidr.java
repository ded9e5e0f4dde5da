// Stand-in for the com.github.florent37.androidslidr library (the Slidr slider), written for this project.
package com.github.florent37.androidslidr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider from 0 to max with a value bubble above the thumb. Dragging reports each new
 * value and the final one on release; a tap on the bubble reports a bubble click.
 */
public class Slidr extends View
{
    /** Gives the text shown in the bubble for a value. */
    public interface RegionTextFormatter
    {
        String format(int region, float value);
    }

    /** Told about value changes and bubble taps. */
    public interface Listener
    {
        void valueChanged(Slidr slidr, float currentValue);

        void bubbleClicked(Slidr slidr);

        void valueFinishChanged(Slidr slidr, float currentValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMax = 100;
    private float mValue;
    private RegionTextFormatter mFormatter;
    private Listener mListener;
    private boolean mOnBubble;

    public Slidr(Context context)
    {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setMax(float max)
    {
        mMax = max;
        setCurrentValue(mValue);
    }

    public void setCurrentValue(float value)
    {
        mValue = Math.max(0, Math.min(mMax, value));
        invalidate();
    }

    public void setRegionTextFormatter(RegionTextFormatter formatter)
    {
        mFormatter = formatter;
        invalidate();
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    private float left()
    {
        return getPaddingLeft() + 12 * getResources().getDisplayMetrics().density;
    }

    private float right()
    {
        return getWidth() - getPaddingRight() - 12 * getResources().getDisplayMetrics().density;
    }

    private float thumbX()
    {
        return mMax <= 0 ? left() : left() + (right() - left()) * mValue / mMax;
    }

    private float trackY()
    {
        return getHeight() * 0.7f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cy = trackY();
        mPaint.setStrokeWidth(4 * density);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(left(), cy, right(), cy, mPaint);
        mPaint.setColor(0xFF1E88E5);
        canvas.drawLine(left(), cy, thumbX(), cy, mPaint);
        canvas.drawCircle(thumbX(), cy, 10 * density, mPaint);
        String text = mFormatter != null ? mFormatter.format(0, mValue) : String.valueOf(Math.round(mValue));
        mPaint.setColor(Color.BLACK);
        canvas.drawText(text, thumbX(), cy - 16 * density, mPaint);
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
                mOnBubble = event.getY() < trackY() - 12 * getResources().getDisplayMetrics().density
                        && Math.abs(event.getX() - thumbX()) < 30 * getResources().getDisplayMetrics().density;
                if (!mOnBubble)
                {
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mOnBubble)
                {
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mListener != null)
                {
                    if (mOnBubble)
                    {
                        mListener.bubbleClicked(this);
                    }
                    else
                    {
                        moveTo(event.getX());
                        mListener.valueFinishChanged(this, mValue);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x)
    {
        float width = right() - left();
        float value = width <= 0 ? 0 : Math.round((x - left()) / width * mMax);
        value = Math.max(0, Math.min(mMax, value));
        if (value != mValue)
        {
            mValue = value;
            invalidate();
            if (mListener != null)
            {
                mListener.valueChanged(this, mValue);
            }
        }
    }
}

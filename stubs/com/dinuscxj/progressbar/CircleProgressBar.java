// Stand-in for the com.dinuscxj.progressbar library (circular progress bar), written for this project.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Circular progress bar; nothing sets a progress, so it shows its empty ring.
 */
public class CircleProgressBar extends View
{
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBar(Context context)
    {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
        if (r > 0)
        {
            // Only the ring; the library also draws the progress.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
        }
    }
}

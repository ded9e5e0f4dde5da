// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

/**
 * A circle on the map, sized in metres.
 */
public class Circle extends Overlay
{
    private static final double METRES_PER_DEGREE = 111320;
    private final CircleOptions mOptions;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle(CircleOptions options, View view, List<Overlay> owner)
    {
        super(view, owner);
        mOptions = options;
    }

    public void remove()
    {
        removeFromMap();
    }

    @Override
    public void draw(Canvas canvas, Projection projection)
    {
        if (mOptions.center == null)
        {
            return;
        }
        Point c = projection.toScreenLocation(mOptions.center);
        // The radius on screen is the distance to a point that many metres north.
        Point n = projection.toScreenLocation(new LatLng(mOptions.center.latitude + mOptions.radius / METRES_PER_DEGREE,
                mOptions.center.longitude));
        float r = Math.abs(c.y - n.y);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mOptions.fillColor);
        canvas.drawCircle(c.x, c.y, r, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mOptions.strokeWidth);
        mPaint.setColor(mOptions.strokeColor);
        canvas.drawCircle(c.x, c.y, r, mPaint);
    }
}

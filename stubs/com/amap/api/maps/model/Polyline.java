// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points on the map.
 */
public class Polyline extends Overlay
{
    private final PolylineOptions mOptions;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Polyline(PolylineOptions options, View view, List<Overlay> owner)
    {
        super(view, owner);
        mOptions = options;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPoints(List<LatLng> points)
    {
        List<LatLng> copy = new ArrayList<>(points);
        mOptions.points.clear();
        mOptions.points.addAll(copy);
        changed();
    }

    @Override
    public void draw(Canvas canvas, Projection projection)
    {
        if (mOptions.points.size() < 2)
        {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < mOptions.points.size(); i++)
        {
            Point p = projection.toScreenLocation(mOptions.points.get(i));
            if (i == 0)
            {
                path.moveTo(p.x, p.y);
            }
            else
            {
                path.lineTo(p.x, p.y);
            }
        }
        mPaint.setColor(mOptions.color);
        mPaint.setStrokeWidth(mOptions.width);
        canvas.drawPath(path, mPaint);
    }
}

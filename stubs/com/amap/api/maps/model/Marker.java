// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

/**
 * A marker on the map: an image at a position, turned by its angle, with a title and snippet that
 * show in an info window above it. Without an image a small dot is drawn.
 */
public class Marker extends Overlay
{
    private final MarkerOptions mOptions;
    private float mRotateAngle;
    private boolean mInfoWindowShown;
    private Object mObject;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Marker(MarkerOptions options, View view, List<Overlay> owner)
    {
        super(view, owner);
        mOptions = options;
    }

    public void setZIndex(float zIndex)
    {
        this.zIndex = zIndex;
        changed();
    }

    public void setRotateAngle(float angle)
    {
        mRotateAngle = angle;
        changed();
    }

    public void setPosition(LatLng position)
    {
        mOptions.position = position;
        changed();
    }

    public LatLng getPosition()
    {
        return mOptions.position;
    }

    public void setIcon(BitmapDescriptor icon)
    {
        mOptions.icon = icon;
        changed();
    }

    public void setTitle(String title)
    {
        mOptions.title = title;
        changed();
    }

    public void setSnippet(String snippet)
    {
        mOptions.snippet = snippet;
        changed();
    }

    public String getSnippet()
    {
        return mOptions.snippet;
    }

    public void showInfoWindow()
    {
        mInfoWindowShown = true;
        changed();
    }

    public void hideInfoWindow()
    {
        mInfoWindowShown = false;
        changed();
    }

    /** The object attached to the marker; none is ever attached here. */
    public Object getObject()
    {
        return mObject;
    }

    /** Screen rectangle of the image (or dot) without rotation. */
    private RectF bounds(Projection projection)
    {
        Point p = projection.toScreenLocation(mOptions.position);
        Bitmap b = mOptions.icon != null ? mOptions.icon.bitmap : null;
        float w = b != null ? b.getWidth() : 16;
        float h = b != null ? b.getHeight() : 16;
        float l = p.x - w * mOptions.anchorU;
        float t = p.y - h * mOptions.anchorV;
        return new RectF(l, t, l + w, t + h);
    }

    @Override
    public void draw(Canvas canvas, Projection projection)
    {
        if (mOptions.position == null)
        {
            return;
        }
        RectF r = bounds(projection);
        Point p = projection.toScreenLocation(mOptions.position);
        canvas.save();
        canvas.rotate(mRotateAngle, p.x, p.y);
        Bitmap b = mOptions.icon != null ? mOptions.icon.bitmap : null;
        if (b != null)
        {
            canvas.drawBitmap(b, null, r, null);
        }
        else
        {
            mPaint.setColor(Color.RED);
            canvas.drawOval(r, mPaint);
        }
        canvas.restore();
        if (mInfoWindowShown)
        {
            String text = mOptions.title == null ? "" : mOptions.title;
            if (mOptions.snippet != null && !mOptions.snippet.isEmpty())
            {
                text = text.isEmpty() ? mOptions.snippet : text + "\n" + mOptions.snippet;
            }
            String[] lines = text.split("\n");
            mPaint.setTextSize(28);
            float w = 0;
            for (String line : lines)
            {
                w = Math.max(w, mPaint.measureText(line));
            }
            float lh = mPaint.getTextSize() * 1.2f;
            RectF box = new RectF(r.centerX() - w / 2 - 10, r.top - lines.length * lh - 20, r.centerX() + w / 2 + 10, r.top - 4);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(box, mPaint);
            mPaint.setColor(Color.BLACK);
            for (int i = 0; i < lines.length; i++)
            {
                canvas.drawText(lines[i], box.left + 10, box.top + 8 + (i + 1) * lh - lh * 0.2f, mPaint);
            }
        }
    }

    @Override
    public boolean hit(Projection projection, float x, float y)
    {
        return mOptions.position != null && bounds(projection).contains(x, y);
    }
}

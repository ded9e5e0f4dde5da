// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

/**
 * A text on the map, centred horizontally with its top at the position, turned by its angle.
 */
public class Text extends Overlay
{
    private final TextOptions mOptions;
    private float mRotate;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Text(TextOptions options, View view, List<Overlay> owner)
    {
        super(view, owner);
        mOptions = options;
        zIndex = options.zIndex;
    }

    public void setRotate(float rotate)
    {
        mRotate = rotate;
        changed();
    }

    public void setPosition(LatLng position)
    {
        mOptions.position = position;
        changed();
    }

    public void setText(String text)
    {
        mOptions.text = text;
        changed();
    }

    @Override
    public void draw(Canvas canvas, Projection projection)
    {
        if (mOptions.position == null || mOptions.text == null)
        {
            return;
        }
        Point p = projection.toScreenLocation(mOptions.position);
        mPaint.setColor(mOptions.fontColor);
        mPaint.setTextSize(mOptions.fontSize);
        mPaint.setTypeface(mOptions.typeface);
        float w = mPaint.measureText(mOptions.text);
        // The alignX and alignY from TextOptions are ignored: the text is always centred on x with
        // its top at the position, while the AMap Text places it by its alignment.
        float x = p.x - w / 2;
        float y = p.y - mPaint.ascent();
        canvas.save();
        canvas.rotate(mRotate, p.x, p.y);
        canvas.drawText(mOptions.text, x, y, mPaint);
        canvas.restore();
    }
}

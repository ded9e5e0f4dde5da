package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows its image cut to the largest circle that fits its bounds (the avatar).
 */
public class CircleImageView extends AppCompatImageView
{
    private final Path _clip = new Path();

    public CircleImageView(Context context)
    {
        super(context);
        // Cropping fills the whole bounds, so the circle has no empty edges.
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float w = getWidth();
        float h = getHeight();
        _clip.reset();
        // The radius is half the shorter side: a 100 × 60 view gets a centred circle of radius 30.
        _clip.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        // Save and restore keep the clip from affecting anything drawn after this view.
        canvas.save();
        canvas.clipPath(_clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}

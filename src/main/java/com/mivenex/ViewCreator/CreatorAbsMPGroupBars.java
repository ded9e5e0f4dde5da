package com.mivenex.ViewCreator;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Grouped bar chart: one group per data row, one bar per entry of "bars" (its "field", "color"
 * and "label"), or a single bar of "yfield" without "bars"; drawn on a Canvas.
 */
public class CreatorAbsMPGroupBars extends CreatorAbsMPChartLine
{
    @Override
    String seriesKey()
    {
        return "bars";
    }

    @Override
    void drawChart(Canvas canvas, int width, int height)
    {
        float[] r = range();
        Rect plot = drawAxes(canvas, width, height, r[0], r[1]);
        int n = _values.size();
        int count = seriesCount();
        // Checked after drawAxes, so empty data still shows the axes.
        if (n == 0)
            return;
        // Each group fills 70% of its slot; the bars of a group stand side by side.
        float slot = plot.width() / (float) n;
        // E.g. slot 100 px with 3 bars: each bar is 23.3 px, and the group starts 35 px left of
        // the slot centre.
        float bar = slot * 0.7f / count;
        // The base range always includes 0, so this zero line lies inside the plot; bars rise from
        // it or hang below it.
        float zero = plot.bottom - plot.height() * (0 - r[0]) / (r[1] - r[0]);
        for (int i = 0; i < n; i++)
        {
            float left = slotX(plot, i, n) - slot * 0.35f;
            for (int s = 0; s < count; s++)
            {
                float y = plot.bottom - plot.height() * (_values.get(i)[s] - r[0]) / (r[1] - r[0]);
                _paint.setColor(seriesColor(s));
                // min/max keep the rect ordered for negative values; the -1 leaves a 1 px gap
                // between neighbouring bars.
                canvas.drawRect(left + bar * s, Math.min(y, zero), left + bar * (s + 1) - 1, Math.max(y, zero), _paint);
            }
        }
    }
}

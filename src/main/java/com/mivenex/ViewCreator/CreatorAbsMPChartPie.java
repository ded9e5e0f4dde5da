package com.mivenex.ViewCreator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mivenex.Utils.DensityUtil;

/**
 * Pie chart: one slice per data row, sized by its "yfield" value and named by its x label, in
 * the colours of "colors" (entries in order) or a built-in palette; drawn on a Canvas with a
 * legend of labels and percentages beside the pie.
 */
public class CreatorAbsMPChartPie extends CreatorAbsMPChartLine
{
    int sliceColor(int i)
    {
        String color = _node.get("colors." + i);
        return color.isEmpty() ? COLORS[i % COLORS.length] : DensityUtil.getRgb(color);
    }

    @Override
    void drawChart(Canvas canvas, int width, int height)
    {
        float total = 0;
        // Only the first series value of each row is used.
        for (float[] vals : _values)
            total += vals[0];
        // With a total of 0 or less nothing is drawn, not even the legend.
        if (total <= 0)
            return;
        // Diameter is the smaller of the height and 60% of the width, less one text size: 500x400
        // with _text 30 gives min(400, 300) - 30 = 270.
        float d = Math.min(height, width * 0.6f) - _text;
        RectF oval = new RectF(_text / 2, (height - d) / 2, _text / 2 + d, (height + d) / 2);
        // -90 starts the first slice at twelve o'clock; slices follow clockwise.
        float start = -90;
        _paint.setTextSize(_text);
        _paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < _values.size(); i++)
        {
            float sweep = 360 * _values.get(i)[0] / total;
            _paint.setColor(sliceColor(i));
            canvas.drawArc(oval, start, sweep, true, _paint);
            start += sweep;

            // The legend lists one row every 1.5 text sizes from the top, to the right of the pie.
            float y = _text * (1.5f * i + 1);
            float x = oval.right + _text;
            // The colour square is drawn before the paint switches to the text colour.
            canvas.drawRect(x, y - _text * 0.8f, x + _text * 0.8f, y, _paint);
            _paint.setColor(_tcolor);
            // E.g. 25 of a total of 200 shows "12.5%".
            canvas.drawText(_labels.get(i) + " " + format(100 * _values.get(i)[0] / total) + "%", x + _text * 1.2f, y, _paint);
        }
    }
}

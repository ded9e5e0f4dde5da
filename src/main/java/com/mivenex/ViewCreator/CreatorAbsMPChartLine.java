package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart at the item's design position, drawn on a Canvas. updateField takes the rows under
 * "field": each row gives an x label ("xfield", else the row's key) and one value per series.
 * Without "lines" the only series is "yfield" in "style.line.color"; each entry of "lines" is a
 * series with its own "field", "color" and "label". The value axis runs from the data's range
 * (including 0). The subclasses for several lines, grouped bars and pies draw the same data.
 */
public class CreatorAbsMPChartLine extends CreatorAbsFrame
{
    /**
     * Fallback palette for series or slices without a colour, taken by index modulo 8.
     */
    static final int[] COLORS = {0xFF2196F3, 0xFFFF9800, 0xFF4CAF50, 0xFFE91E63, 0xFF9C27B0, 0xFF00BCD4, 0xFFFFC107, 0xFF795548};

    ChartView _chart;
    List<String> _labels = new ArrayList<String>();
    List<float[]> _values = new ArrayList<float[]>();
    List<TreeNode> _series = new ArrayList<TreeNode>();
    Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float _text;
    int _tcolor;

    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        super.create(vidx, parent, node, rect, rx);
        _vidx = vidx;
        _trans = parent.trans();
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSize();

        if (node.has(seriesKey()))
        {
            TreeNode series = node.node(seriesKey());
            // One series per child, in enumeration order; the index is the series number used by
            // seriesField and seriesColor.
            for (String name : series.enumerator(-14))
                _series.add(series.node(name));
        }
        float size = node.getFloat("style.label.size");
        // The label size in dp is converted to pixels; below 1 it falls back to 10 dp. _text also
        // scales every margin and mark of the chart.
        _text = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size >= 1 ? size : 10, parent.getResources().getDisplayMetrics());
        _tcolor = node.get("style.label.color").isEmpty() ? Color.GRAY : DensityUtil.getRgb(node.get("style.label.color"));

        _chart = new ChartView(parent.getContext());
        _gv = _chart;
        styleLayout(_chart);
        return addFrame(parent, _chart);
    }

    /**
     * Name of the node whose entries are the series.
     */
    String seriesKey()
    {
        return "lines";
    }

    int seriesCount()
    {
        // Without a series node there is still one series, read from "yfield".
        return _series.isEmpty() ? 1 : _series.size();
    }

    String seriesField(int i)
    {
        return _series.isEmpty() ? _node.get("yfield") : _series.get(i).get("field");
    }

    int seriesColor(int i)
    {
        String color = _series.isEmpty() ? _node.get("style.line.color") : _series.get(i).get("color");
        // An empty colour takes the palette by index, e.g. series 9 gets COLORS[1].
        return color.isEmpty() ? COLORS[i % COLORS.length] : DensityUtil.getRgb(color);
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        String field = _node.get("field");
        // Returns without clearing, so the previous data stays drawn when a record lacks the
        // field.
        if (node == null || field.isEmpty() || !node.has(field))
            return true;
        TreeNode rows = node.node(field);
        // Each record replaces all rows; nothing accumulates.
        _labels.clear();
        _values.clear();
        String xfield = _node.get("xfield");
        for (String name : rows.enumerator(-14))
        {
            TreeNode row = rows.node(name);
            _labels.add(xfield.isEmpty() ? name : row.get(xfield));
            // Every row holds exactly seriesCount values; the drawing code indexes
            // _values.get(i)[s] with the same count.
            float[] vals = new float[seriesCount()];
            for (int i = 0; i < vals.length; i++)
                vals[i] = row.getFloat(seriesField(i));
            _values.add(vals);
        }
        // postInvalidate rather than invalidate, so this may run off the UI thread.
        _chart.postInvalidate();
        return true;
    }

    /**
     * Lowest and highest value of the value axis.
     */
    float[] range()
    {
        // Both bounds start at 0, so the axis always includes zero: values 3..8 give 0..8, and
        // -5..-2 give -5..0.
        float min = 0, max = 0;
        for (float[] vals : _values)
            for (float v : vals)
            {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        // Flat data (e.g. all 0) gets a span of 1, so the scaling never divides by zero.
        if (max - min < 0.0001f)
            max = min + 1;
        return new float[]{min, max};
    }

    /**
     * Draws the value axis with four grid lines and the x labels below the plot area; returns the
     * plot area.
     */
    Rect drawAxes(Canvas canvas, int width, int height, float min, float max)
    {
        // Margins in text sizes: 3.5 left for the axis numbers, 2.5 top when there is a legend (1
        // otherwise), 1 right, 2 bottom for the x labels. E.g. _text 30, 600x400 with series gives
        // the plot (105, 75, 570, 340).
        Rect plot = new Rect((int) (_text * 3.5f), (int) (_text * (_series.isEmpty() ? 1 : 2.5f)), width - (int) _text, height - (int) (_text * 2));
        _paint.setTextSize(_text);
        _paint.setStrokeWidth(1);
        for (int i = 0; i <= 4; i++)
        {
            float y = plot.bottom - plot.height() * i / 4f;
            _paint.setColor(i == 0 ? _tcolor : Color.LTGRAY);
            canvas.drawLine(plot.left, y, plot.right, y, _paint);
            _paint.setColor(_tcolor);
            _paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(format(min + (max - min) * i / 4f), plot.left - _text * 0.3f, y + _text * 0.35f, _paint);
        }
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, _paint);
        // Every n-th label is written, so the labels do not overlap.
        int n = _labels.size();
        // Each label gets about 3 text sizes of width: 20 labels, _text 30 and plot width 465 give
        // ceil(1800/465) = 4, so every 4th label.
        int step = Math.max(1, (int) Math.ceil(n * _text * 3 / Math.max(1f, plot.width())));
        _paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i += step)
            canvas.drawText(_labels.get(i), slotX(plot, i, n), plot.bottom + _text * 1.3f, _paint);
        drawLegend(canvas, width);
        return plot;
    }

    /**
     * Horizontal centre of slot i of n across the plot area.
     */
    float slotX(Rect plot, int i, int n)
    {
        // E.g. left 0, width 400, n 4: slot 0 is centred at 50 and slot 3 at 350.
        return plot.left + plot.width() * (i + 0.5f) / n;
    }

    /**
     * Series labels along the top edge, each after a square of its colour.
     */
    void drawLegend(Canvas canvas, int width)
    {
        float x = _text * 3.5f;
        _paint.setTextAlign(Paint.Align.LEFT);
        // Only explicit series get a legend; the single "yfield" series has none, which matches
        // the smaller top margin.
        for (int i = 0; i < _series.size(); i++)
        {
            String label = Lang.get(_series.get(i), "label");
            _paint.setColor(seriesColor(i));
            canvas.drawRect(x, _text * 0.4f, x + _text, _text * 1.4f, _paint);
            _paint.setColor(_tcolor);
            canvas.drawText(label, x + _text * 1.3f, _text * 1.3f, _paint);
            x += _text * 2.5f + _paint.measureText(label);
        }
    }

    static String format(float v)
    {
        // Near-integers print without decimals (2.0004 gives "2"); others get one decimal in the
        // default locale's format, e.g. 2.5 gives "2.5".
        if (Math.abs(v - Math.round(v)) < 0.001f)
            return String.valueOf(Math.round(v));
        return String.format("%.1f", v);
    }

    /**
     * Draws the lines with a dot on each value.
     */
    void drawChart(Canvas canvas, int width, int height)
    {
        float[] r = range();
        Rect plot = drawAxes(canvas, width, height, r[0], r[1]);
        int n = _values.size();
        _paint.setStrokeWidth(_text * 0.2f);
        for (int s = 0; s < seriesCount(); s++)
        {
            Path path = new Path();
            _paint.setColor(seriesColor(s));
            for (int i = 0; i < n; i++)
            {
                float x = slotX(plot, i, n);
                // E.g. range 0..8 and plot height 265: the value 4 lies 132.5 px above the bottom.
                float y = plot.bottom - plot.height() * (_values.get(i)[s] - r[0]) / (r[1] - r[0]);
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
                // Dots are filled; the style switches to STROKE for the path and back to FILL for
                // the next series.
                _paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, _text * 0.3f, _paint);
            }
            _paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, _paint);
            _paint.setStyle(Paint.Style.FILL);
        }
    }

    class ChartView extends View
    {
        ChartView(Context context)
        {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            drawChart(canvas, getWidth(), getHeight());
        }
    }

    @Override
    public boolean setField(TreeNode node)
    {
        return true;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public boolean verify()
    {
        return false;
    }
}

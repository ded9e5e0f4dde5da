package com.mivenex.ViewCreator;

/**
 * Chart of several lines (one per entry of "lines") whose value axis can be fixed by config:
 * "range.min" and "range.max" replace the bounds taken from the data.
 */
public class CreatorAbsMPChartLines extends CreatorAbsMPChartLine
{
    @Override
    float[] range()
    {
        // Each configured bound replaces only its own side: "range.min" alone keeps the data's
        // maximum.
        float[] r = super.range();
        if (_node.has("range.min"))
            r[0] = _node.getFloat("range.min");
        if (_node.has("range.max"))
            r[1] = _node.getFloat("range.max");
        return r;
    }
}

// Stand-in for the com.warkiz.tickseekbar library (builder), written for this project.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.graphics.Color;

/**
 * Settings of a TickSeekBar, collected before the bar is built.
 */
public class Builder
{
    final Context context;
    int tickTextsPosition;
    int tickMarksType;
    int thumbColor = 0xFF1E88E5;
    int tickMarksColor = Color.GRAY;
    int thumbTextColor = Color.BLACK;
    int trackProgressColor = 0xFF1E88E5;
    String[] tickTextsArray;
    int tickCount;
    float max = 100;

    public Builder(Context context)
    {
        this.context = context;
    }

    public Builder showTickTextsPosition(int position)
    {
        tickTextsPosition = position;
        return this;
    }

    public Builder showTickMarksType(int type)
    {
        tickMarksType = type;
        return this;
    }

    public Builder thumbColor(int color)
    {
        thumbColor = color;
        return this;
    }

    public Builder tickMarksColor(int color)
    {
        tickMarksColor = color;
        return this;
    }

    public Builder thumbTextColor(int color)
    {
        thumbTextColor = color;
        return this;
    }

    public Builder trackProgressColor(int color)
    {
        trackProgressColor = color;
        return this;
    }

    public Builder tickTextsArray(String[] texts)
    {
        tickTextsArray = texts;
        return this;
    }

    public Builder tickCount(int count)
    {
        tickCount = count;
        return this;
    }

    public Builder max(float max)
    {
        this.max = max;
        return this;
    }
}

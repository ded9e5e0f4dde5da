// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model), written for this project.
package com.amap.api.maps.model;

import android.graphics.Typeface;

/**
 * Settings of a new text: position, text, colour, size (px), alignment (kept, the stand-in always
 * centres), z order and typeface.
 */
public class TextOptions
{
    LatLng position;
    String text;
    int fontColor = 0xFF000000;
    int fontSize = 20;
    int alignX;
    int alignY;
    float zIndex;
    Typeface typeface;

    public TextOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public TextOptions text(String text)
    {
        this.text = text;
        return this;
    }

    public TextOptions fontColor(int color)
    {
        fontColor = color;
        return this;
    }

    public TextOptions fontSize(int size)
    {
        fontSize = size;
        return this;
    }

    public TextOptions align(int alignX, int alignY)
    {
        this.alignX = alignX;
        this.alignY = alignY;
        return this;
    }

    public TextOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }

    public TextOptions typeface(Typeface typeface)
    {
        this.typeface = typeface;
        return this;
    }
}

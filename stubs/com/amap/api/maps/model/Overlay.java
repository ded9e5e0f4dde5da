// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model): common base of the things drawn on the map stand-in, written for this project.
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.view.View;

import com.amap.api.maps.Projection;

import java.util.List;

/**
 * Something added to the map: it sits in the map's list, is drawn in z order and redraws the
 * map view when it changes. draw and hit are used by the map view.
 */
public abstract class Overlay
{
    private final View mView;
    private final List<Overlay> mOwner;
    float zIndex;

    protected Overlay(View view, List<Overlay> owner)
    {
        mView = view;
        mOwner = owner;
    }

    /** Redraws the map. */
    void changed()
    {
        mView.postInvalidate();
    }

    /** Takes this off the map. */
    void removeFromMap()
    {
        mOwner.remove(this);
        changed();
    }

    public float getZIndex()
    {
        return zIndex;
    }

    public abstract void draw(Canvas canvas, Projection projection);

    /** Whether the screen point x, y lies on this; only markers can be hit. */
    public boolean hit(Projection projection, float x, float y)
    {
        return false;
    }
}

// Stand-in for the AMap 3D map SDK (com.amap.api.maps), written for this project; it draws no map tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A view showing its map: a plain background (light for the normal type, dark green for
 * satellite) with the lines, circles, texts and markers drawn in z order. Dragging pans the
 * camera; a tap on a marker goes to the marker listener (an unhandled tap opens its info
 * window), a tap elsewhere to the map listener.
 */
public class MapView extends FrameLayout
{
    private final AMap mMap = new AMap(this);
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public MapView(Context context)
    {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public AMap getMap()
    {
        return mMap;
    }

    /**
     * Empty in this stub, so these calls change nothing here; the AMap SDK's MapView needs
     * onCreate, onResume, onPause, onSaveInstanceState and onDestroy forwarded from the host to
     * create, run, save and release its map.
     */
    public final void onCreate(Bundle savedInstanceState)
    {
    }

    public final void onSaveInstanceState(Bundle outState)
    {
    }

    public final void onDestroy()
    {
    }

    public final void onResume()
    {
    }

    public final void onPause()
    {
    }

    private List<Overlay> sorted()
    {
        List<Overlay> list = new ArrayList<>(mMap.overlays);
        Collections.sort(list, new Comparator<Overlay>()
        {
            @Override
            public int compare(Overlay a, Overlay b)
            {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(mMap.mapType == AMap.MAP_TYPE_SATELLITE ? 0xFF2E4A2E : 0xFFF2EFE9);
        super.onDraw(canvas);
        Projection projection = mMap.getProjection();
        for (Overlay overlay : sorted())
        {
            overlay.draw(canvas, projection);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only one-finger drag and tap are handled here, so pinch zoom does nothing, unlike the
        // AMap SDK, whose map zooms on pinch by default.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop)
                {
                    mDragging = true;
                }
                if (mDragging)
                {
                    Projection p = mMap.getProjection();
                    Point centre = new Point((int) (getWidth() / 2 - (event.getX() - mLastX)),
                            (int) (getHeight() / 2 - (event.getY() - mLastY)));
                    mMap.animateCamera(CameraUpdateFactory.changeLatLng(p.fromScreenLocation(centre)));
                    mLastX = event.getX();
                    mLastY = event.getY();
                    if (mMap.cameraChangeListener != null)
                    {
                        mMap.cameraChangeListener.onCameraChange(mMap.camera);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging)
                {
                    if (mMap.cameraChangeListener != null)
                    {
                        mMap.cameraChangeListener.onCameraChangeFinish(mMap.camera);
                    }
                }
                else
                {
                    tap(event.getX(), event.getY());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void tap(float x, float y)
    {
        Projection projection = mMap.getProjection();
        List<Overlay> list = sorted();
        for (int i = list.size() - 1; i >= 0; i--)
        {
            Overlay overlay = list.get(i);
            if (overlay instanceof Marker && overlay.hit(projection, x, y))
            {
                Marker marker = (Marker) overlay;
                if (mMap.markerClickListener == null || !mMap.markerClickListener.onMarkerClick(marker))
                {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mMap.mapClickListener != null)
        {
            mMap.mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}

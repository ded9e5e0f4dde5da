// Stand-in for the AMap 3D map SDK (com.amap.api.maps), written for this project; it draws no map tiles.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Overlay;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: holds the markers, lines, texts and circles added to it and the camera,
 * and gives them back. Camera moves take effect at once (zoom kept within 3..20); the camera
 * listener hears only moves made by dragging the view. While my-location is enabled, the phone's
 * position from the system's location service (GPS and network providers: the last known fix at
 * once, then each new one) goes to the my-location listener; without location permission none
 * comes.
 */
public class AMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** Told that a marker was tapped; true means the tap is handled (no info window). */
    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    /** Told about camera moves made by dragging the map. */
    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    /** Told that the map was tapped away from any marker. */
    public interface OnMapClickListener
    {
        void onMapClick(LatLng latLng);
    }

    /** Told new own-position fixes. */
    public interface OnMyLocationChangeListener
    {
        void onMyLocationChange(Location location);
    }

    private final MapView mView;
    final List<Overlay> overlays = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10);
    OnMarkerClickListener markerClickListener;
    OnCameraChangeListener cameraChangeListener;
    OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener mMyLocationChangeListener;
    private MyLocationStyle mMyLocationStyle;
    private boolean mMyLocationEnabled;
    int mapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled;

    AMap(MapView view)
    {
        mView = view;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    public final void setMyLocationStyle(MyLocationStyle style)
    {
        // Kept only for its interval here; unlike AMap, no my-location marker is drawn.
        mMyLocationStyle = style;
    }

    public final void setMyLocationEnabled(boolean enabled)
    {
        if (enabled == mMyLocationEnabled)
            return;
        mMyLocationEnabled = enabled;
        LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        try
        {
            if (!enabled)
            {
                lm.removeUpdates(mPhone);
                return;
            }
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            {
                if (!lm.isProviderEnabled(provider))
                    continue;
                Location last = lm.getLastKnownLocation(provider);
                if (last != null)
                    mPhone.onLocationChanged(last);
                lm.requestLocationUpdates(provider, mMyLocationStyle == null ? 2000 : mMyLocationStyle.getInterval(), 0,
                        mPhone, Looper.getMainLooper());
            }
        }
        catch (SecurityException e)
        {
            // no location permission: no fixes
        }
    }

    /** Hands the phone's fixes to the my-location listener while my-location is enabled. */
    private final LocationListener mPhone = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (mMyLocationEnabled && mMyLocationChangeListener != null)
                mMyLocationChangeListener.onMyLocationChange(location);
        }
    };

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
    {
        mMyLocationChangeListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        cameraChangeListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener)
    {
        mapClickListener = listener;
    }

    public final Marker addMarker(MarkerOptions options)
    {
        return add(new Marker(options, mView, overlays));
    }

    public final Polyline addPolyline(PolylineOptions options)
    {
        return add(new Polyline(options, mView, overlays));
    }

    public final Text addText(TextOptions options)
    {
        return add(new Text(options, mView, overlays));
    }

    public final Circle addCircle(CircleOptions options)
    {
        return add(new Circle(options, mView, overlays));
    }

    private <T extends Overlay> T add(T overlay)
    {
        overlays.add(overlay);
        mView.postInvalidate();
        return overlay;
    }

    /** Removes everything added to the map. */
    public final void clear()
    {
        overlays.clear();
        mView.postInvalidate();
    }

    /**
     * Jumps at once in this stub, where AMap animates the move and its camera listener hears it
     * too.
     */
    public final void animateCamera(CameraUpdate update)
    {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : Math.max(3, Math.min(20, update.zoom)));
        mView.postInvalidate();
    }

    public final CameraPosition getCameraPosition()
    {
        return camera;
    }

    public final Projection getProjection()
    {
        return new Projection(camera, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    public final void setMapType(int type)
    {
        mapType = type;
        mView.postInvalidate();
    }

    public final void setTrafficEnabled(boolean enabled)
    {
        // Stored only; this stub draws no traffic layer, unlike AMap.
        mTrafficEnabled = enabled;
    }
}

package com.mivenex.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

/**
 * Map backend seen by the map screens. A backend (for example GaodeMapImp) is created by
 * MapUtils.getMapView for a map type, bound to the map view of the screen and driven through the
 * modes 1 live, 2 history, 5 geofence and 6 follow. The phone's last position is shared by all
 * backends in _plat/_plng.
 */
public abstract class IMap
{
    /**
     * Events a map reports back to its screen.
     */
    public interface OnMapEvent
    {
        void OnGetAddress(TreeNode address);

        void OnMapClick(TreeNode marker);

        void OnMarkClick(TreeNode marker);
    }

    /**
     * Receives the places found by searchInCity.
     */
    public interface OnGetPoiResult
    {
    }

    /**
     * Receives search suggestions.
     */
    public interface OnSuggestion
    {
    }

    /** The phone's last position, shared across all map screens. */
    public static double _plat = 0;
    /**
     * Both stay 0 until some backend reports a position.
     */
    public static double _plng = 0;

    /**
     * Cancel action of the navigation confirm dialogs: closing the dialog is all it does.
     */
    public static Handler h3 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.arg1 == -1)
            {
                return;
            }
        }
    };

    /** 1 once the phone has reported a position. */
    protected int _location = 0;
    /** The mode last given to setMode. */
    protected int _curMode = 0;
    /**
     * Null until setMapEventListener is called.
     */
    protected OnMapEvent _mapevt = null;
    /** View id of the screen's widgets, refreshed by the map. */
    public int _vid = -1;

    public abstract void init(TreeNode widget, View mapView);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onDestroy();

    public abstract void onResume();

    public abstract void onPause();

    public abstract View getMap();

    public abstract void setMode(int mode);

    public abstract void setLocation(double lat, double lng);

    public abstract void release();

    public abstract void onPlay();

    public abstract void updateLocation();

    public abstract void updateFlow();

    public abstract void onGeoFence(int mode);

    public abstract void onPhone(boolean enable);

    public abstract void onCar();

    public abstract void onTrack(boolean enable);

    public abstract void setSatellite(boolean enable);

    public abstract void setTraffic(boolean enable);

    /**
     * The address arrives later through OnMapEvent.OnGetAddress or the device's lloc.addr.
     */
    public abstract void getLocalAddress(String tid, String lat, String lng);

    public abstract void onNaviClick();

    public void setMapEventListener(OnMapEvent evt)
    {
        _mapevt = evt;
    }

    /**
     * Searches places near the map; a backend without place search shows nothing.
     */
    public void searchInCity(String city, String keyword, int page, OnGetPoiResult callback)
    {
    }

    /**
     * Removes the places shown by searchInCity.
     */
    public void claerNearInfo()
    {
    }

    /**
     * True when the device's location service (GPS or network) is switched on.
     */
    public static boolean isOPen(Activity activity)
    {
        // Tells only whether location is on at system level, not whether this app holds the
        // location permission.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Tells the user that location is not available and offers the app's settings page.
     */
    public static void showMissingPermissionDialog()
    {
        // Confirm opens this app's page in the system settings, where the permission can be
        // granted. Cancel goes to h3.
        UtilsDialog.showConfirm("lang.map.alert.no_location", new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The activity on top when the user confirms, not the one that opened the dialog.
                Activity activity = ConfigActivity.topActivity();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package:" URI selects this app's details page.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        }, h3);
    }
}

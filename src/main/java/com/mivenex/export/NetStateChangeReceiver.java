package com.mivenex.export;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the phone's connectivity changes so that hasNetwork() can tell at once whether the
 * phone has a network. One receiver is shared; registering it again replaces the earlier
 * registration.
 */
public class NetStateChangeReceiver extends BroadcastReceiver
{
    private static final NetStateChangeReceiver _receiver = new NetStateChangeReceiver();
    private static Context _registered = null;
    /**
     * Taken as connected until the first check says otherwise.
     */
    private static boolean _hasNetwork = true;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Other actions leave the stored state unchanged.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            _hasNetwork = check(context);
    }

    public static void registerReceiver(Context ctx)
    {
        // Only one context is registered at a time; the earlier one is unregistered so the
        // receiver is never registered twice.
        if (_registered != null)
            unRegisterReceiver(_registered);
        // Checked before registering so hasNetwork() is right at once, not only after the first
        // broadcast.
        _hasNetwork = check(ctx);
        ctx.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        _registered = ctx;
    }

    public static void unRegisterReceiver(Context ctx)
    {
        // Only the context that registered may unregister; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (_registered != ctx)
            return;
        ctx.unregisterReceiver(_receiver);
        _registered = null;
    }

    public static boolean hasNetwork()
    {
        return _hasNetwork;
    }

    private static boolean check(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as no network.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

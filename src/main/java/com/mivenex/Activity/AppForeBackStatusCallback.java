package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle listener that tells whether the app is in the background: it counts the
 * started activities, and the app is in the background while none is started.
 */
public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks
{
    private int _started = 0;
    /**
     * True until the first activity starts, as nothing of the app is shown yet.
     */
    private boolean _background = true;

    public boolean isBackground()
    {
        return _background;
    }

    /**
     * Marks the app as in the foreground until the next activity stop.
     */
    public void setForceground()
    {
        _background = false;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // A count is kept rather than a flag because the next activity's start comes before the
        // previous one's stop, so switching screens never reads as background.
        _started++;
        _background = false;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // A stop without a matching start is clamped back to 0, so the count never goes negative
        // and the next start brings the app to the foreground.
        _started--;
        if (_started <= 0)
        {
            _started = 0;
            _background = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}

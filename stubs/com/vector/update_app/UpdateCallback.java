// Stand-in for the com.vector.update_app library (update check callback), written for this project.
package com.vector.update_app;

/**
 * Hooks of an update check: before and after it, turning the answer into an UpdateAppBean, and
 * being told that there is no new version.
 */
public abstract class UpdateCallback
{
    protected UpdateAppBean parseJson(String json)
    {
        return null;
    }

    public void noNewApp(String error)
    {
    }

    public void onBefore()
    {
    }

    public void onAfter()
    {
    }
}

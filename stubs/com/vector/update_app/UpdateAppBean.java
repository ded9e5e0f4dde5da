// Stand-in for the com.vector.update_app library (update description), written for this project.
package com.vector.update_app;

/**
 * Describes an available update: whether there is one ("Yes"), its version, the APK address, the
 * change log and whether it is mandatory.
 */
public class UpdateAppBean
{
    String update;
    String newVersion;
    String apkFileUrl;
    String updateLog;
    boolean constraint;

    public UpdateAppBean setUpdate(String update)
    {
        this.update = update;
        return this;
    }

    public UpdateAppBean setNewVersion(String newVersion)
    {
        this.newVersion = newVersion;
        return this;
    }

    public UpdateAppBean setApkFileUrl(String apkFileUrl)
    {
        this.apkFileUrl = apkFileUrl;
        return this;
    }

    public UpdateAppBean setUpdateLog(String updateLog)
    {
        this.updateLog = updateLog;
        return this;
    }

    public UpdateAppBean setConstraint(boolean constraint)
    {
        this.constraint = constraint;
        return this;
    }
}

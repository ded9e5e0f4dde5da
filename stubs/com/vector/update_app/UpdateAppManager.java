// Stand-in for the com.vector.update_app library (update manager), written for this project; the download
// itself is the host's DownloadManager.
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

/**
 * Checks for an update and offers it. The check fetches nothing: parseJson("") of the callback
 * gives the update. When it says "Yes", a dialog shows the version and change log; "Update"
 * hands the APK address to the system's DownloadManager, "Later" (only for an update that is not
 * mandatory) closes it. Otherwise the callback hears noNewApp.
 */
public class UpdateAppManager
{
    private final Activity mActivity;

    private UpdateAppManager(Builder builder)
    {
        mActivity = builder.mActivity;
    }

    public void checkNewAppDownload(UpdateCallback callback)
    {
        callback.onBefore();
        UpdateAppBean bean = callback.parseJson("");
        if (bean != null && "Yes".equalsIgnoreCase(bean.update))
        {
            show(bean);
        }
        else
        {
            callback.noNewApp("no new version");
        }
        callback.onAfter();
    }

    private void show(final UpdateAppBean bean)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                .setTitle("New version " + (bean.newVersion == null ? "" : bean.newVersion))
                .setMessage(bean.updateLog == null ? "" : bean.updateLog)
                .setCancelable(!bean.constraint)
                .setPositiveButton("Update", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(new DownloadManager.Request(Uri.parse(bean.apkFileUrl))
                                .setTitle(bean.newVersion == null ? "" : bean.newVersion));
                    }
                });
        if (!bean.constraint)
        {
            dialog.setNegativeButton("Later", null);
        }
        dialog.show();
    }

    /** Collects the settings of an update check. */
    public static class Builder
    {
        private Activity mActivity;
        private String mAppKey;
        private String mUpdateUrl;
        private UpdateAppHttpUtil mHttpManager;

        public Builder setActivity(Activity activity)
        {
            mActivity = activity;
            return this;
        }

        public Builder setAppKey(String appKey)
        {
            mAppKey = appKey;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl)
        {
            mUpdateUrl = updateUrl;
            return this;
        }

        public Builder setHttpManager(UpdateAppHttpUtil httpManager)
        {
            mHttpManager = httpManager;
            return this;
        }

        public UpdateAppManager build()
        {
            return new UpdateAppManager(this);
        }
    }
}

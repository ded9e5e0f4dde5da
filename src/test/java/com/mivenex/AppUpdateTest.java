package com.mivenex;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.database.Cursor;

import com.mivenex.zjbh.wxapi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import server.UpdateCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
/**
 * The app update check at the program's start (appcheck 880001, updchk) against the platform
 * server stand-in: in a class of its own, as the app checks at most once an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends ServerFlow
{

    /** A newer release on the server: the dialog shows its version, Update starts its download. */
    @Test
    public void updateDialogAndDownload() throws Exception
    {
        // The release goes in before the app starts, since the app checks for updates only at its
        // start.
        UpdateCodes.of(_server).release("1.1", "Faster unlock");
        MainActivity act = Flow.start();
        // The dialog shows up asynchronously after the check, so the test polls for it rather than
        // reading it at once.
        assertTrue("update dialog", Flow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Flow.texts(dlg.getWindow().getDecorView()).containsAll(
                Arrays.asList("New version 1.1", "Faster unlock", "Update", "Later")));

        Flow.click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        try (Cursor started = act.getSystemService(DownloadManager.class).query(new DownloadManager.Query()))
        {
            // The query lists every download, so a count of one means the Update click enqueued
            // exactly one.
            assertEquals(1, started.getCount());
            started.moveToFirst();
            // The file name carries the released version, so 1.1 here has to match the release
            // above.
            assertEquals("http://127.0.0.1:47080/app/zjbh-1.1.apk",
                    started.getString(started.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
    }
}

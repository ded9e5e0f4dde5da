package com.mivenex;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The dialogs inflate from res/ with the views that export/UtilsDialog looks up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest
{
    @Test
    public void confirmDialogHasItsViewsAndNoThirdButton()
    {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.dialog_confirm, null);
        // the root is handed to Dialog.setContentView
        assertEquals(R.id.dialog_view, v.getId());
        assertTrue(v instanceof RelativeLayout);
        assertTrue(v.findViewById(R.id.title) instanceof TextView);
        assertTrue(v.findViewById(R.id.ok) instanceof Button);
        assertTrue(v.findViewById(R.id.cancel) instanceof Button);
        // without btn1 the two-button dialog falls back to ok
        assertNull(v.findViewById(R.id.btn1));
        assertEquals("en", RuntimeEnvironment.getApplication().getString(R.string.llang));
    }
}

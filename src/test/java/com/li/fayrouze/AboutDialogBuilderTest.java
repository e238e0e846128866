/*
 * Builds the About dialog on a bare Robolectric activity, shows it, and checks each text line it
 * fills and which optional rows are visible. The text helper looks its views up in the shown
 * dialog by id, so the dialog has to be shown before any lookup.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogBuilderTest {

    @Test
    public void aboutDialogShowsVersionDeveloperBuildAndCopyright() {
        // setup() takes the activity through create, start and resume, so it has a live window for
        // the dialog to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AlertDialog dialog = AboutDialogBuilder.createAboutDialog(activity);
        dialog.show();

        assertTrue(dialog.isShowing());
        // versionName comes from the manifest; the developer line's markup is rendered, not shown.
        assertEquals("Version 1.0", text(dialog, R.id.app_version));
        assertEquals("Developed by Example Apps", text(dialog, R.id.app_developer));
        assertEquals("Build 4.6.2/336", text(dialog, R.id.build_version));
        assertEquals("Copyright © 2016", text(dialog, R.id.copyright));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.app_developer).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

/*
 * Calls ThemeUtils.handleOptionsItem with hand-built menu items and checks that it claims the
 * About and home items. Screen supplies the About dialog under id 0. Up navigation is checked
 * twice: once with a parent recorded for Screen in the package manager, which should start that
 * parent, and once on HomeActivity, which should only finish.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    /** A screen: dialog 0 is the About dialog, as in every playlist screen's onCreateDialog. */
    public static class Screen extends Activity {
        @Override
        protected Dialog onCreateDialog(int id) {
            // Any id other than 0 yields no dialog.
            return id == 0 ? AboutDialogBuilder.createAboutDialog(this) : null;
        }
    }

    private static ActionMenuItem item(Activity activity, int id) {
        // Only the item id varies; group, order and title are fixed because the handler is matched
        // on the id.
        return new ActionMenuItem(activity, 0, id, 0, 0, "");
    }

    @Test
    public void aboutOpensTheAboutDialog() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(ThemeUtils.handleOptionsItem(screen, item(screen, R.id.about)));
        // The most recently created dialog, which the About item should have shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version view shows that the About layout was the one inflated.
        assertNotNull(dialog.findViewById(R.id.app_version));
    }

    @Test
    public void upReturnsToTheParentNamedInTheManifest() {
        // Records HomeActivity as Screen's parent in the package manager before the screen is
        // created.
        ActivityInfo info = new ActivityInfo();
        info.name = Screen.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.parentActivityName = HomeActivity.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        Screen screen = Robolectric.setupActivity(Screen.class);

        assertTrue(ThemeUtils.handleOptionsItem(screen, item(screen, android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, HomeActivity.class), started.getComponent());
        // CLEAR_TOP brings back an existing HomeActivity instead of stacking a new one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The screen also finishes, so going up does not leave it behind the parent.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upWithoutAParentFinishes() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(ThemeUtils.handleOptionsItem(home, item(home, android.R.id.home)));
        // With no parent recorded, nothing is started; the screen only finishes.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.isFinishing());
    }
}

/*
 * Builds a fresh HomeActivity for each test and checks three things. Its list holds six titled
 * entries. Clicking each entry starts the class named by the package plus that SCREENS entry, or
 * nothing when that class is absent. ActivityLauncher starts a package activity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * A field initialiser, so JUnit's new instance per test gives every test its own fully set-up
     * activity.
     */
    private final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

    @Test
    public void listsTheSixScreens() {
        ListAdapter adapter = home.getListAdapter();
        assertEquals(6, adapter.getCount());
        assertEquals(home.getString(R.string.title_audio72647), adapter.getItem(0));
        assertEquals(home.getString(R.string.title_audio72666), adapter.getItem(5));
    }

    /** A screen opens once its class is in the build; until then choosing it starts nothing. */
    @Test
    public void choosingAnEntryOpensItsScreenByName() {
        ShadowActivity shadow = shadowOf(home);
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            shadowOf(home.getListView()).performItemClick(i);
            // getNextStartedActivity consumes the queued intent, so each click is checked only
            // against its own start, and the result is null when that click started nothing.
            Intent started = shadow.getNextStartedActivity();
            String name = "com.li.fayrouze." + HomeActivity.SCREENS[i];
            if (inBuild(name)) {
                assertEquals(name, started.getComponent().getClassName());
            } else {
                assertNull(name, started);
            }
        }
    }

    @Test
    public void launchActivityByNameStartsAnActivityOfThePackageWithClearTop() {
        ActivityLauncher.launchActivityByName(home, "HomeActivity", "home");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The flag is tested bitwise, so other flags set on the intent do not affect the check.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Class.forName throwing ClassNotFoundException means the screen's class is not in the build,
     * and the click is then expected to start nothing.
     */
    private static boolean inBuild(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

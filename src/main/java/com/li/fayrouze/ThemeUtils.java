package com.li.fayrouze;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' look (theme and action bar) and the items of R.menu.default_options_menu.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The app's title, which the screens share when nothing is playing. */
    public static String getAppTitle(final Context context, final int themeStyle) {
        return context.getString(R.string.app_name);
    }

    /** The theme style the manifest gives the app; never -1, which the screens keep for "not read yet". */
    public static int getThemeStyle(final Context context) {
        return context.getApplicationInfo().theme;
    }

    public static void setupActionBar(final ActionBar actionBar, final boolean useLogo, final boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * The app has one theme, which the manifest applies to every screen, so the bar keeps the look
     * it gives; this and updateActionBarTheme are where a screen's bar would follow another theme.
     */
    public static void applyActionBarTheme(final Activity activity, final ActionBar actionBar, final int themeStyle) {
    }

    public static void updateActionBarTheme(final ActionBar actionBar, final int themeStyle) {
    }

    /**
     * About shows dialog 0, the screens' About dialog. Home (Up) returns to the parent the manifest
     * names, or finishes the screen when it names none. Returns whether the item was handled.
     */
    public static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            final String parent = ActivityUtils.getParentActivityName(activity);
            if (parent != null) {
                ActivityLauncher.launchIntent(activity, new Intent().setClassName(activity, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            activity.finish();
            return true;
        }
        return false;
    }
}

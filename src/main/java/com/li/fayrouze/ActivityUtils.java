package com.li.fayrouze;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Reads what the manifest says about an activity.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The full class name of the activity's parent from the manifest (android:parentActivityName
     * or the android.support.PARENT_ACTIVITY meta-data), or null when it names none.
     */
    public static String getParentActivityName(final Activity activity) {
        final ActivityInfo info;
        try {
            info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.parentActivityName != null) {
            return info.parentActivityName;
        }
        String parent = info.metaData == null ? null : info.metaData.getString("android.support.PARENT_ACTIVITY");
        if (parent != null && parent.startsWith(".")) {
            parent = activity.getPackageName() + parent;
        }
        return parent;
    }
}

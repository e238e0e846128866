package com.li.fayrouze;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers the cache service and the screens' cache reconcile tasks: is a network connected, is
 * the external storage (where the cached files are) mounted. Its callers pass no Context, so the
 * network answer uses the application context AudioCacheService keeps from its onCreate; before
 * that there is no answer but false.
 */
public final class NetworkChecker {

    public static boolean isNetworkAvailable() {
        Context context = AudioCacheService.appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

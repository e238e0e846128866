/*
 * Broadcast receiver whose onReceive is empty, so any intent delivered to it changes nothing in
 * the activity.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72665$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio72665 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver type for cache service broadcasts. onReceive ignores every intent.
 */
public class Audio72654$AudioCacheServiceReceiver extends BroadcastReceiver
{

    Audio72654 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache service broadcasts need no handling here
    }
}

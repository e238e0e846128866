/*
 * A broadcast receiver that holds a reference to an Audio72647 owner, and its onReceive ignores
 * every intent it is given.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72647$AudioCacheServiceReceiver
extends BroadcastReceiver {
    Audio72647 owner;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

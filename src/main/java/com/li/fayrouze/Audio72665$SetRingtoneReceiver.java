/*
 * Broadcast receiver registered for the ringtone service's success and error broadcasts; onReceive
 * matches both actions, but both branches are empty, so neither result changes the activity or
 * shows anything.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72665$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio72665 activity;

    public Audio72665$SetRingtoneReceiver(Audio72665 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.li.fayrouze.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.li.fayrouze.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}

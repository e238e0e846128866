/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR results, as registered by Audio72647 in
 * onStart. onReceive reads the action but takes no step for either result.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72647$SetRingtoneReceiver
extends BroadcastReceiver {
    final Audio72647 owner;

    public Audio72647$SetRingtoneReceiver(Audio72647 audio72647) {
        this.owner = audio72647;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.li.fayrouze.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.li.fayrouze.SetRingtoneService.ERROR".equals(action);
        }
    }
}

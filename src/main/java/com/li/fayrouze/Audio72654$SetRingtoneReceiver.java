/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity; onReceive
 * only reads and compares the action, changing no state and showing nothing.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72654$SetRingtoneReceiver extends BroadcastReceiver
{

    final Audio72654 activity;

    public Audio72654$SetRingtoneReceiver(Audio72654 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"com.li.fayrouze.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.li.fayrouze.SetRingtoneService.ERROR".equals(action);
        }
    }
}

/*
 * Receives result broadcasts from SetRingtoneService; both RINGTONE_SET and ERROR are compared
 * against the action, but neither comparison leads to any change on the screen.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72648$SetRingtoneReceiver extends BroadcastReceiver 
{
  final Audio72648 activity;
	// Konstruktor
  public Audio72648$SetRingtoneReceiver(Audio72648 activity) 
  {
		this.activity = activity;
	}
	
  @Override
  public void onReceive(Context context, Intent intent) 
  {
  	String intentAction = intent.getAction();
  	if (!"com.li.fayrouze.SetRingtoneService.RINGTONE_SET".equals(intentAction)) 
  	{
  		"com.li.fayrouze.SetRingtoneService.ERROR".equals(intentAction);
  	}
  }
}

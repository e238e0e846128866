/*
 * Broadcast receiver whose onReceive body is empty, so any intent delivered to it has no effect.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72648$AudioCacheServiceReceiver extends BroadcastReceiver 
{
	Audio72648 activity;
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	}
}

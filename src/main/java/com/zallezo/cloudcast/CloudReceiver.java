/*
 * Hands every incoming broadcast to PlayerService under a wake lock, which stays held until the
 * service calls completeWakefulIntent for that intent.
 */
package com.zallezo.cloudcast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CloudReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 intent.setComponent(new ComponentName(context, PlayerService.class));
		 startWakefulService(context, intent);
         setResultCode(Activity.RESULT_OK);
	}
}

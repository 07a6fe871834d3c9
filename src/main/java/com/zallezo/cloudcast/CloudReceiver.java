package com.zallezo.cloudcast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CloudReceiver extends android.support.v4.a.e {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 intent.setComponent(new ComponentName(context, PlayerService.class));
		 a(context, intent);
         setResultCode(Activity.RESULT_OK);
	}
}

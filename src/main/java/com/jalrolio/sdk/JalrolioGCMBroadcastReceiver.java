package com.jalrolio.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class JalrolioGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that JalrolioGCMIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				JalrolioGCMIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Reports success to the ordered broadcast once the service has been handed the intent.
		setResultCode(Activity.RESULT_OK);		
	}
}

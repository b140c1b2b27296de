package com.jalrolio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

// Activity invoked from notification that will wake the app and deliver information about the notification.
public class JalrolioNotificationReceiver extends Activity {

	private static final String TAG="JalrolioGCM-NotificationReceiver";
	
	/**
	 * Called when the activity is first created.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
 
        // Read incoming intent fired from NotificationManager.
        Intent intent = getIntent();

        // Check if this is a notificationClick intent.
        if (intent.getBooleanExtra(getPackageName() + ".launchFromNotification", false)) {

			//Bring app to the foreground
			Context context = getApplicationContext();
			String packageName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			// The app must declare a launcher activity; getLaunchIntentForPackage returns null
			// otherwise.
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			// Copies the notification's extras, flag included, so the launched activity can read
			// them.
			launchIntent.putExtras(intent);
			
			//Notify Server of push response received
			Jalrolio.sendPushResponseToServer();
				
			//Now start the appropriate activity!
			startActivity(launchIntent);
		}	
	}
}

/*
 * Registers the app with Google Cloud Messaging, keeps the sender id, push id and alert button
 * labels in one private preferences file, and checks that the host app is set up for push. A
 * caller is expected to run checkGCMPermissions first: it tries each requirement in a fixed order
 * and stops at the first failure, leaving a readable reason in exceptionMessage. The last of those
 * checks is the only shown path that saves the sender id. registerGCM later reads that sender id
 * back through getRegistrationId, and stores the push id it gets from GCM. Both stored ids are
 * tied to the app's versionCode, so an update makes them read as empty.
 */
package com.jalrolio.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static GCM helpers. They register with GCM, keep the sender and push ids in the
 * "com.jalrolio.android.gcm" preferences, and validate the host app's manifest, permissions and
 * drawables. All state is static and shared by every caller.
 */
public class JalrolioGCMUtilities {
	
	private static final String TAG="JalrolioGCM-Util";
	/**
	 * Holds the last push id from registerGCM and is only replaced when GCM registration succeeds,
	 * so it stays null until the first success.
	 */
	private static String pushId; 
	/**
	 * Created on the first registerGCM call and reused after that.
	 */
	private static GoogleCloudMessaging gcm;
	
	private static final String PREFERENCES = "com.jalrolio.android.gcm";
	private static final String PROPERTY_PUSH_ID = "pushId";
	private static final String PROPERTY_SENDER_ID = "senderId";
	/**
	 * Both stored ids share this one versionCode stamp, so saving either id re-stamps the version
	 * for the other.
	 */
	private static final String APP_VERSION = "appVersion";
	private static final String PROPERTY_ALERT_CLOSE = "close_name";
	private static final String PROPERTY_ALERT_LAUNCH = "launch_name";

	/**
	 * Reset to false at the start of every checkGCMPermissions call, so it reflects only the most
	 * recent check.
	 */
	protected static boolean validGCMConfiguration = false;
	/**
	 * Holds the reason from whichever check failed last; each check writes it only on failure.
	 */
	protected static String exceptionMessage = null;
	
    public static Map<String, String> apxDict = null;
	public static Map<String, String> apxDictToDev = null;
	/**
	 * These defaults apply until getAlertConfig replaces them with stored values.
	 */
	public static String closeButton = "Close";
    public static String launchButton = "Launch";
	

	/**
	 * Registers with GCM and returns the push id, which is also stored and passed to
	 * Jalrolio.logGCMRegId. GoogleCloudMessaging.register blocks on the network, so call this off
	 * the main thread. On IOException the previous static pushId, possibly null, is still logged
	 * and returned.
	 */
	public static String registerGCM(Context context) {

		try {
			if (gcm == null) {
				// getInstance needs a Context only on this first call; later calls reuse the
				// cached client.
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			// The argument is the stored sender id from getRegistrationId. It is empty if
			// checkGCMPermissions never passed or if the app's versionCode has changed since it
			// was saved.
			pushId = gcm.register(getRegistrationId(context));
			Log.d(TAG,"Jalrolio_GCM: Registeration Success - regId: "+pushId);
			// Saving the push id also stamps the current versionCode, which getPushId compares
			// against later.
			storePushId(context, pushId);	
		} catch (IOException ex) {
			Log.d(TAG,"Jalrolio_GCM: Error: " + ex.getMessage());
		}
		
		// This line runs after both success and failure, so it does not by itself mean a cached id
		// was reused.
		Log.d(TAG,"Jalrolio_GCM: RegId already available. RegId: "+pushId);
		// The stored push id is always passed to Jalrolio, even when it is still null.
		Jalrolio.logGCMRegId(pushId);
		return pushId;
	}
	
	/**
	 * Plain pass-through, so a boot-time call does the same network registration as a normal call.
	 */
	public static String onBootRegisterGCM(Context context)
	{
		return registerGCM(context);
	}
	
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// versionCode is the integer compared against the stored APP_VERSION stamp.
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			Log.d(TAG,"Jalrolio_GCM: Captain! We're Going down, going down!" + e);
			// should never happen
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Despite its name, this returns the stored sender id, not a push id. registerGCM passes the
	 * result straight to gcm.register.
	 */
	protected static String getRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		
		String registrationId = prefs.getString(PROPERTY_SENDER_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG,"Jalrolio_GCM: Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(APP_VERSION, 
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// Example: a sender id saved at versionCode 3 and read at versionCode 4 returns "". It
		// keeps doing so until the id is stored again under version 4.
		if (registeredVersion != currentVersion) {
			Log.i(TAG,"Jalrolio_GCM: App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Called only from checkGCMResources, after every earlier configuration check has passed.
	 */
	private static void storeSenderId(Context context, String senderId) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		
		int appVersion = getAppVersion(context);
		Log.i(TAG,"Jalrolio_GCM: Saving regId on app version " + appVersion);
		Editor editor = prefs.edit();
		editor.putString(PROPERTY_SENDER_ID, senderId);
		editor.putInt(APP_VERSION, appVersion);
		// commit writes to disk synchronously on the calling thread; its boolean result is
		// ignored.
		editor.commit();
	}
	
	private static void storePushId(Context context, String regId) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		Log.i(TAG,"Jalrolio_GCM: Saving pushId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_PUSH_ID, regId);
		editor.putInt(APP_VERSION, appVersion);
		editor.commit();
	
	}


	/**
	 * Follows the same rules as getRegistrationId, but reads the push id. It returns "" when the
	 * id is absent or was stored under another versionCode.
	 */
	protected static String getPushId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		
		String registrationId = prefs.getString(PROPERTY_PUSH_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG,"Jalrolio_GCM: Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(APP_VERSION, 
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG,"App version changed.");
			return "";
		}
		return registrationId;
	}
	
    /**
     * Saves the labels that getAlertConfig later loads into closeButton and launchButton.
     */
    protected static void storeAlertConfig(Context context, String launch,
			String close) {
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		
		Log.i(TAG,"Jalrolio_GCM: Saving alert config");
		Editor editor = prefs.edit();
		editor.putString(PROPERTY_ALERT_LAUNCH, launch);
		editor.putString(PROPERTY_ALERT_CLOSE, close);
		editor.commit();
		
	}
    
    /**
     * Returns nothing and instead overwrites the static button labels. Keys never stored fall back
     * to "Close" and "Launch".
     */
    protected static void getAlertConfig(Context context)
    {
    	final SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);

		closeButton = prefs.getString(PROPERTY_ALERT_CLOSE, "Close");
		launchButton = prefs.getString(PROPERTY_ALERT_LAUNCH, "Launch");
    }
    
	/**
	 * The else-if chain runs the checks in order and stops at the first failure, so only that
	 * failure's message lands in exceptionMessage. Because checkGCMResources runs last and stores
	 * the sender id, the id is only saved once every earlier check has passed.
	 */
	protected static boolean checkGCMPermissions(Context context,
			String GCMSenderId) {

		boolean didPass = true;
		
		validGCMConfiguration = false;
		
		// A null sender id fails before any device or manifest check runs.
		if(GCMSenderId==null)
		{
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: GCMSenderId is Null!");
			exceptionMessage = "Jalrolio_GCM: GCMSenderId is Null!";
			didPass = false;
		}
		else if (checkDevice(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Device is lower than API Level 8!");
			didPass = false;
		} else if (checkManifest(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Manifest is not configured correctly!");
			didPass = false;
		} else if (checkReceivePermission(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Manfiest does not define correct Receive Permissions!");
			didPass = false;
		} else if (checkAccountsPermission(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Manifest does not define correct Account Permissions!");
			didPass = false;
		} else if (checkWakeLockPermission(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Manifest does not define correct Wake-Lock Permissions!");
			didPass = false;
		} else if (checkGetTasksPermission(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Manifest does not define correct Tasks Permissions!");
			didPass = false;
		}else if (checkPushAlertActivity(context) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Manfiest does not define correct Push Alert Activity!");
			didPass = false;
		}else if (checkGCMResources(context, GCMSenderId) == false) {
			Log.e(TAG,"Jalrolio_GCM: InvalidGCMConfiguration: Resource Folder does not contain correct Assets!");
			didPass = false;
		}  else {
			// Only this branch marks the configuration as valid.
			validGCMConfiguration=true;
			Log.i(TAG,"Jalrolio_GCM: GCM Properly Configured!");
		}
		// didPass and validGCMConfiguration always end up equal after this call.
		return didPass;
	}

	/**
	 * getIdentifier returns 0 for a missing resource. Example: if ic_dialog_gcm exists but
	 * ic_stat_gcm does not, the result is false and the message names ic_stat_gcm. ic_stat_gcm is
	 * only looked up once ic_dialog_gcm is found.
	 */
	private static boolean checkGCMResources(Context context, String gcmSenderId) 
	{
		String pkgName = context.getPackageName();
		boolean didPass = false;
		
		// check resources for alert image
		int iconId = context.getResources().getIdentifier("ic_dialog_gcm", "drawable", pkgName);
		
		if (iconId != 0) {
			iconId = context.getResources().getIdentifier("ic_stat_gcm", "drawable", pkgName);
			if (iconId != 0) {
				didPass = true;
			}
			else
			{
				exceptionMessage = "Jalrolio_GCM: To implement push notifications the SDK requires application have drawable resource: \"ic_stat_gcm.png\"";
			}
		}
		else
		{
			exceptionMessage = "Jalrolio_GCM: To implement push notifications the SDK requires application have drawable resource: \"ic_dialog_gcm.png\"";	
		}
		
		// Side effect: a passing check persists the sender id together with the current
		// versionCode.
		if(didPass)
			storeSenderId(context, gcmSenderId);
		
		return didPass;
	}

	/**
	 * For each action, every receiver in this package that matches an explicit broadcast must be
	 * one of the SEND-guarded receivers. An action with no receiver at all also throws.
	 * checkManifest catches these exceptions and turns them into false plus a message.
	 */
	private static void checkReceiver(Context context, Set<String> allowedReceivers, List<String> actions) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		for (String action : actions) {
			Intent intent = new Intent(action);
			intent.setPackage(packageName);
			// setPackage limits the query to this app's own receivers.
			List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
			if (receivers.isEmpty()) {
				throw new IllegalStateException("Jalrolio_GCM: No receivers for action " + action);
			}
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "Jalrolio_GCM: Found " + receivers.size() + " receivers for action "
						+ action);
			}
			// check if every receiver has the matching permission
			for (ResolveInfo receiver : receivers) {
				String name = receiver.activityInfo.name;
				if (!allowedReceivers.contains(name)) {
					throw new IllegalStateException("Jalrolio_GCM: Receiver " + name
							+ " is not set with permission com.google.android.c2dm.permission.SEND");
				}
			}
		}
	}

	/**
	 * Converts checkDeviceVoid's exception into a boolean. It catches only
	 * UnsupportedOperationException, which is the only type checkDeviceVoid throws.
	 */
	private static boolean checkDevice(Context context) {
		boolean retVal = true;

		try {
			checkDeviceVoid(context);
		} catch (UnsupportedOperationException e) {
			exceptionMessage =  e.getMessage();
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Catches every Exception type, so any failure inside checkManifestVoid becomes a false result
	 * with its message.
	 */
	private static boolean checkManifest(Context context) {
		boolean retVal = true;

		try {
			checkManifestVoid(context);
		} catch (Exception e) {
			exceptionMessage =  e.getMessage();
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * checkCallingOrSelfPermission here checks the app's own granted permissions. Each of these
	 * four permission checks follows the same pattern, differing only in the permission name.
	 */
	private static boolean checkReceivePermission(Context context) {
		String permission = "com.google.android.c2dm.permission.RECEIVE";
		int result = context.checkCallingOrSelfPermission(permission);
		
		if (result != PackageManager.PERMISSION_GRANTED) {
			exceptionMessage =  "Jalrolio_GCM: Application does not define " + permission;
		}

		return result == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean checkAccountsPermission(Context context) {
		String permission = "android.permission.GET_ACCOUNTS";
		int result = context.checkCallingOrSelfPermission(permission);
		
		if (result != PackageManager.PERMISSION_GRANTED) {
			exceptionMessage =  "Jalrolio_GCM: Application does not define " + permission;
		}

		return result == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean checkWakeLockPermission(Context context) {
		String permission = "android.permission.WAKE_LOCK";
		int result = context.checkCallingOrSelfPermission(permission);
		
		if (result != PackageManager.PERMISSION_GRANTED) {
			exceptionMessage =  "Jalrolio_GCM: Application does not define " + permission;
		}

		return result == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean checkGetTasksPermission(Context context) {
		String permission = "android.permission.GET_TASKS";
		int result = context.checkCallingOrSelfPermission(permission);
		
		if (result != PackageManager.PERMISSION_GRANTED) {
			exceptionMessage =  "Jalrolio_GCM: Application does not define " + permission;
		}

		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requires JalrolioPushAlertActivity in the manifest with exactly
	 * Theme.Translucent.NoTitleBar. ai.theme is a theme resource id, so a custom theme derived
	 * from it does not match.
	 */
	private static boolean checkPushAlertActivity(Context context) {
		boolean didPass = false;
		PackageManager packageManager = context.getPackageManager();
		
		//Check Activity
		Intent intent = new Intent(context.getApplicationContext(), JalrolioPushAlertActivity.class);
		// The component is built from this app's package and the SDK activity class.
		// getActivityInfo therefore throws NameNotFoundException when the manifest does not
		// declare that activity.
		ComponentName cn = intent.getComponent();
		try {
		     ActivityInfo ai = packageManager.getActivityInfo(cn, PackageManager.GET_META_DATA);
		     /*
		      * Expected manifest entry:
		      *<activity
		      * 		android:name="com.jalrolio.sdk.JalrolioPushAlertActivity"
		      * 		android:theme="@android:style/Theme.Translucent.NoTitleBar">
		      * </activity>
		      */
		     
		     //Check if it has the right theme
		     if(!(ai.theme ==android.R.style.Theme_Translucent_NoTitleBar))
		     	exceptionMessage =  "Jalrolio_GCM: Manifest does not describe theme for activity \"com.jalrolio.sdk.JalrolioPushAlertActivity\" as \"@android:style/Theme.Translucent.NoTitleBar\"";  
		     else
		    	 didPass = true;
		    
		} catch (NameNotFoundException e) {
			exceptionMessage =  "Jalrolio_GCM: Manifest does not describe activity \"com.jalrolio.sdk.JalrolioPushAlertActivity\"";
		}
		
		return didPass;
	}
	
	private static void checkDeviceVoid(Context context) {

		// Check that the device supports C2DM
		int version = Build.VERSION.SDK_INT;

		// FROYO is API level 8.
		if (version < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException(
					"Jalrolio_GCM: Device must be at least API Level 8 (instead of " + version + ")");
		}	
	}

	/**
	 * Throws IllegalStateException at the first problem found. The app must define
	 * <package>.permission.C2D_MESSAGE, e.g. "com.example.app.permission.C2D_MESSAGE" for
	 * com.example.app. Receiver and service lookups must succeed, a meta-data bundle must exist,
	 * and JalrolioGCMIntentService must be declared. At least one receiver must be guarded by c2dm
	 * SEND, and no REGISTRATION or RECEIVE receiver may fall outside that set.
	 */
	private static void checkManifestVoid(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		
		// Example: package com.example.app needs com.example.app.permission.C2D_MESSAGE to be
		// defined.
		String permissionName = packageName + ".permission.C2D_MESSAGE";

		// check application can get C2D_MESSAGE
		
		try {
			packageManager.getPermissionInfo(permissionName,
					PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Jalrolio_GCM: Application does not define permission "
					+ permissionName);
		}
		
		//Check if manifest defines a receiver
		Set<String> allowedReceivers;
		PackageInfo receiversInfo;
		try {
			// The receiver list is fetched here but only checked after the meta-data and service
			// checks. A problem in those earlier checks is therefore reported first.
			receiversInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_RECEIVERS);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(
					"Jalrolio_GCM: Could not get receivers for package " + packageName);
		}
		
		//Big try-catch for /meta-data/
		try{
			 // A missing meta-data bundle throws NullPointerException, caught below
             ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			 Bundle aBundle = ai.metaData;		 
		     // The returned value is ignored. Bundle.getInt returns 0 for a missing key, so only a
		     // missing bundle makes this step fail.
		     aBundle.getInt("com.google.android.gms.version");
  
		  } catch (NameNotFoundException e) {
			  throw new IllegalStateException("Jalrolio_GCM: Google Play metadata for package " + packageName +
					  " was not defined in regards to Google Cloud Messaging");
			  
		  } catch (NullPointerException e) {
			  throw new IllegalStateException("Jalrolio_GCM: Google Play metadata for package " + packageName +
					  " was not defined in regards to Google Cloud Messaging");
		  }
		
		//Check that the Jalrolio GCM service is declared
		PackageInfo servInfo;
		try {
			servInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_SERVICES);
			ServiceInfo[] services = servInfo.services;
			if (services == null || services.length == 0) {
				throw new IllegalStateException("Jalrolio_GCM: No receiver for package " + packageName);
			}
			Set<String> allowedServices = new HashSet<String>();
			for (ServiceInfo serviceInfo : services) {
              // Only the exact fully qualified class name matches; the loop stops at the first
              // match, so the set holds at most one entry.
              if ("com.jalrolio.sdk.JalrolioGCMIntentService".equals(serviceInfo.name)) {
            	  allowedServices.add(serviceInfo.name);
            	  break;
              }
          }
            
			 if (allowedServices.isEmpty()) {
				 throw new IllegalStateException(
					 "Jalrolio_GCM: com.jalrolio.sdk.JalrolioGCMIntentService is NOT Defined!");
             }

		} catch (NameNotFoundException e) {
			throw new IllegalStateException(
					"Jalrolio_GCM: Could not get services for package " + packageName);
		}
		
		//Check for receiver permission
		ActivityInfo[] receivers = receiversInfo.receivers;
		if (receivers == null || receivers.length == 0) {
			throw new IllegalStateException("Jalrolio_GCM: No receiver for package " + packageName);
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Jalrolio_GCM: number of receivers for " + packageName + ": " + receivers.length);
		}
		allowedReceivers = new HashSet<String>();
		for (ActivityInfo receiver : receivers) {
			// A receiver counts only if it is guarded by exactly this permission string.
			if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
				allowedReceivers.add(receiver.name);
			}
		}
		if (allowedReceivers.isEmpty()) {
			throw new IllegalStateException("Jalrolio_GCM: No receiver allowed to receive com.google.android.c2dm.permission.SEND");
		}
		
		//Check for specific action permissions
		List<String> listActions = new ArrayList<String>();
		listActions.add("com.google.android.c2dm.intent.REGISTRATION");
		listActions.add("com.google.android.c2dm.intent.RECEIVE");
		// Both actions must resolve to at least one receiver, and every receiver they resolve to
		// must be in the allowed set.
		checkReceiver(context, allowedReceivers, listActions);
	}
	
}

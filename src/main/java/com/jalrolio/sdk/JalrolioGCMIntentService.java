/*
 * Handles a push message passed on by the wakeful broadcast receiver and turns it into a
 * status-bar notification, an in-app alert, or a foreground response to the server. onHandleIntent
 * first copies the payload into two static maps on JalrolioGCMUtilities, and only then calls
 * generateNotification. That order matters because the notification code looks up the message,
 * link, show and button keys in those maps. initializeNotificationParameters fills this class's
 * static fields from the app's resources, permissions and that payload. The receiver's wake lock
 * is released at the end whether or not the message was handled.
 */
package com.jalrolio.sdk;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.List;

public class JalrolioGCMIntentService extends IntentService {
	/**
	 * Every notification posts under this one id, so a new push replaces a previous notification
	 * still showing rather than adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	static final String MESSAGE_KEY = "message";

	/**
	 * Static, so these values outlive a single message. initializeNotificationParameters sets most
	 * of them on each call, but hasLink and launcherPackageName are set only when a link arrives
	 * and are cleared only after the alert intent is built.
	 */
	private static String launcherPackageName = null;
	private static String appPackageName = null;
	private static boolean appInForeground = false;
	private static Class<?> notificationIntentClass = null;
	private static boolean notificationVibrate = false;
	private static int notificationIcon = 0;
	private static int alertIcon = 0;
	private static String notificationAppName = null;
	private static boolean showAlerts = false;
	private static boolean hasLink = false;

	public static String debug;

	public JalrolioGCMIntentService() {
		super("JalrolioGCMIntentService");
	}

	public static final String TAG = "JalrolioGCM-IntentService";

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Only regular messages are handled; other message types are ignored
		if (!extras.isEmpty() && "gcm".equals(messageType)) { // has effect of unparcelling Bundle
			parseApxKeyVal(intent);
			generateNotification();
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		JalrolioGCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	private static void parseApxKeyVal(Intent intent) {
		// New maps for each message, so keys from an earlier push are not seen for this one.
		JalrolioGCMUtilities.apxDict = new HashMap<String, String>();
		JalrolioGCMUtilities.apxDictToDev = new HashMap<String, String>();

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				if (JalrolioPermissions.allowUrlLogging()) {
					Log.e(TAG, "[" + key + "=" + bundle.get(key) + "]");
				}

				// Prefixed keys are stored without their first five characters, so "apxK-apx-link"
				// is stored as "apx-link".
				if (key.contains("apxK-")) {
					String apxKey = key.substring(5);
					// Concatenation turns each value into text; a null value becomes the string
					// "null".
					JalrolioGCMUtilities.apxDict.put(apxKey,
							"" + bundle.get(key));

					JalrolioGCMUtilities.apxDictToDev.put(apxKey,
							"" + bundle.get(key));
				}

				// Any key containing "message" is also stored under its full name, which is how a
				// plain "message" key reaches PUSH_NOTIFICATION_MESSAGE. A key that passes both
				// tests gets two entries.
				if (key.contains(MESSAGE_KEY)) {
					JalrolioGCMUtilities.apxDict.put(key,
							"" + bundle.get(key));

					JalrolioGCMUtilities.apxDictToDev.put(key,
							"" + bundle.get(key));

				}
			}
		}
	}

	/**
	 * 
	 * @return True if required parameters needed to generate an Android
	 *         notification were acquired. False, if they are not available.
	 */
	private static boolean initializeNotificationParameters(Context context) {
		boolean success = false;

		appPackageName = context.getPackageName();

		if (appPackageName != null) {
			// Fetch notification icon
			notificationIcon = context.getResources().getIdentifier(
					"ic_stat_gcm", "drawable", appPackageName);

			// getIdentifier yields 0 when the app has no drawable named ic_stat_gcm. The method
			// then returns false, and generateNotification neither notifies, alerts nor responds.
			if (notificationIcon != 0) {
				// Set vibration
				final String permission = "android.permission.VIBRATE";
				// Checked at run time so DEFAULT_VIBRATE is requested only when the app holds the
				// permission.
				final int res = context.checkCallingOrSelfPermission(permission);
				if (res == PackageManager.PERMISSION_GRANTED) {
					notificationVibrate = true;
				}
				else {
					notificationVibrate = false;
				}

				// Check if app is running in foreground
				appInForeground = appRunningInForeground(context,
						appPackageName);

				// Fetch application name
				notificationAppName = getApplicationName(context);

				// Set remaining values
				if (JalrolioGCMUtilities.apxDict
						.containsKey(JalrolioConstants.Value.PUSH_NOTIFICATION_LINK)) {
					launcherPackageName = JalrolioGCMUtilities.apxDict
							.get(JalrolioConstants.Value.PUSH_NOTIFICATION_LINK);
					hasLink = true;
				}
				showAlerts = JalrolioGCMUtilities.apxDict
						.containsKey(JalrolioConstants.Value.PUSH_NOTIFICATION_SHOW_MESSAGE);

				if (showAlerts || hasLink) {
					// Looked up only when an alert will be shown; otherwise alertIcon keeps its
					// earlier value.
					alertIcon = context.getResources().getIdentifier(
							"ic_dialog_gcm", "drawable", appPackageName);
				}

				success = true;
			}
		}

		return success;
	}

	private void generateNotification() {
		Context context = getApplicationContext();
		// Null when the payload had no "message" key; it is still passed to the notification and
		// the alert.
		String msg = JalrolioGCMUtilities.apxDict.get(JalrolioConstants.Value.PUSH_NOTIFICATION_MESSAGE);

		if (!initializeNotificationParameters(context)) {
			Log.e(TAG,
					"Jalrolio_GCM: " + "Couldn't initialize notification parameters");
		}
		else {
			// In the foreground with neither alert nor link, nothing is shown. Instead,
			// FG_RESPONSE is set to "1" in apxDict before the response is sent.
			if (appInForeground) {
				if (!showAlerts && !hasLink) {
					JalrolioGCMUtilities.apxDict.put(JalrolioConstants.Key.FG_RESPONSE, "1");
					Jalrolio.sendPushResponseToServer();
				}
			}

			// A status-bar notification is posted only when the app is in the background; the
			// alert block below can run in either case.
			if (!appInForeground) {
				mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(context,
						JalrolioNotificationReceiver.class);
				// The extra's key is the app's package name plus ".launchFromNotification".
				notificationIntent.putExtra(appPackageName + ".launchFromNotification",
						true);
				notificationIntent.putExtra(JalrolioConstants.EXTRA_ALERT_TITLE_TEXT,
						notificationAppName);
				notificationIntent.putExtra(JalrolioConstants.EXTRA_ALERT_DIALOG_ICON,
						alertIcon);

				if (launcherPackageName != null) {
					notificationIntent.putExtra(JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME,
							launcherPackageName);
				}

				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// FLAG_CANCEL_CURRENT cancels an earlier pending intent with the same request code
				// 0 and target, so the new extras take effect.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				// Vibrate if vibrate is enabled
				int defaults = Notification.DEFAULT_LIGHTS
						| Notification.DEFAULT_SOUND;
				if (notificationVibrate) {
					defaults |= Notification.DEFAULT_VIBRATE;
				}
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						context)
						.setSmallIcon(notificationIcon)
						.setContentTitle(notificationAppName)
						.setStyle(
								new NotificationCompat.BigTextStyle()
										.bigText(msg)).setContentText(msg)
						.setDefaults(defaults)
						.setAutoCancel(true);
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}

			if (showAlerts || hasLink) {
				Intent alertIntent = new Intent(context,
						JalrolioPushAlertActivity.class);
				// Called before the button texts are read; an apx-button value in the payload then
				// replaces launchButton.
				JalrolioGCMUtilities.getAlertConfig(context);

				if (JalrolioGCMUtilities.apxDict
						.containsKey(JalrolioConstants.Value.PUSH_NOTIFICATION_BUTTON)) {
					JalrolioGCMUtilities.launchButton = JalrolioGCMUtilities.apxDict
							.get(JalrolioConstants.Value.PUSH_NOTIFICATION_BUTTON);
				}

				alertIntent.putExtra(JalrolioConstants.EXTRA_ALERT_MESSAGE_TEXT,
						msg);
				alertIntent.putExtra(JalrolioConstants.EXTRA_ALERT_TITLE_TEXT,
						notificationAppName);
				alertIntent.putExtra(
						JalrolioConstants.EXTRA_ALERT_VIEW_BUTTON_TEXT,
						JalrolioGCMUtilities.launchButton);
				alertIntent.putExtra(
						JalrolioConstants.EXTRA_ALERT_CLOSE_BUTTON_TEXT,
						JalrolioGCMUtilities.closeButton);
				alertIntent.putExtra(JalrolioConstants.EXTRA_ALERT_DIALOG_ICON,
						alertIcon);

				// Without a link, the alert names the app's own package as the one to launch.
				if (launcherPackageName != null) {
					alertIntent.putExtra(
							JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME,
							launcherPackageName);
				}
				else {
					alertIntent.putExtra(
							JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME, appPackageName);
				}

				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// setFlags replaces the whole set, so on versions before Honeycomb CLEAR_TOP is
				// dropped and EXCLUDE_FROM_RECENTS is used in its place.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}

				// Cleared before launching so this message's alert and link state do not carry
				// over to the next push.
				showAlerts = false;
				hasLink = false;
				launcherPackageName = null;

				context.getApplicationContext().startActivity(alertIntent);
			}
		}
	}

	/**
	 * True only when the top activity of the most recent task belongs to pkgName, compared
	 * ignoring case. On API 21 or later, the process importance must also be foreground.
	 */
	private static boolean appRunningInForeground(Context ctx, String pkgName) {
		boolean running = false;
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am
				.getRunningTasks(Integer.MAX_VALUE);

		if (tasks != null && !tasks.isEmpty()) {
			// Entry 0 is the most recent task. From API 21 the list holds only the caller's own
			// tasks, even in the background, so there the process importance decides.
			ComponentName activity = tasks.get(0).topActivity;

			if (activity.getPackageName().equalsIgnoreCase(pkgName)) {
				running = true;
			}
		}

		if (running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(process);
			running = (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		}

		return running;
	}

	/**
	 * Falls back to "(unknown)" when the package lookup fails.
	 */
	private static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		}
		catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (String) (ai != null ? pm
				.getApplicationLabel(ai) : "(unknown)");
		return applicationName;
	}

}

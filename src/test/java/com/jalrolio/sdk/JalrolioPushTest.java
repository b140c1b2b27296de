/*
 * Drives the SDK's push path under Robolectric: GCM setup and its configuration checks, then
 * delivery of a RECEIVE broadcast through the receiver into JalrolioGCMIntentService. Delivery
 * ends in a status-bar notification, the alert activity, or an immediate response when the app's
 * own task is on top. Harness.reset gives each test a gateway server, and the URLs it received,
 * parsed into key maps, show what the SDK reported. Helpers fake the task list, a launcher
 * activity, and resources that lack named drawables.
 */
package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class JalrolioPushTest {

	private Application app;
	private GatewayServer gw;
	private NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The returned gateway records the SDK's outgoing URLs, and tearDown hands it to
		// Harness.finish.
		gw = Harness.reset(app);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		Harness.finish(gw);
	}

	@Test
	public void gcmSetupRegistersAndReportsThePushId() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", "1234");
		assertTrue(JalrolioGCMUtilities.validGCMConfiguration);
		assertEquals("1234", JalrolioGCMUtilities.getRegistrationId(app));
		// startSession with a sender id registers, and the second URL received carries the push id
		// under dv.pn.
		String pushId = Harness.received(gw, 2).get(1).get("dv.pn");
		assertEquals(pushId, JalrolioGCMUtilities.getPushId(app));
		Harness.awaitIdle();

		// The boot path registers again, and its report is the third URL, carrying the same id.
		assertEquals(pushId, JalrolioGCMUtilities.onBootRegisterGCM(app));
		assertEquals(pushId, Harness.received(gw, 3).get(2).get("dv.pn"));
	}

	@Test
	public void nullSenderSkipsRegistrationAndAFailedRegistrationKeepsTheOldId() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		Jalrolio.endSession();
		List<Map<String, String>> urls = Harness.received(gw, 2);
		// With a null sender, the first URL carries the reason under dv.r, no URL carries dv.pn,
		// and the stored registration id stays empty.
		assertEquals("Jalrolio_GCM: GCMSenderId is Null!", urls.get(0).get("dv.r"));
		assertNull(Harness.find(urls, "dv.pn"));
		assertEquals("", JalrolioGCMUtilities.getRegistrationId(app));
		Harness.awaitIdle();

		assertTrue(JalrolioGCMUtilities.checkGCMPermissions(app, "1234"));
		String pushId = JalrolioGCMUtilities.registerGCM(app);
		// Removing senderId from the GCM preferences makes the next registration fail. registerGCM
		// then returns the id it already had and reports it again as the fourth URL.
		app.getSharedPreferences("com.jalrolio.android.gcm", 0).edit().remove("senderId").commit();
		assertEquals(pushId, JalrolioGCMUtilities.registerGCM(app));		// register fails without a sender
		assertEquals(pushId, JalrolioGCMUtilities.getPushId(app));
		assertEquals(pushId, Harness.received(gw, 4).get(3).get("dv.pn"));
	}

	@Test
	public void eachFailingGcmCheckNamesItsReason() throws Exception {
		Set<String> missing = new HashSet<>();
		Context ctx = withoutDrawables(missing);
		ShadowPackageManager spm = shadowOf(app.getPackageManager());
		PackageInfo pkg = spm.getInternalMutablePackageInfo(app.getPackageName());
		ComponentName alert = new ComponentName(app, JalrolioPushAlertActivity.class);
		// each step breaks one more thing, from the last check to the first
		Runnable[] breaks = {
				() -> missing.add("ic_stat_gcm"),
				() -> missing.add("ic_dialog_gcm"),
				() -> spm.getInternalMutablePackageInfo(app.getPackageName()).activities[0].theme = 0,
				() -> spm.removeActivity(alert),
				() -> shadowOf(app).denyPermissions("android.permission.GET_TASKS"),
				() -> shadowOf(app).denyPermissions("android.permission.WAKE_LOCK"),
				() -> shadowOf(app).denyPermissions("android.permission.GET_ACCOUNTS"),
				() -> shadowOf(app).denyPermissions("com.google.android.c2dm.permission.RECEIVE"),
				() -> pkg.receivers[0].permission = null,
				() -> pkg.services[0].name = "other.Service",
				() -> pkg.applicationInfo.metaData = null,
				() -> pkg.permissions = null,
				() -> ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7),
		};
		// reasons[i] is the fragment expected in exceptionMessage after breaks[i]. The breaks
		// accumulate from the last check toward the first, so each newly broken check is the
		// earliest failing one and its message is the one reported.
		String[] reasons = { "ic_stat_gcm.png", "ic_dialog_gcm.png", "Theme.Translucent.NoTitleBar\"",
				"does not describe activity", "GET_TASKS", "WAKE_LOCK", "GET_ACCOUNTS", "c2dm.permission.RECEIVE",
				"No receiver allowed", "JalrolioGCMIntentService is NOT Defined", "Google Play metadata",
				"permission.C2D_MESSAGE", "API Level 8" };
		// With nothing broken yet, the checks pass on the wrapped context.
		assertTrue(JalrolioGCMUtilities.checkGCMPermissions(ctx, "1234"));
		// SDK_INT is saved because the last break lowers it to 7. The finally block restores it
		// even when an assertion fails.
		int sdk = Build.VERSION.SDK_INT;
		try {
			for (int i = 0; i < breaks.length; i++) {
				breaks[i].run();
				assertFalse(reasons[i], JalrolioGCMUtilities.checkGCMPermissions(ctx, "1234"));
				assertFalse(JalrolioGCMUtilities.validGCMConfiguration);
				assertTrue(JalrolioGCMUtilities.exceptionMessage, JalrolioGCMUtilities.exceptionMessage.contains(reasons[i]));
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void pushInTheBackgroundBecomesANotification() {
		// No task list is faked here, so the app counts as background and the push becomes a
		// notification with the fixed title. The apxK-offer extra lands in apxDict under offer,
		// without the apxK- prefix.
		deliver("message", "Double coins today!", "apxK-offer", "coins2x");
		Notification n = shadowOf(nm).getNotification(JalrolioGCMIntentService.NOTIFICATION_ID);
		assertEquals("Carnival SDK", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Double coins today!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("coins2x", JalrolioGCMUtilities.apxDict.get("offer"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// from API 21 the app's own task is listed in the background too
		nm.cancelAll();
		// The app's task is listed but its process is marked cached, so it still counts as
		// background and a notification is posted again.
		ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo();
		cached.pid = android.os.Process.myPid();
		cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(ownTaskOnTop()).setProcesses(Collections.singletonList(cached));
		deliver("message", "Still there?", "apxK-offer", "coins2x");
		assertNotNull(shadowOf(nm).getNotification(JalrolioGCMIntentService.NOTIFICATION_ID));
	}

	@Test
	public void alertStartsWithTheExtrasAndForegroundAnswersAtOnce() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		// apx-show starts the alert activity with the message, the title and the app's package as
		// launch target. In the background a notification is posted as well.
		deliver("message", "Hi", "apxK-apx-show", "1");
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(JalrolioPushAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("Hi", alert.getStringExtra(JalrolioConstants.EXTRA_ALERT_MESSAGE_TEXT));
		assertEquals("Carnival SDK", alert.getStringExtra(JalrolioConstants.EXTRA_ALERT_TITLE_TEXT));
		assertEquals(app.getPackageName(), alert.getStringExtra(JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME));
		assertNotNull(shadowOf(nm).getNotification(1));		// in the background also a notification

		nm.cancelAll();
		// With its task on top the app is in the foreground. No notification or alert appears, and
		// the second URL answers at once with fg.nsa.nhl set to 1 plus the push's own extras.
		ownTaskOnTop();
		deliver("message", "Hello", "apxK-offer", "coins2x");
		assertNull(shadowOf(nm).getNotification(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		Map<String, String> response = response(Harness.received(gw, 2).get(1));
		assertEquals("1", response.get("fg.nsa.nhl"));
		assertEquals("coins2x", response.get("offer"));
	}

	@Test
	public void alertLaunchOpensTheLinkAndReports() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		// The stored labels put launch on the negative button and close on the positive one.
		JalrolioGCMUtilities.storeAlertConfig(app, "Open", "Later");
		deliver("message", "New level!", "apxK-apx-link", "http://game.example/level");
		JalrolioPushAlertActivity activity = Robolectric.buildActivity(JalrolioPushAlertActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Button launch = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Open", launch.getText().toString());
		// Launch with an apx-link opens the link by ACTION_VIEW, cancels notification 1, finishes
		// the alert and reports the link under apx-link.
		launch.performClick();
		// Idling the main looper runs the work the click posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://game.example/level", view.getDataString());
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(activity.isFinishing());
		Map<String, String> response = response(Harness.received(gw, 2).get(1));
		assertEquals("http://game.example/level", response.get("apx-link"));
	}

	@Test
	public void alertLaunchesThePackageOrCloses() {
		ComponentName main = addLauncher();
		deliver("message", "Hi", "apxK-apx-show", "1");
		Intent alert = shadowOf(app).getNextStartedActivity();
		// Each pass builds a fresh alert from the same intent. Launch starts the launcher activity
		// with the package's launchFromNotification extra set, close starts nothing, and both
		// finish the activity.
		for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {	// Launch, Close
			JalrolioPushAlertActivity activity = Robolectric.buildActivity(JalrolioPushAlertActivity.class, alert).setup().get();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (which == AlertDialog.BUTTON_NEGATIVE) {
				assertEquals(main, started.getComponent());
				assertTrue(started.getBooleanExtra(app.getPackageName() + ".launchFromNotification", false));
			} else {
				assertNull(started);
			}
		}

		// without a launch target the app itself is launched
		alert.removeExtra(JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME);
		JalrolioPushAlertActivity activity = Robolectric.buildActivity(JalrolioPushAlertActivity.class, alert).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void notificationTapBringsTheAppForwardAndReports() throws Exception {
		ComponentName main = addLauncher();
		Jalrolio.startSession(app, 7, "game-1", null);
		deliver("message", "Come back", "apxK-offer", "coins2x");
		// The saved intent of the notification's content PendingIntent is what a tap would start.
		// Building the receiver activity from it replays the tap.
		Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		JalrolioNotificationReceiver receiver = Robolectric.buildActivity(JalrolioNotificationReceiver.class, tap).setup().get();

		Intent launched = shadowOf(receiver).getNextStartedActivity();
		assertEquals(main, launched.getComponent());
		assertTrue(launched.getBooleanExtra(app.getPackageName() + ".launchFromNotification", false));
		Map<String, String> response = response(Harness.received(gw, 2).get(1));
		assertEquals("coins2x", response.get("offer"));
		assertEquals("Come back", response.get("message"));
	}

	@Test
	public void withoutIcStatGcmNothingIsShown() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hi")
				.putExtra("apxK-apx-show", "1");
		// The service is run directly, not through deliver, so its overridden context applies.
		// Without ic_stat_gcm neither a notification nor an alert appears.
		Robolectric.buildIntentService(NoStatusIconService.class, push).create().handleIntent();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The service of an app that lacks the ic_stat_gcm drawable. */
	public static class NoStatusIconService extends JalrolioGCMIntentService {
		@Override
		public Context getApplicationContext() {
			// Every call returns a new wrapper whose resources hide ic_stat_gcm.
			return withoutDrawables(new HashSet<>(Arrays.asList("ic_stat_gcm")));
		}
	}

	/** Delivers a GCM message as Android does: broadcast, receiver, then the service it started. */
	private void deliver(String... extras) {
		// setPackage limits the broadcast to this app's receiver.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// Extras must come as key, value pairs.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(push);
		// The receiver runs on the main looper and only starts the service. Robolectric records
		// that start rather than running it, so the service is built and handed the started intent
		// by hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(JalrolioGCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(JalrolioGCMIntentService.class, started).create().handleIntent();
	}

	/** The app's own task on top, as the ActivityManager lists it; gives the ActivityManager. */
	private ActivityManager ownTaskOnTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "com.example.game.Main");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A single task whose top activity is in the app's package is what the foreground checks
		// in these tests see.
		shadowOf(am).setTasks(Collections.singletonList(task));
		return am;
	}

	/** The host app's launcher activity. */
	private ComponentName addLauncher() {
		ComponentName main = new ComponentName(app.getPackageName(), "com.example.game.Main");
		ShadowPackageManager spm = shadowOf(app.getPackageManager());
		// The MAIN/LAUNCHER filter lets a launch intent for the package resolve to this component.
		spm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(main, filter);
		return main;
	}

	/** dv.cn.k_i / dv.cn.v_i of a push response URL as a map */
	private static Map<String, String> response(Map<String, String> url) {
		Map<String, String> dict = new HashMap<>();
		// Pairs are read from index 1 upward and stop at the first missing key, so a gap ends the
		// map early.
		for (int i = 1; url.containsKey("dv.cn.k_" + i); i++) {
			dict.put(url.get("dv.cn.k_" + i), url.get("dv.cn.v_" + i));
		}
		return dict;
	}

	/** The application, with the named drawables missing from its resources. */
	private static Context withoutDrawables(Set<String> missing) {
		Application app = RuntimeEnvironment.getApplication();
		Resources base = app.getResources();
		Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				// Android reports a missing resource by returning 0 from getIdentifier, so only
				// the named drawables fail to resolve.
				return missing.contains(name) ? 0 : super.getIdentifier(name, type, pkg);
			}
		};
		// Only getResources is overridden, and everything else goes to the application.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}
}

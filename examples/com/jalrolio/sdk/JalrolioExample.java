package com.jalrolio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.GatewayServer;

/**
 * Does a game's part with the Jalrolio SDK, hosted by Robolectric, against the gateway stand-in:
 * a session with a timer, two levels and a track event, then a push message that becomes a
 * notification, which the player taps. Prints what was shown and every URL the gateway received.
 */
@RunWith(RobolectricTestRunner.class)
public class JalrolioExample {

	@Test
	public void gameSessionAndPush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the host app: installed with its manifest's permissions, and a launcher activity
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ComponentName main = new ComponentName(app.getPackageName(), "com.example.game.MainActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);

		GatewayServer gateway = new GatewayServer(0).start();
		JalrolioThread.alternateGateway = gateway.url();
		try {
			// the game
			Jalrolio.startSession(app, 1001, "example-game", "123456789");
			Jalrolio.startTimer("tutorial");
			Thread.sleep(250);
			Jalrolio.stopTimer("tutorial");
			Jalrolio.setPlayerLevel("1");
			Jalrolio.trackEvent("coin", "cave", 3, 4, 0, 0);
			Jalrolio.setPlayerLevel("2");
			Jalrolio.endSession();
			gateway.await(5, 40000);	// start, push id, tutorial, level 1, end

			// Android delivers a push message while the game is in the background
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
					.putExtra("message", "Double coins this weekend!").putExtra("apxK-offer", "coins2x");
			app.sendBroadcast(push);
			shadowOf(Looper.getMainLooper()).idle();
			Robolectric.buildIntentService(JalrolioGCMIntentService.class, shadowOf(app).getNextStartedService())
					.create().handleIntent();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = shadowOf(nm).getNotification(JalrolioGCMIntentService.NOTIFICATION_ID);
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

			// the player taps it
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			JalrolioNotificationReceiver receiver = Robolectric.buildActivity(JalrolioNotificationReceiver.class, tap)
					.setup().get();
			System.out.println("Brought forward: " + shadowOf(receiver).getNextStartedActivity().getComponent());

			System.out.println("Gateway received:");
			for (String query : gateway.await(6, 40000)) {
				// percent escapes decoded, '+' (a space) kept
				System.out.println("  /gw?" + URLDecoder.decode(query.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		} finally {
			gateway.stop();
		}
	}
}

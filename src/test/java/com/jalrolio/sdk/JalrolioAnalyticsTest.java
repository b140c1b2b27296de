package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class JalrolioAnalyticsTest {

	private Application app;
	private GatewayServer gw;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		gw = Harness.reset(app);
	}

	@After
	public void tearDown() throws Exception {
		Harness.finish(gw);
	}

	@Test
	public void sessionStartAndEndReachTheGateway() throws Exception {
		Jalrolio.startSession(app, 42, "game-1", "1234");
		Jalrolio.endSession();

		// start, end and, queued by the thread at any point after the start, the push id
		List<Map<String, String>> urls = Harness.received(gw, 3);
		// On a fresh database this start is the first session, so v.c, s.sc and dv.first are all
		// 1.
		Map<String, String> start = urls.get(0);
		assertEquals("Start Session", start.get("p.t"));
		assertEquals("42", start.get("g.d"));
		assertEquals("game-1", start.get("g.u"));
		assertEquals(JalrolioUUID.getVisitorId(app), start.get("v.i"));
		assertEquals("1", start.get("v.c"));
		assertEquals("1", start.get("s.sc"));
		assertEquals("1", start.get("dv.first"));
		assertEquals("1", start.get("dv.r"));
		assertNotNull(start.get("dv.aid"));
		// The push-id URL may come before or after the end, so the end is taken as the last URL
		// carrying p.t.
		assertEquals("End Session", Harness.find(urls, "p.t").get("p.t"));
	}

	@Test
	public void offlineUrlsAreBufferedThenSentInOrder() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the thread keeps each URL in its table instead of sending it: the
		// start and the two logs make three.
		shadowOf(cm).setActiveNetworkInfo(null);
		Jalrolio.startSession(app, 7, "game-1", null);
		Jalrolio.logMessage("one");
		Jalrolio.logMessage("two");
		Harness.awaitIdle();
		assertEquals(0, gw.queries().size());
		assertEquals(3, Harness.bufferedUrls());

		// network back, but the gateway gives no answer: the URLs stay buffered
		int port = gw.port();
		// The port is saved first because the thread's gateway URL was fixed by Harness.reset, so
		// the server restarted below must listen on it again; while it is down, "three" gets no
		// answer and the buffer grows from 3 to 4.
		gw.stop();
		shadowOf(cm).setActiveNetworkInfo(online);
		Jalrolio.logMessage("three");
		Harness.awaitIdle();
		assertEquals(4, Harness.bufferedUrls());

		gw = new GatewayServer(port).start();
		Jalrolio.logMessage("four");
		// All five arrive in buffer order; s.sc counts URLs within the session, so the log at
		// index i+1 carries i+2, e.g. "three" at i = 2 has s.sc 4.
		List<Map<String, String>> urls = Harness.received(gw, 5);
		assertEquals("Start Session", urls.get(0).get("p.t"));
		String[] logged = { "one", "two", "three", "four" };
		for (int i = 0; i < logged.length; i++) {
			assertEquals(logged[i], urls.get(i + 1).get("dv.erm"));
			assertEquals(String.valueOf(i + 2), urls.get(i + 1).get("s.sc"));
		}
		Harness.awaitIdle();
		assertEquals(0, Harness.bufferedUrls());
	}

	@Test
	public void uploadIntervalBatchesAndStatusCodesClearFlags() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		Harness.received(gw, 1);
		Harness.awaitIdle();
		// A one-hour interval holds the two logs in the table, so the gateway still has only the
		// start URL.
		Jalrolio.setUploadInterval(60 * 60 * 1000);
		Jalrolio.logMessage("a");
		Jalrolio.logMessage("b");
		Harness.awaitIdle();
		assertEquals(1, gw.queries().size());
		assertEquals(2, Harness.bufferedUrls());

		// From here the gateway answers 400; after the batch the thread has cleared
		// validGameDataset but kept validGameUnifier.
		gw.setStatus(400);
		Jalrolio.endSession();		// an end of session uploads the batch at once
		List<Map<String, String>> urls = Harness.received(gw, 4);
		assertEquals("a", urls.get(1).get("dv.erm"));
		assertEquals("b", urls.get(2).get("dv.erm"));
		assertEquals("End Session", urls.get(3).get("p.t"));
		assertFalse(JalrolioThread.validGameDataset);
		assertTrue(JalrolioThread.validGameUnifier);

		Jalrolio.setUploadInterval(0);
		// With the interval back at 0, "c" is sent at once; its 418 answer clears
		// validGameUnifier, checked after awaitIdle so the thread has finished handling the
		// answer.
		gw.setStatus(418);
		Jalrolio.logMessage("c");
		Harness.received(gw, 5);
		Harness.awaitIdle();
		assertFalse(JalrolioThread.validGameUnifier);
	}

	@Test
	public void sessionNumberingContinuesUntilANewDatabase() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		Jalrolio.endSession();
		String lastTime = Harness.received(gw, 2).get(1).get("g.t");
		Harness.awaitIdle();

		Jalrolio.startSession(app, 7, "game-1", null);
		Map<String, String> second = Harness.received(gw, 3).get(2);
		assertEquals("2", second.get("v.c"));
		// The second start on the same database counts up to v.c 2, reports the previous end's g.t
		// as both v.ll and v.cl, and drops dv.first.
		assertEquals(lastTime, second.get("v.ll"));
		assertEquals(lastTime, second.get("v.cl"));
		assertNull(second.get("dv.first"));
		Harness.awaitIdle();

		// another dataset, and a database without a session row, each start at session 1
		JalrolioDBInterface empty = new JalrolioDBInterface(app, "jalrolio_9.db");
		empty.open();
		empty.close();
		Jalrolio.startSession(app, 8, "game-1", null);
		Harness.received(gw, 4);
		Harness.awaitIdle();
		Jalrolio.startSession(app, 9, "game-1", null);
		List<Map<String, String>> urls = Harness.received(gw, 5);
		for (Map<String, String> start : urls.subList(3, 5)) {
			assertEquals("1", start.get("v.c"));
			assertEquals("1", start.get("dv.first"));
		}
		assertEquals("9", urls.get(4).get("g.d"));
	}

	@Test
	public void timersSendTheirDurationWithoutPausedTime() throws Exception {
		Jalrolio.startTimer("early");		// before any session: dropped, flags cleared
		Jalrolio.stopTimer("early");
		Jalrolio.pauseTimers();
		Jalrolio.resumeTimers();
		assertFalse(JalrolioThread.validStartTimer || JalrolioThread.validStopTimer
				|| JalrolioThread.validPauseTimers || JalrolioThread.validResumeTimers);

		Jalrolio.startSession(app, 7, "game-1", null);
		// A tag with the reserved prefix is refused during the call itself, so invalidTimerTag is
		// already set with no waiting.
		Jalrolio.startTimer(JalrolioConstants.PREDEFINED_TIMER_EVENT + "mine");
		assertTrue(JalrolioThread.invalidTimerTag);
		// begin is read after the refused start, so elapsed bounds the boss timer from above.
		long begin = System.currentTimeMillis();
		Jalrolio.startTimer("boss");
		Jalrolio.pauseTimers();
		// The paused second must be left out, so duration is at most elapsed - 1000; elapsed 1040
		// allows up to 40.
		Thread.sleep(1000);
		Jalrolio.resumeTimers();
		Jalrolio.stopTimer("boss");
		long elapsed = System.currentTimeMillis() - begin;
		Jalrolio.setPlayerLevel("1");
		Jalrolio.setPlayerLevel("2");

		// Three URLs: the start, the boss stop, and the level 1 stop sent when level 2 begins;
		// with no track events held, level 1's start sends nothing.
		List<Map<String, String>> urls = Harness.received(gw, 3);
		Map<String, String> boss = urls.get(1);
		assertEquals("boss", boss.get("dv.tt"));
		long duration = Long.parseLong(boss.get("dv.td"));
		assertTrue(duration + " of " + elapsed, duration >= 0 && duration <= elapsed - 1000);
		Map<String, String> level = urls.get(2);
		assertEquals("Time spent in level: 1", level.get("dv.tt"));
		assertEquals("2", level.get("dv.pl"));
	}

	@Test
	public void trackEventsRideOnTheNextSessionOrLevelEvent() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		Jalrolio.trackEvent("jump", "cave", 1, 2, 3, 4);
		Jalrolio.trackEvent("duck", "cave", 0, 0, 0, 0);
		Jalrolio.endSession();
		Jalrolio.trackEvent("run", "field", 0, 0, 0, 0);	// held for the next session's start
		// Only start and end go out; the end URL carries the two held events as the JSON array
		// dv.atb, in call order.
		List<Map<String, String>> urls = Harness.received(gw, 2);
		JSONArray atEnd = new JSONArray(urls.get(1).get("dv.atb"));
		assertEquals(2, atEnd.length());
		JSONObject jump = atEnd.getJSONObject(0);
		assertEquals("jump|cave|1.0|2.0|3.0|4.0", String.join("|", jump.getString("E"), jump.getString("L"),
				jump.getString("X"), jump.getString("Y"), jump.getString("Z"), jump.getString("W")));
		assertTrue(jump.getLong("T") > 0);
		assertEquals("duck", atEnd.getJSONObject(1).getString("E"));
		Harness.awaitIdle();

		Jalrolio.startSession(app, 7, "game-1", null);
		Jalrolio.trackEvent("fly", "sky", 0, 0, 0, 0);
		Jalrolio.setPlayerLevel("1");	// the first level's start carries the bundle
		Jalrolio.trackEvent("hop", "sky", 0, 0, 0, 0);
		Jalrolio.setPlayerLevel("2");	// so does a level's stop
		// Running total five: the new start, the first level's start and its stop, each carrying
		// exactly the one event held since the URL before it.
		urls = Harness.received(gw, 5);
		assertEquals("Start Session", urls.get(2).get("p.t"));
		String[] carried = { "run", "fly", "hop" };
		for (int i = 0; i < 3; i++) {
			JSONArray bundle = new JSONArray(urls.get(i + 2).get("dv.atb"));
			assertEquals(1, bundle.length());
			assertEquals(carried[i], bundle.getJSONObject(0).getString("E"));
		}
	}

	@Test
	public void fullBundleIsSentByTheTrackEventThatFillsIt() throws Exception {
		Jalrolio.startSession(app, 7, "game-1", null);
		for (int i = 1; i <= JalrolioConstants.MAX_AP_TRAK_EVENTS; i++) {
			Jalrolio.trackEvent("e" + i, "l", 0, 0, 0, 0);
		}
		Jalrolio.trackEvent("next", "l", 0, 0, 0, 0);
		Jalrolio.endSession();
		List<Map<String, String>> urls = Harness.received(gw, 3);
		// The URL at index 1 is the full bundle on its own, with no top-level E key; "e200" at
		// index 199 ties this check to a limit of 200, and "next" starts a new bundle that the end
		// carries.
		Map<String, String> full = urls.get(1);
		assertNull(full.get("E"));
		JSONArray bundle = new JSONArray(full.get("dv.atb"));
		assertEquals(JalrolioConstants.MAX_AP_TRAK_EVENTS, bundle.length());
		assertEquals("e200", bundle.getJSONObject(199).getString("E"));
		JSONArray after = new JSONArray(urls.get(2).get("dv.atb"));
		assertEquals(1, after.length());
		assertEquals("next", after.getJSONObject(0).getString("E"));
	}

	@Test
	public void logCustomerIdChildFlagLocationAndAndroidId() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1375);
		fix.setLongitude(11.575);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// no Play services: the MD5 of ANDROID_ID goes out as dv.maid instead of the ad id
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		// A known ANDROID_ID gives getAndroidId something to hash; its MD5 hex is the 32 lowercase
		// hex digits checked below.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		Locale.setDefault(Locale.GERMANY);	// a decimal comma; Robolectric restores the locale after the test

		Jalrolio.startSession(app, 7, "game-1", null);
		Jalrolio.setCustomerId("player-9");
		Jalrolio.setChildDirected(true);
		ShadowLog.setLoggable("Game", Log.ERROR);
		// This error log reaches the gateway as dv.erm in the form "tag: message", with the
		// customer id and child flag set above.
		JalrolioLog.e("Game", "boom");

		List<Map<String, String>> urls = Harness.received(gw, 2);
		assertTrue(urls.get(0).get("dv.maid").matches("[0-9a-f]{32}"));
		assertNull(urls.get(0).get("dv.aid"));
		Map<String, String> log = urls.get(1);
		assertEquals("Game: boom", log.get("dv.erm"));
		assertEquals("player-9", log.get("dv.cid"));
		assertEquals("1", log.get("dv.child"));
		// Six decimals with a dot under the German locale show the coordinates ignore the default
		// locale.
		assertEquals("48.137500", log.get("dv.la"));
		assertEquals("11.575000", log.get("dv.ln"));
	}
}

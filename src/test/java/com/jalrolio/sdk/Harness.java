package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.GatewayServer;

/** Shared by the Jalrolio tests: resets the SDK's statics, waits for its thread, reads gateway URLs. */
final class Harness {

	/** reads a static field; writes it first when a value is given */
	static Object field(Class<?> c, String name, Object... value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			if (value.length > 0) {
				f.set(null, value[0]);
			}
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Fresh SDK state (a new thread on the next startSession) and a gateway stand-in it points at.
	 * The manifest's permissions are granted, as an install would.
	 */
	static GatewayServer reset(Application app) throws Exception {
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		for (Class<?> c : new Class<?>[] { JalrolioThread.class, JalrolioResults.class, JalrolioAdvertisingId.class,
				JalrolioConnectionManager.class, JalrolioLocationService.class }) {
			field(c, "singleton", (Object) null);
		}
		field(JalrolioThread.class, "dbInitialized", false);
		field(JalrolioThread.class, "lastDatasetId", 0);
		JalrolioThread.onlineUploadInterval = 0;
		JalrolioThread.validGameDataset = JalrolioThread.validGameUnifier = true;
		JalrolioThread.validStartTimer = JalrolioThread.validStopTimer = true;
		JalrolioThread.validPauseTimers = JalrolioThread.validResumeTimers = true;
		JalrolioThread.invalidTimerTag = false;
		for (String f : new String[] { "context", "session", "thread", "playerLevel" }) {
			field(Jalrolio.class, f, (Object) null);
		}
		field(JalrolioPermissions.class, "ipTracking", true);
		field(JalrolioGCMUtilities.class, "pushId", (Object) null);
		JalrolioGCMUtilities.validGCMConfiguration = false;
		JalrolioGCMUtilities.exceptionMessage = null;
		JalrolioGCMUtilities.apxDict = null;
		GatewayServer gw = new GatewayServer(0).start();
		JalrolioThread.alternateGateway = gw.url();
		return gw;
	}

	/** Ends a test with the thread idle in UPLOAD_CURRENT_EVENTS, so it sleeps through later tests. */
	static void finish(GatewayServer gw) throws Exception {
		try {
			JalrolioThread.onlineUploadInterval = 0;
			Object t = field(Jalrolio.class, "thread");
			if (t != null) {
				awaitIdle();
				Field state = JalrolioThread.class.getDeclaredField("state");
				state.setAccessible(true);
				assertEquals("UPLOAD_CURRENT_EVENTS", String.valueOf(state.get(t)));
			}
		} finally {
			gw.stop();
		}
	}

	/** Waits until the thread has taken every queued event and waits in its queue's poll. */
	static void awaitIdle() throws InterruptedException {
		JalrolioThread t = (JalrolioThread) field(Jalrolio.class, "thread");
		long end = System.currentTimeMillis() + 30000;
		for (int calm = 0; calm < 3; Thread.sleep(20)) {
			boolean polling = false;
			for (StackTraceElement e : t.getStackTrace()) {
				polling |= e.getMethodName().equals("poll") && e.getClassName().endsWith("ArrayBlockingQueue");
			}
			calm = (polling && t.queue.isEmpty() && t.getState() == Thread.State.TIMED_WAITING) ? calm + 1 : 0;
			if (System.currentTimeMillis() > end) {
				fail("JalrolioThread did not become idle");
			}
		}
	}

	/** URLs waiting in the thread's urls table (call while it is idle). */
	static int bufferedUrls() {
		JalrolioDBInterface db = (JalrolioDBInterface) field(JalrolioThread.class, "dbInterface");
		db.selectCountFromSessionsAndUrls();
		return db.getPacketCount();
	}

	/** Waits for n gateway URLs and gives their decoded parameters. */
	static List<Map<String, String>> received(GatewayServer gw, int n) throws InterruptedException {
		List<String> queries = gw.await(n, 40000);
		assertEquals("gateway URLs: " + queries, n, queries.size());
		List<Map<String, String>> urls = new ArrayList<>();
		for (String q : queries) {
			urls.add(params(q));
		}
		return urls;
	}

	/** the last URL that has the key */
	static Map<String, String> find(List<Map<String, String>> urls, String key) {
		Map<String, String> found = null;
		for (Map<String, String> url : urls) {
			found = url.containsKey(key) ? url : found;
		}
		return found;
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return p;
	}
}

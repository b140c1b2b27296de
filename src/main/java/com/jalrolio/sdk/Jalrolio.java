package com.jalrolio.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Entry point of the Jalrolio SDK. A game calls startSession first; every other call then
 * queues an event for JalrolioThread, which sends it to the gateway or buffers it while offline.
 * Events of a call made before any session are dropped.
 */
public class Jalrolio {

	private static final String TAG = "Jalrolio_SDK";

	static volatile Context context = null;					// application context, set by startSession
	private static JalrolioSession session = null;			// current session, kept after endSession
	private static JalrolioThread thread = null;			// upload thread
	private static String playerLevel = null;				// last level set in this session

	/**
	 * Starts a session: checks the GCM configuration (its result is sent as dv.r), starts the
	 * advertising id lookup and the upload thread, and queues the Start Session event.
	 * gcmSenderId may be null when the game uses no push messages.
	 */
	public static synchronized void startSession(Context ctx, int datasetId, String gameUnifier, String gcmSenderId) {
		context = ctx.getApplicationContext();
		JalrolioResults.getInstance(context).setGCMResult(JalrolioGCMUtilities.checkGCMPermissions(context, gcmSenderId));
		JalrolioAdvertisingId.getInstance(context).init(true);
		JalrolioSession started = new JalrolioSession(datasetId, System.currentTimeMillis(), gameUnifier, JalrolioUUID.getVisitorId(context));
		try {
			thread = JalrolioThread.getInstance(context, started);
		}
		catch (JalrolioException e) {
			Log.e(TAG, "Unable to start the upload thread: " + e.getMessage());
			return;
		}
		session = started;
		playerLevel = null;
		offer(new JalrolioStartSessionEvent(session));
	}

	public static synchronized void endSession() {
		if (session != null) {
			offer(new JalrolioEndSessionEvent(session));
		}
		else {
			dropped("endSession");
		}
	}

	public static void startTimer(String tag) {
		queueTimer(JalrolioTimerEvent.START, tag, null, false);
	}

	// the timer's duration is sent on stop
	public static void stopTimer(String tag) {
		queueTimer(JalrolioTimerEvent.STOP, tag, null, false);
	}

	public static void pauseTimers() {
		queueTimer(JalrolioTimerEvent.PAUSE, null, null, false);
	}

	public static void resumeTimers() {
		queueTimer(JalrolioTimerEvent.RESUME, null, null, false);
	}

	/**
	 * Stops the previous level's timer (its stop carries the new level) and starts one for this
	 * level; the first level of a session is marked as initial.
	 */
	public static synchronized void setPlayerLevel(String level) {
		String previous = playerLevel;
		if (previous != null) {
			queueTimer(JalrolioTimerEvent.STOP, JalrolioConstants.PLAYER_LEVEL_TAG_PREFIX + previous, level, false);
		}
		queueTimer(JalrolioTimerEvent.START, JalrolioConstants.PLAYER_LEVEL_TAG_PREFIX + level, level, previous == null);
		if (session != null) {
			playerLevel = level;
		}
	}

	public static synchronized void trackEvent(String name, String location, float x, float y, float z, float w) {
		if (session != null) {
			offer(new JalrolioTrackEvent(session, name, location, x, y, z, w));
		}
		else {
			dropped("trackEvent");
		}
	}

	// sent as dv.cid from then on
	public static void setCustomerId(String id) {
		Context ctx = context;
		if (ctx != null) {
			JalrolioCustomerID.setId(ctx, id);
		}
		else {
			dropped("setCustomerId");
		}
	}

	// TRUE stops IP tracking: the URLs then carry dv.child=1
	public static void setChildDirected(boolean childDirected) {
		JalrolioPermissions.setChildDirected(childDirected);
	}

	// 0 (the default) sends each event as it comes; otherwise uploads are batched at this interval
	public static void setUploadInterval(long millis) {
		JalrolioThread.onlineUploadInterval = millis;
	}

	static void logMessage(String msg) {
		queuePlain(JalrolioConstants.Key.ERROR_MESSAGE, msg);
	}

	static void logGCMRegId(String id) {
		queuePlain(JalrolioConstants.Key.PUSH_NOTIFICATION, id);
	}

	// each entry of the last push's apxDict as dv.cn.k_<i> = key and dv.cn.v_<i> = value, i from 1
	static synchronized void sendPushResponseToServer() {
		if (session == null) {
			dropped("sendPushResponseToServer");
			return;
		}
		JalrolioEvent event = new JalrolioEvent(JalrolioEvent.PLAIN, session);
		Map<String, String> dict = JalrolioGCMUtilities.apxDict;
		if (dict != null) {
			int i = 1;
			for (Map.Entry<String, String> entry : dict.entrySet()) {
				event.getEventData().put(JalrolioConstants.Key.PUSH_NOTIFICATION_KEY + i, entry.getKey());
				event.getEventData().put(JalrolioConstants.Key.PUSH_NOTIFICATION_VALUE + i, entry.getValue());
				i++;
			}
		}
		offer(event);
	}

	private static synchronized void queuePlain(String key, String value) {
		if (session != null) {
			JalrolioEvent event = new JalrolioEvent(JalrolioEvent.PLAIN, session);
			event.getEventData().put(key, value);
			offer(event);
		}
		else {
			dropped(key);
		}
	}

	/**
	 * A timer call before any session clears the thread's matching valid flag, and a tag with the
	 * predefined prefix sets invalidTimerTag; both calls are dropped.
	 */
	private static synchronized void queueTimer(int type, String tag, String level, boolean initialLevel) {
		if (session == null) {
			switch (type) {
			case JalrolioTimerEvent.START:
				JalrolioThread.validStartTimer = false;
				break;
			case JalrolioTimerEvent.STOP:
				JalrolioThread.validStopTimer = false;
				break;
			case JalrolioTimerEvent.PAUSE:
				JalrolioThread.validPauseTimers = false;
				break;
			default:
				JalrolioThread.validResumeTimers = false;
				break;
			}
			dropped("timer call");
		}
		else if ((tag != null) && tag.startsWith(JalrolioConstants.PREDEFINED_TIMER_EVENT)) {
			JalrolioThread.invalidTimerTag = true;
			Log.e(TAG, "Timer tag \"" + tag + "\" uses the reserved prefix; dropped");
		}
		else {
			offer(new JalrolioTimerEvent(type, session, tag, level, initialLevel));
		}
	}

	/**
	 * Queues an event for the thread. Synchronized with startSession, so an event the thread
	 * queues while it starts (the push id) waits until the thread is known here.
	 */
	private static synchronized void offer(JalrolioEvent event) {
		if (!thread.queue.offer(event)) {
			Log.e(TAG, "Event queue full; event dropped");
		}
	}

	private static void dropped(String call) {
		Log.e(TAG, call + " before startSession; dropped");
	}
}

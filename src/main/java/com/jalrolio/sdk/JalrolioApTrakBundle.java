package com.jalrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Track events are not sent one by one: their data is kept as a JSON array in the
 * "com.jalrolio.sdk" preferences and later moved, under dv.atb, into an event that is sent (a
 * session start or end, a level's stop, the first level's start, or the track event that fills the
 * bundle up to MAX_AP_TRAK_EVENTS). Methods without a Context use Jalrolio.context.
 */
final class JalrolioApTrakBundle {

	private static final String BUNDLE = "apTrakBundle";
	private static final String FIRST_TIME_URL_LENGTH = "firstTimeUrlLength";

	private JalrolioApTrakBundle() {
	}

	/**
	 * Adds the event's data to the bundle and returns false: the event is held, not sent. When the
	 * bundle is then full, the whole bundle replaces the event's own data and true is returned:
	 * the event is sent carrying it.
	 */
	static boolean bundleEventData(JalrolioTrackEvent e) {
		JSONArray bundle = read(Jalrolio.context);
		bundle.put(new JSONObject(e.getEventData()));
		if (bundle.length() < JalrolioConstants.MAX_AP_TRAK_EVENTS) {
			write(Jalrolio.context, bundle.toString());
			return false;
		}
		e.getEventData().clear();
		e.getEventData().put(JalrolioConstants.Key.AP_TRAK_BUNDLE, bundle.toString());
		e.containsBundledData = true;
		write(Jalrolio.context, null);
		return true;
	}

	static boolean anyBundledData(Context context) {
		return read(context).length() > 0;
	}

	// moves the bundle into the event under dv.atb and empties it
	static void updateEventData(JalrolioEvent event) {
		event.getEventData().put(JalrolioConstants.Key.AP_TRAK_BUNDLE, read(Jalrolio.context).toString());
		write(Jalrolio.context, null);
	}

	// the start timer of the session's first level carries the bundle the same way
	static void updateEventDataForInitialPlayerLevel(JalrolioEvent event) {
		updateEventData(event);
	}

	static void setFirstTimeUrlLength(Context context, String url) {
		preferences(context).edit().putInt(FIRST_TIME_URL_LENGTH, url.length()).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static JSONArray read(Context context) {
		try {
			return new JSONArray(preferences(context).getString(BUNDLE, "[]"));
		}
		catch (JSONException e) {
			return new JSONArray();
		}
	}

	// null empties the bundle
	private static void write(Context context, String bundle) {
		preferences(context).edit().putString(BUNDLE, bundle).commit();
	}
}

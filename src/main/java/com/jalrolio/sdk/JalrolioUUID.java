package com.jalrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Device and visitor ids: the MD5 of ANDROID_ID (sent as dv.maid when no advertising id is
 * known) and the visitor id, a random UUID made once and kept in the "com.jalrolio.sdk"
 * preferences.
 */
final class JalrolioUUID {

	private static final String VISITOR_ID = "visitorId";

	private JalrolioUUID() {
	}

	// MD5 hex of Settings.Secure.ANDROID_ID, null when the device has none
	static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	static String getAndroidIdKey() {
		return JalrolioConstants.Key.MD5_ENCRYPTED_ANDROID_ID;
	}

	static String getVisitorId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String id = prefs.getString(VISITOR_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(VISITOR_ID, id).commit();
		}
		return id;
	}
}

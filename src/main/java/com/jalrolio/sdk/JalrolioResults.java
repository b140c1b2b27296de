package com.jalrolio.sdk;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.Collections;

/**
 * The result of the GCM configuration check, sent once as dv.r: "1" when it passed, else the
 * reason JalrolioGCMUtilities.exceptionMessage gives. Uploading waits until the check has run
 * (notReady); the value rides on the URLs until one carrying it was sent and the thread has
 * finished it.
 */
class JalrolioResults {

	private static JalrolioResults singleton = null;

	private volatile boolean resultSet = false;		// TRUE == setGCMResult has run
	private volatile String value = null;
	private volatile boolean urlSent = false;		// TRUE == a sent URL carried dv.r
	private volatile boolean finished = false;

	private JalrolioResults() {
	}

	static synchronized JalrolioResults getInstance(Context context) {
		if (singleton == null) {
			singleton = new JalrolioResults();
		}
		return singleton;
	}

	void setGCMResult(boolean passed) {
		value = passed ? "1" : JalrolioGCMUtilities.exceptionMessage;
		resultSet = true;
	}

	boolean notReady() {
		return !resultSet;
	}

	boolean ready(JalrolioEvent event) {
		return resultSet && !finished;
	}

	NameValuePair getPair() {
		return new BasicNameValuePair(JalrolioConstants.Key.GAME_RESULTS, value);
	}

	void sentUrl(String url) {
		if (url.contains("&" + JalrolioConstants.Key.GAME_RESULTS)) {
			urlSent = true;
		}
	}

	boolean sent() {
		return urlSent && !finished;
	}

	void finish() {
		finished = true;
	}

	// the URL-encoded pair, "dv.r=..."
	@Override
	public String toString() {
		return URLEncodedUtils.format(Collections.singletonList(getPair()), "utf-8");
	}
}

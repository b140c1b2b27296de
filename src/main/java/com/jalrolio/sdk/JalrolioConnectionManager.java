/*
 * Reports network connectivity through one shared instance whose ConnectivityManager comes from
 * the Context passed on the first getInstance call; contexts passed later are ignored.
 */
package com.jalrolio.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the thread whether the device has a connected network.
 */
class JalrolioConnectionManager {

	private static JalrolioConnectionManager singleton = null;
	private final ConnectivityManager cm;

	private JalrolioConnectionManager(Context context) {
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static synchronized JalrolioConnectionManager getInstance(Context context) {
		if (singleton == null) {
			singleton = new JalrolioConnectionManager(context);
		}
		return singleton;
	}

	boolean isNetworkConnected() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null and the result is false.
		return (info != null) && info.isConnected();
	}
}

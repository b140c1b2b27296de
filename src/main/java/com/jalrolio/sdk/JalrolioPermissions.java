package com.jalrolio.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the SDK may log and send: URL logging follows LOG_DEBUG, location (dv.la, dv.ln) needs a
 * location permission of the app, and IP tracking stops once the game says it is directed to
 * children (the URLs then carry dv.child=1).
 */
final class JalrolioPermissions {

	private static volatile boolean ipTracking = true;

	private JalrolioPermissions() {
	}

	static boolean allowUrlLogging() {
		return JalrolioConstants.LOG_DEBUG;
	}

	static boolean geoTrackingAllowed() {
		Context context = Jalrolio.context;
		if (context == null) {
			return false;
		}
		return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				|| (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	static boolean ipTrackingAllowed() {
		return ipTracking;
	}

	static void setChildDirected(boolean childDirected) {
		ipTracking = !childDirected;
	}
}

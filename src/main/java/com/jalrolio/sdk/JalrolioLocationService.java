package com.jalrolio.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, read again on each locationAvailable() from the enabled
 * providers (the newest fix wins). The getters give LOCATION_UNAVAILABLE when there is none.
 */
class JalrolioLocationService {

	private static JalrolioLocationService singleton = null;
	private final LocationManager lm;
	private Location location = null;

	private JalrolioLocationService(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	static synchronized JalrolioLocationService getInstance(Context context) {
		if (singleton == null) {
			singleton = new JalrolioLocationService(context);
		}
		return singleton;
	}

	boolean locationAvailable() {
		location = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if ((last != null) && ((location == null) || (last.getTime() > location.getTime()))) {
					location = last;
				}
			}
		}
		catch (SecurityException e) {
			// the location permission was withdrawn
		}
		return location != null;
	}

	double getLatitude() {
		return (location != null) ? location.getLatitude() : JalrolioConstants.LOCATION_UNAVAILABLE;
	}

	double getLongitude() {
		return (location != null) ? location.getLongitude() : JalrolioConstants.LOCATION_UNAVAILABLE;
	}
}

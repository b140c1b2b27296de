/*
 * Chooses which device identifier the SDK reports and formats it as a key=value pair. init uses
 * the caller's permission flag to decide whether identifiers are gathered at all. When they are,
 * it reads the Android id at once and starts a daemon thread that asks Google Play services for
 * the advertising id. Until that thread finishes, state stays NOT_READY and getKey, getValue and
 * toString return null. Once READY, the advertising id wins over the Android id when both exist.
 */
package com.jalrolio.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class JalrolioAdvertisingId {
	private enum State {
		NOT_READY, READY;

		protected String valueOf() {
			String ret = NOT_READY.name();

			switch (this) {
			case NOT_READY:
				ret = NOT_READY.name();
				break;
			case READY:
				ret = READY.name();
				break;
			}

			return ret;
		}
	};

	private static final String TAG = "Jalrolio_SDK_Advertising Id";

	/**
	 * One shared instance; getInstance keeps the context from the first call and ignores any
	 * context passed later.
	 */
	private static JalrolioAdvertisingId singleton = null;
	private String androidId = null;
	/**
	 * The background thread writes googleAdId and state while other threads read them. It sets
	 * googleAdId before it marks READY, so a reader that sees READY also sees the final id or
	 * null.
	 */
	private volatile String googleAdId = null;
	private volatile State state;
	private boolean allowed = false;
	private Context ctx;

	private JalrolioAdvertisingId(Context context) {
		this.ctx = context;
	}

	protected static JalrolioAdvertisingId getInstance(Context context) {
		if (singleton == null) {
			singleton = new JalrolioAdvertisingId(context);
		}
		return singleton;
	}

	/**
	 * Each call resets the ids, so calling it again puts state back to NOT_READY and restarts the
	 * lookup. With allowed false, state becomes READY at once, but every getter still returns null
	 * because allowed is checked first.
	 */
	protected void init(boolean allowed) {
		this.allowed = allowed;

		if (this.allowed) {
			setState(State.NOT_READY);
			this.androidId = JalrolioUUID.getAndroidId(ctx);
			this.googleAdId = null;
			if (checkGPlay()) {
				Thread th = getGoogleAdIdThread();
				th.setDaemon(true);
				th.start();
			}
		}
		else {
			setState(State.READY);
			this.googleAdId = null;
			this.androidId = null;
		}
	}

	protected String getKey() {
		String ret = null;

		if (allowed && (state == State.READY)) {
			if (googleAdId != null) {
				ret = JalrolioConstants.Key.ANDROID_ID;
			}
			else if (androidId != null) {
				ret = JalrolioUUID.getAndroidIdKey();
			}
		}

		return ret;
	}

	protected boolean notReady() {
		return (state == State.NOT_READY);
	}

	protected boolean permitted() {
		return this.allowed;
	}

	protected boolean ready(JalrolioEvent evt) {
		return (state == State.READY);
	}

	/**
	 * With an advertising id present this gives "dv.aid=" followed by that id. It gives null when
	 * not allowed, not ready, or when no id was found.
	 */
	public String toString() {
		String ret = null;

		if (allowed) {
			String key = getKey();
			String uuid = getValue();
			if ((key != null) && (uuid != null)) {
				ret = key + "=" + uuid;
			}
		}

		return ret;
	}

	private Thread getGoogleAdIdThread() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
					googleAdId = adInfo.getId();
				}
				catch (IOException e) {
					// Fall back to the Android id
				}
				catch (GooglePlayServicesRepairableException e) {
					// Fall back to the Android id
				}
				catch (GooglePlayServicesNotAvailableException e) {
					// Fall back to the Android id
				}
				finally {
					// Runs after success and after each caught failure, so the state reaches READY
					// and getValue can fall back to the Android id.
					setState(State.READY);
				}
			}
		});
		return thread;
	}

	private String getValue() {
		String ret = null;

		if (allowed && (state == State.READY)) {
			if (googleAdId != null) {
				ret = this.googleAdId;
			}
			else if (androidId != null) {
				ret = this.androidId;
			}
		}

		return ret;
	}

	private void setState(State state) {
		this.state = state;
	}

	/**
	 * Reads the Play services version from the app's manifest metadata only to log when it is
	 * missing. The result is true in every case, so init starts the lookup thread whenever
	 * identifiers are allowed.
	 */
	private boolean checkGPlay() {
		PackageManager pm = this.ctx.getPackageManager();
		String packageName = this.ctx.getPackageName();

		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appInfo.metaData.getInt("com.google.android.gms.version");
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Jalrolio_Android_Ad_id: Google Play metadata for package " + packageName + " was not defined in regards to Google Advertising Id");
		}
		catch (NullPointerException e) {
			Log.e(TAG, "Jalrolio_Android_Ad_id: Google Play metadata for package " + packageName + " was not defined in regards to Google Advertising Id");
		}

		return true;
	}
}

/*
 * Holds the fixed strings and numbers the SDK shares across classes: result codes, endpoints,
 * library name and version, the short parameter names sent on the wire, timer event labels and
 * intent extra keys. Value groups literal texts and push payload keys, while Key groups parameter
 * names by the data they describe. Other classes read these fields directly, and none of them
 * change at run time.
 */
package com.jalrolio.sdk;

/**
 * Final, so no class can extend it; the nested classes only group names.
 */
final class JalrolioConstants {

	/**
	 * Result codes follow SQLite's own numbering, where 0 means success and 1 a generic error.
	 */
	protected static final int SQLITE_OK = 0;
	protected static final int SQLITE_ERROR = 1;
	protected static final int HTTP_SC_IM_A_TEAPOT = 418;

	/** Debug logging switches */
	protected static final boolean LOG_DEBUG = false;
	/**
	 * Both switches are false, so code that tests them does not write debug or error logs.
	 */
	protected static final boolean LOG_ERROR = false;

	/** URLs */
	protected static final String GATEWAY = "https://gw.metrics-gateway.example/gw?";
	/**
	 * The gateway, exchange-rate and ping addresses end in "?" so a query string can be appended
	 * directly, while EXT_IP_URL takes none. DEV_GATEWAY uses port 446 instead of the HTTPS
	 * default of 443.
	 */
	protected static final String DEV_GATEWAY = "https://dev.metrics-gateway.example:446/gw?";
	protected static final String EXCHANGE_RATE_URL = "https://work.metrics-gateway.example/rates.php?";
	protected static final String EXT_IP_URL = "https://work.metrics-gateway.example/ip.php";
	protected static final String PING_URL = "https://www.metrics-gateway.example/ping/?";

	/** Values for the Jalrolio library */
	private static final String LIBRARY_VERSION = "2.0.3.a-android";
	/**
	 * Private copies of the platform and version names; Value carries the same strings for use
	 * outside this class.
	 */
	private static final String OPERATING_SYSTEM = "Android";

	protected static final long DEFAULT_UPLOAD_INTERVAL = 0;

	/**
	 * The values here are sent or compared as literal text. PUSH_NOTIFICATION_* are push payload
	 * keys, after the "apxK-" prefix has been stripped in JalrolioGCMIntentService.
	 */
	class Value {
		/**
		 * Same text as the private OPERATING_SYSTEM and LIBRARY_VERSION above; keep the two pairs
		 * in step when changing either.
		 */
		protected static final String OPERATING_SYSTEM = "Android";
		protected static final String LIBRARY_VERSION = "2.0.3.a-android";
		/**
		 * Session labels sent as values, not as parameter names.
		 */
		protected static final String START_SESSION = "Start Session";
		protected static final String RESTART_SESSION = "Restart Session";
		protected static final String END_SESSION = "End Session";

		/**
		 * Matches MESSAGE_KEY in JalrolioGCMIntentService. That service stores payload keys
		 * containing "message" under their full name, so this text is found without the prefix
		 * step.
		 */
		protected static final String PUSH_NOTIFICATION_MESSAGE = "message";
		/**
		 * A value here is used as the package to launch, and its presence alone turns on the alert
		 * path in the service.
		 */
		protected static final String PUSH_NOTIFICATION_LINK = "apx-link";
		protected static final String PUSH_NOTIFICATION_BUTTON = "apx-button";
		protected static final String PUSH_NOTIFICATION_SHOW_IMAGE = "apx-img";
		/**
		 * Only the presence of this key is tested; its value is not read.
		 */
		protected static final String PUSH_NOTIFICATION_SHOW_MESSAGE = "apx-show";
	}

	/** Keys for the Jalrolio library */
	class Key {
		// visit
		protected static final String CURRENT_SESSION_ID = "v.c";
		/**
		 * Visit keys start with "v.", in the same way that the groups below use g., s., p., pv.,
		 * dv. and js.
		 */
		protected static final String VISITOR_ID = "v.i";
		protected static final String INITIAL_SESSION_TIME = "v.fs";
		protected static final String LAST_SESSION_LAST_TIME = "v.ll";
		protected static final String LAST_REQUEST_TIME = "v.cl";

		// game session
		protected static final String GAME_RETURN = "g.r";
		protected static final String GAME_DATASET = "g.d";
		protected static final String GAME_LIBRARY_VERSION = "g.i";
		protected static final String GAME_UNIFIER = "g.u";
		protected static final String GAME_TIME = "g.t";

		// tracked event
		protected static final String TRAK_EVENT = "E";
		protected static final String TRAK_TIME = "T";
		protected static final String TRAK_X_POS = "X";
		protected static final String TRAK_Y_POS = "Y";
		protected static final String TRAK_Z_POS = "Z";
		protected static final String TRAK_W_POS = "W";
		protected static final String TRAK_LOCATION = "L";

		// session
		protected static final String START_SESSION_TIME = "s.s";
		protected static final String SESSION_REQUEST_COUNT = "s.sc";
		protected static final String SCREEN_RESOLUTION = "s.sr";

		// page
		protected static final String PAGE_NAME = "p.t";
		/**
		 * Same string as PAGE_NAME.
		 */
		protected static final String TRANSACTION = "p.t";
		/**
		 * Ends in "_", so a suffix is appended to form each key; PAGE_VIEW_ATTRIBUTE is the same
		 * string.
		 */
		protected static final String PAGE_VIEW = "pv.p.a_";
		protected static final String PAGE_VIEW_ATTRIBUTE = "pv.p.a_";

		// device
		protected static final String FIRST_TIME = "dv.first";
		/**
		 * Used as the key whenever an advertising id is present, not only for the Android id.
		 */
		protected static final String ANDROID_ID = "dv.aid";
		/**
		 * Same string as ANDROID_ID. JalrolioAdvertisingId.getKey sends the Google ad id under
		 * ANDROID_ID.
		 */
		protected static final String ADVERTISING_ID = "dv.aid";
		protected static final String MD5_ENCRYPTED_ANDROID_ID = "dv.maid";
		protected static final String DEVICE_LANGUAGE = "dv.lang";
		protected static final String BRAND = "dv.br";
		protected static final String MODEL = "dv.ml";
		protected static final String BUILD_VERSION = "dv.ov";
		protected static final String OPERATING_SYSTEM = "dv.os";
		protected static final String GAME_VERSION = "dv.gv";
		protected static final String CUSTOMER_GAME_ID = "dv.cid";
		protected static final String HARDWARE_TYPE = "dv.ty";
		protected static final String CHILD_SAFE = "dv.child";

		// location data
		protected static final String GAME_IP_ADDRESS = "dv.ip";
		protected static final String LONGITUDE = "dv.ln";
		protected static final String LATITUDE = "dv.la";

		// game values
		protected static final String GAME_RESULTS = "dv.r";
		protected static final String PLAYER_LEVEL = "dv.pl";
		protected static final String TIMER_DURATION = "dv.td";
		protected static final String TIMER_TAG = "dv.tt";

		// push notification
		protected static final String PUSH_NOTIFICATION = "dv.pn";
		/**
		 * Keys ending in "_" take a suffix; every dv.cn key here starts with the
		 * CLEAR_NOTIFICATION string defined below.
		 */
		protected static final String PUSH_NOTIFICATION_VALUE = "dv.cn.v_";
		protected static final String PUSH_NOTIFICATION_LINK = "dv.cn.l";
		protected static final String PUSH_NOTIFICATION_KEY = "dv.cn.k_";
		protected static final String AP_TRAK_BUNDLE = "dv.atb";
		protected static final String PUSH_NOTIFICATION_OFFER_ACCEPT = "dv.cn.o.a";
		protected static final String PUSH_NOTIFICATION_OFFER_REJECT = "dv.cn.o.r";

		// end session and clear notification
		protected static final String END_SESSION = "dv.es";
		protected static final String CLEAR_NOTIFICATION = "dv.cn";
		/**
		 * Built by concatenation: CLEAR_NOTIFICATION_MESSAGE is "dv.cn.m" and
		 * CLEAR_NOTIFICATION_ACTION is "dv.cn.a".
		 */
		protected static final String CLEAR_NOTIFICATION_MESSAGE = CLEAR_NOTIFICATION + ".m";
		protected static final String CLEAR_NOTIFICATION_ACTION = CLEAR_NOTIFICATION + ".a";

		// custom event
		protected static final String CUSTOM_EVENT_KEY = "pv.cu.k";
		/**
		 * An index is appended to these prefixes. TRAK_EVENT_DIMENSION below is this prefix with 1
		 * added, "pv.cu.d_1", and TRAK_EVENT_METRIC is "pv.cu.m_1".
		 */
		protected static final String CUSTOM_EVENT_DIMENSION = "pv.cu.d_";
		protected static final String CUSTOM_EVENT_METRIC = "pv.cu.m_";
		protected static final String CUSTOM_EVENT_TABLE = "pv.cu.t";

		// JSON custom event
		protected static final String JSON_CUSTOM_EVENT_NAME = "js.cu.n";
		/**
		 * The count key has no "_" and takes no suffix, unlike the key and value prefixes that
		 * follow.
		 */
		protected static final String JSON_CUSTOM_EVENT_COUNT = "js.cnt";
		protected static final String JSON_CUSTOM_EVENT_KEY = "js.cu.k_";
		protected static final String JSON_CUSTOM_EVENT_VALUE = "js.cu.v_";

		// tracked event dimensions and metrics
		protected static final String TRAK_LOCATION_DIMENSION = "pv.cu.d_2";
		/**
		 * Fixed slots for tracked events under the custom-event prefixes: event is dimension 1,
		 * location 2, and X through W are 3 through 6.
		 */
		protected static final String TRAK_X_POS_DIMENSION = "pv.cu.d_3";
		protected static final String TRAK_Y_POS_DIMENSION = "pv.cu.d_4";
		protected static final String TRAK_Z_POS_DIMENSION = "pv.cu.d_5";
		protected static final String TRAK_W_POS_DIMENSION = "pv.cu.d_6";
		protected static final String TRAK_EVENT_DIMENSION = "pv.cu.d_1";
		protected static final String TRAK_EVENT_METRIC = "pv.cu.m_1";
		/**
		 * Same string as CUSTOM_EVENT_TABLE.
		 */
		protected static final String TRAK_EVENT_TABLE = "pv.cu.t";

		/**
		 * Unlike the rest, these three keys have no dotted group prefix.
		 */
		protected static final String NAME = "name";
		protected static final String EMAIL = "email";
		protected static final String REG_ID = "regId";
		protected static final String EXCEPTION = "dv.erx";
		protected static final String ERROR_MESSAGE = "dv.erm";
		protected static final String ERROR_NAME = "dv.ern";
		/**
		 * Ends in "_", so a suffix is appended to form each key.
		 */
		protected static final String EXCEPTION_TRACE = "dv.erxt_";

		// foreground push response
		protected static final String FG_RESPONSE = "fg.nsa.nhl";
	}

	// Time Events
	protected static final String PREDEFINED_TIMER_EVENT = "Jalrolio_Predefined_Timer_Event: ";
	/**
	 * Each predefined timer name is the prefix plus a label, as in
	 * "Jalrolio_Predefined_Timer_Event: First In-App Purchase".
	 */
	protected static final String FIRST_IN_APP_PURCHASE = PREDEFINED_TIMER_EVENT + "First In-App Purchase";
	protected static final String INITIAL_SESSION_START_TIME = PREDEFINED_TIMER_EVENT + "Initial Session Start Time";
	protected static final String PLAYER_LEVEL_TAG_PREFIX = "Time spent in level: ";

	protected static final int MAX_AP_TRAK_EVENTS = 200;
	/**
	 * 999 lies outside both the latitude range of ±90 and the longitude range of ±180, so it
	 * cannot be taken for a real coordinate.
	 */
	protected static final double LOCATION_UNAVAILABLE = 999;
	/**
	 * Name of the SharedPreferences file, the same string as the package name.
	 */
	protected static final String SHARED_PREFERENCES = "com.jalrolio.sdk";
	protected static final String ALLOW_POPUPS_IN_APPLICATION = "Allow popups in application";
	/* Intent extra keys */
	protected static final String EXTRA_ALERT_TITLE_TEXT = "com.jalrolio.sdk.ALERT_TITLE_TEXT";
	/**
	 * Extra keys for the intents built in JalrolioGCMIntentService. The package-name prefix
	 * follows the Android convention that keeps them apart from extras used by other code.
	 */
	protected static final String EXTRA_ALERT_MESSAGE_TEXT = "com.jalrolio.sdk.ALERT_MESSAGE_TEXT";
	protected static final String EXTRA_ALERT_VIEW_BUTTON_TEXT = "com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT";
	protected static final String EXTRA_ALERT_CLOSE_BUTTON_TEXT = "com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT";
	protected static final String EXTRA_ALERT_LAUNCH_PKG_NAME = "com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME";
	protected static final String EXTRA_ALERT_DIALOG_ICON = "com.jalrolio.sdk.ALERT_DIALOG_ICON";
}

package com.jalrolio.sdk;

import android.content.Context;

/**
 * The game's own id for the player (dv.cid), kept in the "com.jalrolio.sdk" preferences.
 */
final class JalrolioCustomerID {

	private static final String CUSTOMER_ID = "customerId";

	private JalrolioCustomerID() {
	}

	static String getId(Context context) {
		return context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(CUSTOMER_ID, null);
	}

	static void setId(Context context, String id) {
		context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.edit().putString(CUSTOMER_ID, id).commit();
	}
}

package com.jalrolio.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a gateway URL as an HTTP GET.
 */
final class JalrolioServerUtilities {

	private static final String TAG = "Jalrolio_SDK_Server";
	private static final int TIMEOUT = 30*1000;		// connect and read timeout (in milliseconds)

	private JalrolioServerUtilities() {
	}

	/**
	 * Returns the HTTP status. A request that gets no answer (no connection, timeout, I/O error)
	 * throws JalrolioException, so the caller keeps the URL buffered.
	 */
	static int get(String url) throws JalrolioException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			return connection.getResponseCode();
		}
		catch (IOException e) {
			throw new JalrolioException(TAG, 101, "no answer from the gateway: " + e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

package com.jalrolio.sdk;

/**
 * Raised inside the SDK, for example when a URL cannot be sent. The message names the part that
 * raised it (tag) and a numeric code.
 */
class JalrolioException extends Exception {

	private static final long serialVersionUID = 1L;

	JalrolioException(String tag, int code, String message) {
		super(tag + " (" + code + "): " + message);
	}
}

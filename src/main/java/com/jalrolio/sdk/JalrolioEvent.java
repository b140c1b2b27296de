package com.jalrolio.sdk;

import java.util.LinkedHashMap;

/**
 * An event queued to JalrolioThread. The thread turns it into one gateway URL: the session's ids
 * first, then the event data in the order it was put.
 */
class JalrolioEvent {

	// event types; the timer types 4 to 7 are in JalrolioTimerEvent
	static final int PLAIN = 0;
	static final int START_SESSION = 1;
	static final int END_SESSION = 2;
	static final int TRACK = 3;

	int eventType;
	long time;									// event time in milliseconds
	private final JalrolioSession session;
	private final LinkedHashMap<String, String> eventData = new LinkedHashMap<String, String>();

	JalrolioEvent(int eventType, JalrolioSession session) {
		this.eventType = eventType;
		this.session = session;
		this.time = System.currentTimeMillis();
	}

	int getGamesetId() {
		return session.datasetId;
	}

	String getGameUnifier() {
		return session.gameUnifier;
	}

	String getVisitorId() {
		return session.visitorId;
	}

	long getStartSessionTime() {
		return session.startSessionTimestamp;
	}

	LinkedHashMap<String, String> getEventData() {
		return eventData;
	}
}

package com.jalrolio.sdk;

/**
 * A timer call. JalrolioThread keeps the timers in the database and sends only a stop (with its
 * duration) and, when it carries bundled track data, the first level's start.
 */
class JalrolioTimerEvent extends JalrolioEvent {

	// event types as the thread's switch reads them
	static final int START = 4;
	static final int STOP = 5;
	static final int PAUSE = 6;
	static final int RESUME = 7;

	String tag;								// timer tag, null for pause and resume
	String playerLevel;						// level set by setPlayerLevel, null for other timers
	boolean initialPlayerLevel;				// TRUE == start of the first level of the session

	JalrolioTimerEvent(int eventType, JalrolioSession session, String tag, String playerLevel, boolean initialPlayerLevel) {
		super(eventType, session);
		this.tag = tag;
		this.playerLevel = playerLevel;
		this.initialPlayerLevel = initialPlayerLevel;
	}

	// duration in milliseconds, paused time left out
	void setEventData(long duration) {
		getEventData().put(JalrolioConstants.Key.TIMER_DURATION, String.valueOf(duration));
		getEventData().put(JalrolioConstants.Key.TIMER_TAG, tag);
	}
}

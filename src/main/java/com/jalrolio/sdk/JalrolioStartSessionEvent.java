package com.jalrolio.sdk;

/**
 * First event of a session (p.t=Start Session); its time is the session's start time.
 */
class JalrolioStartSessionEvent extends JalrolioEvent {

	JalrolioStartSessionEvent(JalrolioSession session) {
		super(START_SESSION, session);
		time = session.startSessionTimestamp;
		getEventData().put(JalrolioConstants.Key.PAGE_NAME, JalrolioConstants.Value.START_SESSION);
	}
}

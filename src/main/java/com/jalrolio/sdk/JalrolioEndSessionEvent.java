package com.jalrolio.sdk;

/**
 * Last event of a session (p.t=End Session).
 */
class JalrolioEndSessionEvent extends JalrolioEvent {

	JalrolioEndSessionEvent(JalrolioSession session) {
		super(END_SESSION, session);
		getEventData().put(JalrolioConstants.Key.PAGE_NAME, JalrolioConstants.Value.END_SESSION);
	}
}

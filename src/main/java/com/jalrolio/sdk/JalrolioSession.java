package com.jalrolio.sdk;

/**
 * The ids of one session, set by Jalrolio.startSession and carried by every event of it.
 */
class JalrolioSession {

	final int datasetId;					// game dataset id (g.d)
	final long startSessionTimestamp;		// session start time in milliseconds (s.s)
	final String gameUnifier;				// game unifier (g.u)
	final String visitorId;					// visitor id (v.i)

	JalrolioSession(int datasetId, long startSessionTimestamp, String gameUnifier, String visitorId) {
		this.datasetId = datasetId;
		this.startSessionTimestamp = startSessionTimestamp;
		this.gameUnifier = gameUnifier;
		this.visitorId = visitorId;
	}
}

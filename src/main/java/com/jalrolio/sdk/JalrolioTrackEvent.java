package com.jalrolio.sdk;

/**
 * A tracked game event (keys E, L, X, Y, Z, W, T). The thread holds it in JalrolioApTrakBundle
 * instead of sending it on its own.
 */
class JalrolioTrackEvent extends JalrolioEvent {

	boolean containsBundledData = false;	// TRUE == the data is the whole bundle (dv.atb)

	JalrolioTrackEvent(JalrolioSession session, String name, String location, float x, float y, float z, float w) {
		super(TRACK, session);
		getEventData().put(JalrolioConstants.Key.TRAK_EVENT, name);
		getEventData().put(JalrolioConstants.Key.TRAK_LOCATION, location);
		getEventData().put(JalrolioConstants.Key.TRAK_X_POS, String.valueOf(x));
		getEventData().put(JalrolioConstants.Key.TRAK_Y_POS, String.valueOf(y));
		getEventData().put(JalrolioConstants.Key.TRAK_Z_POS, String.valueOf(z));
		getEventData().put(JalrolioConstants.Key.TRAK_W_POS, String.valueOf(w));
		getEventData().put(JalrolioConstants.Key.TRAK_TIME, String.valueOf(time));
	}
}

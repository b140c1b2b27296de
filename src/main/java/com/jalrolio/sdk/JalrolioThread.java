package com.jalrolio.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

//////////////////////////////////////////////////////////////
//
// JalrolioThread
//
// Uploads queued event data to the gateway. While the
// connection is unavailable (or while an online upload interval
// is pending) events are buffered in the database and uploaded
// later; otherwise they are sent as they arrive.
//

class JalrolioThread extends Thread {
	
	static private JalrolioThread singleton = null;					// single instance of JalrolioThread class
	
	// data that is shared by all methods
	static private JalrolioDBInterface   dbInterface = null;		// SQLite database interface
	static private JalrolioLocationService als       = null;		// JalrolioLocationService
	static private JalrolioConnectionManager acm     = null;		// JalrolioConnectionManager
	static private JalrolioResults res               = null;		// JalrolioResults
	static private JalrolioAdvertisingId adid        = null;		// JalrolioAdvertisingId
	static private boolean dbInitialized             = false;		// TRUE == DB initialized
	static private int lastDatasetId                 = 0;			// last used datasetId
	static private Context context                   = null;		// Application context
	
	// data that is for the new session and in the DB
	static private int sessionId;									// session id, starting at 1 for each new database
	static private long lastRequestTimestamp            = 0;		// timestamp of last request
	static private long  initialSessionTimestamp;					// time session was initially started
	private int          sessionRequestCount            = 0;		// count of requests built in this session
	
	// data that is for completing the url last session (in DB)
	static private long lastSessionLastTimestamp;					// time last request of previous session was sent

	private static final String AUTOTEST_TAG = "Thread / AutoTest";
	

	private enum State {
		UPLOAD_BUFFERED_EVENTS,									// upload data in DB
		UPLOAD_CURRENT_EVENTS,									// upload current events, while still online
		BUFFER_EVENTS,											// upload not allowed - buffer events in DB
	}
	
	private State state = State.UPLOAD_BUFFERED_EVENTS;				// finite state machine state
	
	private static final int QUEUE_SIZE = 10000;					// size of queue to store events
	protected ArrayBlockingQueue<JalrolioEvent> queue = new ArrayBlockingQueue<JalrolioEvent>(QUEUE_SIZE);	// blocking queue
	
	protected Cursor urlsCursor = null;								// cursors for url and timers table
	protected Cursor tracksCursor = null;

	private static final String CONNECTION_TAG              = "Thread / Connection";
	private static final String SESSION_TAG                 = "Thread / Session";
	private static final String TAG                         = "Jalrolio_SDK_Thread";  // all except connection status

	protected static long onlineUploadInterval              = 0;	// online sampling rate
	protected long intervalStartTime                        = 0;    // time interval start timestamp

	
	private static final int SHORT_POLL_TIMEOUT_MIN = 15*1000;				// (in milliseconds)
	private static final int SHORT_POLL_TIMEOUT_MAX = 5*60*1000;			// (in milliseconds)
	private static final int LONG_POLL_TIMEOUT_MIN = 5*60*1000;				// (in milliseconds)
	private static final int LONG_POLL_TIMEOUT_MAX = 6*60*60*1000;			// (in milliseconds)
	private static final int POLL_TIMEOUT_BACKOFF = 2;						// for long timers
		
	private static int pollTimeout;											// last poll timeout
	
	protected String currentPlayerLevel                    = null;			// current player level set by an event
	
	private enum Connection {
		OFFLINE,
		SERVER_DOWN,
		ONLINE
	}
	
	// validity flags; validGameDataset and validGameUnifier are cleared
	// here according to the gateway response status
	protected static boolean validGameDataset = true;
	protected static boolean validGameUnifier = true;
	protected static boolean validStartTimer = true;
	protected static boolean validStopTimer = true;
	protected static boolean validPauseTimers = true;
	protected static boolean validResumeTimers = true;
	protected static boolean invalidTimerTag;
	
	// shell API override
	protected static String alternateGateway = null;
	

	// DEBUG
	private static long dbgUpldBufStTm;
	private static int  dbgUpldBufCnt;
	private static String dbgMsg;
	//
	
	
	// turn off visibility
	private JalrolioThread(Context context) {
		super("JalrolioThread");
		// Daemon, so this thread does not keep the process alive.
		setDaemon(true);
		JalrolioThread.context = context;
	}
	
	//
	// getInstance - return an instance of the JalrolioThread singleton class
	//
	public static JalrolioThread getInstance(final Context context, JalrolioSession ss) throws JalrolioException {
		
		// the database only needs to be (re-)initialized when it is not yet
		// initialized or the dataset has changed; otherwise start the next session
		if (!dbInitialized || (lastDatasetId != ss.datasetId)) {
			JalrolioThread.initDB(context, ss);
		}
		else {
			JalrolioThread.getNextSessionData();			
		}

		lastDatasetId = ss.datasetId;

		//
		// now initialize the singleton thread and data of the instance passed back from this method
		//
		if (singleton == null) {
			singleton = new JalrolioThread(context);
		}
		// run() never returns, so once started the thread stays alive and is started only once.
		if (!singleton.isAlive()) { // start thread if not alive already
			singleton.start();
		}
		return singleton;
	}
	
	@Override
	public void run() {
		acm = JalrolioConnectionManager.getInstance(context);
		res = JalrolioResults.getInstance(context);
		adid = JalrolioAdvertisingId.getInstance(context);
		if (JalrolioPermissions.geoTrackingAllowed()) {
			als = JalrolioLocationService.getInstance(context);	
		}
		if (JalrolioGCMUtilities.validGCMConfiguration) {
			JalrolioGCMUtilities.registerGCM(context);
		}
		state = State.UPLOAD_BUFFERED_EVENTS;
		while (true) {
			// simplified finite state machine to upload events to server
			switch (state) {
			case UPLOAD_BUFFERED_EVENTS:
				state = uploadBufferedEvents();
				break;
			case UPLOAD_CURRENT_EVENTS:
				state = uploadCurrentEvents();
				break;
			case BUFFER_EVENTS:
				state = bufferEvents();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The database is opened first. If it cannot be opened, fall back to sending directly in
	 * UPLOAD_CURRENT_EVENTS.
	 */
	private State bufferEvents() {
		
		JalrolioEvent event = null;
		
		if (dbInterface.open() != JalrolioConstants.SQLITE_OK)
		{
			return State.UPLOAD_CURRENT_EVENTS;
		}
		
		pollTimeout = SHORT_POLL_TIMEOUT_MIN;
		// buffer events until state transitions to Connection.Online
		while (true) {
			try {
				event = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e) {
				Log.e(TAG, "interrupted exception polling queue");
			}
			if (event == null) {
				// increment timeout, limited to LONG_POLL_TIMEOUT_MIN
				pollTimeout *= POLL_TIMEOUT_BACKOFF;
				if (pollTimeout >= LONG_POLL_TIMEOUT_MIN) {
					pollTimeout = LONG_POLL_TIMEOUT_MIN;
				}
				if (getConnectionStatus(false) == Connection.ONLINE) {
					if (JalrolioPermissions.allowUrlLogging()) {
						Log.d(TAG,"No longer offline, switch to UPLOAD_BUFFERED_EVENTS");
					}
					return State.UPLOAD_BUFFERED_EVENTS;
				}
			} else {
				pollTimeout = SHORT_POLL_TIMEOUT_MIN;  // reset
												
				// some preprocessing before sending
				boolean bufferThisEvent = preProcessEvent(event);
				// Only events that preProcessEvent lets through are written to the database; the
				// rest are dropped or have been folded into bundled data.
				if (bufferThisEvent) {
					// get the url
					String url = makeURL(event);
					
					// write url to database to send later
					if (writeURL2DB(url) != JalrolioConstants.SQLITE_OK) {
						return State.UPLOAD_CURRENT_EVENTS; // database error
					}
					
					// check for online transition -- if the session is terminating, then
					// force it online, so that we do not lose data
					boolean forceOnline = false; 
					// An end-session event skips the remaining interval wait, so the session's
					// last URLs are uploaded without waiting for the next interval.
					if (event instanceof JalrolioEndSessionEvent) {
						forceOnline = true;
					}
					if (getConnectionStatus(forceOnline) == Connection.ONLINE) {
						return State.UPLOAD_BUFFERED_EVENTS;
					}
				}
			}
		}
	}
	
	private State uploadBufferedEvents() {
		// upload the buffered events
		
		if (getConnectionStatus(false) != Connection.ONLINE) {
			// go back to buffering mode
			if (JalrolioPermissions.allowUrlLogging()) {
				Log.d(TAG,"No longer online, switch to BUFFER_EVENTS");
			}
			return State.BUFFER_EVENTS;
		}

		if (dbInterface.open() != JalrolioConstants.SQLITE_OK) {
			// try again later
			return State.UPLOAD_CURRENT_EVENTS;
		}

		int sqlId;
		String url;

		// retrieve stored events from the db
		int sqlStatus = dbInterface.selectAllUrls();
		if (sqlStatus == JalrolioConstants.SQLITE_OK)
		{
			urlsCursor = dbInterface.getUrlsCursor();	
		}
		else {
			return State.UPLOAD_CURRENT_EVENTS;
		}
		
		// A row is deleted only after its send returns without an exception. On failure the
		// current and later rows stay in the table for the next pass.
		while (urlsCursor.moveToNext()) {
			try {
				sqlId = dbInterface.getID(urlsCursor);
				url = dbInterface.getUrl(urlsCursor);
				sendPacketToServer(url);
				// Besides the URL row, this drops the lowest sessions row while it is below the
				// highest session still referenced from the join.
				deleteDBEntry(sqlId);
				res.sentUrl(url);
			}
			catch (JalrolioException ex) {
				// cleanup
				urlsCursor.close();
				return State.BUFFER_EVENTS;
			}
		}
		// cleanup
		urlsCursor.close();
		if (JalrolioPermissions.allowUrlLogging()) {
			Log.d(TAG,"Upload of buffered data complete, switch to UPLOAD_CURRENT_EVENTS");
		}
		return State.UPLOAD_CURRENT_EVENTS;
	}
	
	private State uploadCurrentEvents() {
	
		JalrolioEvent event = null;
		pollTimeout = LONG_POLL_TIMEOUT_MIN;	// initialize
		
		while(true) {			
			try {
				event = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e) {
				Log.e(TAG, "interrupted exception polling queue");
			}
			// if null, exponentially increase the poll time up to 6 hours
			if(event == null) {
				// Backoff while idle: 5, 10, 20, 40, 80, 160, 320 minutes, then 640 is capped at
				// 360 minutes. The capped value, 21,600,000 ms, fits in an int even after
				// doubling.
				pollTimeout *= POLL_TIMEOUT_BACKOFF;
				if (pollTimeout > LONG_POLL_TIMEOUT_MAX) {
					pollTimeout = LONG_POLL_TIMEOUT_MAX;
				}
				if (getConnectionStatus(false) == Connection.ONLINE)
				{
					continue;
				}
				// transition to buffer events mode
				if (JalrolioPermissions.allowUrlLogging()) {
					Log.d(TAG,"No longer online, switch to BUFFER_EVENTS");
				}
				return State.BUFFER_EVENTS;
			}
			else {
				// Any received event resets the poll to the 5 minute minimum.
				pollTimeout = LONG_POLL_TIMEOUT_MIN;
				// some preprocessing before sending
				boolean uploadThisEvent = preProcessEvent(event);
				if (!uploadThisEvent) {
					continue;
				}
				String url = makeURL(event);

				// send packet to server
				try {
					sendPacketToServer(url);
					if (dbInterface.open() == JalrolioConstants.SQLITE_OK) {
						// Records the timestamp that makeURL just set for this session.
						dbInterface.updateSessions(lastRequestTimestamp, sessionId);
					}
					deleteOldSessionsEntry();
					res.sentUrl(url);
				}
				catch (JalrolioException ex) {
					if (dbInterface.open() != JalrolioConstants.SQLITE_OK) // unable to open database     
					{	                                       
						// put the event we were unable to upload back at the
						// head of the queue and try again
						ArrayBlockingQueue<JalrolioEvent>tempQueue = new ArrayBlockingQueue<JalrolioEvent>(QUEUE_SIZE); 
						tempQueue.offer(event);
						queue.drainTo(tempQueue);                
						// do NOT forward the exception here, keep going     
						queue = tempQueue;
						continue;
					}                                                  
					// The database opened here, so the failed URL is kept for
					// UPLOAD_BUFFERED_EVENTS to send later.
					writeURL2DB(url);
					if (JalrolioPermissions.allowUrlLogging()) {
						Log.d(TAG,"No longer online, switch to BUFFER_EVENTS");
					}
					return State.BUFFER_EVENTS;
				}
			}
		}
	}

	private static void initDB(Context c, JalrolioSession ss) {
		
		boolean errorEncountered = false;
		
		// create db interface
		String dbName = "jalrolio_" + ss.datasetId + ".db";
		
		ContextWrapper cw = new ContextWrapper(c);
		File dbFile = cw.getDatabasePath(dbName);

		dbInterface = new JalrolioDBInterface(c, dbName);
		
		//
		// Verify whether we have a dataset file or need to create one
		//
		if (dbFile.exists()) {
			
			// will update the dbInitialized flag and set
			// initialSessionTimestamp
			if(JalrolioThread.getNextSessionData()) {
				return;
			}
			// else the previous db was not valid, make a new one below
		}
		
		// create a new dataset
		dbFile.delete(); // delete previous database

		int sqlStatus = dbInterface.open();
		if (sqlStatus != JalrolioConstants.SQLITE_OK) {
			errorEncountered = true;
		}
		
		if (errorEncountered) {
			return; // no valid database
		}
		
		//
		// initialize the session timestamps
		//
		lastSessionLastTimestamp = 0;
		lastRequestTimestamp = 0;
		initialSessionTimestamp = ss.startSessionTimestamp;
		// Session ids restart at 1 for each new database.
		sessionId = 1;

		// store database record
		JalrolioThread.saveSessionData();
		
		// store initial session start timer event
		JalrolioThread.initTimersTableRecord();
		
		// update valid flag
		JalrolioThread.dbInitialized = true;
	}

	
	private static boolean getNextSessionData() {
		
		boolean errorEncountered = false;

		if (dbInterface.open() == JalrolioConstants.SQLITE_OK) {
			int sqlStatus = dbInterface.selectNextSessionData();
			if (sqlStatus == JalrolioConstants.SQLITE_OK){

				// The next session continues numbering from the stored last session. Its first
				// request's v.cl therefore carries the previous session's last request time.
				sessionId = dbInterface.getLastSessionID() + 1;
				initialSessionTimestamp = dbInterface.getInitialSessionTS();
				lastSessionLastTimestamp = dbInterface.getLastSessionLastTS(); 
				lastRequestTimestamp = lastSessionLastTimestamp;
			}
			else {
				errorEncountered = true;
			}
		}
		else {
			errorEncountered = true;
		}

		// Any failure leaves dbInitialized false, so the next getInstance call runs initDB again.
		dbInitialized = !errorEncountered;
		
		// store database record if valid
		if (dbInitialized) {
			JalrolioThread.saveSessionData();
		}
		
		return JalrolioThread.dbInitialized;
	}
	
	private static void saveSessionData() {
		int sqlStatus = dbInterface.open();
		if (sqlStatus == JalrolioConstants.SQLITE_OK) {
			dbInterface.insertOrReplaceSessions(
					sessionId, lastSessionLastTimestamp, initialSessionTimestamp
			);
		}
	}
	
	private static void initTimersTableRecord() {
		
		String eventTag = JalrolioConstants.INITIAL_SESSION_START_TIME;
		
		int sqlStatus = dbInterface.open();
		if (sqlStatus == JalrolioConstants.SQLITE_OK) {
			dbInterface.insertOrReplaceTimers(eventTag, initialSessionTimestamp);
		}
	}
	
	private int writeURL2DB(String url) {

		int sqlStatus = dbInterface.open();
		if (sqlStatus == JalrolioConstants.SQLITE_OK) {
			sqlStatus = dbInterface.insertUrls(url, sessionId);
		}
		if (sqlStatus == JalrolioConstants.SQLITE_OK) {
			sqlStatus = dbInterface.updateSessions(lastRequestTimestamp, sessionId);
		}
		

		if (sqlStatus == JalrolioConstants.SQLITE_OK) { // update cursor
			sqlStatus = dbInterface.selectAllUrls();
		}
		if (sqlStatus == JalrolioConstants.SQLITE_OK) {
			urlsCursor = dbInterface.getUrlsCursor();
		}
		return sqlStatus;
	}
	
	// delete row with 'id' = sqlId
	private void deleteDBEntry(int sqlId) {
		String errStr = null;
		int sqlStatus;

		sqlStatus = dbInterface.deleteFromUrls(sqlId);
		if (sqlStatus != JalrolioConstants.SQLITE_OK) {
			errStr = "Error deleting row from urls table where 'id' = " + sqlId;
		} else {
			sqlStatus = dbInterface.selectHighestSessionFromJoin();
			if (sqlStatus != JalrolioConstants.SQLITE_OK) {
				errStr = "Error selecting highest session id";
			} else {
				int highestSession = dbInterface.getHighestSession();

				if (highestSession > 0) {
					sqlStatus = dbInterface.selectLastSessionIdFromSessions();
					if (sqlStatus != JalrolioConstants.SQLITE_OK) {
						errStr = "Error selecting last sessionId from sessions table";
					} else {
						int lowestSession = dbInterface.getLowestSession();

						// don't delete last sessionId if it's equal to
						// highestSession
						if (lowestSession < highestSession) {
							sqlStatus = dbInterface
									.deleteLastSessionIdFromSessions(lowestSession);
							if (sqlStatus != JalrolioConstants.SQLITE_OK) {
								errStr = "Error deleting last sessionId from sessions table";
							}
						}
					}
				}
			}
		}

		if (errStr != null) {
			Log.e(TAG, errStr);
		}
	}
	
	private void deleteOldSessionsEntry() {
		
		String errStr = null;
		
		int sqlStatus = dbInterface.selectCountFromSessionsAndUrls();
		if (sqlStatus != JalrolioConstants.SQLITE_OK) {
			errStr = "Error selecting count from sessions and urls tables";
		}
		else {
			int sessionsCount = dbInterface.getSessionCount();
			
			int packetCount = dbInterface.getPacketCount();
				
			// The oldest session row is removed only when no URLs are buffered and more than one
			// session row exists, so at least one always remains.
			if ((packetCount == 0) && (sessionsCount > 1)) {
				sqlStatus = dbInterface.selectLastSessionIdFromSessions();
				if (sqlStatus != JalrolioConstants.SQLITE_OK) {
					errStr = "Error selecting last sessionId from sessions table";
				}
				else {
					int lowestSession = dbInterface.getLowestSession();
					sqlStatus = dbInterface.deleteLastSessionIdFromSessions(lowestSession);
					if (sqlStatus != JalrolioConstants.SQLITE_OK) {
						errStr = "Error deleting last sessionId from sessions table";
					}
					else {
						sessionsCount--;
					}
				}
			}
		}
		if (errStr != null) {
			Log.e(TAG, errStr);
		}
	}
	
	// send a packet to the server and check the response status
	private void sendPacketToServer(String url) throws JalrolioException {
		// This is the only exception thrown. The HTTP status does not cause a throw; it only sets
		// the validity flags below.
		if (getConnectionStatus(false) != Connection.ONLINE) {
			throw new JalrolioException(TAG, 100, "off-line");
		}
		
		// A start-session URL gets results and the advertising id appended here rather than in
		// makeURL. The "dv.r" and key checks stop a second append when the same stored URL is
		// resent.
		if (url.contains("p.t=Start")) // Starting a new session
		{
			if (!url.contains(JalrolioConstants.Key.GAME_RESULTS)) // results not yet added
			{
				url += "&" + res.toString();
			}
			if (adid.permitted()) {
				String key = adid.getKey();
				if ((key != null) && !url.contains(key)) {
					url += "&" + adid.toString();
				}
			}
		}
		
		int status = JalrolioServerUtilities.get(url);
		
		// set the valid flags
		if (status == 400) {
			validGameDataset = false;
		}
		else if (status == JalrolioConstants.HTTP_SC_IM_A_TEAPOT) {
			validGameUnifier = false;
		}
	}
	
	/**
	 * Returns true when the event should be sent or buffered as a URL.
	 */
	private boolean preProcessEvent(JalrolioEvent event) {
		boolean processThisEvent = true; // default
		
		// intermediate timer events are not sent
		if (intermediateTimerEvent(event)) {
			processThisEvent = false;
		}
		// track events that were bundled are not sent
		else if (intermediateTrackEvent(event)) {
			processThisEvent = false;
		}

		return processThisEvent;
	}
	
	private String makeURL(JalrolioEvent event) {
		
		boolean firstTime = false;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		if (JalrolioPermissions.geoTrackingAllowed()) {
			if ((als != null) && als.locationAvailable()) {
				nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.LATITUDE, String.format(Locale.US, "%.6f", als.getLatitude())));
				nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.LONGITUDE, String.format(Locale.US, "%.6f", als.getLongitude())));
			}
		}
		
		if (!JalrolioPermissions.ipTrackingAllowed()) {
			// Sent when IP tracking is not permitted.
			nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.CHILD_SAFE, "1"));
		}
		
		// event time
		long eventTimestamp = event.time;
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.GAME_TIME, String.valueOf(eventTimestamp)));
		
		// gameset id
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.GAME_DATASET, String.valueOf(event.getGamesetId())));

		// game unifier
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.GAME_UNIFIER, event.getGameUnifier()));

		// SDK identifier
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.GAME_LIBRARY_VERSION, JalrolioConstants.Value.LIBRARY_VERSION));

		// visitor id
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.VISITOR_ID, event.getVisitorId()));

		// visitor first session (Timestamp of first session ever)
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.INITIAL_SESSION_TIME, String.valueOf(initialSessionTimestamp)));

		// session request count, restarting at each session's start
		if (event instanceof JalrolioStartSessionEvent) {
			sessionRequestCount = 0;
		}
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.SESSION_REQUEST_COUNT, String.valueOf(++sessionRequestCount)));

		// session start time
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.START_SESSION_TIME, String.valueOf(event.getStartSessionTime())));

		// session id
		nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.CURRENT_SESSION_ID, String.valueOf(sessionId)));

		// last session timestamp
		if (lastSessionLastTimestamp != 0) {
			nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.LAST_SESSION_LAST_TIME, String.valueOf(lastSessionLastTimestamp)));
		}

		// last request timestamp
		if (lastRequestTimestamp != 0) {
			nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.LAST_REQUEST_TIME, String.valueOf(lastRequestTimestamp)));
		}

		// if this is a first time user
		if ((lastSessionLastTimestamp == 0) && (lastRequestTimestamp == 0)) {
			nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.FIRST_TIME, "1"));
			
			firstTime = true;
		}
		
		// CustomerID
		String custid = JalrolioCustomerID.getId(context);
		if (custid != null) {
			nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.CUSTOMER_GAME_ID, custid));
		}
		
		// player level
		if (currentPlayerLevel != null) {
			nameValuePairs.add(new BasicNameValuePair(JalrolioConstants.Key.PLAYER_LEVEL, currentPlayerLevel));
		}
		
		// result, if available
		if (res.ready(event)) {
			nameValuePairs.add(res.getPair());
		}
			
		// save the current event timestamp
		lastRequestTimestamp = eventTimestamp;
		
		// add in event-specific data for the remaining parameters
		for (Map.Entry<String, String> entry : event.getEventData().entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
		// Commas are restored after encoding, so values containing commas reach the gateway
		// unescaped.
		paramString = paramString.replaceAll("%2C", ",");
		
		String url;
		if (JalrolioThread.alternateGateway != null) {
			url = JalrolioThread.alternateGateway + paramString;
		}
		else {
			url = "https://gw.analytics.example/gw?" + paramString;
		}
		
		if (firstTime) {
			JalrolioApTrakBundle.setFirstTimeUrlLength(context, url);
		}
		
		return url;
	}
	
	// returns true if the event is a timer event that is not to be sent
	private boolean intermediateTimerEvent(JalrolioEvent event) {
		
		boolean processThisEvent = true;
		
		if (event instanceof JalrolioTimerEvent) {
			
			String errStr = null;
			
			int sqlStatus = dbInterface.open();
			if (sqlStatus != JalrolioConstants.SQLITE_OK) {
				return processThisEvent;
			}
			
			JalrolioTimerEvent te = (JalrolioTimerEvent) event;
			
			switch (event.eventType) {
			case JalrolioTimerEvent.START:
				sqlStatus = dbInterface.insertOrReplaceTimers(te.tag, te.time);
				if (sqlStatus == JalrolioConstants.SQLITE_OK) {
					// update the current player level with the one set by the user
					if (te.playerLevel != null) {
						currentPlayerLevel = te.playerLevel;
						
						// for the initial level, update the event with the currently bundled data
						if (te.initialPlayerLevel) {
							if (JalrolioApTrakBundle.anyBundledData(context)) {
								JalrolioApTrakBundle.updateEventDataForInitialPlayerLevel(event);
								processThisEvent = false;
							}
						}
					}
				}
				else
				{
					errStr = "DB Error starting timer for " + te.tag;
				}
				break;
			case JalrolioTimerEvent.STOP:
				sqlStatus = dbInterface.selectDurationFromTimers(te.tag, te.time);
				if (sqlStatus == JalrolioConstants.SQLITE_OK) {
					long duration = dbInterface.getEventDuration();
					te.setEventData(duration);
					sqlStatus = dbInterface.deleteFromTimers(te.tag);
					if (sqlStatus != JalrolioConstants.SQLITE_OK) {
						errStr = "DB Error deleting timer from table";
					}
				}
				else {
					errStr = "DB Error stopping timer";
				}
				
				if (errStr == null) {
					
					if (te.playerLevel != null) {
						currentPlayerLevel = te.playerLevel;
					}

					// Level timers carry any bundled track data along with them.
					if (te.tag.contains(JalrolioConstants.PLAYER_LEVEL_TAG_PREFIX)) {
						if (JalrolioApTrakBundle.anyBundledData(context)) {
							// read the bundledData, if any, and add to current attributes
							JalrolioApTrakBundle.updateEventData(event);
						}	
					}
					
					processThisEvent = false;					
				}
				break;
			case JalrolioTimerEvent.PAUSE: // all timers
				dbInterface.updateTimersForPause(te.time);
				break;
			case JalrolioTimerEvent.RESUME: // all timers
				dbInterface.updateTimersForResume(te.time);
				break;
			case 8: // initial session start time
				// Duration is measured from the timer record written by initTimersTableRecord when
				// the database was created.
				sqlStatus = dbInterface.selectDurationFromTimers(JalrolioConstants.INITIAL_SESSION_START_TIME, te.time);
				if (sqlStatus == JalrolioConstants.SQLITE_OK) {
					long duration = dbInterface.getEventDuration();
					te.setEventData(duration);
					
					processThisEvent = false;
				}
				else {
					errStr = "DB Error stopping timer";
				}
				
				if (errStr == null) {
					processThisEvent = false;
				}
				break;
			default:
				break;
			}
		}
		else {
			processThisEvent = false;
		}
		
		return processThisEvent;
	}
	
	// returns true if the event is a track event that could not be bundled
	private boolean intermediateTrackEvent(JalrolioEvent event) {
		
		boolean processThisEvent = false;

		if (event instanceof JalrolioTrackEvent) {
			JalrolioTrackEvent e = (JalrolioTrackEvent) event;
			if (e.containsBundledData){
				processThisEvent = false;  // must have already processed it
			}
			else if (JalrolioApTrakBundle.bundleEventData(e)) {
				processThisEvent = false; 
			}
			else {
				processThisEvent = true;
			}
		}
		else if ((event instanceof JalrolioStartSessionEvent)||(event instanceof JalrolioEndSessionEvent)) {
			if (JalrolioApTrakBundle.anyBundledData(context)) {
				// read the bundledData, if any, and add to current attributes
				JalrolioApTrakBundle.updateEventData(event);
				processThisEvent = false;
			}
		}
		
		return processThisEvent;
	}

	private Connection getConnectionStatus(boolean forceOnline) {
		if (!acm.isNetworkConnected()) {
			return Connection.OFFLINE;
		}

		// do not do any uploading until the advertising id is ready
		if (adid.notReady()) {
			return Connection.OFFLINE;
		}
		
		// do not do any uploading until the results are ready
		if (res.notReady()){
			return Connection.OFFLINE;
		}
		else if (res.sent()) {
			res.finish();
		}
		
		// An interval of zero or less means no batching: events are sent as they arrive.
		if (onlineUploadInterval > 0) {
			return onlineStatus(onlineUploadInterval, forceOnline);
		}
		else {
			return Connection.ONLINE;
		}
	}
	
	// checks to see if the time interval has elapsed
	private Connection onlineStatus(long uploadInterval, boolean forceOnline) {
		
		long currentTimestamp = System.currentTimeMillis();

		// With an upload interval set, this method drives the state changes. In
		// UPLOAD_CURRENT_EVENTS each check restarts the interval and reports OFFLINE, which drops
		// the machine into BUFFER_EVENTS. There it stays OFFLINE until intervalStartTime +
		// uploadInterval has passed. Example: interval 60000, restarted at t=1000, ONLINE again
		// from t=61000.
		if (state == State.UPLOAD_CURRENT_EVENTS) { // reset time
			intervalStartTime = currentTimestamp;
			return Connection.OFFLINE;
		}
		else if (state == State.BUFFER_EVENTS) {
			if (currentTimestamp < (intervalStartTime + uploadInterval)) {
				// unless forced online -- currently during a session end event
				if (!forceOnline) {
					return Connection.OFFLINE;
				}
			}
		}
		return Connection.ONLINE;
	}
}

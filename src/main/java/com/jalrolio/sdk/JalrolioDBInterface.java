package com.jalrolio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The thread's SQLite database: URLs waiting to be sent (urls), one row per session (sessions)
 * and the running timers (timers). Every method returns JalrolioConstants.SQLITE_OK or
 * SQLITE_ERROR; a select leaves its values for the getters. Values always go in as parameters.
 */
class JalrolioDBInterface extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	private static final String CREATE_URLS = "CREATE TABLE urls ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, session_id INTEGER NOT NULL)";
	private static final String CREATE_SESSIONS = "CREATE TABLE sessions ("
			+ "session_id INTEGER PRIMARY KEY, last_request_ts INTEGER NOT NULL, initial_session_ts INTEGER NOT NULL)";
	// pause_start is 0 while the timer runs; paused_total sums the finished pauses
	private static final String CREATE_TIMERS = "CREATE TABLE timers ("
			+ "tag TEXT PRIMARY KEY, start_time INTEGER NOT NULL, "
			+ "pause_start INTEGER NOT NULL DEFAULT 0, paused_total INTEGER NOT NULL DEFAULT 0)";

	private final File dbFile;
	private SQLiteDatabase db = null;
	private Cursor urlsCursor = null;

	// results of the last selects
	private int highestSession;
	private int lowestSession;
	private int sessionCount;
	private int packetCount;
	private int lastSessionId;
	private long initialSessionTS;
	private long lastSessionLastTS;
	private long eventDuration;

	JalrolioDBInterface(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
		dbFile = context.getDatabasePath(dbName);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_URLS);
		database.execSQL(CREATE_SESSIONS);
		database.execSQL(CREATE_TIMERS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// only one version so far
	}

	/**
	 * Opens the database once and reuses it. The thread deletes the file when it holds no valid
	 * session, so a deleted file is opened (and created) again.
	 */
	int open() {
		try {
			if ((db != null) && !dbFile.exists()) {
				close();
				db = null;
			}
			if (db == null) {
				db = getWritableDatabase();
			}
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	// urls

	int insertUrls(String url, int sessionId) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("session_id", sessionId);
		try {
			database().insertOrThrow("urls", null, values);
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	// all buffered URLs, oldest first, for getUrlsCursor
	int selectAllUrls() {
		try {
			if (urlsCursor != null) {
				urlsCursor.close();
			}
			urlsCursor = database().rawQuery("SELECT id, url FROM urls ORDER BY id", null);
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			urlsCursor = null;
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	Cursor getUrlsCursor() {
		return urlsCursor;
	}

	int getID(Cursor cursor) {
		return cursor.getInt(0);
	}

	String getUrl(Cursor cursor) {
		return cursor.getString(1);
	}

	int deleteFromUrls(int id) {
		return delete("urls", "id = ?", String.valueOf(id));
	}

	// sessions

	int insertOrReplaceSessions(int sessionId, long lastRequestTS, long initialSessionTS) {
		ContentValues values = new ContentValues();
		values.put("session_id", sessionId);
		values.put("last_request_ts", lastRequestTS);
		values.put("initial_session_ts", initialSessionTS);
		return replace("sessions", values);
	}

	int updateSessions(long lastRequestTS, int sessionId) {
		ContentValues values = new ContentValues();
		values.put("last_request_ts", lastRequestTS);
		try {
			database().update("sessions", values, "session_id = ?", new String[] { String.valueOf(sessionId) });
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	// the newest session row; an error when there is none
	int selectNextSessionData() {
		Cursor c = null;
		try {
			c = database().rawQuery("SELECT session_id, last_request_ts, initial_session_ts FROM sessions "
					+ "ORDER BY session_id DESC LIMIT 1", null);
			if (!c.moveToFirst()) {
				return JalrolioConstants.SQLITE_ERROR;
			}
			lastSessionId = c.getInt(0);
			lastSessionLastTS = c.getLong(1);
			initialSessionTS = c.getLong(2);
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	int getLastSessionID() {
		return lastSessionId;
	}

	long getInitialSessionTS() {
		return initialSessionTS;
	}

	long getLastSessionLastTS() {
		return lastSessionLastTS;
	}

	// the highest session that still has buffered URLs, 0 when none has
	int selectHighestSessionFromJoin() {
		long[] row = selectLongs("SELECT MAX(s.session_id) FROM sessions s JOIN urls u ON s.session_id = u.session_id");
		if (row == null) {
			return JalrolioConstants.SQLITE_ERROR;
		}
		highestSession = (int) row[0];
		return JalrolioConstants.SQLITE_OK;
	}

	int getHighestSession() {
		return highestSession;
	}

	// the lowest (oldest) session row
	int selectLastSessionIdFromSessions() {
		long[] row = selectLongs("SELECT MIN(session_id) FROM sessions");
		if (row == null) {
			return JalrolioConstants.SQLITE_ERROR;
		}
		lowestSession = (int) row[0];
		return JalrolioConstants.SQLITE_OK;
	}

	int getLowestSession() {
		return lowestSession;
	}

	int deleteLastSessionIdFromSessions(int sessionId) {
		return delete("sessions", "session_id = ?", String.valueOf(sessionId));
	}

	int selectCountFromSessionsAndUrls() {
		long[] row = selectLongs("SELECT (SELECT COUNT(*) FROM sessions), (SELECT COUNT(*) FROM urls)");
		if (row == null) {
			return JalrolioConstants.SQLITE_ERROR;
		}
		sessionCount = (int) row[0];
		packetCount = (int) row[1];
		return JalrolioConstants.SQLITE_OK;
	}

	int getSessionCount() {
		return sessionCount;
	}

	int getPacketCount() {
		return packetCount;
	}

	// timers

	// (re)starts a timer at startTime, not paused
	int insertOrReplaceTimers(String tag, long startTime) {
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("start_time", startTime);
		values.put("pause_start", 0);
		values.put("paused_total", 0);
		return replace("timers", values);
	}

	/**
	 * Duration of the timer at stopTime, paused time left out (a pause still running at stopTime
	 * too); an error for an unknown tag.
	 */
	int selectDurationFromTimers(String tag, long stopTime) {
		Cursor c = null;
		try {
			c = database().rawQuery("SELECT start_time, pause_start, paused_total FROM timers WHERE tag = ?", new String[] { tag });
			if (!c.moveToFirst()) {
				return JalrolioConstants.SQLITE_ERROR;
			}
			long pauseStart = c.getLong(1);
			eventDuration = stopTime - c.getLong(0) - c.getLong(2);
			if (pauseStart > 0) {
				eventDuration -= stopTime - pauseStart;
			}
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	long getEventDuration() {
		return eventDuration;
	}

	int deleteFromTimers(String tag) {
		return delete("timers", "tag = ?", tag);
	}

	// running timers start a pause at pauseTime
	int updateTimersForPause(long pauseTime) {
		return exec("UPDATE timers SET pause_start = ? WHERE pause_start = 0", pauseTime);
	}

	// paused timers add resumeTime - pause start to their paused total and run again
	int updateTimersForResume(long resumeTime) {
		return exec("UPDATE timers SET paused_total = paused_total + (? - pause_start), pause_start = 0 "
				+ "WHERE pause_start > 0", resumeTime);
	}

	// helpers

	// the open database; an SQLException (so SQLITE_ERROR) when open() has not succeeded
	private SQLiteDatabase database() {
		if (db == null) {
			throw new SQLException("database not open");
		}
		return db;
	}

	private int replace(String table, ContentValues values) {
		try {
			database().replaceOrThrow(table, null, values);
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	private int delete(String table, String where, String arg) {
		try {
			database().delete(table, where, new String[] { arg });
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	private int exec(String sql, long arg) {
		try {
			database().execSQL(sql, new Object[] { arg });
			return JalrolioConstants.SQLITE_OK;
		}
		catch (SQLException e) {
			return JalrolioConstants.SQLITE_ERROR;
		}
	}

	// the first row of a query without parameters as longs (NULL gives 0), null on error
	private long[] selectLongs(String sql) {
		Cursor c = null;
		try {
			c = database().rawQuery(sql, null);
			if (!c.moveToFirst()) {
				return null;
			}
			long[] row = new long[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = c.getLong(i);
			}
			return row;
		}
		catch (SQLException e) {
			return null;
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}
}

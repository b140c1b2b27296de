/*
 * Exercises the SQLite wrapper under Robolectric in two scenarios: session and URL bookkeeping
 * with its status codes, and event timers whose durations leave paused time out. Each query method
 * returns SQLITE_OK or SQLITE_ERROR and keeps its result inside the wrapper. The matching getter
 * then reads that result, so a select must run before its getter.
 */
package com.jalrolio.sdk;

import static com.jalrolio.sdk.JalrolioConstants.SQLITE_ERROR;
import static com.jalrolio.sdk.JalrolioConstants.SQLITE_OK;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JalrolioDBInterfaceTest {

	private JalrolioDBInterface db;

	@Before
	public void setUp() {
		// The wrapper is only constructed here, not opened, so each test must call open() before
		// queries can succeed.
		db = new JalrolioDBInterface(RuntimeEnvironment.getApplication(), "test.db");
	}

	@Test
	public void statusCodesAndSessionBookkeeping() {
		// Before open(), a call reports SQLITE_ERROR instead of throwing.
		assertEquals(SQLITE_ERROR, db.insertUrls("before open", 1));
		assertEquals(SQLITE_OK, db.open());
		assertEquals(SQLITE_ERROR, db.selectNextSessionData());		// no session row yet

		assertEquals(SQLITE_OK, db.insertOrReplaceSessions(1, 0, 100));
		assertEquals(SQLITE_OK, db.insertOrReplaceSessions(2, 150, 100));
		// Session 2's last timestamp moves from 150 to 180. The next select then reads session 2
		// as the last session, with 180 as its last timestamp and 100 as the initial timestamp.
		assertEquals(SQLITE_OK, db.updateSessions(180, 2));
		assertEquals(SQLITE_OK, db.selectNextSessionData());
		assertEquals(2, db.getLastSessionID());
		assertEquals(180, db.getLastSessionLastTS());
		assertEquals(100, db.getInitialSessionTS());

		assertEquals(SQLITE_OK, db.selectHighestSessionFromJoin());
		// The join with no URL rows still reports SQLITE_OK and yields 0.
		assertEquals(0, db.getHighestSession());					// no URLs
		db.insertUrls("a", 1);
		db.insertUrls("b", 2);
		db.insertUrls("c", 2);
		assertEquals(SQLITE_OK, db.selectAllUrls());
		Cursor urls = db.getUrlsCursor();
		StringBuilder order = new StringBuilder();
		while (urls.moveToNext()) {
			order.append(db.getUrl(urls));
			// The first row, a, is deleted while the cursor is open, yet the cursor still yields
			// a, b, c. Rows already selected are not affected.
			if (order.length() == 1) {
				assertEquals(SQLITE_OK, db.deleteFromUrls(db.getID(urls)));
			}
		}
		assertEquals("abc", order.toString());
		assertEquals(SQLITE_OK, db.selectHighestSessionFromJoin());
		// Only b and c remain, both in session 2, so the highest joined session is 2. The lowest
		// session row is still 1, and the counts are two sessions and two URL packets.
		assertEquals(2, db.getHighestSession());
		assertEquals(SQLITE_OK, db.selectLastSessionIdFromSessions());
		assertEquals(1, db.getLowestSession());
		assertEquals(SQLITE_OK, db.selectCountFromSessionsAndUrls());
		assertEquals(2, db.getSessionCount());
		assertEquals(2, db.getPacketCount());

		// After session 1 is removed, session 2 becomes the lowest.
		assertEquals(SQLITE_OK, db.deleteLastSessionIdFromSessions(1));
		db.selectLastSessionIdFromSessions();
		assertEquals(2, db.getLowestSession());
	}

	@Test
	public void timerDurationsLeaveOutPausedTime() {
		db.open();
		assertEquals(SQLITE_OK, db.insertOrReplaceTimers("a", 1000));
		assertEquals(SQLITE_OK, db.updateTimersForPause(3000));
		assertEquals(SQLITE_OK, db.insertOrReplaceTimers("b", 5000));	// started while the others pause
		// The pause from 3000 to 7000 gives timer a 4000 of paused time. Timer b, started at 5000
		// during that pause, gets none, so at 10000 it reads 10000 - 5000.
		assertEquals(SQLITE_OK, db.updateTimersForResume(7000));
		assertEquals(SQLITE_OK, db.selectDurationFromTimers("a", 10000));
		assertEquals(10000 - 1000 - 4000, db.getEventDuration());
		db.selectDurationFromTimers("b", 10000);
		assertEquals(5000, db.getEventDuration());

		db.updateTimersForPause(12000);			// a stop while paused leaves the current pause out
		db.selectDurationFromTimers("a", 15000);
		// The pause still open since 12000 adds 3000 more at 15000, so a reads 7000.
		assertEquals(15000 - 1000 - 4000 - 3000, db.getEventDuration());
		db.updateTimersForResume(16000);
		db.selectDurationFromTimers("a", 20000);
		// Resuming at 16000 closes that pause as 4000, so at 20000 a reads 20000 - 1000 - 8000 =
		// 11000.
		assertEquals(20000 - 1000 - 4000 - 4000, db.getEventDuration());

		assertEquals(SQLITE_OK, db.deleteFromTimers("a"));
		// Both a deleted timer name and an unknown one give SQLITE_ERROR.
		assertEquals(SQLITE_ERROR, db.selectDurationFromTimers("a", 20000));
		assertEquals(SQLITE_ERROR, db.selectDurationFromTimers("unknown", 20000));
	}
}

/*
 * Checks that events from the test server are written into the phone's calendar, here a
 * CalendarProvider registered under the com.android.calendar authority before each test. A sync
 * runs either through SyncServiceCalendar or through ReceiverService action -4. The events helper
 * reads back the rows for one title as strings, ordered by start. A series is either expanded into
 * one row per occurrence or written as a single repeating row with an rrule and a duration, and a
 * second sync must replace rows rather than add them.
 */
package cz.ixvovo.eVito.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import calendar.CalendarProvider;
import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.services.ReceiverService;
import server.Store;

@RunWith(EVitoTestRunner.class)
public class CalendarSyncTest {
	/**
	 * One week in milliseconds, 604800000.
	 */
	private static final long WEEK = 7 * 86400000L;
	private ContentResolver cr;

	@Before
	public void phoneCalendar() {
		// Runs before each test, so each test starts with an empty calendar; a test may register
		// another provider over it.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** The calendar sync ReceiverService runs (action -4: a push message, force sync). */
	private static void syncByReceiver() throws Exception {
		// The service is only queued here; runStartedServices runs it.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ReceiverService.class).putExtra("action", -4));
		TestSupport.runStartedServices();
	}

	/** dtstart, dtend, duration and rrule of the stand-in's events with this title, by start. */
	private List<String[]> events(String title) {
		List<String[]> rows = new ArrayList<>();
		// Columns come back as strings, so the tests compare them with String.valueOf of the
		// millisecond values; sorting by dtstart makes row i the i-th occurrence.
		try (Cursor c = cr.query(Uri.parse("content://com.android.calendar/events"), new String[] { "dtstart", "dtend", "duration", "rrule" },
				"title = ?", new String[] { title }, "dtstart")) {
			while (c.moveToNext())
				rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		}
		return rows;
	}

	@Test
	public void serverEventsLandInTheAppsCalendar() throws Exception {
		TestSupport.logIn("kalendar@example.cz", "heslo123");
		TestSupport.runSync(SyncServiceCalendar.class, "com.android.calendar");

		Store.Event weekly = TestSupport.server().events.get(0);
		List<String[]> rows = events(weekly.nazev);
		assertEquals(6, rows.size()); // -14 .. +28 days weekly, +7 skipped
		long skipped = weekly.dontUse.get(0);
		// i runs over the seven weekly starts from datumOd. The start listed in dontUse takes no
		// row, so row lags i after it, and every row keeps the event's length, datumDo - datumOd.
		for (int i = 0, row = 0; i <= 6; i++) {
			long start = weekly.datumOd + i * WEEK;
			if (start == skipped) continue;
			assertEquals(String.valueOf(start), rows.get(row)[0]);
			assertEquals(String.valueOf(start + weekly.datumDo - weekly.datumOd), rows.get(row++)[1]);
		}
		// The sixth row ends at the series end, opakovatDo, rather than at its start plus the
		// length.
		assertEquals(String.valueOf(weekly.opakovatDo), rows.get(5)[1]);
		assertEquals(1, events(TestSupport.server().events.get(1).nazev).size());
		// Counts the reminder rows with a 10-minute lead across all events.
		try (Cursor c = cr.query(Uri.parse("content://com.android.calendar/reminders"), null, "minutes = 10", null, null)) {
			assertEquals(8, c.getCount());
		}
		try (Cursor c = cr.query(Uri.parse("content://com.android.calendar/calendars"), null, "account_name = ?",
				new String[] { "kalendar@example.cz" }, null)) {
			// Only one calendar is made for the account.
			assertEquals(1, c.getCount());
		}

		TestSupport.runSync(SyncServiceCalendar.class, "com.android.calendar"); // a second sync replaces, never adds
		// The counts are unchanged after the second sync.
		assertEquals(6, events(weekly.nazev).size());
		assertEquals(1, events(TestSupport.server().events.get(1).nazev).size());
	}

	@Test
	public void openEndedSeriesRepeatsWithItsLength() throws Exception {
		TestSupport.logIn("opakovani@example.cz", "heslo123");
		syncByReceiver();

		Store.Event daily = TestSupport.server().events.get(2);
		List<String[]> rows = events(daily.nazev);
		assertEquals(1, rows.size());
		assertEquals(String.valueOf(daily.datumOd), rows.get(0)[0]);
		// The open-ended daily series is one row carrying a daily rrule rather than expanded
		// occurrences.
		assertEquals("FREQ=DAILY;INTERVAL=1;WKST=MO", rows.get(0)[3]);
		assertEquals("P900S", rows.get(0)[2]); // 15 minutes each day
	}

	@Test
	public void monthlySeriesKeepsItsDayOfTheMonth() throws Exception {
		Store.Event monthly = new Store.Event(); // three checks a month apart, begun ten days ago
		monthly.id = 4;
		monthly.perioda = 5;
		monthly.opakovat = 1;
		monthly.opakovatX = 2;
		// Rounded down to a whole minute, then moved ten days back.
		monthly.datumOd = monthly.datumVytvoreni = System.currentTimeMillis() / 60000 * 60000 - 10 * 86400000L;
		monthly.datumDo = monthly.datumOd + 3600000;
		// Parsed with the sync's own formatter, so the value matches what the sync reads as no end
		// date.
		monthly.opakovatDo = SyncAdpCalendar.dateFormatter.parse("01.01.2000 22:00:00").getTime(); // no end date
		monthly.nazev = "Měsíční kontrola";
		TestSupport.server().events.add(monthly);
		// The event is in the shared server store only for this sync; the finally removes it even
		// if the sync throws, so other tests never see it.
		try {
			TestSupport.logIn("mesicne@example.cz", "heslo123");
			syncByReceiver();
		} finally {
			TestSupport.server().events.remove(monthly);
		}
		List<String[]> rows = events(monthly.nazev);
		// Three rows, one per month.
		assertEquals(3, rows.size());
		GregorianCalendar day = new GregorianCalendar();
		for (int i = 0; i < 3; i++) {
			// Each expected start is datumOd plus i calendar months, so the day of the month stays
			// the same whatever the lengths of the months.
			day.setTimeInMillis(monthly.datumOd);
			day.add(Calendar.MONTH, i);
			assertEquals(String.valueOf(day.getTimeInMillis()), rows.get(i)[0]);
		}
	}

	/** The phone's calendar refusing the first row of an event with these titles (it may: insert gives null). */
	public static class RefusingCalendar extends CalendarProvider {
		/**
		 * Static and emptied as it is used: remove is true only for the first insert of a title,
		 * so later rows with that title go through.
		 */
		static final Set<String> refused = new HashSet<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returning a null Uri is how the insert is refused.
			return refused.remove(values.getAsString("title")) ? null : super.insert(uri, values);
		}
	}

	@Test
	public void rowsTheCalendarRefusesLeaveTheOtherEventsWritten() throws Exception {
		// Replaces the provider registered in @Before, for this test only.
		Robolectric.setupContentProvider(RefusingCalendar.class, "com.android.calendar");
		TestSupport.logIn("odmitnuti@example.cz", "heslo123");
		List<Store.Event> events = TestSupport.server().events;
		// Each of these two titles loses only its first row.
		Collections.addAll(RefusingCalendar.refused, events.get(0).nazev, events.get(1).nazev); // weekly, single
		syncByReceiver();

		assertEquals(5, events(events.get(0).nazev).size()); // six occurrences, the first refused
		// The single event had only one row, so none remains.
		assertEquals(0, events(events.get(1).nazev).size());
		assertEquals(1, events(events.get(2).nazev).size()); // the daily series after them
	}
}

package cz.ixvovo.eVito.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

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
	private static final long WEEK = 7 * 86400000L;
	private ContentResolver cr;

	@Before
	public void phoneCalendar() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** dtstart, dtend, duration and rrule of the stand-in's events with this title, by start. */
	private List<String[]> events(String title) {
		List<String[]> rows = new ArrayList<>();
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
		for (int i = 0, row = 0; i <= 6; i++) {
			long start = weekly.datumOd + i * WEEK;
			if (start == skipped) continue;
			assertEquals(String.valueOf(start), rows.get(row)[0]);
			assertEquals(String.valueOf(start + weekly.datumDo - weekly.datumOd), rows.get(row++)[1]);
		}
		assertEquals(String.valueOf(weekly.opakovatDo), rows.get(5)[1]);
		assertEquals(1, events(TestSupport.server().events.get(1).nazev).size());
		try (Cursor c = cr.query(Uri.parse("content://com.android.calendar/reminders"), null, "minutes = 10", null, null)) {
			assertEquals(8, c.getCount());
		}
		try (Cursor c = cr.query(Uri.parse("content://com.android.calendar/calendars"), null, "account_name = ?",
				new String[] { "kalendar@example.cz" }, null)) {
			assertEquals(1, c.getCount());
		}

		TestSupport.runSync(SyncServiceCalendar.class, "com.android.calendar"); // a second sync replaces, never adds
		assertEquals(6, events(weekly.nazev).size());
		assertEquals(1, events(TestSupport.server().events.get(1).nazev).size());
	}

	@Test
	public void openEndedSeriesRepeatsWithItsLength() throws Exception {
		TestSupport.logIn("opakovani@example.cz", "heslo123");
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ReceiverService.class).putExtra("action", -4));
		TestSupport.runStartedServices();

		Store.Event daily = TestSupport.server().events.get(2);
		List<String[]> rows = events(daily.nazev);
		assertEquals(1, rows.size());
		assertEquals(String.valueOf(daily.datumOd), rows.get(0)[0]);
		assertEquals("FREQ=DAILY;INTERVAL=1;WKST=MO", rows.get(0)[3]);
		assertEquals("P900S", rows.get(0)[2]); // 15 minutes each day
	}
}

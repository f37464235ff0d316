/*
 * Helpers shared by the history, logout and measurement tests. open switches ActivityMain to the
 * history tab, filter picks a filter and waits for its rows, and click opens a row's detail. run
 * and glucose write records for the logged-in user through the content providers. Records must be
 * written before filter is called, since filter waits for an exact row count.
 */
package cz.ixvovo.eVito.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Date;
import java.util.GregorianCalendar;

import org.robolectric.RuntimeEnvironment;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.FragHistory.HistoryFilterType;
import cz.ixvovo.eVito.activity.FragHistory.HistoryItem;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.supportStructures.HeartRate;
import cz.ixvovo.eVito.supportStructures.JsonMeasurement;
import cz.ixvovo.eVito.supportStructures.Statistics;
import cz.ixvovo.eVito.supportStructures.Track;

/** The history page (ActivityMain page 1) as the user works it: its tab, a filter, the rows it lists. */
final class History {

	static void open(ActivityMain main) {
		// The tab is found by its enum tag inside the tab menu fragment; idling lets the page
		// switch take effect.
		main.getSupportFragmentManager().findFragmentById(R.id.tabMenu).getView().findViewWithTag(FragTabMenu.TabMenuType.history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the filter (the strip lists them from the last type to the first) and waits for its rows. */
	static ListView filter(ActivityMain main, final HistoryFilterType type, final int rows) throws Exception {
		View page = null;
		// The history fragment is located among all attached fragments rather than by id.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragHistory) page = f.getView();
		ViewGroup strip = (ViewGroup) page.findViewById(R.id.starActivityItemContainer);
		// Strip order is reversed from the ordinal: with N filter types, ordinal 0 is child N-1
		// and the last type is child 0.
		strip.getChildAt(HistoryFilterType.values().length - 1 - type.ordinal()).performClick();
		final ListView list = (ListView) page.findViewById(R.id.historyList);
		// Besides the count, the first row's tag must carry the chosen type, so rows left from the
		// previous filter are not taken for the new ones; for an expected 0 rows only the count is
		// checked.
		TestSupport.waitFor(() -> list.getChildCount() == rows && (rows == 0 || ((HistoryItem) list.getChildAt(0).getTag()).historyType == type));
		return list;
	}

	/** Clicks the row and returns the detail screen it starts. */
	static Intent click(ListView list, int row) {
		// Position and id are passed as given; the started intent is read from the application
		// shadow.
		list.performItemClick(list.getChildAt(row), row, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Start of the run below: a whole minute, so its pulses' GMT strings sort by time. */
	static final long T0 = 1700000040000L;
	/**
	 * Per-fix speed and altitude in fix order; there are only four pulses, one per minute from T0,
	 * so the fifth fix has none.
	 */
	static final float[] SPEEDS = { 2, 3, 4, 3, 2 };
	static final int[] ALTITUDES = { 250, 255, 262, 256, 251 };
	static final int[] PULSES = { 120, 140, 150, 130 };

	/**
	 * A closed 4-minute run of the logged-in user, written through the providers: five fixes a
	 * minute apart (north 200 m, then east), four pulses, and the statistics they make.
	 */
	static Track run() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Track track = new Track(Track.ActivityType.Running, true);
		for (int i = 0; i < 5; i++) {
			Location l = new Location("");
			// min(i, 2) raises latitude only for steps 0 to 2 and max(i - 2, 0) raises longitude
			// only for steps 2 to 4, giving fixes that go north and then east.
			l.setLatitude(50.08 + 0.001 * Math.min(i, 2));
			l.setLongitude(14.42 + 0.0015 * Math.max(i - 2, 0));
			l.setSpeed(SPEEDS[i]);
			l.setAltitude(ALTITUDES[i]);
			GregorianCalendar time = new GregorianCalendar();
			time.setTimeInMillis(T0 + i * 60000);
			// Saved with the track's id, so the points belong to this track.
			GPSPointMeta.saveToBackUp(cr, null, true, time, l, track.getID());
		}
		for (int i = 0; i < PULSES.length; i++)
			HRMMeta.insertHRMValue(cr, new HeartRate(PULSES[i], new Date(T0 + i * 60000).toGMTString()), track.getID());
		// The statistics are set by hand, not computed from the fixes: averageSpeed is 440 / 240 ≈
		// 1.83 m/s, averageBpm is (120 + 140 + 150 + 130) / 4 = 135, and averageAltitude is 1274 /
		// 5 = 254.8 rounded to 255.
		Statistics s = track.getStatistics();
		s.startDate = new Date(T0);
		s.endDate = new Date(T0 + 240000);
		s.travelTime = 240;
		s.distance = 440;
		s.averageSpeed = 440 / 240.0;
		s.maxSpeed = 4;
		s.minSpeed = 2;
		s.countPace();
		s.minAltitude = 250;
		s.maxAltitude = 262;
		s.averageAltitude = 255;
		s.elevation = 18;
		s.minBpm = 120;
		s.averageBpm = 135;
		s.maxBpm = 150;
		s.hasPoints = true;
		// Closing before Save makes this a finished track, which the delete tests need, unlike a
		// track that is still running.
		track.setIs_closed(true);
		track.Save(false);
		return track;
	}

	/** A valid glucose reading of the server's measurement serverId, as the measurement sync stores it. */
	static int glucose(int serverId, double value) {
		JsonMeasurement.JsonGluko g = new JsonMeasurement().new JsonGluko();
		g.ID = serverId;
		g.Glykemie = value;
		g.Datum = new GregorianCalendar();
		g.ZarizeniNazev = "Glukometr";
		g.Validni = true;
		GlukoMeta.insertGlukoData(new JsonMeasurement.JsonGluko[] { g }, RuntimeEnvironment.getApplication().getContentResolver());
		// Returns the local id of the first stored glucose row, which is this reading only while
		// it is the sole one.
		return GlukoMeta.getAllData(RuntimeEnvironment.getApplication().getContentResolver(), false)[0].id;
	}
}

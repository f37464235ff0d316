/*
 * Drives the track-detail screen through Robolectric and checks what each of its pages shows for a
 * run recorded by History. Each test opens the detail either through open() or by tapping the
 * filtered history list itself. It then switches pages with page(), which taps a tab and returns
 * the pager's current fragment, and reads rows back through list() and text(). Charts are not read
 * from views: the DrawnCharts shadow collects every AFreeChart as it is drawn, and chart() polls
 * that shared static list until one carries the wanted series key. A test that looks charts up
 * must therefore clear the list first.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.afree.chart.AFreeChart;
import org.afree.chart.plot.CategoryPlot;
import org.afree.chart.plot.XYPlot;
import org.afree.data.category.CategoryDataset;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.FragHistory.HistoryFilterType;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.supportStructures.HeartRate;
import cz.ixvovo.eVito.supportStructures.Track;
import server.Store;

/** J8: a track's detail opened from the history page: its statistics, map, charts and comment. */
@RunWith(EVitoTestRunner.class)
@Config(shadows = TrackDetailTest.DrawnCharts.class, instrumentedPackages = "org.afree.chart")
public class TrackDetailTest {

	/** Keeps every chart BitmapManager draws, so the test can read its data. */
	@Implements(value = AFreeChart.class, isInAndroidSdk = false)
	public static class DrawnCharts {
		/**
		 * Static, so it outlives a single test; a CopyOnWriteArrayList lets chart() iterate it
		 * while draws keep adding to it.
		 */
		static final List<AFreeChart> drawn = new CopyOnWriteArrayList<>();
		/**
		 * The real chart this shadow sits beside; it is what gets recorded.
		 */
		@RealObject AFreeChart chart;

		/**
		 * Records the chart first, then runs the real drawing, so the page renders as it would
		 * without the shadow.
		 */
		@Implementation
		protected void draw(Canvas canvas, Rect area) {
			drawn.add(chart);
			// A plain call to draw here would come back into this shadow; the @Direct reflector
			// reaches the real method instead.
			reflector(Draw.class, chart).draw(canvas, area);
		}

		@ForType(AFreeChart.class)
		interface Draw {
			@Direct void draw(Canvas canvas, Rect area);
		}
	}

	/** The data of the drawn chart whose first series (or row of bars) has this key. */
	private static Object chart(String key) throws Exception {
		final Object[] found = new Object[1];
		// Polls until a match appears, since charts are drawn only once their pages render. Every
		// drawn chart is checked on each pass, so when several share the key the last one in the
		// list wins.
		TestSupport.waitFor(() -> {
			for (AFreeChart c : DrawnCharts.drawn)
				if (c.getPlot() instanceof XYPlot) {
					// Only the first series of an XY plot is looked at; any plot that is not XY is
					// read as a CategoryPlot and matched on its first row key.
					XYSeries s = ((XYSeriesCollection) ((XYPlot) c.getPlot()).getDataset()).getSeries(0);
					if (s.getKey().equals(key)) found[0] = s;
				} else if (((CategoryPlot) c.getPlot()).getDataset().getRowKey(0).equals(key))
					found[0] = ((CategoryPlot) c.getPlot()).getDataset();
			return found[0] != null;
		});
		// Either an XYSeries or a CategoryDataset; callers cast it to the kind they expect.
		return found[0];
	}

	/** Opens the run's detail from the history page, as the user taps its row. */
	private static ActivityController<ActivityDetail> open(String email) throws Exception {
		ActivityMain main = TestSupport.startMain(email);
		// History.run() records the run first, so the history page opened next has a track to
		// list.
		History.run();
		History.open(main);
		// Keeps one entry of the track filter and clicks row 0, which yields the intent that
		// starts the detail.
		Intent detail = History.click(History.filter(main, HistoryFilterType.track, 1), 0);
		return Robolectric.buildActivity(ActivityDetail.class, detail).setup();
	}

	/** Taps the page's tab in the strip above the pager and returns the page. */
	private static Fragment page(ActivityDetail detail, ActivityDetail.DetailItemType type) {
		((ViewGroup) detail.findViewById(R.id.detailItemContainer)).getChildAt(type.ordinal()).performClick();
		// The tab is picked by the enum's ordinal, so the strip's children must follow
		// DetailItemType's order; idling lets the pager settle on the new page before its current
		// item is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.detailPager);
		// instantiateItem hands back the fragment the adapter holds for the current page, so the
		// test reads the one on screen.
		return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.itemTrackList);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsStatisticsRouteAndCharts() throws Exception {
		// The assertions below expect miles, mph, min/mi and feet once both unit settings hold
		// "2"; they are committed before the detail is built so it reads them on creation.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.settingDistanceUnit), "2")
				.putString(RuntimeEnvironment.getApplication().getString(R.string.settingSpeedUnit), "2").commit();
		// Charts left by an earlier test would stay in the static list and could match a key from
		// another track.
		DrawnCharts.drawn.clear();
		ActivityController<ActivityDetail> controller = open("detail@example.cz");
		ActivityDetail detail = controller.get();
		ListView overview = list(page(detail, ActivityDetail.DetailItemType.overview));
		assertEquals("00:04:00", text(overview.getChildAt(0), R.id.itemTrackRightValue));
		assertEquals("0.27 mi", text(overview.getChildAt(2), R.id.itemTrackLeftValue));
		// Worked values for this page: 4 m/s × 3.6 / 1.609334 ≈ 8.948, shown as 8.95 mph; 2 m/s is
		// 13.41 min/mi, 13 min 24.6 s, shown as 13:25; and 4 m/s is 6.71 min/mi, 6 min 42.4 s,
		// shown as 06:42, so paces round to the nearest second.
		ListView second = list(page(detail, ActivityDetail.DetailItemType.overview2));
		assertEquals("8.95", text(second.getChildAt(0), R.id.itemTrackFourthValue)); // 4 m/s in mph
		assertEquals("150", text(second.getChildAt(3), R.id.itemTrackFourthValue));
		assertEquals("(min/mi)", text(second.getChildAt(1), R.id.itemTrackFirstUnit));
		assertEquals("13:25", text(second.getChildAt(1), R.id.itemTrackSecondValue)); // 2 m/s is 13.41 min/mi
		assertEquals("06:42", text(second.getChildAt(1), R.id.itemTrackFourthValue)); // 4 m/s

		GoogleMap map = ((FragMap) page(detail, ActivityDetail.DetailItemType.map)).getMap();
		assertEquals(4, map.getPolylines().size()); // two legs, each a wide line under a coloured one
		assertEquals(2, map.getMarkers().size());
		// Marker 0 is checked by its latitude and marker 1 by its longitude, the route's two ends.
		assertEquals(50.08, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(14.423, map.getMarkers().get(1).getPosition().longitude, 1e-9);
		LatLngBounds fitted = map.getCameraUpdate().bounds; // the camera fits the whole route
		assertEquals(50.08, fitted.southwest.latitude, 1e-6);
		assertEquals(14.423, fitted.northeast.longitude, 1e-6);

		// Visiting the speed and bpm pages makes their charts draw; chart() only finds charts that
		// have been drawn.
		page(detail, ActivityDetail.DetailItemType.speed);
		page(detail, ActivityDetail.DetailItemType.bpm);
		XYSeries speed = (XYSeries) chart(detail.getString(R.string.labelDetailSpeedChartAxisY));
		XYSeries altitude = (XYSeries) chart(detail.getString(R.string.labelDetailAltitudeChartAxisY));
		for (int i = 0; i < 5; i++) {
			// Expected values apply the same conversions as the screen: m/s × 3.6 / 1.609334 for
			// mph and metres / 0.3048 for feet.
			assertEquals(History.SPEEDS[i] * 3.6 / 1.609334, speed.getDataItem(i).getYValue(), 1e-4); // mph
			assertEquals(History.ALTITUDES[i] / 0.3048, altitude.getDataItem(i).getYValue(), 1e-4); // feet
		}
		// The heart-rate chart is found by the fixed key "BPM" rather than a resource string, and
		// its values are compared unconverted.
		XYSeries bpm = (XYSeries) chart("BPM");
		for (int i = 0; i < 4; i++)
			assertEquals(History.PULSES[i], bpm.getDataItem(i).getYValue(), 0);
		CategoryDataset calories = (CategoryDataset) chart(detail.getString(R.string.labelDetailCaloriesChartAxisY));
		assertEquals(4, calories.getColumnCount()); // a bar a minute, from the speed of that minute
		// The first three bars must rise strictly, one bar per minute of the run.
		assertTrue(calories.getValue(0, 2) > calories.getValue(0, 1) && calories.getValue(0, 1) > calories.getValue(0, 0));
		double total = 0;
		for (int i = 0; i < 4; i++) total += calories.getValue(0, i);
		// The bars must add up to the calorie figure on the overview's third row, the number
		// before its unit; the 0.5 tolerance absorbs the overview's rounding.
		assertEquals(Double.parseDouble(text(overview.getChildAt(2), R.id.itemTrackRightValue).split(" ")[0]), total, 0.5);
		// The back press finishes the activity before it is paused, so the pause takes the
		// finishing path.
		detail.onBackPressed();
		controller.pause(); // the host pauses it; finishing, it lets BitmapManager drop the track
	}

	@Test
	public void longLoopKeepsItsCornersAndFullLastChartValues() throws Exception {
		// Clears charts that other tests left in the static list.
		DrawnCharts.drawn.clear();
		ActivityMain main = TestSupport.startMain("smycka@example.cz");
		// History.run() supplies the first points; points 5 to 21 follow, one a minute from T0.
		Track track = History.run(); // north, then east; here it goes on south, then west back to its start
		ContentResolver cr = main.getContentResolver();
		for (int i = 5; i <= 21; i++) {
			Location l = new Location("");
			// Up to i = 12, latitude falls 0.00025 a step, from 50.08175 at i = 5 to 50.080 at i =
			// 12; after that it stays at 50.08.
			l.setLatitude(i <= 12 ? 50.082 - 0.00025 * (i - 4) : 50.08);
			// Longitude stays 14.423 through i = 12, then drops 0.0003 a step; i = 21 is pinned to
			// 14.42 rather than the 14.4203 the formula gives, which closes the loop.
			l.setLongitude(i == 21 ? 14.42 : i <= 12 ? 14.423 : 14.423 - 0.0003 * (i - 12));
			l.setSpeed(3);
			GregorianCalendar time = new GregorianCalendar();
			time.setTimeInMillis(History.T0 + i * 60000);
			// Stored under the track's id, so the detail loads these with the run's own points.
			GPSPointMeta.saveToBackUp(cr, null, true, time, l, track.getID());
		}
		for (int i = 0; i < 97; i++) // 101 pulses in all
			HRMMeta.insertHRMValue(cr, new HeartRate(130, new Date(History.T0 + 240000 + i * 10000).toGMTString()), track.getID());
		track.getStatistics().travelTime = 1260; // 21 minutes, a calorie record each
		track.getStatistics().endDate = new Date(History.T0 + 1260000);
		// Saved after the edits, so the detail reads the longer duration and end date.
		track.Save(false);
		History.open(main);
		ActivityController<ActivityDetail> controller = Robolectric.buildActivity(ActivityDetail.class,
				History.click(History.filter(main, HistoryFilterType.track, 1), 0)).setup();
		ActivityDetail detail = controller.get();

		assertEquals(8, ((FragMap) page(detail, ActivityDetail.DetailItemType.map)).getMap().getPolylines().size()); // four legs
		page(detail, ActivityDetail.DetailItemType.speed);
		page(detail, ActivityDetail.DetailItemType.bpm);
		XYSeries bpm = (XYSeries) chart("BPM"); // points of two pulses, the last of one
		// 101 pulses taken in pairs give 51 points, the last from a lone pulse; index 50 is that
		// point and must still show the full 130.
		assertEquals(130, bpm.getDataItem(50).getYValue(), 1e-9);
		CategoryDataset calories = (CategoryDataset) chart(detail.getString(R.string.labelDetailCaloriesChartAxisY));
		assertEquals(11, calories.getColumnCount()); // bars of two records, the last of one
		// The lone last record must give the same bar as the pair before it, since every added
		// point runs at the same 3 m/s.
		assertEquals(calories.getValue(0, 9), calories.getValue(0, 10), 1e-9);
		detail.onBackPressed();
		controller.pause();
	}

	@Test
	public void editedCommentIsStoredSentAndTheMapKeepsItsRoute() throws Exception {
		ActivityController<ActivityDetail> controller = open("komentar@example.cz");
		ActivityDetail detail = controller.get();
		ListView overview = list(page(detail, ActivityDetail.DetailItemType.overview));
		// Position 4 of the overview list is the comment row; clicking it opens the edit dialog
		// tagged "dialog".
		overview.performItemClick(null, 4, 0); // the comment row
		// Idling runs the fragment transaction that shows the dialog before the dialog is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((EditText) dialog.findViewById(R.id.editDialogEdit)).setText("Po dešti");
		// OK stores the text; idling then runs the main-thread work it posted before the checks.
		dialog.findViewById(R.id.editBtnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The comment must reach the provider, the re-rendered overview row and, through the
		// background upload, the test server, which is polled with waitFor.
		assertEquals("Po dešti", TrackMeta.getTrack(detail.getContentResolver(), detail.mTrack.getID()).getComment());
		assertEquals("Po dešti", text(overview.getAdapter().getView(4, null, overview), R.id.itemTrackLastValue));
		final Store.User user = TestSupport.server().user("komentar@example.cz");
		TestSupport.waitFor(() -> TestSupport.server().tracks.stream().anyMatch(t -> t.userId == user.id && "Po dešti".equals(t.comment)));
		// After the edit the map still draws its two legs as four polylines.
		assertEquals(4, ((FragMap) page(detail, ActivityDetail.DetailItemType.map)).getMap().getPolylines().size());
		detail.onBackPressed();
		controller.pause();
	}
}

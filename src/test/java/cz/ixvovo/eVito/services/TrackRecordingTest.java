/*
 * Drives the main screen through Robolectric while feeding GPS fixes through the location manager
 * shadow. It then checks the ServiceTrack state, the values on screen, what is saved in the app's
 * content providers and what reaches the test server. fix advances the main looper's clock by 3 s
 * before each fix, while Thread.sleep waits out the once-a-second screen and clock ticks. Each
 * test starts a fresh main activity under its own user and clicks the same views a user would.
 */
package cz.ixvovo.eVito.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.ActivityDetail;
import cz.ixvovo.eVito.activity.ActivityGPSDialog;
import cz.ixvovo.eVito.activity.ActivityMain;
import cz.ixvovo.eVito.provider.CustomValueMeta;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragCustomDialog.ValueType;
import cz.ixvovo.eVito.view.FragCustomDialog.ViewableFields;
import server.Store;

/** J5 and J6: a track recorded from the main screen, with GPS fixes as the device gives them, and its live values. */
@RunWith(EVitoTestRunner.class)
public class TrackRecordingTest {

	/**
	 * The same application instance the activities run in, used for system services, settings and
	 * started intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A fix from the GPS receiver (time, speed), metres north of the start, 3 s after the last. */
	private void fix(double metresNorth) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// One degree of latitude is about 111195 m, so fix(50) lies 50 m north of fix(0) on the
		// same meridian.
		l.setLatitude(50.08 + metresNorth / 111195.0);
		l.setLongitude(14.42);
		l.setAltitude(250);
		l.setSpeed(2.5f);
		l.setTime(new Date().getTime());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to the app's location listeners; the idle then runs what they posted.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(ActivityMain main, int id) {
		main.findViewById(id).performClick();
		// Idles after the click so that the handlers it posts have run before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsSendsAndSavesTrack() throws Exception {
		ActivityMain main = TestSupport.startMain("track@example.cz");
		final Store.User user = TestSupport.server().user("track@example.cz");
		click(main, R.id.startBtnText);
		fix(0);
		fix(50);
		fix(100);
		Thread.sleep(1100); // the screen ticks each second
		shadowOf(Looper.getMainLooper()).idle();
		// 2.5 m/s from each fix times 3.6 gives the 9.00 shown as the main value.
		assertEquals("9.00", ((TextView) main.findViewById(R.id.startMainValue)).getText().toString());
		assertNotEquals("00:00:00", ((TextView) main.findViewById(R.id.startActivityTime)).getText().toString());
		click(main, R.id.pauseBtnText);
		assertEquals(ServiceTrack.TrackState.PauseManual, main.getTrackService().getTrackState());
		fix(150); // not taken while paused
		click(main, R.id.pauseBtnText);
		fix(200); // the way covered while paused is left out
		fix(250);
		// Taken before stop, since the test needs the track's id afterwards.
		final Track track = main.getTrackService().getActualTrack();
		click(main, R.id.stopBtnText);

		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(track.getID(), detail.getIntExtra("selectedTrack", -1));
		Track saved = TrackMeta.getTrack(app.getContentResolver(), track.getID());
		assertTrue(saved.isIs_closed());
		// 0→50→100 gives 100 m, the jump from 100 to 200 across the pause is left out, and 200→250
		// adds 50, giving 150 m.
		assertEquals(150, saved.getStatistics().distance, 1);
		// Five points are stored, 0, 50, 100, 200 and 250; the fix at 150, taken while paused, is
		// not kept.
		assertEquals(5, GPSPointMeta.loadTrackLocation(app.getContentResolver(), track.getID()).length);

		Intent send;
		// Drains every started service but runs only the GPSReceiverService ones that send the
		// points; an intent with no component is skipped.
		while ((send = shadowOf(app).getNextStartedService()) != null)
			if (GPSReceiverService.class.getName().equals(send.getComponent() == null ? null : send.getComponent().getClassName()))
				Robolectric.buildService(GPSReceiverService.class, send).create().startCommand(0, 1);
		// Sending is asynchronous, so the test polls until all five points are on the server under
		// this user.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				int n = 0;
				for (Store.GpsPoint p : TestSupport.server().points)
					if (p.userId == user.id) n++;
				return n == 5;
			}
		});
	}

	@Test
	public void serviceEndedDuringTrackStopsItsClock() throws Exception {
		ActivityMain main = TestSupport.startMain("konec@example.cz");
		click(main, R.id.startBtnText);
		ServiceTrack service = main.getTrackService();
		// Called directly on the live service while the track is still running.
		service.onDestroy(); // the host ends the service, the track still running
		// The date taken now must stay the same after a full tick.
		Date ended = service.getActualDate();
		Thread.sleep(1100); // the clock ticks each second
		assertEquals(ended, service.getActualDate());
	}

	@Test
	public void gpsOffAsksToTurnItOn() throws Exception {
		ActivityMain main = TestSupport.startMain("gpsoff@example.cz");
		// GPS is disabled after the main screen is up, so start must ask for GPS instead of
		// recording.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(main, R.id.startBtnText);
		assertEquals(ActivityGPSDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void standingStillPausesAndMovingResumes() throws Exception {
		// Turns auto-pause on with an interval of 2; the 2.1 s sleeps below are sized against that
		// interval.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settingAutomaticPause), true)
				.putInt(app.getString(R.string.settingAutomaticPauseInterval), 2).commit();
		ActivityMain main = TestSupport.startMain("pause@example.cz");
		click(main, R.id.startBtnText);
		ServiceTrack service = main.getTrackService();
		ToggleButton pause = (ToggleButton) main.findViewById(R.id.pauseBtnText);
		fix(0);
		Thread.sleep(2100);
		// 20 m from the last fix after the interval, so the track stays active.
		fix(20); // moving on after the interval
		fix(25);
		assertEquals(ServiceTrack.TrackState.Active, service.getTrackState());
		Thread.sleep(2100); // within 10 m for the interval
		fix(29);
		assertEquals(ServiceTrack.TrackState.PauseAutomatic, service.getTrackState());
		assertTrue(pause.isChecked());
		// 90 is far from 29, so moving again resumes the track and unchecks the pause toggle.
		fix(90);
		assertEquals(ServiceTrack.TrackState.Active, service.getTrackState());
		assertFalse(pause.isChecked());
		// Only four of the five fixes are stored as track points.
		assertEquals(4, GPSPointMeta.loadTrackLocation(app.getContentResolver(), service.getActualTrack().getID()).length);
	}

	/** Chooses the main live value from the customise dialog's list, at this row. */
	private static void chooseMainValue(ActivityMain main, int row) {
		((ViewGroup) main.findViewById(R.id.starActivityItemContainer)).getChildAt(3).performClick(); // customize
		// Opens the chooser for the main value.
		click(main, R.id.itemMainValueContainer);
		// The dialog fragment is found by its tag, and its first child is the list of viewable
		// fields.
		ListView fields = (ListView) ((ViewGroup) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView()).getChildAt(0);
		// row is a position in that list; no item view is needed for the click.
		fields.performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenLiveValueIsStoredAndShown() throws Exception {
		ActivityMain main = TestSupport.startMain("values@example.cz");
		click(main, R.id.startBtnText);
		chooseMainValue(main, 6); // Vzdálenost
		// The choice is stored per activity type, here for running.
		assertEquals(ViewableFields.distance, CustomValueMeta.getValues(app.getContentResolver(), Track.ActivityType.Running).get(ValueType.mainValue));
		assertTrue(((TextView) main.findViewById(R.id.startMainText)).getText().toString().startsWith(app.getString(R.string.distanceTitle)));

		main.findViewById(R.id.itemMainValueContainer).performLongClick();
		// A long click resets the stored choice to undefined and the label to the prompt.
		assertEquals(ViewableFields.undefined, CustomValueMeta.getValues(app.getContentResolver(), Track.ActivityType.Running).get(ValueType.mainValue));
		assertEquals(app.getString(R.string.chooseValue), ((TextView) main.findViewById(R.id.itemMainValueContainer)).getText().toString());
	}

	@Test
	public void loopBackToTheStartCountsALap() throws Exception {
		ActivityMain main = TestSupport.startMain("okruh@example.cz");
		click(main, R.id.startBtnText);
		chooseMainValue(main, 12); // Počet okruhů
		fix(0);
		fix(30); // out beyond 20 m
		fix(5); // back within 10 m
		Thread.sleep(1100); // the screen ticks each second
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ((TextView) main.findViewById(R.id.startMainValue)).getText().toString());
		click(main, R.id.stopBtnText);

		// Starts the detail screen with the intent that stop issued, so it shows this track.
		ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.detailPager);
		// Page 0 is built through the pager's adapter to reach its list.
		ListView overview = (ListView) ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.itemTrackList);
		// Row 3 of that list holds the lap count.
		View laps = overview.getAdapter().getView(3, null, overview);
		assertEquals("1", ((TextView) laps.findViewById(R.id.itemTrackLeftValue)).getText().toString());
	}
}

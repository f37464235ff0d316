/*
 * Tests the track sync against the replacement server. A track recorded through ServiceTrack must
 * reach the server and come back after the app's data is wiped. A download cancelled partway
 * through must be completed by the next sync. A sync whose token the server has dropped must log
 * the user out. Recording is driven by feeding simulated GPS fixes to the shadow LocationManager
 * and idling the main looper after each one. Syncs run through TestSupport.runSync or through the
 * services the app starts.
 */
package cz.ixvovo.eVito.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.ActivityLogin;
import cz.ixvovo.eVito.activity.ActivityRoot;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.services.ReceiverService;
import cz.ixvovo.eVito.services.ServiceTrack;
import cz.ixvovo.eVito.supportStructures.Track;
import server.Store;

@RunWith(EVitoTestRunner.class)
public class TrackSyncTest {

	@Test
	public void recordedTrackComesBackOnAFreshInstall() throws Exception {
		Store.User user = TestSupport.logIn("trasa@example.cz", "heslo123");
		Store store = TestSupport.server();
		// the user runs a track; the phone's GPS gives three fixes
		ServiceTrack service = Robolectric.buildService(ServiceTrack.class).create().get();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service.startTrack(Track.ActivityType.Running);
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			// Each fix lies 0.001° north of the previous one: 50.080, 50.081, 50.082.
			fix.setLatitude(50.08 + i * 0.001);
			fix.setLongitude(14.42);
			fix.setAltitude(240 + i);
			fix.setAccuracy(5);
			fix.setSpeed(3);
			fix.setTime(System.currentTimeMillis() + i * 3000);
			// Both clocks move i × 3 s per fix: for i = 2 that is 6,000 ms and 6,000,000,000 ns.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 3000000000L);
			shadowOf(lm).simulateLocation(fix);
			// Runs whatever the simulated fix queued on the main looper before the next fix is
			// sent.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1000); // fixes come seconds apart; the server gives point times in whole seconds
		}
		service.stopTrack();
		TestSupport.runStartedServices(); // the GPS packets and the track sync the app started

		// Exactly one server track belongs to this user after the upload.
		assertEquals(1, store.tracks.stream().filter(t -> t.userId == user.id).count());
		// The three points are waited for rather than asserted at once.
		TestSupport.waitFor(() -> store.points.stream().filter(p -> p.userId == user.id).count() == 3);

		// a fresh install: the app's data cleared, a new installation id, the user logs in again
		ActivityLogin.cleanData();
		GPSPointMeta.deleteAll();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove(StaticSettings.PREF_UNIQUE_ID).commit();
		TestSupport.logIn("trasa@example.cz", "heslo123");
		// Only the track sync runs after the new login, so the track and its points can come only
		// from the server.
		TestSupport.runSync(SyncServiceTrack.class, RuntimeEnvironment.getApplication().getString(R.string.authority));

		List<Track> tracks = TrackMeta.getTracks(eVitoApp.getResolver());
		assertEquals(1, tracks.size());
		// The restored local track must carry the server's id for the track uploaded above.
		assertEquals(store.tracks.stream().filter(t -> t.userId == user.id).findFirst().get().id, tracks.get(0).getServer_id());
		Location[] points = GPSPointMeta.loadTrackLocation(eVitoApp.getResolver(), tracks.get(0).getID());
		assertEquals(3, points.length);
		// The third point is the fix sent with i = 2: 50.08 + 2 × 0.001 = 50.082.
		assertEquals(50.082, points[2].getLatitude(), 1e-6);
	}

	@Test
	public void trackWhoseDownloadIsCancelledComesWholeWithTheNextSync() throws Exception {
		Store.User user = TestSupport.logIn("zruseni@example.cz", "heslo123");
		Store.Track t = new Store.Track(); // recorded on another phone
		t.id = 9000;
		t.userId = user.id;
		t.name = "Večerní běh";
		// The track ended a minute ago and lasted two minutes: start = end − 120,000 ms.
		t.end = System.currentTimeMillis() - 60000;
		t.start = t.end - 120000;
		TestSupport.server().tracks.add(t);
		for (int i = 0; i < 3; i++) {
			Store.GpsPoint p = new Store.GpsPoint();
			p.userId = user.id;
			// The points fall at start, start + 60,000 and start + 120,000 ms, so the last one
			// equals the end.
			p.time = t.start + i * 60000;
			TestSupport.server().points.add(p);
		}
		// A one-element array lets the anonymous observer record its thread; a non-null entry also
		// marks the first change as handled.
		final Thread[] sync = new Thread[1];
		// With a null handler, onChange runs on the thread that notified the change, so that
		// thread is the sync storing the track.
		ContentObserver cancel = new ContentObserver(null) {
			@Override
			public void onChange(boolean self) { // the track is being stored: sync is turned off
				// Only the first notification cancels; later changes during the same sync are
				// ignored.
				if (sync[0] == null) {
					sync[0] = Thread.currentThread();
					// onChange cannot throw checked exceptions, so a failure of cancelSync is
					// rethrown unchecked.
					try { TestSupport.cancelSync(); } catch (Exception e) { throw new RuntimeException(e); }
				}
			}
		};
		// True also reports changes to URIs below TrackMeta.CONTENT_URI, such as a single track's
		// row.
		eVitoApp.getResolver().registerContentObserver(TrackMeta.CONTENT_URI, true, cancel);
		String authority = RuntimeEnvironment.getApplication().getString(R.string.authority);
		TestSupport.runSync(SyncServiceTrack.class, authority);
		// Waits until the cancelled sync's thread has ended; this needs the observer to have fired
		// during the first sync, or sync[0] is still null.
		sync[0].join();
		// Removed so that the second sync runs to the end without being cancelled.
		eVitoApp.getResolver().unregisterContentObserver(cancel);
		TestSupport.runSync(SyncServiceTrack.class, authority);

		List<Track> tracks = TrackMeta.getTracks(eVitoApp.getResolver());
		// One track, not a second copy, and all three points: the cancelled download must be
		// completed, not duplicated.
		assertEquals(1, tracks.size());
		assertEquals(3, GPSPointMeta.loadTrackLocation(eVitoApp.getResolver(), tracks.get(0).getID()).length);
	}

	@Test
	public void syncWithATokenTheServerDroppedLogsOut() throws Exception {
		// Clearing the server's tokens for the user makes the token the app got at login unknown
		// to the server.
		TestSupport.logIn("odhlaseni@example.cz", "heslo123").tokens.clear();
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, ReceiverService.class).putExtra("action", -5)); // track sync, auto-sync off
		TestSupport.runStartedServices();

		assertTrue(StaticSettings.getBooleanValue(ActivityRoot.LOGOUT));
		// The logout must be both stored in StaticSettings and broadcast as LOGOUT_REQUEST.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ActivityRoot.LOGOUT_REQUEST.equals(i.getAction())));
	}
}

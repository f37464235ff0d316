package cz.ixvovo.eVito.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import calendar.CalendarProvider;
import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.ActivityMain;
import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import cz.ixvovo.eVito.provider.UserDeviceMeta;
import server.Store;

/** J16: the menu's force sync runs the profile downloads and the track, measurement and calendar syncs. */
@RunWith(EVitoTestRunner.class)
public class ForceSyncTest {

	@Test
	public void menuItemRunsEverySync() throws Exception {
		// Registered before the activity starts, so the calendar sync finds a provider at
		// com.android.calendar, which Robolectric itself lacks.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		ActivityMain main = TestSupport.startMain("synchronizace@example.cz");
		TestSupport.runStartedServices(); // what the first run after the login starts
		Store.User user = TestSupport.server().user("synchronizace@example.cz");
		// Set after the first run's services have finished, so the values asserted below can only
		// come from the forced sync.
		user.weightGrams = 64500;
		user.unitCalories = 0; // kJ
		TestSupport.server().addDevice(user.email, 16, null, "Hrudní pás", "51234");

		shadowOf(main).clickMenuItem(R.id.forceAntDeviceSync);
		TestSupport.runStartedServices();

		// The server's 64500 g is expected back as 64500 / 1000 = 64.5, within 0.001.
		assertEquals(64.5, ApplicationSettings.getUserWeight(), 0.001);
		// The server's unitCalories 0 is expected to be stored as unit 2.
		assertEquals(2, ApplicationSettings.getUserCaloriesUnit());
		TestSupport.waitFor(() -> UserDeviceMeta.getAll().size() == 1);
		// A non-empty stamp under this key is what shows that the track sync ran.
		assertTrue(StaticSettings.getStringValue(SyncAdpTrack.LAST_SYNC_TRACK_KEY).length() > 0);
		assertEquals(3, OkolnostMereniMeta.getAll(RuntimeEnvironment.getApplication().getContentResolver()).length);
		// Try-with-resources closes the cursor even when the assertion fails.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://com.android.calendar/events"), null, null, null, null)) {
			assertTrue(c.getCount() > 0);
		}
	}
}

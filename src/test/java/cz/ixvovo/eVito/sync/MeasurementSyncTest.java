/*
 * Follows one glucose reading through the ANT-side sync. The reading is stored as not yet synced,
 * SyncServiceAntDevice starts its upload, and the value then appears among the measurements in
 * GlukoMeta. Each test logs in a fresh user on the replacement server and stores the reading with
 * reading(). It then drives the sync adapter with TestSupport.runSync and the services that sync
 * started with TestSupport.runStartedServices. Besides the round trip, the tests check that an
 * invalidation reaches the server, that a second sync doesn't start a second upload, and that a
 * refused upload leaves the reading waiting.
 */
package cz.ixvovo.eVito.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.ant.smartData.SmartLabDataOneMeasure;
import cz.ixvovo.eVito.ant.smartData.SmartLabGlucoseOneMeasure;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.OkolnostMereniMeta;
import server.Store;

@RunWith(EVitoTestRunner.class)
public class MeasurementSyncTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * The authority every runSync call here passes for SyncServiceAntDevice.
	 */
	private final String authority = RuntimeEnvironment.getApplication().getString(R.string.authorityant);

	/** A glucose meter's reading, kept as the device handlers keep it until it is sent. */
	private void reading() {
		SmartLabGlucoseOneMeasure reading = new SmartLabGlucoseOneMeasure();
		reading.deviceType = SmartLabData.SmartLabDeviceTypeGlucose;
		reading.glucose = 108;
		// Whole seconds, one hour back; for a clock at 7,200,000 ms the stamp is 7,200 − 3,600 =
		// 3,600.
		reading.timeStampInteger = (int) (System.currentTimeMillis() / 1000 - 3600);
		// The reading goes in as a one-element list.
		SmartLabDataOneMeasure.insertData(cr, Arrays.<SmartLabDataOneMeasure> asList(reading), 48213);
	}

	@Test
	public void deviceDataComesBackAsMeasurementAndItsInvalidationReachesTheServer() throws Exception {
		Store.User user = TestSupport.logIn("mereni@example.cz", "heslo123");
		reading();

		TestSupport.runSync(SyncServiceAntDevice.class, authority); // the sync the login asked for
		TestSupport.runStartedServices(); // the upload it started, then the sync again
		GlukoMeta.GlukoData[] shown = GlukoMeta.getAllData(cr, false);
		assertEquals(1, shown.length);
		// A delta of 0 demands exactly the 108 stored in reading().
		assertEquals(108, shown[0].glykemie, 0);
		assertEquals(3, OkolnostMereniMeta.getAll(cr).length);

		// the user invalidates it on the history page while the server can't be reached
		GlukoMeta.updateState(cr, true, shown[0].id);
		// This sync has to carry the invalidation that updateState stored locally up to the
		// server.
		TestSupport.runSync(SyncServiceAntDevice.class, authority);
		// The first server measurement of this user must now be marked invalid.
		assertFalse(TestSupport.server().measurements.stream().filter(m -> m.userId == user.id).findFirst().get().valid);
		// With the same false argument as before, the invalidated value is no longer listed.
		assertEquals(0, GlukoMeta.getAllData(cr, false).length);
	}

	@Test
	public void aSecondSyncWaitsForTheUploadUnderWay() throws Exception {
		TestSupport.logIn("fronta@example.cz", "heslo123");
		reading();
		TestSupport.runSync(SyncServiceAntDevice.class, authority);
		// Runs before runStartedServices, so the first sync's upload is still only queued.
		TestSupport.runSync(SyncServiceAntDevice.class, authority); // before the upload the first started has run
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// Of all the services started by the two syncs, exactly one intent carries action 2.
		assertEquals(1, started.stream().filter(i -> i.getIntExtra("action", 0) == 2).count());
		TestSupport.runStartedServices(); // the upload, then the one queued behind it
	}

	@Test
	public void anUploadTheServerRefusesIsNotStartedAgainWithoutEnd() throws Exception {
		TestSupport.logIn("nahrani@example.cz", "heslo123").tokens.clear(); // the server refuses the upload
		reading();
		TestSupport.runSync(SyncServiceAntDevice.class, authority);
		TestSupport.runStartedServices(); // the upload is refused and the reading waits for the next sync
		// The refused reading still counts as not synced, so a later sync can try it again.
		assertEquals(1, SmartLabDataOneMeasure.getNotSyncedDataCount());
	}
}

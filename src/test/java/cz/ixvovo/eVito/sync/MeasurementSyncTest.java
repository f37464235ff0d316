package cz.ixvovo.eVito.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;

import java.util.Arrays;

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

	@Test
	public void deviceDataComesBackAsMeasurementAndItsInvalidationReachesTheServer() throws Exception {
		Store.User user = TestSupport.logIn("mereni@example.cz", "heslo123");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		String authority = RuntimeEnvironment.getApplication().getString(R.string.authorityant);
		// a glucose meter's reading, kept as the device handlers keep it until it is sent
		SmartLabGlucoseOneMeasure reading = new SmartLabGlucoseOneMeasure();
		reading.deviceType = SmartLabData.SmartLabDeviceTypeGlucose;
		reading.glucose = 108;
		reading.timeStampInteger = (int) (System.currentTimeMillis() / 1000 - 3600);
		SmartLabDataOneMeasure.insertData(cr, Arrays.<SmartLabDataOneMeasure> asList(reading), 48213);

		TestSupport.runSync(SyncServiceAntDevice.class, authority); // the sync the login asked for
		TestSupport.runStartedServices(); // the upload it started, then the sync again
		GlukoMeta.GlukoData[] shown = GlukoMeta.getAllData(cr, false);
		assertEquals(1, shown.length);
		assertEquals(108, shown[0].glykemie, 0);
		assertEquals(3, OkolnostMereniMeta.getAll(cr).length);

		// the user invalidates it on the history page while the server can't be reached
		GlukoMeta.updateState(cr, true, shown[0].id);
		TestSupport.runSync(SyncServiceAntDevice.class, authority);
		assertFalse(TestSupport.server().measurements.stream().filter(m -> m.userId == user.id).findFirst().get().valid);
		assertEquals(0, GlukoMeta.getAllData(cr, false).length);
	}
}

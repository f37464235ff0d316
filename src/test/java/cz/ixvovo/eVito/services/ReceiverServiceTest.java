/*
 * Runs the three ReceiverService actions the main screen starts after a login. It then checks that
 * the user's units, personal data and devices from the server land in the app's settings and
 * device table.
 */
package cz.ixvovo.eVito.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.provider.UserDeviceMeta;
import server.Store;

@RunWith(EVitoTestRunner.class)
public class ReceiverServiceTest {

	@Test
	public void firstRunBringsUnitsPersonalDataAndDevices() throws Exception {
		Store.User user = TestSupport.logIn("profil@example.cz", "heslo123");
		// Server value 0 arrives as distance unit 2 and speed unit 1 in the app's settings.
		user.unitDistance = 0; // miles
		user.weightGrams = 82000;
		user.heightCm = 181;
		user.sex = 2;
		user.activityFactor = 3;
		TestSupport.server().addDevice(user.email, 16, null, "Hrudní pás", "70000");
		// what ActivityMain starts on its first run after a login
		Application app = RuntimeEnvironment.getApplication();
		// The actions are queued in this order and then run together by runStartedServices.
		for (int action : new int[] { -3, -2, -1 })
			app.startService(new Intent(app, ReceiverService.class).putExtra("action", action));
		TestSupport.runStartedServices();

		assertEquals(2, ApplicationSettings.getUserDistanceUnit());
		assertEquals(1, ApplicationSettings.getUserSpeedUnit());
		// Grams on the server become kilograms, so 82000 g gives 82.
		assertEquals(82, ApplicationSettings.getUserWeight(), 0.001);
		assertEquals(181, ApplicationSettings.getUserHeight(), 0.001);
		assertEquals(3, ApplicationSettings.getUserActivityIndex());
		// Server sex 2 reads as true.
		assertTrue(ApplicationSettings.getUserSex());
		List<UserDeviceMeta.UserDevice> devices = UserDeviceMeta.getAll();
		assertEquals(1, devices.size());
		assertEquals(70000, devices.get(0).deviceId); // a belt keeps its whole number
		// The device sync ends with this broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "cz.ixvovo.evito.syncUserDevicesDone".equals(i.getAction())));
	}
}

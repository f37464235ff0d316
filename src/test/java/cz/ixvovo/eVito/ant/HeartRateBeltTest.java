/*
 * Tests heart-rate belt handling through AntRadio: during a recorded track, with upload switched
 * on, when belts come and go across channels, and on the pairing screen. A belt is registered on
 * the test server as a device of type 16 with its number as serial, so the app accepts it when
 * hear() reports that number. pulse() then feeds heart-rate pages on the channel hear() returned.
 * Results are read from ServiceTrack's track, the HRM provider, the server store, the command list
 * and toasts.
 */
package cz.ixvovo.eVito.ant;

import static cz.ixvovo.eVito.TestSupport.logIn;
import static cz.ixvovo.eVito.TestSupport.server;
import static cz.ixvovo.eVito.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.ShadowCategoryBroadcasts;
import cz.ixvovo.eVito.activity.ActivityPairHrm;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.services.ServiceAnt;
import cz.ixvovo.eVito.services.ServiceTrack;
import cz.ixvovo.eVito.supportStructures.HeartRate;
import cz.ixvovo.eVito.supportStructures.Track;
import server.Store;

/** J22 and J14: an ANT+ heart-rate belt during a track, sending its pulses, and pairing one. */
@RunWith(EVitoTestRunner.class)
@Config(shadows = ShadowCategoryBroadcasts.class)
public class HeartRateBeltTest {

	/** The user with a belt paired on the server's site, and ANT running. */
	private static AntRadio withBelt(String email, int belt) throws Exception {
		logIn(email, "heslo123");
		// Type 16 and the belt number as the serial are what the app must match when the radio
		// reports the device.
		server().addDevice(email, 16, null, "Hrudní pás", "" + belt);
		AntRadio radio = new AntRadio();
		// Devices are loaded after ANT is up, as ActivityMain's ReceiverService start does.
		radio.loadUserDevices();
		return radio;
	}

	/** Six heart-rate pages (page 4, toggle bit flipping every four): the app takes every sixth. */
	private static void pulse(AntRadio radio, int ch, int bpm) {
		// i runs 0–5, and (i & 4) << 5 is 0 for 0–3 and 0x80 for 4–5, so four pages start with
		// 0x04 and two with 0x84; i also fills the byte before bpm.
		for (int i = 0; i < 6; i++)
			radio.rx(0x4E, ch, 0x04 | (i & 4) << 5, 0, 0, 0, 0, 0, i, bpm);
	}

	@Test
	public void pulsesDuringTrackReachItsStatisticsAndAreStored() throws Exception {
		AntRadio radio = withBelt("pas@example.cz", 48213);
		// FragActivity starts ServiceTrack (bound by ActivityMain) and starts the track
		ServiceTrack service = Robolectric.buildService(ServiceTrack.class, new Intent(radio.app, ServiceTrack.class))
				.create().startCommand(0, 1).get();
		service.startTrack(Track.ActivityType.Running);
		AntRadio.idle();
		// 120 is the device type given in the radio's channel-id answer.
		int ch = radio.hear(48213, 120);
		pulse(radio, ch, 150); // one pulse a second is kept (time stamps in seconds)
		Track track = service.getActualTrack();
		assertEquals(150, track.getStatistics().actualBpm);
		HeartRate[] stored = HRMMeta.getPoints(radio.app.getContentResolver(), track.getID());
		// Six pages within a few milliseconds share one second, so exactly one pulse is stored.
		assertEquals(1, stored.length);
		assertEquals(150, stored[0].bpm);
		service.stopTrack();
	}

	@Test
	public void withSendingOnPulsesReachServerInFives() throws Exception {
		final String email = "tep@example.cz";
		AntRadio radio = withBelt(email, 0x8123);
		// Switched on after ANT is up and before any pulse, so every kept pulse is sent.
		StaticSettings.setBooleanValue(radio.app.getString(R.string.hrmSendDataKey), true);
		int ch = radio.hear(0x8123, 120);
		// Five rounds at 120 to 124 bpm, one kept pulse each.
		for (int bpm = 120; bpm < 125; bpm++)
			pulse(radio, ch, bpm);
		// Uploads run in the background, so the server is polled; only this user's pulses in the
		// range count, and exactly five must arrive.
		waitFor(() -> {
			int n = 0;
			for (Store.Pulse p : server().pulses)
				n += p.userId == server().user(email).id && p.bpm >= 120 && p.bpm < 125 ? 1 : 0;
			return n == 5;
		});
	}

	@Test
	public void beltHeardAfterAnotherLeftTakesTheFreedChannel() throws Exception {
		String email = "kanaly@example.cz";
		AntRadio radio = withBelt(email, 1001);
		server().addDevice(email, 16, null, "Hrudní pás", "1002");
		server().addDevice(email, 16, null, "Hrudní pás", "1003");
		// Reloaded so the app knows all three belts before any is heard.
		radio.loadUserDevices();
		int first = radio.hear(1001, 120);
		// The alarm reopens the background search channel, which the next belt needs before it can
		// be heard.
		radio.alarm();
		int second = radio.hear(1002, 120);
		radio.event(first, 0x08); // the first belt is gone
		radio.alarm();
		// The third belt must get the first belt's freed channel, not the one the second belt
		// still holds.
		assertEquals(first, radio.hear(1003, 120)); // not the second belt's channel, still open
		assertEquals(2, second);
	}

	@Test
	public void pairingWithAntSwitchedOffKeepsTheAppRunning() throws Exception {
		logIn("bezant@example.cz", "heslo123");
		Application app = RuntimeEnvironment.getApplication();
		StaticSettings.setBooleanValue(app.getString(R.string.antKey), false);
		Robolectric.buildService(ServiceAnt.class, new Intent(app, ServiceAnt.class)).create().startCommand(0, 1);
		ActivityPairHrm screen = Robolectric.buildActivity(ActivityPairHrm.class).setup().get();
		AntRadio.idle(); // ServiceAnt takes the pairing broadcast
		// An empty list, reached without an exception, shows the screen copes with ANT switched
		// off.
		assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void pairingListsHeardBeltAndPairsItOnServer() throws Exception {
		final String email = "parovani@example.cz";
		logIn(email, "heslo123");
		AntRadio radio = new AntRadio();
		ActivityController<ActivityPairHrm> screen = Robolectric.buildActivity(ActivityPairHrm.class).setup();
		AntRadio.idle();
		int ch = radio.hear(40000, 120);
		// One heart-rate page at 72 bpm on the belt's channel lets the pairing list show the belt.
		radio.rx(0x4E, ch, 0x04, 0, 0, 0, 0, 0, 0, 72);
		ListView list = screen.get().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		TextView item = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals(radio.app.getString(R.string.numberAnt) + " 40000", item.getText().toString());
		shadowOf(list).performItemClick(0);
		AntRadio.idle();
		// Confirming the dialog pairs the belt; the toast comes after the server call, so it is
		// polled.
		screen.get().getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.editBtnOk).performClick();
		waitFor(() -> radio.app.getString(R.string.hrmPairedSuccesfully).equals(ShadowToast.getTextOfLatestToast()));
		Store.Device paired = server().devices(email).get(0);
		assertEquals(16, paired.deviceType);
		assertEquals("40000", paired.serialNumber);
		// Pausing the screen must close the channel opened for the belt, as the last command sent.
		screen.pause();
		AntRadio.idle();
		assertEquals("close " + ch, AntRadio.commands().get(AntRadio.commands().size() - 1));
	}

	@Test
	public void pairingConfirmedAfterTheScreenIsRecreated() throws Exception {
		final String email = "otoceni@example.cz";
		logIn(email, "heslo123");
		AntRadio radio = new AntRadio();
		ActivityController<ActivityPairHrm> screen = Robolectric.buildActivity(ActivityPairHrm.class).setup();
		AntRadio.idle();
		radio.rx(0x4E, radio.hear(40001, 120), 0x04, 0, 0, 0, 0, 0, 0, 72);
		shadowOf((ListView) screen.get().findViewById(android.R.id.list)).performItemClick(0);
		AntRadio.idle();
		screen.recreate(); // e.g. the phone rotated, the dialog still open
		// The dialog is looked up in the recreated activity's fragment manager, and the pairing
		// must still go through from there.
		screen.get().getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.editBtnOk).performClick();
		waitFor(() -> radio.app.getString(R.string.hrmPairedSuccesfully).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("40001", server().devices(email).get(0).serialNumber);
	}
}

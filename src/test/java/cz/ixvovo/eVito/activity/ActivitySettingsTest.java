/*
 * Exercises the settings screen and the screens it opens, always reaching them as a user does.
 * TestSupport starts and logs in ActivityMain, the settings item is clicked in its menu, and each
 * next activity is built from the intent the previous one started. tap finds a preference row by
 * key or title, clicks it and idles the main looper so dialogs and listeners run. The tests then
 * check each effect where it lands: the sync framework, the recorded ANT commands, the test
 * server's store or the Bluetooth shadows. Server work is asynchronous, so results are awaited
 * with TestSupport.waitFor.
 */
package cz.ixvovo.eVito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dsi.ant.AntInterface;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.ant.ANTPlusService;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.provider.AntDeviceProvider;
import cz.ixvovo.eVito.provider.DatabaseProvider;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.services.ServiceAnt;
import server.Store;

/** J11 settings, J12 send log, J13 devices and J15 Bluetooth devices, opened from the main screen's menu. */
@RunWith(EVitoTestRunner.class)
public class ActivitySettingsTest {

	/**
	 * Shared application context, used for resources, the content resolver and the shadow that
	 * records started activities and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings screen, opened from the main screen's menu. */
	private ActivitySettings settings(ActivityMain main) {
		// The menu click only records an intent; the settings activity is then built from it, so
		// it receives what ActivityMain put in.
		shadowOf(main).clickMenuItem(R.id.itemSettings);
		return Robolectric.buildActivity(ActivitySettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Taps the settings row whose preference has this key or title; returns the row. */
	private static View tap(ActivitySettings settings, String keyOrTitle) {
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Walks the adapter's items rather than the laid-out children, so a row is found even if
		// it was never drawn; the first preference matching by key or by title wins.
		for (int i = 0; i < rows.getCount(); i++) {
			Preference p = (Preference) rows.getItem(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				// A fresh row view is created for the click and returned, so callers can reach its
				// children, as the log test does with its title.
				View row = rows.getView(i, null, list);
				list.performItemClick(row, i, rows.getItemId(i));
				idle();
				return row;
			}
		}
		// A missing preference fails the test and names the key or title that was looked for.
		throw new AssertionError("no row " + keyOrTitle);
	}

	@Test
	public void distanceUnitChangesItsSummaryAndTheTrackDistance() throws Exception {
		ActivityMain main = TestSupport.startMain("units@example.cz");
		ActivitySettings settings = settings(main);
		// The summary must start as the first entry of the unit array and become the second after
		// item 1 is picked in the list dialog.
		String key = app.getString(R.string.settingDistanceUnit);
		String[] units = app.getResources().getStringArray(R.array.listArrayDistanceUnit);
		assertEquals(units[0], settings.findPreference(key).getSummary().toString());
		tap(settings, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(units[1], settings.findPreference(key).getSummary().toString());

		// Starting a track and tapping the strip's second item shows the distance on the main
		// text, which must now end with the mile unit chosen above.
		main.findViewById(R.id.startBtnText).performClick();
		((ViewGroup) main.findViewById(R.id.starActivityItemContainer)).getChildAt(1).performClick(); // map: distance
		idle();
		assertTrue(((TextView) main.findViewById(R.id.startMainText)).getText().toString().endsWith(app.getString(R.string.unitMile)));
	}

	@Test
	public void switchingAntOffReachesServiceAnt() throws Exception {
		ActivityMain main = TestSupport.startMain("antoff@example.cz");
		// a phone's airplane mode switches these radios, ANT not among them
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi,nfc");
		// ANT is switched on in the stored settings before ServiceAnt starts, so the checkbox
		// starts checked and the tap turns ANT off.
		StaticSettings.setBooleanValue(app.getString(R.string.antKey), true); // the user had ANT on
		// Binding to ANTPlusService yields the binder of an actually created instance, so
		// ServiceAnt's bind reaches working service code.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ANTPlusService.class),
				Robolectric.buildService(ANTPlusService.class).create().get().onBind(null));
		Intent started;
		// Drains the services ActivityMain started until ServiceAnt's intent comes up; intents
		// without a component are skipped because they cannot be compared by class name.
		while ((started = shadowOf(app).getNextStartedService()).getComponent() == null
				|| !ServiceAnt.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildService(ServiceAnt.class, started).create().startCommand(0, 1); // as the host runs what ActivityMain started
		idle();
		ActivitySettings settings = settings(main);
		// Clears the recorded ANT commands, so only those caused by the tap are inspected.
		AntInterface.clearCommands();
		tap(settings, app.getString(R.string.antKey));
		assertFalse(((CheckBoxPreference) settings.findPreference(app.getString(R.string.antKey))).isChecked());
		// Passes if any recorded command releases the forced claim, whatever else was sent
		// alongside it.
		boolean released = false;
		for (AntInterface.Command c : AntInterface.getCommands())
			released |= c.text.equals("stopForceClaim");
		assertTrue(released);
	}

	@Test
	public void syncSwitchAndPeriodReachContentResolver() throws Exception {
		ActivityMain main = TestSupport.startMain("syncswitch@example.cz");
		Account account = AccountManager.get(app).getAccountsByType("cz.ixvovo.evito.auth")[0];
		// The checkbox must mirror the sync framework's current flag, whichever value it has, and
		// the tap must invert that flag.
		boolean on = ContentResolver.getSyncAutomatically(account, DatabaseProvider.AUTHORITY);
		ActivitySettings settings = settings(main);
		assertEquals(on, ((CheckBoxPreference) settings.findPreference(app.getString(R.string.syncTrackKey))).isChecked());
		tap(settings, app.getString(R.string.syncTrackKey));
		assertEquals(!on, ContentResolver.getSyncAutomatically(account, DatabaseProvider.AUTHORITY));

		tap(settings, app.getString(R.string.syncPeriodKey)); // 0:15, one minute up snaps to 0:20
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentMinute(16);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The chosen period must be applied to all three authorities as 20 * 60 = 1200 seconds,
		// read as the first periodic sync of each.
		for (String authority : new String[] { DatabaseProvider.AUTHORITY, AntDeviceProvider.AUTHORITY, "com.android.calendar" })
			assertEquals(20 * 60, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
	}

	@Test
	public void sendingTheLogPutsTheNotesOnTheServerAndClearsThem() throws Exception {
		ActivityMain main = TestSupport.startMain("sendlog@example.cz");
		TestSupport.server().addDevice("sendlog@example.cz", 5, 1, "Váha", "4321");
		TestSupport.runStartedServices(); // the device download writes its notes
		// The notes are captured before sending; the server must later hold an upload with exactly
		// this text.
		final String notes = NoteMeta.getAllDataToSend();
		// A non-empty log keeps the test from passing on an empty upload.
		assertFalse(notes.isEmpty());
		ActivitySettings settings = settings(main);
		tap(settings, app.getString(R.string.settingLog)).findViewById(android.R.id.title).performClick();
		TestSupport.waitFor(() -> {
			for (Store.LogUpload log : TestSupport.server().logs)
				if (notes.equals(log.text)) return true;
			return false;
		});
		// After a successful send, the local notes are expected to end with the success message.
		TestSupport.waitFor(() -> NoteMeta.getAllDataToSend().trim().endsWith(app.getString(R.string.LogFileSuccesfullSend)));
		// Exactly one line left means the sent notes were cleared and only the success line was
		// written.
		assertEquals(1, NoteMeta.getAllDataToSend().split("\n").length);
	}

	/** The devices screen, opened from the settings, once it lists the heart-rate belt the server holds for the user. */
	private ActivityController<ActivityDevices> devicesWithABelt(String email) throws Exception {
		ActivityMain main = TestSupport.startMain(email);
		TestSupport.server().addDevice(email, 16, null, "Hrudní pás", "54321");
		TestSupport.runStartedServices(); // ActivityMain's download of the user's devices
		tap(settings(main), app.getString(R.string.availableDevices));
		ActivityController<ActivityDevices> devices = Robolectric.buildActivity(ActivityDevices.class, shadowOf(app).getNextStartedActivity()).setup();
		final ListView list = (ListView) devices.get().findViewById(android.R.id.list);
		// Waits for the single belt row, since the list fills only after the download finishes.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		return devices;
	}

	/** Long-presses the first row, as the host does; returns the row. */
	private static View longPress(ListView list) {
		// The long-click listener is called directly with a freshly made row, which is returned so
		// its text can be checked.
		View row = list.getAdapter().getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0));
		idle();
		return row;
	}

	@Test
	public void deviceOnTheServerListsAndUnpairs() throws Exception {
		final String email = "unpair@example.cz";
		ActivityDevices devices = devicesWithABelt(email).get();
		final ListView list = (ListView) devices.findViewById(android.R.id.list);
		// The row must show the belt's number as the server holds it.
		assertTrue(((TextView) longPress(list).findViewById(R.id.numberDevice)).getText().toString().endsWith("54321"));
		((DialogFragment) devices.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.editBtnOk).performClick();
		TestSupport.waitFor(() -> app.getString(R.string.deleteUserSuccesfull).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.server().devices(email).isEmpty());
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void unpairConfirmedAfterTheScreenIsRecreated() throws Exception {
		ActivityController<ActivityDevices> devices = devicesWithABelt("recreate@example.cz");
		longPress((ListView) devices.get().findViewById(android.R.id.list));
		ActivityDevices recreated = devices.recreate().get(); // e.g. the phone rotated, the dialog still open
		((DialogFragment) recreated.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.editBtnOk).performClick();
		TestSupport.waitFor(() -> app.getString(R.string.deleteUserSuccesfull).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.server().devices("recreate@example.cz").isEmpty());
	}

	@Test
	public void bondedBluetoothDevicesList() throws Exception {
		BluetoothDevice meter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(meter).setName("FORA D40");
		// The single bonded device is set before ActivityMain starts, so the pairing screen sees
		// it from its first load.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(meter));
		ActivityMain main = TestSupport.startMain("bonded@example.cz");
		tap(settings(main), app.getString(R.string.btDevices));
		ActivityPairBT bt = Robolectric.buildActivity(ActivityPairBT.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView list = (ListView) bt.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		// The row shows the name, a newline, a space and then the address.
		assertEquals("FORA D40\n 00:11:22:33:44:55", ((TextView) row.findViewById(R.id.numberDevice)).getText().toString());
		bt.findViewById(R.id.btSearchBtn).performClick();
		// The search button hands over to the system Bluetooth settings instead of scanning
		// itself.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void phoneWithoutBluetoothListsNoDevices() throws Exception {
		// With Bluetooth reported unsupported, the pairing screen must still open and list
		// nothing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityMain main = TestSupport.startMain("nobt@example.cz");
		tap(settings(main), app.getString(R.string.btDevices));
		ActivityPairBT bt = Robolectric.buildActivity(ActivityPairBT.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(0, ((ListView) bt.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}

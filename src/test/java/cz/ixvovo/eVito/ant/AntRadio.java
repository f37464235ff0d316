/*
 * Stands in for the ANT radio and the Android host around ServiceAnt in Robolectric tests. The
 * constructor brings the radio up and checks that the app opened its search channel. After that,
 * rx() delivers radio messages as broadcasts, runs the IntentServices the app started through
 * runStartedServices() and run(), and answers the app's acknowledged and burst sends. What the app
 * sent is read from AntInterface's static command list; the constructor clears it, and the
 * answered counter marks how far it has been answered.
 */
package cz.ixvovo.eVito.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dsi.ant.AntInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.services.AntRecieverService;
import cz.ixvovo.eVito.services.ReceiverService;
import cz.ixvovo.eVito.services.ServiceAnt;

/**
 * Plays the host around ServiceAnt, started as ActivityMain starts it with the antKey setting on,
 * and the ANT radio it drives: the radio's messages go out as ANT_RX_MESSAGE_ACTION broadcasts,
 * and every acknowledged or burst send of the app is answered with "transfer complete".
 */
public final class AntRadio {
	/**
	 * Package-visible so tests can read strings, settings and the content resolver from it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, reused so every intent reaches the same running instance.
	 */
	private final Map<Class<?>, ServiceController<? extends IntentService>> workers = new HashMap<>();
	/**
	 * startId grows with each start command; answered is the index of the first command not yet
	 * answered.
	 */
	private int startId, answered;

	/** Starts ServiceAnt, lets the radio come up, and checks it opened the search channel 0. */
	public AntRadio() {
		// Clearing keeps the static command list in step with answered, which starts at 0 for each
		// instance.
		AntInterface.clearCommands();
		// a phone's airplane mode switches these radios, ANT not among them
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi,nfc");
		StaticSettings.setBooleanValue(app.getString(R.string.antKey), true);
		ANTPlusService ant = Robolectric.buildService(ANTPlusService.class).create().get();
		// Binding to ANTPlusService from now on returns this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ANTPlusService.class), ant.onBind(null));
		Robolectric.buildService(ServiceAnt.class, new Intent(app, ServiceAnt.class)).create().startCommand(0, 1);
		idle();
		// Order matters: ANT_ENABLED must lead to a reset, and only after ANT_RESET does the app
		// open channel 0.
		status("ANT_ENABLED");
		assertTrue(commands().contains("reset"));
		status("ANT_RESET");
		assertTrue(commands().contains("open 0"));
	}

	/** The app's ANT commands so far (AntInterface.Command texts). */
	static List<String> commands() {
		List<String> texts = new ArrayList<>();
		for (AntInterface.Command c : AntInterface.getCommands())
			texts.add(c.text);
		return texts;
	}

	void status(String action) {
		app.sendBroadcast(new Intent("com.dsi.ant.intent.action." + action));
		idle();
	}

	/** The search channel hears a device; the radio answers the app's channel-ID request. Returns the channel opened for it, or -1. */
	public int hear(int number, int type) {
		// Only commands sent from here on are searched for the opened channel.
		int from = commands().size();
		// A data message on channel 0 with an all-zero payload, after which the app must ask for
		// the channel id.
		rx(0x4E, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		assertEquals("request 0 81", commands().get(commands().size() - 1));
		// The device number goes low byte first; rx's byte cast keeps the lowest 8 bits, so 48213
		// is sent as 85 and 188.
		rx(0x51, 0, number, number >> 8, type, 0);
		List<String> sent = commands().subList(from, commands().size());
		// The first "open" among the new commands names the channel; none means the app did not
		// take the device.
		for (String c : sent)
			if (c.startsWith("open "))
				return Integer.parseInt(c.substring(5));
		return -1;
	}

	/**
	 * One message from the radio: [length, id, channel, payload...]; then the host runs what the app
	 * started. Messages come at least a millisecond apart (a device sends a few a second), so the
	 * first note each one leads to is first in its millisecond: the note table keeps one per ms.
	 */
	void rx(int id, int channel, int... payload) {
		try {
			// Sleeping a millisecond before each message keeps notes from two messages out of the
			// same millisecond.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		byte[] m = new byte[payload.length + 3];
		// The length byte counts the channel byte and payload: four payload values give 5, in a
		// 7-byte message.
		m[0] = (byte) (payload.length + 1);
		m[1] = (byte) id;
		m[2] = (byte) channel;
		for (int i = 0; i < payload.length; i++)
			m[i + 3] = (byte) payload[i];
		app.sendBroadcast(new Intent("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION").putExtra("com.dsi.ant.intent.ANT_MESSAGE", m));
		idle();
		runStartedServices();
		List<AntInterface.Command> sent = AntInterface.getCommands();
		// Each command is answered once: answered moves past it before event() runs, so the nested
		// rx() skips it.
		while (answered < sent.size()) {
			String c = sent.get(answered++).text;
			if (c.startsWith("acknowledged ") || c.startsWith("burst "))
				event(Integer.parseInt(c.substring(c.indexOf(' ') + 1)), 0x05);
		}
	}

	/** The 5 s alarm AntPlusManager set goes off: AntTimer has the background search channel opened again. */
	void alarm() {
		app.sendBroadcast(new Intent(app, AntTimer.class));
		idle();
	}

	/** A channel event: 0x05 transfer complete, 0x08 drop to search (the device is gone). */
	void event(int channel, int code) {
		rx(0x40, channel, 0x01, code);
	}

	/** Runs the ReceiverService and AntRecieverService intents the app started, in order, each to its end. */
	void runStartedServices() {
		Intent i;
		// Drains Robolectric's queue of started services; intents for any other service are taken
		// off and not run.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (name.equals(ReceiverService.class.getName()))
				run(ReceiverService.class, i);
			else if (name.equals(AntRecieverService.class.getName()))
				run(AntRecieverService.class, i);
		}
	}

	/** Delivers the intent to the one running instance of the service and waits for its worker. */
	void run(Class<? extends IntentService> service, Intent intent) {
		ServiceController<? extends IntentService> c = workers.get(service);
		if (c == null)
			workers.put(service, c = Robolectric.buildService(service).create());
		c.withIntent(intent).startCommand(0, ++startId);
		// An IntentService works on its own looper; idling it through its mServiceLooper field
		// runs the intent to its end, and idling the main looper then delivers what it posted.
		shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
		idle();
	}

	/** The user's devices as the app loads them (ReceiverService -1, as ActivityMain starts it). */
	public void loadUserDevices() {
		run(ReceiverService.class, new Intent(app, ReceiverService.class).putExtra("action", -1));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

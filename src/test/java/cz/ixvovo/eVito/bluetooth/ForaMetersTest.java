/*
 * Simulates a Fora meter behind Robolectric's Bluetooth shadows and drives the app's Bluetooth and
 * ANT services until the meter's records reach the test server. MeterAtHand gives the app an
 * insecure RFCOMM socket. The socket's output stream checks each host frame and writes the static
 * Meter's answer back into the socket's input pipe. The static fields meter, opening and off are
 * shared between that shadow and the tests, and meterOn clears the last two before each test. Each
 * test sets meter first, then calls session or drives ServiceBT directly.
 */
package cz.ixvovo.eVito.bluetooth;

import static cz.ixvovo.eVito.TestSupport.logIn;
import static cz.ixvovo.eVito.TestSupport.server;
import static cz.ixvovo.eVito.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.ShadowCategoryBroadcasts;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.ant.AntRadio;
import cz.ixvovo.eVito.ant.ANTPlusService;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.provider.UserDeviceMeta;
import cz.ixvovo.eVito.services.ReceiverService;
import cz.ixvovo.eVito.services.ServiceAnt;
import cz.ixvovo.eVito.services.ServiceBT;
import server.Store;

/** J27-J29: a Fora meter at hand, its records read over Bluetooth, uploaded, and noted on the log. */
@RunWith(EVitoTestRunner.class)
@Config(shadows = ForaMetersTest.MeterAtHand.class)
public class ForaMetersTest {

	/** The meter: its answer to a command with a record index (null: none). */
	interface Meter {
		/**
		 * command is the host frame's second byte as 0..255; index is d0 and d1 read
		 * little-endian.
		 */
		byte[] answer(int command, int index);
	}

	/**
	 * Read by the socket's output stream on every well-formed frame, so each test assigns it
	 * before the app can connect.
	 */
	static Meter meter;
	/**
	 * Written into the input pipe as soon as a socket is created, before any host frame; null
	 * sends nothing.
	 */
	static byte[] opening; // what the meter says first, unasked
	/**
	 * Set by a power-off frame on one socket and read when the next socket is created, possibly on
	 * another thread, hence volatile; once true, every later socket fails to connect until meterOn
	 * clears it.
	 */
	static volatile boolean off;
	/**
	 * Never reset between tests, so a test compares it with a count taken beforehand rather than
	 * with zero.
	 */
	static int sockets; // opened by the host's stack so far

	/**
	 * The insecure RFCOMM socket the host's stack opens to the meter (Robolectric's device shadow
	 * has only the secure one). The meter speaks the serial port profile, answers each well-formed
	 * frame, and turns off after power off.
	 */
	@Implements(BluetoothDevice.class)
	public static class MeterAtHand extends ShadowBluetoothDevice {
		/**
		 * Only the one service UUID is served; any other throws before the count rises. A socket
		 * made while off still counts, because sockets grows before the off check.
		 */
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			if (!UUID.fromString("00001101-0000-1000-8000-00805F9B34FB").equals(uuid))
				throw new IOException("no such service");
			sockets++;
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket s = Shadow.extract(socket);
			// Bytes written to this pipe become what the app reads from the socket's input stream.
			final PipedOutputStream toApp = s.getInputStreamFeeder();
			// While off, the socket is handed back already closed with a connect exception set, so
			// the app's connect fails as it would with a meter out of reach.
			if (off) {
				s.setConnectException(new IOException("meter off"));
				socket.close();
				return socket;
			}
			// Written before the app sends anything, so the pipe buffers it and the app reads it
			// ahead of every answer.
			if (opening != null)
				toApp.write(opening);
			s.setOutputStream(new PipedOutputStream() {
				@Override
				public void write(byte[] b, int from, int len) throws IOException {
					// A host frame must be exactly 8 bytes, start with 0x51, carry 0xA3 at byte 6
					// and end with the byte-wrapped sum of bytes 0..6. For example
					// 0x51,0x2B,0,0,0,0,0xA3 sums to 0x11F, so byte 7 must be 0x1F. Anything else
					// is dropped without an answer.
					byte sum = 0;
					for (int i = 0; i < 7; i++)
						sum += b[from + i];
					if (len != 8 || b[from] != 0x51 || b[from + 6] != (byte) 0xA3 || b[from + 7] != sum)
						return;
					// Command 0x50 latches off for later sockets, but this frame is still
					// answered.
					off |= b[from + 1] == 0x50;
					// d0=0x01 and d1=0x00 give index 1; each unit of d1 adds 256.
					byte[] answer = meter.answer(b[from + 1] & 0xFF, (b[from + 2] & 0xFF) | (b[from + 3] & 0xFF) << 8);
					// A null answer leaves the app with nothing to read.
					if (answer != null) {
						toApp.write(answer);
						toApp.flush();
					}
				}
			});
			return socket;
		}
	}

	/**
	 * Static state outlives a test, so opening and off are cleared here, along with the recorded
	 * ANT commands that the glucose test inspects; meter and sockets are left as they are.
	 */
	@Before
	public void meterOn() {
		opening = null;
		off = false;
		AntInterface.clearCommands();
	}

	/** A meter's frame [0x51, command, d0..d3, 0xA5, sum]. */
	static byte[] reply(int command, int... d) {
		// Byte 7 starts at 0, so the loop adds bytes 0..6 into it, wrapping at 256. This is the
		// same checksum the socket checks on host frames, but with 0xA5 in place of 0xA3. Callers
		// must pass four data values.
		byte[] f = {0x51, (byte) command, (byte) d[0], (byte) d[1], (byte) d[2], (byte) d[3], (byte) 0xA5, 0};
		for (int i = 0; i < 7; i++)
			f[7] += f[i];
		return f;
	}

	/** A record time as the meters give it: day and month, month and year, minute, hour. */
	static int[] time(int year, int month, int day, int hour, int minute) {
		// 2024-03-05 08:30 packs as 5 | 3<<5 = 101, then 0 | 24<<1 = 48, then 30 and 8. Bit 3 of
		// the month goes to the low bit of the second byte, so October (10) gives day | 2<<5 and 1
		// | (year-2000)<<1.
		return new int[]{day | (month & 7) << 5, month >> 3 | (year - 2000) << 1, minute, hour};
	}

	/**
	 * The user (with ANT on) has the meter on the server's site; the app loads its devices and
	 * starts its services as ActivityMain does, the host runs the uploads it starts, until the
	 * server holds the records and the log page shows the upload's note. Returns the records.
	 * That note comes after the upload's network I/O, so it is first in its millisecond; the
	 * record count note shares its ms with the disconnect note, and the note table (time_stamp
	 * unique) may drop it.
	 */
	static List<Store.Measurement> session(String email, int type, int records) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Store.User user = logIn(email, "heslo123");
		server().addDevice(email, type, null, "Fora", "00112233AABB");
		// Turns the ANT setting on, so ServiceAnt is active and the glucose test can check that
		// the radio is released and claimed again.
		StaticSettings.setBooleanValue(app.getString(R.string.antKey), true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell,bluetooth,wifi");
		// A bind to ANTPlusService resolves to the binder of a service created here, since
		// Robolectric does not create bound services by itself.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ANTPlusService.class),
				Robolectric.buildService(ANTPlusService.class).create().get().onBind(null));
		// Action -1 loads the user's devices; the wait that follows makes sure the Fora row is
		// stored before ServiceBT starts.
		Robolectric.buildService(ReceiverService.class, new Intent(app, ReceiverService.class).putExtra("action", -1))
				.create().startCommand(0, 1);
		waitFor(() -> UserDeviceMeta.getAll().size() == 1);
		Robolectric.buildService(ServiceAnt.class, new Intent(app, ServiceAnt.class)).create().startCommand(0, 1);
		Robolectric.buildService(ServiceBT.class, new Intent(app, ServiceBT.class)).create().startCommand(0, 1);
		List<Store.Measurement> stored = new ArrayList<>();
		// Robolectric only records the services the app starts. Each poll therefore takes one
		// started intent and runs it when it targets ReceiverService; other intents are dropped.
		// The stored list is rebuilt on every poll, so it holds exactly this user's measurements
		// when the wait ends.
		waitFor(() -> {
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null && started.getComponent().getClassName().equals(ReceiverService.class.getName()))
				Robolectric.buildService(ReceiverService.class, started).create().startCommand(0, 1);
			stored.clear();
			for (Store.Measurement m : server().measurements)
				if (m.userId == user.id)
					stored.add(m);
			// Both conditions are needed, because the records can land before the success note is
			// written.
			return stored.size() == records && TestSupport.notes().contains(app.getString(R.string.DownloadSucced));
		});
		shadowOf(Looper.getMainLooper()).idle(); // what the meter's thread posted before the upload started
		// The serial is the device address registered at the start of the session.
		assertEquals("00112233AABB", stored.get(0).serial);
		return stored;
	}

	@Test
	public void glucoseMeterRecordsReachTheServerAndAntIsBoundAgain() throws Exception {
		// 300 needs two bytes, 300 & 0xFF = 44 in d0 and 300 >> 8 = 1 in d1; 95 fits in d0 alone.
		int[] glucose = {95, 300};
		// 0x2B answers with d0 equal to the number of records session waits for; record i is dated
		// 5+i March, so the two records differ by a day.
		meter = (command, i) -> command == 0x2B ? reply(0x2B, 2, 0, 0, 0)
				: command == 0x25 ? reply(0x25, time(2024, 3, 5 + i, 8, 30))
				: command == 0x26 ? reply(0x26, glucose[i] & 0xFF, glucose[i] >> 8, 0, 0) : null;
		List<Store.Measurement> stored = session("fora-glucose@example.com", 19, 2);
		// Upload order is not asserted, so the records are sorted by time before their values are
		// compared.
		stored.sort((a, b) -> Long.compare(a.time, b.time));
		assertEquals(95, stored.get(0).glucose, 0);
		assertEquals(300, stored.get(1).glucose, 0);
		// Record 0 is 2024-03-05 08:30, which is 1709627400000 ms in UTC.
		assertEquals(1709627400000L, stored.get(0).time);
		// the session released the ANT radio, and ServiceAnt bound and claimed it again after
		String radio = AntInterface.getCommands().toString();
		// The string must contain stopForceClaim, and the last forceClaim eVito must come after
		// the first stopForceClaim.
		assertTrue(radio, radio.contains("stopForceClaim") && radio.lastIndexOf("forceClaim eVito") > radio.indexOf("stopForceClaim"));
		// Exactly one service connection remains bound after the session.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void bloodPressureMeterRecordReachesTheServer() throws Exception {
		// Unlike the glucose meter, this one also answers the power-off 0x50, which sets off for
		// any later socket.
		meter = (command, i) -> command == 0x2B ? reply(0x2B, 1, 0, 0, 0)
				: command == 0x25 ? reply(0x25, time(2024, 3, 5, 7, 0))
				: command == 0x26 ? reply(0x26, 128, 97, 82, 71)
				: command == 0x50 ? reply(0x50, 0, 0, 0, 0) : null;
		Store.Measurement m = session("fora-pressure@example.com", 21, 1).get(0);
		// The data bytes land as systolic from d0, diastolic from d2 and pulse from d3.
		assertEquals(128, m.systolic, 0);
		assertEquals(82, m.diastolic, 0);
		assertEquals(71, m.pulse, 0);
	}

	@Test
	public void weightScaleRecordWithDecimalsReachesTheServer() throws Exception {
		// The scale's record is a 32-byte answer to 0x71 rather than an 8-byte frame, and it is
		// sent as it stands with no checksum computed.
		byte[] record = new byte[32];
		record[0] = 0x51;
		record[1] = 0x71;
		record[4] = 24; // 2024-03-05 07:15
		record[5] = 3;
		record[6] = 5;
		record[7] = 7;
		record[8] = 15;
		// 756 is stored big-endian, 756 >> 8 = 2 in byte 16 and (byte) 756 = 0xF4 in byte 17;
		// tenths of a kilogram give 75600 g.
		record[16] = 756 >> 8; // 75.6 kg
		record[17] = (byte) 756;
		record[25] = (byte) 215; // 21.5 % body fat
		// the scale opens with 0x54; its clock is wrong, so the app sets it; it holds one record
		opening = reply(0x54, 1, 0, 0, 0);
		// Only index 0 of command 0x71 yields a record; 0x23 answers with a clock set in 2001.
		meter = (command, i) -> command == 0x23 ? reply(0x23, time(2001, 1, 1, 0, 0))
				: command == 0x33 ? reply(0x33, 0, 0, 0, 0)
				: command == 0x2B ? reply(0x2B, 1, 0, 0, 0)
				: command == 0x71 && i == 0 ? record : null;
		Store.Measurement m = session("fora-scale@example.com", 20, 1).get(0);
		assertEquals(75600, m.weightGrams, 0);
		assertEquals(21.5, m.bodyFat, 0.001);
	}

	@Test
	@Config(shadows = ShadowCategoryBroadcasts.class)
	public void bluetoothSwitchedOnWhileAntRunsStartsNoSession() throws Exception {
		String email = "fora-ant@example.com";
		logIn(email, "heslo123");
		server().addDevice(email, 21, null, "Fora", "00112233AABB");
		server().addDevice(email, 5, 1, "SmartLab", "" + (354091008L + 0x0321));
		// The radio is built directly and given the user's devices, without any ANT service bound.
		AntRadio radio = new AntRadio();
		radio.loadUserDevices();
		// Any socket made from here on fails to connect but is still counted.
		off = true; // the meter is out of reach
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(ServiceBT.class, new Intent(app, ServiceBT.class)).create().startCommand(0, 1);
		radio.hear(0x0321, 119); // the scale's session: ANT is running
		// Taken after ServiceBT has started, so only sockets opened in reaction to the broadcast
		// could change it.
		int opened = sockets;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user switches Bluetooth on
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// Runs the receivers of the state broadcast before the count is compared.
		shadowOf(Looper.getMainLooper()).idle();
		// No socket was created at all, not even one that failed.
		assertEquals(opened, sockets);
	}
}

/*
 * Tests SmartLab devices (scale, glucose meter, blood pressure meter and pedometer) from the
 * moment the radio hears them until their data reach the test server. setUp registers the device,
 * or none for a type of 0, and brings ANT up. Each test then feeds the device's pages through
 * AntRadio.rx, ends the session with a drop-to-search event, and reads the server's measurements
 * and the log notes. Two- and four-byte numbers are sent low byte first and cut to single bytes by
 * rx.
 */
package cz.ixvovo.eVito.ant;

import static cz.ixvovo.eVito.TestSupport.logIn;
import static cz.ixvovo.eVito.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import cz.ixvovo.eVito.EVitoTestRunner;
import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.TestSupport;
import cz.ixvovo.eVito.ShadowCategoryBroadcasts;
import server.Store;

/**
 * J23-J26: a SmartLab device registered for the user comes within reach of the radio; its session
 * ends with the measurements on the server and notes on the log page.
 */
@RunWith(EVitoTestRunner.class)
@Config(shadows = ShadowCategoryBroadcasts.class)
public class SmartLabDevicesTest {

	/** Logs the user in, registers the device on the server, lets the app load it and start ANT. */
	private AntRadio setUp(String email, int serverType, Integer profile, long serial) throws Exception {
		logIn(email, "heslo123");
		// A type of 0 registers nothing, leaving the user with no device.
		if (serverType > 0)
			server().addDevice(email, serverType, profile, "SmartLab", "" + serial);
		AntRadio radio = new AntRadio();
		radio.loadUserDevices();
		return radio;
	}

	private static List<Store.Measurement> measurements(String email) throws Exception {
		List<Store.Measurement> list = new ArrayList<>();
		for (Store.Measurement m : server().measurements)
			if (m.userId == server().user(email).id)
				list.add(m);
		return list;
	}

	/** The one measurement the server holds for the user. */
	private static Store.Measurement measurement(String email) throws Exception {
		List<Store.Measurement> list = measurements(email);
		// Exactly one: a duplicate upload or none fails here.
		assertEquals(1, list.size());
		return list.get(0);
	}

	/**
	 * Notes of a session that reached the server. Only notes first in their millisecond are checked
	 * (the note table keeps one note per ms, time_stamp unique): the first note of the radio's last
	 * message, and the one written after the upload.
	 */
	private static void assertSessionNotes(AntRadio radio, String device) {
		List<String> notes = TestSupport.notes();
		// notes.toString() is the failure message, so a failed check prints every note.
		assertTrue(notes.toString(), notes.contains("Odpojeno zařízení eVito " + device));
		assertTrue(notes.toString(), notes.contains(radio.app.getString(R.string.DownloadSucced)));
	}

	/** The scale's device number is 0x8000 or more: the registered number must match unsigned. */
	@Test
	public void scaleSessionReachesServer() throws Exception {
		String email = "vaha@example.cz";
		// 0x9C41 is 40001; as a signed 16-bit value it would read −25535 and no longer match the
		// registered serial.
		int number = 0x9C41;
		// The registered serial is 354091008 plus the device number, and the server must keep that
		// same value.
		AntRadio radio = setUp(email, 5, 1, 354091008L + number);
		int ch = radio.hear(number, 119);
		assertTrue(ch > 0);
		radio.rx(0x4E, ch, 0x51, 0, 0, 0, number, number >> 8, 0, 0); // product information: the device id
		// 7525 hundredths of a kilogram, 75.25 kg, is expected back as 75250 g.
		radio.rx(0x4E, ch, 0x01, 1, 0, 0, 0, 0, 7525, 7525 >> 8); // page 1, profile 1: 75.25 kg
		radio.rx(0x4E, ch, 0x04, 1, 0, 0, 0, 3100, 3100 >> 8, 31); // page 4: muscle 31 kg, bone 3.1 kg
		// Dropping to search ends the session and triggers the upload checked below.
		radio.event(ch, 0x08);
		Store.Measurement m = measurement(email);
		assertEquals(75250, m.weightGrams, 0.1);
		assertEquals(31, m.muscleMass, 0.01);
		assertEquals("" + (354091008L + number), m.serial);
		assertSessionNotes(radio, "Váha");
	}

	@Test
	public void scaleRefusesProfileNotRegisteredForUser() throws Exception {
		String email = "vaha2@example.cz";
		// The scale is registered for profile 1 only, so profile 2's data must be refused.
		AntRadio radio = setUp(email, 5, 1, 354091008L + 0x0777);
		int ch = radio.hear(0x0777, 119);
		radio.rx(0x4E, ch, 0x51, 0, 0, 0, 0x77, 0x07, 0, 0); // product information
		radio.rx(0x4E, ch, 0x01, 2, 0, 0, 0, 0, 7525, 7525 >> 8); // page 1 of profile 2
		radio.event(ch, 0x08);
		assertTrue(TestSupport.notes().contains("Váha neposlala žádná data pro profil 2, přenos byl odmítnut"));
		assertTrue(measurements(email).isEmpty());
	}

	@Test
	public void glucoseMeterSessionReachesServer() throws Exception {
		String email = "glukometr@example.cz";
		// 1600000000 − 599616000 = 1000384000 s, sent as four bytes, must come back as
		// 1600000000000 ms.
		int number = 0x8421, time = 1600000000 - 599616000; // s since 1989
		AntRadio radio = setUp(email, 7, null, 1041170432L + number);
		int ch = radio.hear(number, 22);
		int[] reading = { 0x01, time, time >> 8, time >> 16, time >> 24, 1, 101, 0 }; // reading 1: 101
		radio.rx(0x4E, ch, reading); // the first page names the device by its channel's number
		radio.rx(0x4E, ch, 0x43, 0x33, 0, 0, number, number >> 8, 0x02, 0); // beacon with the device id
		// The same reading is sent again after the beacon, yet exactly one measurement must reach
		// the server.
		radio.rx(0x4E, ch, reading);
		radio.rx(0x4E, ch, 0x51, 0, 0, 0, 0, 0, 0, 0); // end of the records
		radio.event(ch, 0x08);
		Store.Measurement m = measurement(email);
		assertEquals(101, m.glucose, 0.01);
		assertEquals(1600000000000L, m.time);
		assertSessionNotes(radio, "Glukometr");
	}

	@Test
	public void bloodPressureMeterSendsItsFitFile() throws Exception {
		String email = "tlakomer@example.cz";
		// 1600000000 − 631152000 = 968848000 s of FIT time, again expected back as 1600000000000
		// ms.
		int number = 0x2345, time = 1600000000 - 631152000; // FIT time
		AntRadio radio = setUp(email, 6, 1, 314179584L + number);
		int ch = radio.hear(number, 18);
		radio.rx(0x4E, ch, 0x43, 0x04, 0, 0, 0, 0, 0, 0); // ANT-FS beacon: link
		radio.rx(0x4E, ch, 0x43, 0x04, 1, 0, 0, 0, 0, 0); // beacon: authentication
		radio.rx(0x4F, ch, 0x44, 0x84, 0, 0, number, number >> 8, 0, 0); // its serial number
		radio.rx(0x4E, ch, 0x43, 0x04, 2, 0, 0, 0, 0, 0); // beacon: transport
		int[] fit = { 12, 0x10, 0, 0, 0, 0, 0, 0, '.', 'F', 'I', 'T', // header
				0x40, 0, 0, 51, 0, 5, 253, 4, 0x86, 0, 2, 0x84, 1, 2, 0x84, 6, 1, 2, 8, 1, 2, // definition: message 51
				0, time, time >> 8, time >> 16, time >> 24, 128, 0, 84, 0, 66, 1, // 128/84, pulse 66, profile 1
				0, 0 }; // CRC
		// 24 header values, room for 48 of the file and 8 more make 80 values, sent as 10 packets
		// of 8; the 46-byte file leaves 10 zeros of padding.
		int[] burst = new int[24 + 48 + 8];
		int[] head = { 0x43, 0x04, 2, 0, 0, 0, 0, 0, 0x44, 0x89, 0, 0, fit.length, 0, 0, 0, 0, 0, 0, 0, fit.length, 0, 0, 0 };
		System.arraycopy(head, 0, burst, 0, 24);
		System.arraycopy(fit, 0, burst, 24, fit.length);
		// Packet 0 carries sequence 0; packets 1–9 carry 1, 2, 3, 1, 2, 3, 1, 2, 3 in bits 5–6 of
		// the channel byte, and packet 9 also sets 0x80, giving ch | 0xE0.
		for (int p = 0; p < burst.length / 8; p++) // sequence numbers; 0x80 marks the last packet
			radio.rx(0x50, ch | (p == 0 ? 0 : (p - 1) % 3 + 1) << 5 | (p == burst.length / 8 - 1 ? 0x80 : 0),
					Arrays.copyOfRange(burst, p * 8, p * 8 + 8));
		radio.event(ch, 0x08);
		Store.Measurement m = measurement(email);
		assertEquals(128, m.systolic, 0.01);
		assertEquals(84, m.diastolic, 0.01);
		assertEquals(66, m.pulse, 0.01);
		assertEquals(1600000000000L, m.time);
		assertSessionNotes(radio, "Tlakoměr");
	}

	@Test
	public void pedometerSessionReachesServer() throws Exception {
		String email = "krokomer@example.cz";
		// 1600000000 − 1230768000 = 369232000 s since 2009, sent as four bytes.
		int number = 0x0456, time = 1600000000 - 1230768000; // s since 2009
		AntRadio radio = setUp(email, 4, null, 454098944L + number);
		int ch = radio.hear(number, 100);
		radio.rx(0x4E, ch, 0x43, 0x33, 0, 0, number, number >> 8, 0x04, 0); // heartbeat: the device id
		radio.rx(0x4E, ch, 0x43, 0x34, 0, 0, number, number >> 8, 0, 0); // waits for the connection
		radio.rx(0x4E, ch, 0x43, 0x38, 0, 0, 0, 0, 0, 0); // waits for the transfer
		radio.rx(0x4E, ch, 0x01, time, time >> 8, time >> 16, time >> 24, 120, 0, 0); // minute: 120 steps, packet 0
		radio.rx(0x4E, ch, 0x43, 0x39, 0, 0, 0, 0, 0, 0); // end of the transfer
		radio.event(ch, 0x08);
		Store.Measurement m = measurement(email);
		assertEquals(120, m.steps, 0.01);
		assertEquals("" + (454098944L + number), m.serial);
		assertSessionNotes(radio, "Krokoměr");
	}

	@Test
	public void unregisteredDeviceIsRefused() throws Exception {
		// A type of 0, so the user has no device at all.
		AntRadio radio = setUp("cizi@example.cz", 0, null, 0);
		// The app must open no channel for a device the user does not own.
		assertEquals(-1, radio.hear(0x1234, 22));
		// Its last command closes the search channel 0 instead.
		assertEquals("close 0", AntRadio.commands().get(AntRadio.commands().size() - 1));
		// The log must hold only the chip-connected note, with nothing about the device.
		assertEquals(Arrays.asList(radio.app.getString(R.string.ANTChipConnected)), TestSupport.notes()); // and no device
	}
}

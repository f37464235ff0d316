// Stands in for the app's own server (which can't be had here): everything it knows, in memory.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's state. Lists are safe to read from another thread while the server runs; the server
 * changes them only while holding this object's lock.
 */
public class Store {

	public static class User {
		public int id;
		public String email;
		/** Hex SHA-256 the app sends as the body of RegistrationAccount and AndroidLogin. */
		public String cipher;
		public String activationCode;
		public boolean activated; // RegistrationActivation accepted the code
		public boolean registered; // RegistrationAccount stored the details
		public int weightGrams, heightCm, sex; // sex: 1 male, 2 female
		public long birthDate; // ms
		public int activityFactor = 1;
		/** GetUserUnits2 values: 1 = metric / kcal / speed, 0 = imperial / kJ / pace; glucose 1 = mmol/l. */
		public int unitDistance = 1, unitSpeed = 1, unitCalories = 1, unitDisplaySpeed = 1, unitGlucose = 1;
		/** Login tokens handed out, 16 bytes each; remove one to make the app's next call answer -99. */
		public final List<byte[]> tokens = new CopyOnWriteArrayList<>();
		public final List<PushToken> pushTokens = new CopyOnWriteArrayList<>();
	}

	public static class PushToken {
		public String token, imei;
	}

	public static class Device {
		public int id, deviceType;
		public Integer userProfile; // null: none
		public String name, serialNumber;
	}

	public static class Track {
		public long id;
		public int userId;
		public String name, comment, imei;
		public int remoteId, activity, elevation;
		public double length, calories, avgSpeed, maxSpeed, elevationUp, elevationDown;
		public long start, end, travelTime; // ms, ms, s
		public boolean deleted;
		/** Pulses sent with SaveTrack2. */
		public final List<Pulse> pulses = new CopyOnWriteArrayList<>();
	}

	public static class Pulse {
		public int userId, bpm;
		public String timeStamp; // as the app sent it (Date.toGMTString)
		public long time; // parsed, -1 if it doesn't parse
	}

	public static class GpsPoint {
		public int userId, altitude;
		public long time; // ms UTC
		public double latitude, longitude, speed; // degrees, m/s
	}

	public static class Measurement {
		/** SaveMeasurement2's modul_id: 2 glucose, 3 pedometer, 4 blood pressure, 5 weight. */
		public static final int GLUCOSE = 2, PEDOMETER = 3, PRESSURE = 4, WEIGHT = 5;
		public int id, userId, module, userProfile;
		public String serial;
		public long time; // ms
		public boolean valid = true;
		public int circumstanceId; // glucose only, 0 = none
		public double glucose; // mg/dl
		public double systolic, diastolic, pulse;
		public double steps, distance, kiloJoules; // pedometer: distance in m
		public double weightGrams, bmi, bodyFat, muscleMass, hydration;
	}

	public static class LogUpload {
		/** fileContent of UploadLogFile. */
		public String text;
	}

	public static class Event {
		public long id;
		public int zapsalId, smazat, opakovat, opakovatX, celyDen, priorita, perioda, soukrome;
		public long datumOd, datumDo, datumVytvoreni, opakovatDo; // ms
		public String nazev, poznamka, typZaznamu;
		public final List<Long> dontUse = new ArrayList<>(); // skipped occurrences, ms
	}

	public static class Circumstance {
		public int id;
		public String nazev, popis;
		public boolean smazat;
	}

	public final List<User> users = new CopyOnWriteArrayList<>();
	public final List<Track> tracks = new CopyOnWriteArrayList<>();
	public final List<GpsPoint> points = new CopyOnWriteArrayList<>();
	/** Pulses sent with SaveHeartRates2 (those sent with a track are in Track.pulses). */
	public final List<Pulse> pulses = new CopyOnWriteArrayList<>();
	public final List<Measurement> measurements = new CopyOnWriteArrayList<>();
	/** Devices by lower-case e-mail, as paired on the server's site or through PairDevice. */
	public final Map<String, List<Device>> devices = new ConcurrentHashMap<>();
	public final List<LogUpload> logs = new CopyOnWriteArrayList<>();
	public final List<Event> events = new CopyOnWriteArrayList<>();
	public final List<Circumstance> circumstances = new CopyOnWriteArrayList<>();
	/** The last activation e-mail printed (whole text) and the code in it. */
	public volatile String lastActivationMail, lastActivationCode;

	private int nextUserId = 1, nextDeviceId = 1, nextMeasurementId = 1;
	private long nextTrackId = 1;

	public synchronized User user(String email) {
		for (User u : users)
			if (u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	public synchronized User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	public synchronized User userByToken(byte[] token) {
		if (token != null)
			for (User u : users)
				for (byte[] t : u.tokens)
					if (Arrays.equals(t, token))
						return u;
		return null;
	}

	public synchronized User newUser(String email) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email.trim();
		users.add(u);
		return u;
	}

	public List<Device> devices(String email) {
		return devices.computeIfAbsent(email.trim().toLowerCase(Locale.ROOT), k -> new CopyOnWriteArrayList<>());
	}

	/** Pairs a device with the user of this e-mail, the way the server's own site does. */
	public synchronized Device addDevice(String email, int deviceType, Integer userProfile, String name, String serialNumber) {
		Device d = new Device();
		d.id = nextDeviceId++;
		d.deviceType = deviceType;
		d.userProfile = userProfile;
		d.name = name;
		d.serialNumber = serialNumber;
		devices(email).add(d);
		return d;
	}

	synchronized Track newTrack() {
		Track t = new Track();
		t.id = nextTrackId++;
		return t;
	}

	synchronized Measurement newMeasurement() {
		Measurement m = new Measurement();
		m.id = nextMeasurementId++;
		return m;
	}

	/** The GPS points that arrived over UDP for the track's user within its time span. */
	public List<GpsPoint> pointsOf(Track t) {
		List<GpsPoint> r = new ArrayList<>();
		for (GpsPoint p : points)
			if (p.userId == t.userId && p.time >= t.start && p.time <= t.end + 999)
				r.add(p);
		r.sort((a, b) -> Long.compare(a.time, b.time));
		return r;
	}

	/** The pulses sent with the track plus the user's SaveHeartRates2 pulses within its time span. */
	public List<Pulse> pulsesOf(Track t) {
		List<Pulse> r = new ArrayList<>(t.pulses);
		for (Pulse p : pulses)
			if (p.userId == t.userId && p.time >= t.start && p.time <= t.end + 999 && !containsPulse(r, p))
				r.add(p);
		r.sort((a, b) -> Long.compare(a.time, b.time));
		return r;
	}

	static boolean containsPulse(List<Pulse> list, Pulse p) {
		for (Pulse q : list)
			if (q.bpm == p.bpm && q.timeStamp.equals(p.timeStamp))
				return true;
		return false;
	}

	// ---- dates -----------------------------------------------------------------------------

	/** "dd.MM.yyyy HH:mm:ss" in the given zone. */
	static SimpleDateFormat dmy(TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		f.setTimeZone(zone);
		f.setLenient(false);
		return f;
	}

	/** Parses Date.toGMTString(), e.g. "5 Jan 2015 09:03:07 GMT"; -1 when it doesn't parse. */
	static long parseGmt(String s) {
		SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return s == null ? -1 : f.parse(s.trim()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	// ---- the data file ---------------------------------------------------------------------

	/**
	 * Reads what no call of the app creates: devices paired on the server's site, calendar events
	 * with their skipped days, the measurement-circumstance list. Dates are "dd.MM.yyyy HH:mm:ss"
	 * local time, or "+N HH:mm:ss" / "-N HH:mm:ss": N days from the day the server starts.
	 */
	synchronized void load(File file) throws IOException {
		JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject();
		int maxDevice = 0;
		if (root.has("devices"))
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("devices").entrySet())
				for (JsonElement el : e.getValue().getAsJsonArray()) {
					JsonObject o = el.getAsJsonObject();
					Device d = new Device();
					d.id = o.get("ID").getAsInt();
					d.deviceType = o.get("DeviceType").getAsInt();
					d.userProfile = isNull(o, "UserProfile") ? null : o.get("UserProfile").getAsInt();
					d.name = str(o, "Name");
					d.serialNumber = isNull(o, "SerialNumber") ? null : o.get("SerialNumber").getAsString();
					devices(e.getKey()).add(d);
					maxDevice = Math.max(maxDevice, d.id);
				}
		nextDeviceId = maxDevice + 1;
		if (root.has("events"))
			for (JsonElement el : root.getAsJsonArray("events")) {
				JsonObject o = el.getAsJsonObject();
				Event ev = new Event();
				ev.id = o.get("ID").getAsLong();
				ev.zapsalId = num(o, "ZapsalID");
				ev.smazat = num(o, "Smazat");
				ev.opakovat = num(o, "Opakovat");
				ev.opakovatX = num(o, "OpakovatX");
				ev.celyDen = num(o, "CelyDen");
				ev.priorita = num(o, "Priorita");
				ev.perioda = num(o, "PeriodaID");
				ev.soukrome = num(o, "Soukrome");
				ev.datumOd = date(str(o, "DatumOd"));
				ev.datumDo = date(str(o, "DatumDo"));
				ev.datumVytvoreni = date(str(o, "DatumVytvoreni"));
				ev.opakovatDo = o.has("OpakovatDo") ? date(str(o, "OpakovatDo")) : ev.datumDo;
				ev.nazev = str(o, "Nazev");
				ev.poznamka = str(o, "Poznamka");
				ev.typZaznamu = str(o, "TypZaznamu");
				if (o.has("DontUse"))
					for (JsonElement d : o.getAsJsonArray("DontUse"))
						ev.dontUse.add(date(d.getAsString()));
				events.add(ev);
			}
		if (root.has("circumstances"))
			for (JsonElement el : root.getAsJsonArray("circumstances")) {
				JsonObject o = el.getAsJsonObject();
				Circumstance c = new Circumstance();
				c.id = o.get("ID").getAsInt();
				c.nazev = str(o, "Nazev");
				c.popis = str(o, "Popis");
				c.smazat = o.has("Smazat") && o.get("Smazat").getAsBoolean();
				circumstances.add(c);
			}
	}

	private static boolean isNull(JsonObject o, String k) {
		return !o.has(k) || o.get(k).isJsonNull();
	}

	private static String str(JsonObject o, String k) {
		return isNull(o, k) ? "" : o.get(k).getAsString();
	}

	private static int num(JsonObject o, String k) {
		return isNull(o, k) ? 0 : o.get(k).getAsInt();
	}

	private static long date(String s) {
		s = s.trim();
		try {
			if (s.startsWith("+") || s.startsWith("-")) {
				String[] parts = s.substring(1).trim().split("\\s+");
				String[] hms = parts[1].split(":");
				GregorianCalendar c = new GregorianCalendar();
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
				c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
				c.set(Calendar.MILLISECOND, 0);
				c.add(Calendar.DAY_OF_MONTH, (s.startsWith("-") ? -1 : 1) * Integer.parseInt(parts[0]));
				return c.getTimeInMillis();
			}
			return dmy(TimeZone.getDefault()).parse(s).getTime();
		} catch (ParseException | RuntimeException e) {
			throw new IllegalArgumentException("bad date in the data file: " + s);
		}
	}
}

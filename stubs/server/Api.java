// Stands in for the app's own server (which can't be had here): what each call does.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;
import server.Store.Circumstance;
import server.Store.Device;
import server.Store.Event;
import server.Store.GpsPoint;
import server.Store.Measurement;
import server.Store.Pulse;
import server.Store.Track;
import server.Store.User;

/** The procedures of the app's server, each working on the Store. Called under the Store's lock. */
class Api {
	/** Token check failed: the app logs the user out. */
	static final int BAD_TOKEN = -99;
	private static final String EMAIL = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private static final long DAY = 86400000L;

	private final Store store;
	private final SecureRandom random = new SecureRandom();

	Api(Store store) {
		this.store = store;
	}

	Reply call(Request r) {
		String proc = r.get("procedure") == null ? "" : r.get("procedure");
		switch (r.path.toLowerCase(Locale.ROOT)) {
		case "/iphoneservices/registration.aspx":
			return registration(proc, r);
		case "/iphoneservices/androidlogin.aspx":
			return login(r);
		case "/iphoneservices/androiddatasharing.aspx":
			return dataSharing(proc, r);
		case "/download.ashx":
			return download(proc, r);
		case "/xmlupload.ashx":
			return text(xmlUpload(r.body));
		default:
			return new Reply(404, "text/plain; charset=utf-8", ("no " + r.path).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- Registration.aspx and AndroidLogin.aspx -------------------------------------------

	private Reply registration(String proc, Request r) {
		String email = r.get("email") == null ? "" : r.get("email").trim();
		switch (proc) {
		case "RegistrationEmail": {
			if (!email.matches(EMAIL))
				return result(-2);
			User u = store.user(email);
			if (u != null && u.registered)
				return result(-1);
			boolean again = u != null;
			if (u == null)
				u = store.newUser(email);
			u.activated = false;
			u.activationCode = newCode();
			sendActivationMail(u);
			return result(again ? 1 : 0); // 1: "the e-mail was sent again"
		}
		case "RegistrationActivation": {
			String code = r.get("activation_key") == null ? "" : r.get("activation_key").trim();
			for (User u : store.users)
				if (code.equals(u.activationCode)) {
					if (!u.email.equalsIgnoreCase(email))
						return result(-4);
					if (u.activated)
						return result(-2);
					u.activated = true;
					return result(0);
				}
			return result(-1);
		}
		case "RegistrationAccount": {
			String cipher = new String(r.body, StandardCharsets.UTF_8).trim();
			User u = store.user(email);
			if (u == null || !u.activated || u.registered || !String.valueOf(r.get("activation_key")).equals(u.activationCode)
					|| !cipher.matches("[0-9a-f]{64}") || !secKeyOk(email, cipher, r.get("secKey")))
				return result(-2);
			String name = r.get("name");
			double weight = number(r.get("weight"), -1), height = number(r.get("height"), -1);
			double birth = number(r.get("date_of_birth"), Double.NaN);
			String sex = r.get("sex");
			if (name == null || name.trim().isEmpty() || weight <= 0 || height <= 0 || !("1".equals(sex) || "2".equals(sex))
					|| Double.isNaN(birth))
				return result(-1);
			u.weightGrams = (int) Math.round(weight * 1000);
			u.heightCm = (int) Math.round(height);
			u.sex = Integer.parseInt(sex);
			u.birthDate = (long) birth;
			u.cipher = cipher;
			u.registered = true;
			return result(0);
		}
		default:
			return notFound(proc);
		}
	}

	private String newCode() {
		while (true) {
			String code = String.format("%08d", random.nextInt(100000000));
			if (store.users.stream().noneMatch(u -> code.equals(u.activationCode)))
				return code;
		}
	}

	private void sendActivationMail(User u) {
		String link = "evito://activation?code=" + u.activationCode + "&mail=" + URLEncoder.encode(u.email, StandardCharsets.UTF_8);
		String mail = "To: " + u.email + "\nSubject: Aktivace účtu\n\nDobrý den,\n\npro dokončení registrace v aplikaci zadejte aktivační kód "
				+ u.activationCode + "\nnebo otevřete v telefonu odkaz " + link + "\n";
		store.lastActivationMail = mail;
		store.lastActivationCode = u.activationCode;
		System.out.println("----- e-mail -----\n" + mail + "------------------");
	}

	private Reply login(Request r) {
		String email = r.get("email") == null ? "" : r.get("email").trim();
		String cipher = new String(r.body, StandardCharsets.UTF_8).trim();
		User u = store.user(email);
		JsonObject o = new JsonObject();
		if (u == null || !u.registered || !cipher.equals(u.cipher) || !secKeyOk(email, cipher, r.get("secKey"))) {
			o.addProperty("result", -1);
			o.add("userID", JsonNull.INSTANCE);
			return json(o);
		}
		byte[] token = new byte[16];
		random.nextBytes(token);
		u.tokens.add(token);
		JsonArray t = new JsonArray();
		for (byte b : token)
			t.add(b & 0xFF);
		o.addProperty("result", 1);
		o.addProperty("userID", u.id);
		o.add("hashToken", t);
		return json(o);
	}

	/** secKey is sha256hex(lower-case e-mail + cipher), as UserLogInData makes it. */
	private static boolean secKeyOk(String email, String cipher, String secKey) {
		return secKey != null && secKey.trim().equalsIgnoreCase(sha256(email.toLowerCase(Locale.US) + cipher));
	}

	static String sha256(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- AndroidDataSharing.aspx ----------------------------------------------------------

	private Reply dataSharing(String proc, Request r) {
		switch (proc) {
		case "GetTracksGzip3":
			return gzip(tracks(r));
		case "GetMeasurementGzip2":
			return gzip(measurements(r));
		case "GetEventsGzip2":
			return gzip(events(r));
		case "CiselnikOkolnostiMereni": {
			if (store.userByToken(token(r.get("hashToken"))) == null)
				return new Reply(403, "application/json; charset=utf-8", result(BAD_TOKEN).body);
			JsonArray a = new JsonArray();
			for (Circumstance c : store.circumstances)
				a.add(obj("ID", c.id, "Nazev", c.nazev, "Popis", c.popis, "Smazat", c.smazat));
			return json(a);
		}
		case "SaveTrack2":
			return saveTrack(r);
		case "SaveHeartRates2": {
			User u = userOf(r);
			if (u == null)
				return result(BAD_TOKEN);
			int added = 0;
			for (Pulse p : pulses(r.get("heart_rates"), u))
				if (!Store.containsPulse(userPulses(u), p)) {
					store.pulses.add(p);
					added++;
				}
			return result(added);
		}
		case "SaveMeasurement2":
			return result(saveMeasurement(r));
		case "GetUserDevices2": {
			User u = userOf(r);
			if (u == null)
				return result(BAD_TOKEN);
			JsonArray a = new JsonArray();
			for (Device d : store.devices(u.email)) {
				JsonObject o = obj("ID", d.id, "DeviceType", d.deviceType, "UserProfile", d.userProfile, "Name", d.name);
				if (d.serialNumber != null) // Android's optString would give "null" for a JSON null
					o.addProperty("SerialNumber", d.serialNumber);
				a.add(o);
			}
			return json(obj("result", 0, "Devices", a));
		}
		case "GetUserData2": {
			User u = userOf(r); // every key even on a bad token: the app reads them all before the result
			if (u == null)
				return json(obj("result", BAD_TOKEN, "Age", 0, "Weight", 0, "Height", 0, "ActivityFactor", 0, "Sex", 0));
			LocalDate birth = Instant.ofEpochMilli(u.birthDate).atZone(ZoneId.systemDefault()).toLocalDate();
			return json(obj("result", 0, "Age", Period.between(birth, LocalDate.now()).getYears(), "Weight", u.weightGrams,
					"Height", u.heightCm, "ActivityFactor", u.activityFactor, "Sex", u.sex));
		}
		case "GetUserUnits2": {
			User u = userOf(r);
			if (u == null)
				return json(obj("result", BAD_TOKEN, "Distance", 0, "Speed", 0, "Calories", 0, "DisplaySpeed", 0, "Glucose", 0));
			return json(obj("result", 0, "Distance", u.unitDistance, "Speed", u.unitSpeed, "Calories", u.unitCalories,
					"DisplaySpeed", u.unitDisplaySpeed, "Glucose", u.unitGlucose));
		}
		case "SaveAndroidToken2": {
			User u = userOf(r);
			if (u == null)
				return result(BAD_TOKEN);
			String token = r.get("token"), imei = r.get("imei");
			if (token == null || token.isEmpty() || token.equals("null"))
				return result(-1);
			u.pushTokens.removeIf(p -> p.token.equals(token) || imei != null && imei.equals(p.imei));
			Store.PushToken p = new Store.PushToken();
			p.token = token;
			p.imei = imei;
			u.pushTokens.add(p);
			return result(0);
		}
		case "DeleteAndroidToken2": { // the app sends no hashToken here
			User u = store.user((int) number(r.get("user_id"), -1));
			String token = r.get("token");
			return result(u != null && u.pushTokens.removeIf(p -> p.token.equals(token)) ? 0 : -1);
		}
		default:
			return notFound(proc);
		}
	}

	/** The user named by user_id, when hashToken is one of that user's tokens. */
	private User userOf(Request r) {
		User u = store.userByToken(token(r.get("hashToken")));
		return u != null && String.valueOf(u.id).equals(String.valueOf(r.get("user_id")).trim()) ? u : null;
	}

	/** The token from Gson's JSON of a byte[], e.g. "[12,-56,3]"; null if it isn't one. */
	static byte[] token(String json) {
		try {
			JsonArray a = JsonParser.parseString(json).getAsJsonArray();
			byte[] t = new byte[a.size()];
			for (int i = 0; i < t.length; i++)
				t[i] = (byte) a.get(i).getAsInt();
			return t.length == 0 ? null : t;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** [from, to] of date_start and date_end (toGMTString, whole seconds, so 'to' takes in its second). */
	private static long[] window(Request r) {
		long from = Store.parseGmt(r.get("date_start")), to = Store.parseGmt(r.get("date_end"));
		return new long[] { from < 0 ? Long.MIN_VALUE : from, to < 0 ? Long.MAX_VALUE : to + 999 };
	}

	private JsonObject tracks(Request r) {
		User u = userOf(r);
		if (u == null)
			return result(BAD_TOKEN, null);
		long[] w = window(r);
		TimeZone utc = TimeZone.getTimeZone("UTC"), local = TimeZone.getDefault();
		JsonArray a = new JsonArray();
		for (Track t : store.tracks) {
			if (t.userId != u.id || t.start > w[1] || t.end < w[0])
				continue;
			JsonArray gps = new JsonArray(), hr = new JsonArray();
			for (GpsPoint p : store.pointsOf(t)) // Cas in local time, as the app parses it
				gps.add(obj("ZemepisnaSirka", p.latitude, "ZemepisnaDelka", p.longitude, "Cas", Store.dmy(local).format(new Date(p.time)),
						"Rychlost", p.speed, "NadmorskaVyska", p.altitude));
			for (Pulse p : store.pulsesOf(t))
				hr.add(obj("Cas", p.timeStamp, "Bpm", p.bpm));
			a.add(obj("ID", t.id, "Uzivatel", u.email, "Nazev", t.name, "AktivitaID", t.activity,
					"Datum", Store.dmy(utc).format(new Date(t.start)), "DatumKonec", Store.dmy(utc).format(new Date(t.end)),
					"Vzdalenost", t.length, "MaximalniRychlost", t.maxSpeed, "PrumernaRychlost", t.avgSpeed, "PocetKalorii", t.calories,
					"Prevyseni", t.elevation, "TrvaniSekund", t.travelTime, "Poznamka", t.comment, "Smazat", t.deleted ? 1 : 0,
					"RemoteID", t.remoteId, "IMEI", t.imei, "ZiskanaNadmVyska", t.elevationUp, "ZtracenaNadmVyska", t.elevationDown,
					"GPSPolohy", gps, "SrdecniTepy", hr));
		}
		return obj("result", 0, "Tracks", a);
	}

	private Reply saveTrack(Request r) {
		User u = store.userByToken(token(r.get("hashToken")));
		if (u == null)
			return result(BAD_TOKEN); // the result alone, no trackID
		JsonObject o = new JsonObject();
		o.addProperty("trackID", 0);
		long start = Store.parseGmt(r.get("date_start")), end = Store.parseGmt(r.get("date_end"));
		int remoteId = (int) number(r.get("remote_id"), -1), activity = (int) number(r.get("action_type"), -1);
		String imei = r.get("imei");
		if (start < 0 || end < 0 || remoteId < 0 || activity < 0 || activity > 5 || imei == null || imei.isEmpty())
			return json(result(-1, o));
		Track t = null;
		for (Track x : store.tracks)
			if (x.userId == u.id && x.remoteId == remoteId && x.imei.equals(imei))
				t = x;
		if (t == null) {
			t = store.newTrack();
			t.userId = u.id;
			t.remoteId = remoteId;
			t.imei = imei;
			store.tracks.add(t);
		}
		// name and comment: UTF-8 bytes the app re-read as ISO-8859-1
		t.name = utf8(r.get("name"));
		t.comment = utf8(r.get("comment"));
		t.length = number(r.get("length"), 0);
		t.activity = activity;
		t.calories = number(r.get("calories"), 0);
		t.avgSpeed = number(r.get("avgSpeed"), 0);
		t.maxSpeed = number(r.get("maxSpeed"), 0);
		t.elevation = (int) number(r.get("elevation"), 0);
		t.start = start;
		t.end = end;
		t.travelTime = (long) number(r.get("travel_time"), 0);
		t.deleted = "1".equals(r.get("deleted"));
		t.elevationDown = number(r.get("ZtracenaNadmVyska"), 0);
		t.elevationUp = number(r.get("ZiskanaNadmVyska"), 0);
		for (Pulse p : pulses(r.get("heart_rates"), u))
			if (!Store.containsPulse(t.pulses, p))
				t.pulses.add(p);
		o.addProperty("trackID", t.id);
		return json(result(0, o));
	}

	private static String utf8(String latin1) {
		return latin1 == null ? "" : new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/** Gson's JSON of HeartRate[]: [{"id":..,"trackId":0,"bpm":..,"timeStamp":".."}]. */
	private static List<Pulse> pulses(String json, User u) {
		List<Pulse> list = new java.util.ArrayList<>();
		if (json == null || json.isEmpty())
			return list;
		for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			Pulse p = new Pulse();
			p.userId = u.id;
			p.bpm = o.get("bpm").getAsInt();
			p.timeStamp = o.has("timeStamp") && !o.get("timeStamp").isJsonNull() ? o.get("timeStamp").getAsString() : "";
			p.time = Store.parseGmt(p.timeStamp);
			list.add(p);
		}
		return list;
	}

	private List<Pulse> userPulses(User u) {
		List<Pulse> list = new java.util.ArrayList<>();
		for (Pulse p : store.pulses)
			if (p.userId == u.id)
				list.add(p);
		return list;
	}

	private int saveMeasurement(Request r) {
		User u = store.userByToken(token(r.get("hashToken")));
		if (u == null)
			return BAD_TOKEN;
		int id = (int) number(r.get("id"), -1), module = (int) number(r.get("modul_id"), -1);
		for (Measurement m : store.measurements)
			if (m.id == id && m.userId == u.id && m.module == module) {
				if (module == Measurement.GLUCOSE && r.get("okolnosti_id") != null) {
					int c = (int) number(r.get("okolnosti_id"), -1);
					if (c > 0 && store.circumstances.stream().noneMatch(x -> x.id == c))
						return -1;
					m.circumstanceId = Math.max(c, 0);
				}
				m.valid = Boolean.parseBoolean(r.get("validni"));
				return 1; // rows changed
			}
		return -1;
	}

	private JsonObject measurements(Request r) {
		User u = userOf(r);
		if (u == null)
			return result(BAD_TOKEN, null);
		long[] w = window(r);
		JsonArray gluco = new JsonArray(), tono = new JsonArray(), pedo = new JsonArray(), weight = new JsonArray();
		for (Measurement m : store.measurements) {
			if (m.userId != u.id || m.time < w[0] || m.time > w[1] || m.module == Measurement.PEDOMETER && !m.valid)
				continue; // a pedometer row has no Validni to carry
			Device d = deviceOf(u, m.serial);
			JsonObject o = obj("ID", m.id, "ZarizeniID", m.serial, "Datum", "/Date(" + m.time + ")/", "ZarizeniServerID", d != null ? d.id : 0,
					"ZarizeniNazev", d != null ? d.name : new String[] { "", "", "Glukometr", "Krokoměr", "Tlakoměr", "Váha" }[m.module]);
			if (m.module != Measurement.PEDOMETER)
				o.addProperty("Validni", m.valid);
			if (m.module == Measurement.GLUCOSE)
				gluco.add(obj(o, "Glykemie", m.glucose, "OkolnostiMereniID", m.circumstanceId));
			else if (m.module == Measurement.PRESSURE)
				tono.add(obj(o, "Systola", m.systolic, "Diastola", m.diastolic, "Puls", m.pulse));
			else if (m.module == Measurement.PEDOMETER) // the app reads Vzdalenost / 1000 (km) and PocetKalorii / 4.2
				pedo.add(obj(o, "Vzdalenost", m.distance, "PocetKroku", m.steps, "PocetKalorii", m.kiloJoules));
			else
				weight.add(obj(o, "Vaha", m.weightGrams, "BMI", m.bmi, "TukovaHmota", m.bodyFat, "SvalovaHmota", m.muscleMass,
						"ObsahVody", m.hydration));
		}
		return obj("result", 0, "DataGlucometer", gluco, "DataTonometer", tono, "DataPedometer", pedo, "DataWeight", weight);
	}

	/** The user's device with this serial (Bluetooth serials compare upper-case, cut at ';'). */
	private Device deviceOf(User u, String serial) {
		for (Device d : store.devices(u.email))
			if (d.serialNumber != null && d.serialNumber.split(";")[0].equalsIgnoreCase(serial))
				return d;
		return null;
	}

	private JsonObject events(Request r) {
		User u = userOf(r);
		if (u == null)
			return result(BAD_TOKEN, null);
		long[] w = window(r);
		java.text.SimpleDateFormat f = Store.dmy(TimeZone.getDefault());
		long noEnd;
		try {
			noEnd = f.parse("01.01.2000 22:00:00").getTime();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
		JsonArray events = new JsonArray(), dontUse = new JsonArray();
		for (Event e : store.events) {
			// DatumDo ends each occurrence, OpakovatDo the series; "01.01.2000 22:00:00" there means none.
			long[] period = { 0, 0, 0, DAY, 7 * DAY, 30 * DAY, 364 * DAY };
			long end = e.perioda == 0 ? e.datumDo
					: e.opakovatX > 0 ? e.datumDo + e.opakovatX * period[Math.min(e.perioda, 6)]
					: e.opakovatDo == noEnd ? Long.MAX_VALUE : e.opakovatDo;
			if (e.datumOd > w[1] || end < w[0])
				continue;
			events.add(obj("ID", e.id, "UzivatelID", u.id, "ZapsalID", e.zapsalId, "Smazat", e.smazat, "Opakovat", e.opakovat,
					"OpakovatX", e.opakovatX, "OpakovatDo", f.format(new Date(e.opakovatDo)), "CelyDen", e.celyDen,
					"DatumVytvoreni", f.format(new Date(e.datumVytvoreni)), "DatumOd", f.format(new Date(e.datumOd)),
					"DatumDo", f.format(new Date(e.datumDo)), "Priorita", e.priorita, "PeriodaID", e.perioda, "Nazev", e.nazev,
					"Poznamka", e.poznamka, "Soukrome", e.soukrome, "TypZaznamu", e.typZaznamu));
			for (long d : e.dontUse)
				dontUse.add(obj("ID", e.id, "Datum", f.format(new Date(d))));
		}
		return obj("result", 0, "Events", events, "DontUse", dontUse);
	}

	// ---- download.ashx ---------------------------------------------------------------------

	private Reply download(String proc, Request r) {
		// in the charset the Content-Type names (StringEntity without one: ISO-8859-1)
		JsonObject in = JsonParser.parseString(new String(r.body, r.charset)).getAsJsonObject();
		if (proc.equals("UploadLogFile")) {
			Store.LogUpload log = new Store.LogUpload();
			log.text = string(in, "fileContent");
			store.logs.add(log);
			return result(0);
		}
		if (!proc.equals("PairDevice") && !proc.equals("UnpairDevice"))
			return notFound(proc);
		User u = store.userByToken(token(string(in, "HashToken")));
		if (u == null || !String.valueOf(u.id).equals(string(in, "UzivatelID")))
			return result(BAD_TOKEN);
		List<Device> devices = store.devices(u.email);
		if (proc.equals("UnpairDevice")) {
			String id = string(in, "ZarizeniID");
			return result(devices.removeIf(d -> String.valueOf(d.id).equals(id)) ? 0 : -1);
		}
		String serial = string(in, "ZarizeniID");
		int type = (int) number(string(in, "TypZarizeniID"), -1);
		String profile = string(in, "ZarizeniUzivatelID");
		if (serial == null || type < 0)
			return result(-1);
		for (Device d : devices)
			if (d.deviceType == type && serial.equals(d.serialNumber))
				return result(0); // paired already
		int p = (int) number(profile, -1);
		store.addDevice(u.email, type, p < 0 ? null : p, string(in, "Nazev"), serial);
		return result(0);
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	// ---- xmlupload.ashx --------------------------------------------------------------------

	/** Stores the measurements of one page that SendAntData built from the xml_* templates. */
	private String xmlUpload(byte[] body) {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return "FormatError";
		}
		User u = store.userByToken(token(text(root, "HashToken")));
		if (u == null)
			return "NoUser"; // the upload names the user only by the token, so "MoreUsers" can't arise
		try {
			int count = Integer.parseInt(text(root, "Count"));
			NodeList records = ((Element) root.getElementsByTagName("Records").item(0)).getChildNodes();
			if (!root.getNodeName().equals("Upload"))
				return "FormatError";
			List<Measurement> page = new java.util.ArrayList<>();
			for (int i = 0; i < records.getLength(); i++) {
				if (records.item(i).getNodeType() != Node.ELEMENT_NODE || records.item(i).getNodeName().equals("GlucoseMean"))
					continue; // the app sends the mean record zeroed: nothing to keep
				Element e = (Element) records.item(i);
				Measurement m = new Measurement();
				m.userId = u.id;
				m.time = Long.parseLong(text(e, "Time")) * 1000;
				m.serial = text(e, "Serial");
				double kg = u.weightGrams / 1000.0;
				switch (e.getNodeName()) {
				case "Glucose":
					m.module = Measurement.GLUCOSE;
					m.glucose = dbl(e, "Value");
					break;
				case "Pressure":
					m.module = Measurement.PRESSURE;
					m.systolic = dbl(e, "Systolic");
					m.diastolic = dbl(e, "Diastolic");
					m.pulse = dbl(e, "Pulse");
					m.userProfile = (int) dbl(e, "UserProfile");
					break;
				case "Scale":
					m.module = Measurement.WEIGHT;
					m.weightGrams = Math.round(dbl(e, "Weight") * 1000);
					m.hydration = dbl(e, "Hydration");
					m.bodyFat = dbl(e, "BodyFat");
					m.muscleMass = dbl(e, "MuscleMass");
					m.userProfile = (int) dbl(e, "UserProfile");
					double h = (dbl(e, "Height") > 0 ? dbl(e, "Height") : u.heightCm) / 100.0;
					m.bmi = h > 0 ? Math.round(dbl(e, "Weight") / (h * h) * 10) / 10.0 : 0;
					break;
				case "Pedometer":
					m.module = Measurement.PEDOMETER;
					m.steps = dbl(e, "Steps");
					// kcal = MET-hours of this minute x kg (the app sends Calories 0); the app reads this value / 4.2
					m.kiloJoules = dbl(e, "Met") * kg * 4.2;
					m.distance = m.steps * 0.415 * (u.heightCm > 0 ? u.heightCm : 170) / 100.0; // stride from height
					break;
				default:
					return "FormatError";
				}
				page.add(m);
			}
			if (page.size() != count)
				return "FormatError";
			for (Measurement m : page) {
				Measurement old = null; // a page sent again replaces its rows
				for (Measurement x : store.measurements)
					if (x.userId == m.userId && x.module == m.module && x.time == m.time && x.serial.equals(m.serial)
							&& x.userProfile == m.userProfile)
						old = x;
				if (old != null) {
					m.id = old.id;
					m.valid = old.valid;
					m.circumstanceId = old.circumstanceId;
					store.measurements.set(store.measurements.indexOf(old), m);
				} else {
					m.id = store.newMeasurement().id;
					store.measurements.add(m);
				}
			}
			return "OK";
		} catch (RuntimeException e) {
			return "FormatError";
		}
	}

	/** The text of the child element of that name. */
	private static String text(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				return n.getTextContent().trim();
		throw new IllegalArgumentException("no " + name);
	}

	private static double dbl(Element parent, String name) {
		return Double.parseDouble(text(parent, name));
	}

	// ---- UDP -------------------------------------------------------------------------------

	/** Keeps the user, time, position, altitude and speed of a 64-byte packet as GPSDataHandler.CreatePacket makes it; null when kept, else why not. */
	String gpsPacket(byte[] b) {
		if (b.length != 64)
			return "not 64 bytes";
		ByteBuffer in = ByteBuffer.wrap(b); // big-endian
		if (b[9] != -1 || b[10] != -1)
			return "no FF FF at bytes 9-10";
		byte[] token = { b[0], b[5], b[6], b[7], b[8], b[27], b[28], b[29], b[38], b[39], b[40], b[45], b[46], b[47], b[48], b[53] };
		User u = store.userByToken(token);
		if (u == null || u.id != in.getInt(54))
			return "unknown token or user " + in.getInt(54);
		GpsPoint p = new GpsPoint();
		p.userId = u.id;
		// weeks and ms since the GPS epoch 1980-01-06T00:00Z
		p.time = 315964800000L + (in.getShort(32) & 0xFFFF) * 604800000L + in.getInt(11);
		p.latitude = in.getInt(15) * 180.0 / 2147483647.0;
		p.longitude = in.getInt(19) * 360.0 / 2147483647.0;
		p.altitude = in.getShort(49);
		p.speed = (in.getShort(51) & 0xFFFF) * 1000.0 / 65535.0;
		store.points.add(p);
		return null;
	}

	// ---- answers ---------------------------------------------------------------------------

	/** An object of these keys and values (numbers, strings, booleans, JSON, null). */
	static JsonObject obj(Object... kv) {
		return obj(new JsonObject(), kv);
	}

	static JsonObject obj(JsonObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Number)
				o.addProperty(k, (Number) v);
			else if (v instanceof Boolean)
				o.addProperty(k, (Boolean) v);
			else if (v instanceof JsonElement)
				o.add(k, (JsonElement) v);
			else
				o.addProperty(k, (String) v);
		}
		return o;
	}

	private static JsonObject result(int result, JsonObject o) {
		if (o == null)
			o = new JsonObject();
		o.addProperty("result", result);
		return o;
	}

	private static Reply result(int result) {
		return json(result(result, null));
	}

	private static Reply json(JsonElement e) {
		return new Reply(200, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** Raw gzip bytes, whatever the request's headers: the app always reads them through GZIPInputStream. */
	private static Reply gzip(JsonObject o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
			z.write(o.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, "application/octet-stream", bytes.toByteArray());
	}

	private static Reply notFound(String proc) {
		return new Reply(404, "text/plain; charset=utf-8", ("unknown procedure " + proc).getBytes(StandardCharsets.UTF_8));
	}

	/** A number as the app writes it, decimal comma or point; def when absent or not a number. */
	static double number(String s, double def) {
		try {
			return s == null ? def : Double.parseDouble(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return def;
		}
	}
}

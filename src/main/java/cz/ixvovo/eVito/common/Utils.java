/*
 * Static helpers for the app: speed legend labels, time conversions, connectivity and version
 * checks, a login token kept encrypted in the default shared preferences, and form-encoded POSTs
 * of measurements and tracks to the server's AndroidDataSharing endpoint. An upload first calls
 * getNewHttpClient, which builds a client and appends the stored token as hashToken to the
 * caller's parameter list. It then adds its own fields, executes the POST, parses the JSON reply
 * and passes it through checkToken, where a negative "result" counts as a rejection and -99 also
 * broadcasts a logout. Each upload builds its own client and shuts down its connection manager in
 * a finally block.
 */
package cz.ixvovo.eVito.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ActivityRoot;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.provider.GlukoMeta;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.provider.PedoMeta;
import cz.ixvovo.eVito.provider.TonoMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.provider.WeightMeta;
import cz.ixvovo.eVito.serverData.ChangeAntDeviceData;
import cz.ixvovo.eVito.supportStructures.Track;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Milliseconds in a month taken as 365/12 days: 2,628,000,000 / 86,400,000 = 30.4166 days. The
	 * field is public and not final, so any caller can change it.
	 */
	public static long month = 2628000000L;
	/**
	 * Negative codes that sendDataMeasurement returns in place of a server result.
	 * sendAntMeasurement treats them, like any value of 0 or below, as not accepted.
	 */
	public static final int IO_EXCEPTION = -2;
	public static final int CLIENT_PROTOCOL_EXCEPTION = -3;
	public static final int EXCEPTION = -1;

	/**
	 * String.format is used without a Locale, hence the suppression.
	 */
	@SuppressLint("DefaultLocale")
	public static void setupSpeedLegend(int maxSpeed, Activity activity) {
		// The legend is hidden for a zero or negative maximum, but the labels below are still
		// filled in. With maxSpeed 30 they read 0, 8 (7.5 rounded), 15, 23 (22.5 rounded) and 30.
		if (maxSpeed <= 0)
			activity.findViewById(R.id.speedLegend).setVisibility(View.GONE);
		else
			activity.findViewById(R.id.speedLegend).setVisibility(View.VISIBLE);
		((TextView) activity.findViewById(R.id.txtSpeedUnit)).setText(Convert
				.SpeedUserUnit());
		((TextView) activity.findViewById(R.id.txtLegend0)).setText("0");
		((TextView) activity.findViewById(R.id.txtLegend1)).setText(String.format(
				"%d", Math.round(maxSpeed * 0.25)));
		((TextView) activity.findViewById(R.id.txtLegend2)).setText(String.format(
				"%d", Math.round(maxSpeed * 0.5)));
		((TextView) activity.findViewById(R.id.txtLegend3)).setText(String.format(
				"%d", Math.round(maxSpeed * 0.75)));
		((TextView) activity.findViewById(R.id.txtLegend4)).setText(String.format(
				"%d", maxSpeed));
	}

	/**
	 * Treats the int as seconds since the epoch. Multiplying by 1000L widens to long first, so
	 * large values do not overflow int. For example, 86400 becomes 86,400,000 ms, one day after
	 * the epoch.
	 */
	public static GregorianCalendar intToGregorianCalendar(int time) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date(time * 1000L));
		return calendar;
	}

	/**
	 * Sets the parsed date on the caller's calendar and returns that same object. A null or empty
	 * string returns null and leaves the passed calendar unchanged. The string goes through the
	 * deprecated Date(String) parser, which throws IllegalArgumentException on text it cannot
	 * parse.
	 */
	public static GregorianCalendar getTimeFromString(
			GregorianCalendar lastSync, String dateString) {
		if (dateString != null && dateString.length() != 0)
			lastSync.setTime(new Date(dateString));
		else
			lastSync = null;
		return lastSync;
	}

	/**
	 * True only when an active network exists and is connected or still connecting. No active
	 * network gives false.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) eVitoApp.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Falls back to "1" when the package info lookup fails.
	 */
	public static String getAppVersion() {
		String versionn = "1";
		try {
			versionn = eVitoApp
					.getAppContext()
					.getPackageManager()
					.getPackageInfo(
							eVitoApp.getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionn;
	}

	/**
	 * The token is stored under "token" as transformed by CryptUtil.make. Any failure is only
	 * printed, and nothing is saved.
	 */
	public static void saveToken(String token) {
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
		try {
			edit.putString("token", CryptUtil.make(token));
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverses saveToken: reads "token", with "" when absent, passes it through CryptUtil.get, and
	 * turns each char into one byte via ISO-8859-1. If that throws, the freshly allocated 16-byte
	 * array is returned instead.
	 */
	public static byte[] getToken() {
		byte[] result = new byte[16];
		String res = PreferenceManager
				.getDefaultSharedPreferences(eVitoApp.getAppContext())
				.getString("token", "");
		try {
			result = CryptUtil.get(res).getBytes("ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Side effect: when nameValue is non-null, the token bytes are appended to it as a JSON number
	 * array under "hashToken". Callers create the list just before this call, so hashToken becomes
	 * its first entry.
	 */
	public static HttpClient getNewHttpClient(List<NameValuePair> nameValue) {
		DefaultHttpClient result;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// Both the connect timeout and the socket read timeout are 30 seconds.
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
					params, registry);

			if (nameValue != null)
				nameValue.add(new BasicNameValuePair("hashToken", new Gson()
						.toJson(Utils.getToken())));

			result = new DefaultHttpClient(clientConnectionManager, params);
		} catch (Exception e) {
			result = new DefaultHttpClient();
		}
		return result;
	}

	/**
	 * A null reply, or one with no "result" key or a null value there, counts as accepted.
	 */
	public static boolean checkToken(JSONObject result) throws JSONException {
		if (result != null && !result.isNull("result"))
			return checkTokenInt(result.getInt("result"));
		return true;
	}

	/**
	 * Any negative code rejects the reply. Only -99 also sets the LOGOUT flag and broadcasts
	 * LOGOUT_REQUEST, so for example 5 gives true, -3 gives false, and -99 logs out and gives
	 * false.
	 */
	public static boolean checkTokenInt(int result) throws JSONException {
		if (result < 0) {
			if (result == -99) {
				StaticSettings.setBooleanValue(ActivityRoot.LOGOUT, true);
				Intent intent = new Intent(ActivityRoot.LOGOUT_REQUEST);
				intent.addCategory(ActivityRoot.LOGOUT_CATEGORY);
				eVitoApp.getAppContext().sendBroadcast(intent);
				Log.e(null, "Unregistred from " + result);
			}
			return false;
		}
		return true;
	}

	public static void lockScreenRotation(Activity activity) {
		if (eVitoApp.isTablet())
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Sends each measurement in turn to the same endpoint. Only a positive return counts as
	 * accepted. Valid measurements are kept locally either way, and modules other than 2 to 5 are
	 * never deleted here.
	 */
	public static void sendAntMeasurement(ChangeAntDeviceData... params) {
		String url = eVitoApp.getAppContext().getString(R.string.targetServer)
				+ "/IPhoneServices/AndroidDataSharing.aspx";
		for (ChangeAntDeviceData param : params) {
			if (sendDataMeasurement(param, url) > 0) {
				// invalidated measurement accepted by the server, drop the local copy
				if (!param.mValidni) {
					switch (param.mModulId) {
					case 2:
						GlukoMeta.deleteItem(eVitoApp.getResolver(), param.mId);
						break;
					case 3:
						PedoMeta.deleteItem(eVitoApp.getResolver(), param.mId);
						break;
					case 4:
						TonoMeta.deleteItem(eVitoApp.getResolver(), param.mId);
						break;
					case 5:
						WeightMeta.deleteItem(eVitoApp.getResolver(), param.mId);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the server's "result" when the token check passes. A negative server code such as
	 * -99 therefore comes back as -1, after checkTokenInt has handled it. Transport and parse
	 * failures map to the constant codes.
	 */
	private static Integer sendDataMeasurement(ChangeAntDeviceData param,
			String url) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpclient = getNewHttpClient(nameValuePairs);
		nameValuePairs.add(new BasicNameValuePair("procedure",
				"SaveMeasurement2"));
		nameValuePairs.add(new BasicNameValuePair("id", param.mServerId + ""));
		nameValuePairs.add(new BasicNameValuePair("modul_id", param.mModulId
				+ ""));
		// The boolean is appended as the text "true" or "false".
		nameValuePairs
				.add(new BasicNameValuePair("validni", param.mValidni + ""));
		// Only module 2 sends the extra okolnosti_id field.
		if (param.mModulId == 2) {
			nameValuePairs.add(new BasicNameValuePair("okolnosti_id",
					param.mOkolnostMereniId + ""));
		}

		HttpPost request = new HttpPost(url);
		Integer result = -1;
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			String answer = httpclient.execute(request, responseHandler);
			JSONObject obj = new JSONObject(answer);

			if (!Utils.checkToken(obj)) {
				return result;
			}
			result = obj.getInt("result");
		} catch (ClientProtocolException e) {
			result = CLIENT_PROTOCOL_EXCEPTION;
		} catch (IOException e) {
			result = IO_EXCEPTION;
		} catch (NumberFormatException e) {
			result = EXCEPTION;
		} catch (JSONException e) {
			result = EXCEPTION;
		} finally {
			// The client is single-use, and its connections are closed whether the request
			// succeeded or failed.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	public static void sendTrack(Track track) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpclient = getNewHttpClient(nameValuePairs);
		String url = eVitoApp.getAppContext().getString(R.string.targetServer)
				+ "/IPhoneServices/AndroidDataSharing.aspx";
		// Loads the heart-rate rows not yet sent for this track, so they are serialized below as
		// the heart_rates JSON.
		track.hrValues = HRMMeta.getNotSent(eVitoApp.getResolver(),
				track.getID());
		nameValuePairs.add(new BasicNameValuePair("procedure", "SaveTrack2"));
		nameValuePairs.add(new BasicNameValuePair("userName", track
				.getUsername()));
		try {
			// Re-encodes the text so that each UTF-8 byte becomes one Latin-1 char.
			// UrlEncodedFormEntity without a charset encodes as ISO-8859-1, which turns those
			// chars back into the original UTF-8 bytes.
			nameValuePairs.add(new BasicNameValuePair("name", new String(track
					.getName().getBytes("UTF-8"), "ISO-8859-1")));
			nameValuePairs.add(new BasicNameValuePair("comment", new String(
					track.getComment().getBytes("UTF-8"), "ISO-8859-1")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		nameValuePairs.add(new BasicNameValuePair("deviceName", "Android"));
		nameValuePairs.add(new BasicNameValuePair("length", track
				.getStatistics().distance + ""));
		nameValuePairs.add(new BasicNameValuePair("remote_id", track.getID()
				+ ""));
		nameValuePairs.add(new BasicNameValuePair("action_type", track
				.getActivity_type().ordinal() + ""));
		nameValuePairs.add(new BasicNameValuePair("calories", track
				.getStatistics().GetCaloriesDoubleKcal(track.getActivity_type())
				+ ""));
		nameValuePairs.add(new BasicNameValuePair("avgSpeed", String.format(
				"%.3f", track.getStatistics().GetAvgSpeedDoubleMS())));
		nameValuePairs.add(new BasicNameValuePair("maxSpeed", String.format(
				"%.3f", track.getStatistics().GetMaxSpeedDoubleMS())));
		nameValuePairs.add(new BasicNameValuePair("elevation", String.format(
				"%d", track.getStatistics().GetElevationDoubleM())));
		// Dates are sent in the toGMTString format, always in GMT and independent of the device
		// time zone.
		nameValuePairs.add(new BasicNameValuePair("date_start", track
				.getStatistics().startDate.toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_end", track
				.getStatistics().endDate.toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("imei", Installation.id()));
		nameValuePairs.add(new BasicNameValuePair("travel_time", track
				.getStatistics().GetTravelTime()
				+ ""));
		nameValuePairs.add(new BasicNameValuePair("deleted", track
				.isIs_deleted() ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("heart_rates", new Gson()
				.toJson(track.hrValues)));
		nameValuePairs.add(new BasicNameValuePair("version", getAppVersion()));
		nameValuePairs.add(new BasicNameValuePair("ZtracenaNadmVyska", ""
				+ track.getStatistics().elevationDown));
		nameValuePairs.add(new BasicNameValuePair("ZiskanaNadmVyska", ""
				+ track.getStatistics().elevationUp));

		HttpPost request = new HttpPost(url);

		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			String result = httpclient.execute(request, responseHandler);
			// An empty reply is ignored, and the track stays unsent. Every failure in this block
			// is swallowed, so the caller gets no signal.
			if (result != null && result.length() != 0) {
				JSONObject obj = new JSONObject(result);
				// A missing trackID reads as 0, so a reply without it (a rejected token) still reaches
				// the token check. The track is marked sent only when the token is accepted and the id
				// is positive.
				long id = obj.optLong("trackID");
				if (Utils.checkToken(obj)) {
					if (id > 0)
						TrackMeta.saveSentTrack(eVitoApp.getResolver(), track,
								id);
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		} catch (Exception e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	// Czech plural ending for the given count
	public static String getSuffix(int count) {
		// Worked values: 1 gives "", 2 to 4 give "y", 0 and anything from 5 up give "ů". Negative
		// counts also give "y", because they are below 5 and not 0.
		return count == 1 ? "" : count < 5
				&& count != 0 ? "y" : "ů";
	}

	/**
	 * Both calendars are switched to UTC in place, which the caller will see afterwards. A null
	 * last gives true. Otherwise, with last on day 10 and actual on day 11 of the same year, the
	 * result is true, and for the same day it is false.
	 */
	public static boolean isNextDay(GregorianCalendar actual,
			GregorianCalendar last) {
		boolean result = true; // default vracim true -> novy
		if (last != null) {
			actual.setTimeZone(TimeZone.getTimeZone("UTC"));
			last.setTimeZone(TimeZone.getTimeZone("UTC"));

			if (actual.get(GregorianCalendar.YEAR) > last
					.get(GregorianCalendar.YEAR)
					|| actual.get(GregorianCalendar.DAY_OF_YEAR) > last
							.get(GregorianCalendar.DAY_OF_YEAR)) {
				result = true; // je novy
			} else {
				result = false; // neni novy
			}
		}
		return result;
	}

}

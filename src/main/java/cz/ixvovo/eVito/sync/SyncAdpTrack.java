/*
 * Syncs activity tracks with the server. Each run first pushes unsent GPS data and unsynchronized
 * local tracks, then downloads tracks changed since the last stored sync date. A track the device
 * does not have yet is inserted with statistics rebuilt from its GPS points and heart-rate
 * samples. For a track already stored, only its name, comment and delete flag are updated. The
 * volatile isAlive flag, cleared by onSyncCanceled on another thread, is checked between tracks
 * and between GPS points. The stored sync date moves forward only when the run was not cancelled.
 */
package cz.ixvovo.eVito.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.provider.TrackMeta;
import cz.ixvovo.eVito.serverData.GPSDataHandler;
import cz.ixvovo.eVito.supportStructures.JsonTrack;
import cz.ixvovo.eVito.supportStructures.Track;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class SyncAdpTrack extends AbstractThreadedSyncAdapter {
	
	/**
	 * Settings key for the GMT string of calendarEnd from the last completed, uncancelled
	 * download.
	 */
	public static final String LAST_SYNC_TRACK_KEY = "lastSyncTrackKey";
	
	/**
	 * Parses server track dates in the device's default time zone; the result is corrected to
	 * wall-clock-as-UTC in saveJsonTrack.
	 */
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"dd.MM.yyyy HH:mm:ss", Locale.getDefault());
	private volatile boolean isAlive;

	public SyncAdpTrack(Context context, boolean autoInitialize) {
		super(context, autoInitialize);		
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// Reset at each start, because the same adapter instance serves later syncs after a
		// cancel.
		isAlive = true;
		
		GPSDataHandler.INSTANCE.ProcessNotSent();		
		sendNotSync();
		
		GregorianCalendar lastSync = new GregorianCalendar();
		String dateString = StaticSettings.getStringValue(LAST_SYNC_TRACK_KEY);       
		lastSync = Utils.getTimeFromString (lastSync, dateString);
		getData(lastSync);
		
		Log.e(null, "Sync track ended");
	}
	
	/**
	 * Runs on a different thread from onPerformSync; the volatile field makes the cleared flag
	 * visible to the parsing loops.
	 */
	@Override
	public void onSyncCanceled (){
		super.onSyncCanceled();
		isAlive = false;
	}
	
	private void sendNotSync() {
		Track [] tracks = TrackMeta.getNotSyncedTracks(eVitoApp.getResolver());
		if(tracks==null || tracks.length==0)
			return;
		
		for(Track t: tracks) {
			Utils.sendTrack(t);
		}
	}
        
	/**
	 * Uses the same request window as the measurement sync: from now minus Utils.month to now.
	 * With no stored date, the window start is used as the sync date.
	 */
	private int getData(GregorianCalendar lastSyncDate) {
		GregorianCalendar calendarEnd = new GregorianCalendar();
		GregorianCalendar calendarStart = new GregorianCalendar();
		calendarStart.setTimeInMillis (calendarStart.getTimeInMillis() - Utils.month);
		if (lastSyncDate == null) {
			lastSyncDate = new GregorianCalendar();
			lastSyncDate.setTimeInMillis(calendarStart.getTimeInMillis());
		}        	
		        	

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);            
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/AndroidDataSharing.aspx";

		nameValuePairs.add(new BasicNameValuePair("procedure", "GetTracksGzip3"));        			
		nameValuePairs.add(new BasicNameValuePair("user_id", "" + StaticSettings.getUserID()));
		nameValuePairs.add(new BasicNameValuePair("date_start", calendarStart.getTime().toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_end", calendarEnd.getTime().toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_synchronization", lastSyncDate.getTime().toGMTString()));

    	HttpPost request = new HttpPost(url);            
    	request.addHeader("Accept-Encoding", "gzip");
        try {        	
        	request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        	HttpResponse response = httpclient.execute(request);
        	
        	parseData(new GZIPInputStream(response.getEntity().getContent()));
        	
        	// A cancelled run keeps the old date, so the next sync asks for the same range again.
        	if(isAlive)
        		StaticSettings.setStringValue(LAST_SYNC_TRACK_KEY, calendarEnd.getTime().toGMTString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return Utils.CLIENT_PROTOCOL_EXCEPTION;        	
		} catch (IOException e) {
			e.printStackTrace();
			return Utils.IO_EXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
			return Utils.EXCEPTION;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return 0;
	}	
	
	/**
	 * Every top-level array, whatever its key, is read as a stream of JsonTrack objects and saved
	 * one at a time. The reader is closed on every path.
	 */
	private void parseData(InputStream response) throws JSONException, ParseException, IOException {
		JsonReader jsonReader=null;
		Gson gson = new Gson();
		try {
			Reader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"));
			jsonReader = new JsonReader(reader);
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				JsonToken tok = jsonReader.peek();
				switch (tok) {
				case NAME:
					String name = jsonReader.nextName();
					if (name.equals("result")) {
						int result = jsonReader.nextInt();
						if(!Utils.checkTokenInt(result)) {
							jsonReader.endObject();
	            			jsonReader.close();
	        				// A rejected result returns normally and nothing is saved, so getData
	        				// still stores the new sync date if the run was not cancelled.
	        				return;
	            		}
					}
					break;
				case BEGIN_ARRAY:
					jsonReader.beginArray();
					// isAlive is checked before each track, so a cancel stops after the current
					// track.
					while (jsonReader.hasNext() && isAlive)
						saveJsonTrack(gson.fromJson(jsonReader, JsonTrack.class));
					jsonReader.endArray();
					break;
				default:
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();
		} finally {
			if(jsonReader!=null)
				jsonReader.close();
		}
	}
	
	/**
	 * existTrackWithServerID returning 0 or less means no local track has this server id. Only
	 * then is the full track built.
	 */
	private void saveJsonTrack(JsonTrack track) throws ParseException {
		GregorianCalendar cal = new GregorianCalendar();
		
		int currentState = TrackMeta.existTrackWithServerID(eVitoApp.getResolver(), track.ID); 
		if(currentState <=0) {
			// AktivitaID is used as an index into ActivityType.values(), so it must lie in 0 to
			// values().length-1, or an ArrayIndexOutOfBoundsException ends the sync with
			// EXCEPTION.
			Track tr = new Track(Track.ActivityType.values()[track.AktivitaID], false);
			tr.setServer_id(track.ID);
			tr.setComment(track.Poznamka);
			tr.setName(track.Nazev);
			tr.setUsername(track.Uzivatel);
			tr.getStatistics().maxSpeed = track.MaximalniRychlost;
			// parse date zvlast
			long utcMiliseconds = dateFormatter.parse(track.Datum).getTime();
			cal.setTimeInMillis(utcMiliseconds);
			// Example: "…10:00:00" parsed in a UTC+1 zone without DST gives 09:00 UTC; adding
			// ZONE_OFFSET of 3,600,000 ms gives 10:00 UTC. The stored Date carries the server's
			// wall-clock text as if it were UTC.
			tr.getStatistics().startDate = new Date(utcMiliseconds + cal.get(Calendar.ZONE_OFFSET) 
											+ cal.get(Calendar.DST_OFFSET));
			utcMiliseconds = dateFormatter.parse(track.DatumKonec).getTime();
			cal.setTimeInMillis(utcMiliseconds);
			tr.getStatistics().endDate = new Date(utcMiliseconds + cal.get(Calendar.ZONE_OFFSET) 
					+ cal.get(Calendar.DST_OFFSET));
			tr.getStatistics().distance = track.Vzdalenost;
			tr.getStatistics().calories = track.PocetKalorii;
			tr.getStatistics().travelTime = track.TrvaniSekund;
			
			tr.setIs_closed(true);
			tr.setIs_synchronized(true);
			
			tr.setIs_deleted(track.Smazat > 0);
			// The first save gives the track the local ID that the GPS and heart-rate rows are
			// keyed by, and that the cancel branch deletes.
			tr.Save(true);
			// statistiky z bodu
			int sum=0;
			for (int j=0; j<track.GPSPolohy.length; ++j) {
				JsonTrack.JsonGPSLocation gpsLoc = track.GPSPolohy[j];
				// A cancel here removes the track saved above, so a later sync downloads it whole
				// again.
				if (!isAlive) {
					eVitoApp.getResolver().delete(TrackMeta.CONTENT_URI, TrackMeta._ID + " = ?", new String[] { Integer.toString(tr.getID()) });
					return;
				}
				// Elevation is counted between each pair of neighbouring points, so n points give
				// n-1 steps.
				if(j>=1) {
					JsonTrack.JsonGPSLocation last = track.GPSPolohy[j-1];
					tr.getStatistics().countElevation(last.NadmorskaVyska, gpsLoc.NadmorskaVyska);
				}
				// Zero speeds are ignored for the minimum; the maximum starts from
				// MaximalniRychlost and can only grow.
				if (gpsLoc.Rychlost!=0)
					tr.getStatistics().minSpeed = Math.min(gpsLoc.Rychlost, tr.getStatistics().minSpeed);
				tr.getStatistics().maxSpeed = Math.max(gpsLoc.Rychlost, tr.getStatistics().maxSpeed);
				sum+= gpsLoc.NadmorskaVyska;
				// Integer average at the last point. Example: altitudes 100, 101 and 103 give
				// 304/3 = 101. With no points the loop never runs and the average is left
				// unchanged.
				if (j==track.GPSPolohy.length-1)
					tr.getStatistics().averageAltitude = sum/track.GPSPolohy.length;
				
				tr.getStatistics().minAltitude = Math.min(gpsLoc.NadmorskaVyska, tr.getStatistics().minAltitude);
				tr.getStatistics().maxAltitude = Math.max(gpsLoc.NadmorskaVyska, tr.getStatistics().maxAltitude);
			}
			// Runs only after every point has been read without a cancel.
			GPSPointMeta.saveToBackUp(eVitoApp.getAppContext().getContentResolver(), track.GPSPolohy, tr.getID()); 
			
			// set statistics
			tr.getStatistics().averageSpeed = track.PrumernaRychlost;
			// Double.MAX_VALUE here means no non-zero speed lowered the minimum, and it is
			// reported as 0.
			if (tr.getStatistics().minSpeed == Double.MAX_VALUE)
				tr.getStatistics().minSpeed = 0;
			// Zero distance zeroes both speeds, and the next test then also zeroes the average
			// speed.
			if (tr.getStatistics().distance == 0) {
				tr.getStatistics().minSpeed = 0;
				tr.getStatistics().maxSpeed = 0;
			}
			if (tr.getStatistics().minSpeed == 0 && tr.getStatistics().maxSpeed ==0)
				tr.getStatistics().averageSpeed = 0;
			tr.getStatistics().countPace();
			// hasPoints is false for an empty GPSPolohy array.
			tr.getStatistics().hasPoints = track.GPSPolohy.length != 0;
			
			// count pulse 	statistics
			int abpm = 0;
			for(JsonTrack.JsonSrdecniTep tep : track.SrdecniTepy) {
				abpm+= tep.Bpm;
				tr.getStatistics().minBpm = Math.min(tep.Bpm, tr.getStatistics().minBpm);
				tr.getStatistics().maxBpm = Math.max(tep.Bpm, tr.getStatistics().maxBpm);
			}
			HRMMeta.insertHRMValue(eVitoApp.getAppContext().getContentResolver(), track.SrdecniTepy, tr.getID());
			// Integer average guarded against zero samples. Example: 120, 130 and 131 bpm give
			// 381/3 = 127.
			if (track.SrdecniTepy.length !=0 )
				tr.getStatistics().averageBpm = abpm/track.SrdecniTepy.length;
			
			// The second save stores the statistics computed after the track row and its child
			// rows were written.
			tr.Save(true);
			
		} else {
			Log.e(null, "Track exist, so update: " + track.ID);

			// aktualizovat jen udaje: nazev, poznamka, smazat
			TrackMeta.synchronizeTrackFromServer(eVitoApp.getResolver(), track.ID, track.Nazev, track.Poznamka, track.Smazat);
		}
	}
	
}

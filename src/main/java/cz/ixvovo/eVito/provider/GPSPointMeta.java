/*
 * Static helpers that read and write GPS point rows through the content provider at CONTENT_URI.
 * Points enter in three ways: raw datagram bytes, a datagram plus a Location, or bulk sync data
 * from the server. Each row carries a sent flag, and the count and query methods split rows by
 * that flag and by track_id. updateToSent finds rows by packet_time, so that time value links a
 * queued packet to its stored row. On the read side, rows become Location objects, either all at
 * once for a track or one cursor row at a time through makeLocation.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.supportStructures.JsonTrack;
import cz.ixvovo.eVito.sync.SyncAdpTrack;

import java.net.DatagramPacket;
import java.text.ParseException;
import java.util.GregorianCalendar;

public class GPSPointMeta implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/gpspoints");
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.gpspoints";
	
	/**
	 * Pairs a datagram with a time value so both can be passed around as one object.
	 */
	public static class GPSDatagram {
		public DatagramPacket packet;
		public Long time;
		public GPSDatagram(DatagramPacket data, Long time) {
			this.packet = data;
			this.time = time;
		}
	}
	
	/**
	 * Fetches a full cursor only to read its row count; the sort order does not change the result.
	 */
	public static int getTotal(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, null, null, null, "packet_time DESC");
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Counts rows whose sent flag is stored as true, across every track.
	 */
	public static int getTotalSent(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, null, "sent = 1", null, "packet_time DESC");
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	public static int getTotalSent(ContentResolver cr, int track_ID) {
		Cursor cursor = cr.query(CONTENT_URI, null, "track_id = ? AND sent = 1", new String[] {Integer.toString(track_ID)}, "packet_time DESC");
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Counts rows still waiting to be sent (sent = 0), across every track.
	 */
	public static int getQueue(ContentResolver cr) {
		Cursor cursor = cr.query(CONTENT_URI, null, "sent = 0", null, "packet_time DESC");
		int result = cursor.getCount();
		cursor.close();
		return result;
	}
	
	public static int getQueue(ContentResolver cr, int track_ID) {
		Cursor cursor = cr.query(CONTENT_URI, null, "track_id = ? AND sent = 0", new String[] {Integer.toString(track_ID)}, "packet_time DESC");
		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Returns an open cursor that the caller must close, newest first. Only the raw bytes and
	 * packet_time are projected, so a sender can resend the bytes and then pass the same
	 * packet_time to updateToSent.
	 */
	public static Cursor getNotSent(ContentResolver cr) {
		return cr.query(CONTENT_URI, 
				new String[] {	
						"data",
						"packet_time",},					// projection
						"sent = 0", 										// selection
						null, 														// selectionArgs
						"packet_time DESC" 									// sortOrder
		);
	}
	
	// New point
	public static Uri saveToBackUp(ContentResolver cr, DatagramPacket packet, Boolean sent, GregorianCalendar date) {
		ContentValues insertValues = new ContentValues();
		// GPS DATA
		insertValues.put("data", packet.getData());
		insertValues.put("sent", sent);
		insertValues.put("packet_time", date.getTimeInMillis());
		return cr.insert(CONTENT_URI, insertValues);
	}
	
	// Sync new point
	public static void saveToBackUp(ContentResolver cr, JsonTrack.JsonGPSLocation data[], int trackId) throws ParseException {
		if(data == null || data.length == 0) 
			return;
		ContentValues[] values = new ContentValues[data.length];
		int counter = 0;
		for (JsonTrack.JsonGPSLocation gps : data) {
			ContentValues cv = new ContentValues();
			cv.put("sent", true);
			cv.put("packet_time", SyncAdpTrack.dateFormatter.parse(gps.Cas).getTime());
			cv.put("latitude", gps.ZemepisnaSirka);
			cv.put("longtitude", gps.ZemepisnaDelka);
			cv.put("speed", gps.Rychlost);
			cv.put("altitude", gps.NadmorskaVyska);
			cv.put("track_id", trackId);
			values[counter++] = cv;
		}

		cr.bulkInsert(CONTENT_URI, values);		
	}

	// New point
	public static Uri saveToBackUp(ContentResolver cr, DatagramPacket packet, Boolean sent, GregorianCalendar date, Location location, int track_id) {
		ContentValues insertValues;
		Uri uri;
		if(packet != null) {
			insertValues = new ContentValues();
			// GPS DATA
			insertValues.put("data", packet.getData());
			insertValues.put("sent", sent);
			insertValues.put("packet_time", date.getTimeInMillis());
			// DATA FROM LOCATION
			insertValues.put("latitude", location.getLatitude());
			insertValues.put("longtitude", location.getLongitude());
			insertValues.put("speed", location.getSpeed());
			insertValues.put("altitude", location.getAltitude());
			insertValues.put("track_id", track_id);
			uri = cr.insert(CONTENT_URI, insertValues);			
		} else {
			insertValues = new ContentValues();
			insertValues.put("sent", true);
			insertValues.put("packet_time", date.getTimeInMillis());
			// DATA FROM LOCATION
			insertValues.put("latitude", location.getLatitude());
			insertValues.put("longtitude", location.getLongitude());
			insertValues.put("speed", location.getSpeed());
			insertValues.put("altitude", location.getAltitude());
			insertValues.put("track_id", track_id);
			uri = cr.insert(CONTENT_URI, insertValues);
		}
		
		return uri;
	}
	
	/**
	 * Matches on packet_time, so every row saved with that same millisecond value is updated
	 * together. For example, two points both saved at time 5000 would both change. Returns the
	 * number of rows updated.
	 */
	public static int updateToSent(ContentResolver cr, boolean sent, Long dateInMillis) {
		ContentValues insertValues = new ContentValues();
		insertValues.put("sent", sent);

		return cr.update(CONTENT_URI, insertValues, "packet_time = ?", new String[]{dateInMillis.toString()});
	}


	/**
	 * Reads one track oldest first and moves to each index explicitly. Speed is read as a double
	 * and narrowed to float, and the Location provider name is left empty.
	 */
	public static Location[] loadTrackLocation(ContentResolver cr, int trackId) {
		Cursor result = cr.query(CONTENT_URI, null, "track_id = ?", new String[]{ Integer.toString(trackId)}, "packet_time ASC");
		Location[] locations = new Location[result.getCount()];
		for(int i = 0; i < result.getCount(); i++){
			result.moveToPosition(i);
			Location loc = new Location("");
			
			loc.setTime(result.getLong(result.getColumnIndex("packet_time")));
			loc.setLatitude(result.getDouble(result.getColumnIndex("latitude")));
			loc.setLongitude(result.getDouble(result.getColumnIndex("longtitude")));
			loc.setSpeed((float) result.getDouble(result.getColumnIndex("speed")));
			loc.setAltitude(result.getDouble(result.getColumnIndex("altitude")));
			locations[i] = loc;
		}
		result.close();
		return locations;
	}
	
	/**
	 * Runs the same query as loadTrackLocation but leaves iterating and closing to the caller, one
	 * row at a time with makeLocation.
	 */
	public static Cursor loadTrackCursor(ContentResolver cr, int trackId){
		return cr.query(CONTENT_URI, null, "track_id = ?", new String[]{ Integer.toString(trackId)}, "packet_time ASC");
	}
	
	/**
	 * The count(*) projection yields a single row, so this reads column 0 of the first row. It
	 * returns true when the track has at least one point.
	 */
	public static boolean hasTrackLocation(ContentResolver cr, int trackId) {
		Cursor result = null;
		try {
			result = cr.query(CONTENT_URI, new String[]{"count(*) AS count"}, "track_id = ?", new String[]{ Integer.toString(trackId)}, null);
			result.moveToFirst();
			return result.getInt(0) > 0;
		} finally {
			result.close();
		}
	}

	/**
	 * Uses the application-wide resolver rather than a parameter and removes every point of every
	 * track.
	 */
	public static void deleteAll() {
		eVitoApp.getResolver().delete(CONTENT_URI, null, null);
	}



	/**
	 * Reads whatever row the cursor is on, so the caller must position it first. The cursor needs
	 * the location columns, as loadTrackCursor provides; the two-column projection of getNotSent
	 * lacks them.
	 */
	public static Location makeLocation(Cursor result) {
		Location loc = new Location("");
		
		long loc_time = result.getLong(result.getColumnIndex("packet_time"));
		
		loc.setTime(loc_time);
		loc.setLatitude(result.getDouble(result.getColumnIndex("latitude")));
		loc.setLongitude(result.getDouble(result.getColumnIndex("longtitude")));
		loc.setSpeed((float) result.getDouble(result.getColumnIndex("speed")));
		loc.setAltitude(result.getDouble(result.getColumnIndex("altitude")));
		return loc;
		
	}


}

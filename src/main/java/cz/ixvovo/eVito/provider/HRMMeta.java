/*
 * Static helpers for heart-rate samples stored at the /hrm path of DatabaseProvider. Samples are
 * inserted one at a time, or in bulk from a synced JSON track, and always start with sent false.
 * They are read back per track in time order, or as unsent lists. update marks a sample sent by
 * its _ID, and only getNotSent(ContentResolver) fills HeartRate.id, so only its results carry the
 * row id that update matches on.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.supportStructures.HeartRate;
import cz.ixvovo.eVito.supportStructures.JsonTrack;

import java.util.ArrayList;
import java.util.List;

public class HRMMeta implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/hrm");
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.hrm";
	
	/**
	 * These column names are used only inside this class.
	 */
	private static final String HRMMeta_TIME_STAMP = "timeStamp";
	private static final String HRMMeta_TRACK_ID = "trackId";
	private static final String HRMMeta_BPM = "bpm";
	private static final String HRMMeta_SENT = "sent";
	
	/**
	 * Returns the new row id parsed from the inserted URI, or 0 when the insert returns null.
	 */
	public static long insertHRMValue(ContentResolver cr, HeartRate hr, int trackId){
		Log.e(null,"Inserting data");
		ContentValues hrValues = new ContentValues();
		hrValues.put(HRMMeta_TIME_STAMP, hr.timeStamp);
		hrValues.put(HRMMeta_BPM, hr.bpm);
		hrValues.put(HRMMeta_TRACK_ID, trackId);
		hrValues.put(HRMMeta_SENT, false);
		Uri uri = cr.insert(CONTENT_URI, hrValues);
		return uri != null ? ContentUris.parseId(uri) : 0;
	}

	/**
	 * Cas is stored unchanged as the timeStamp. Synced samples are marked unsent, so they join the
	 * send queue. A null or empty array returns without any insert.
	 */
	public static void insertHRMValue(ContentResolver cr, JsonTrack.JsonSrdecniTep[] data, int trackId) {
		if(data == null || data.length == 0)
			return;
		ContentValues[] values = new ContentValues[data.length];
		int counter = 0;
		for(JsonTrack.JsonSrdecniTep hr : data) {
			ContentValues cv = new ContentValues();
			cv.put(HRMMeta_TIME_STAMP, hr.Cas);
			cv.put(HRMMeta_BPM, hr.Bpm);
			cv.put(HRMMeta_TRACK_ID, trackId);
			cv.put(HRMMeta_SENT, false);
			values[counter++] = cv;
		}
		
		cr.bulkInsert(CONTENT_URI, values);
	}
	
	public static void deleteAll() {
		eVitoApp.getResolver().delete(CONTENT_URI, null, null);
	}
	
	/**
	 * Sorted by timeStamp ascending. Indexes follow the projection: 0 is bpm and 1 is timeStamp,
	 * which is read as a string.
	 */
	public static HeartRate[] getPoints(ContentResolver cr, int trackId) {
		String[] content = new String[] {
			HRMMeta_BPM,
			HRMMeta_TIME_STAMP,
		};
		Cursor c = cr.query(CONTENT_URI, content, HRMMeta_TRACK_ID + "=" + trackId, null, HRMMeta_TIME_STAMP + " ASC");
		HeartRate[] hrValues = new HeartRate[c.getCount()];
		int count = 0;
		try {
			if(c.moveToFirst()){                
		        do{
		        	HeartRate hrValue = new HeartRate();
		        	hrValue.bpm = c.getInt(0);
		        	hrValue.timeStamp = c.getString(1);
		        	hrValues[count++] = hrValue;
		        }while(c.moveToNext());
		    }
		} finally {
			c.close();
		}
		return hrValues;
	}

	/**
	 * Limited to one track with sent=0 and no sort order, so rows come back in whatever order the
	 * provider returns them. HeartRate.id is not read.
	 */
	public static List<HeartRate> getNotSent(ContentResolver resolver, int trackId) {
		String[] content = new String[] {
				HRMMeta_BPM,
				HRMMeta_TIME_STAMP,
			};
		Cursor c = resolver.query(CONTENT_URI, content, HRMMeta_TRACK_ID + "=" + trackId + " AND " + HRMMeta_SENT + "=0", null, null);
		List<HeartRate> hrValues = new ArrayList<HeartRate>(c.getCount());
		try {
			if(c.moveToFirst()){                
		        do{
		        	HeartRate hrValue = new HeartRate();
		        	hrValue.bpm = c.getInt(0);
		        	hrValue.timeStamp = c.getString(1);
		        	hrValues.add(hrValue);
		        }while(c.moveToNext());
		    }
		} finally {
			c.close();
		}
		return hrValues;
	}

	/**
	 * Covers every track and adds _ID at index 2, so each result can later be passed to update.
	 */
	public static List<HeartRate> getNotSent(ContentResolver resolver) {
		String[] content = new String[] {
				HRMMeta_BPM,
				HRMMeta_TIME_STAMP,
				_ID,
			};
		Cursor c = resolver.query(CONTENT_URI, content, HRMMeta_SENT + "=0", null, null);
		List<HeartRate> hrValues = new ArrayList<HeartRate>(c.getCount());
		try {
			if(c.moveToFirst()){                
		        do{
		        	HeartRate hrValue = new HeartRate();
		        	hrValue.bpm = c.getInt(0);
		        	hrValue.timeStamp = c.getString(1);
		        	hrValue.id = c.getLong(2);
		        	hrValues.add(hrValue);
		        }while(c.moveToNext());
		    }
		} finally {
			c.close();
		}
		return hrValues;
	}

	/**
	 * Matches the row by hr.id, so hr must come from getNotSent(ContentResolver) or carry the id
	 * returned by insertHRMValue.
	 */
	public static void update(ContentResolver cr, HeartRate hr, boolean sent) {
		ContentValues values = new ContentValues();
		values.put(HRMMeta_SENT, sent);
		cr.update(CONTENT_URI, values, _ID + "=" + hr.id, null);
	}
}

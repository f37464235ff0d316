/*
 * Static helpers for glucose measurement rows served by AntDeviceProvider. Rows arrive from the
 * server in bulk through insertGlukoData and are read back as GlukoData objects or through a
 * CursorLoader for the history list. The smazat and validni columns decide visibility, and list
 * reads take only rows with validni=1. Each read row resolves its okolnost with a separate
 * OkolnostMereniMeta lookup, and deleteAll clears that table as well as this one.
 */
package cz.ixvovo.eVito.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.ixvovo.eVito.activity.FragHistory;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.supportStructures.JsonMeasurement;

public class GlukoMeta implements BaseColumns, ZarizeniColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + AntDeviceProvider.AUTHORITY + "/gluko");
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.gluko";
	
	public static final String DATUM = "datum";
	public static final String GLYKEMIE = "glykemie";
	public static final String OKOLNOSTI_MERENI_ID = "okolnostiMereniId";
	
	/**
	 * Shows only rows not flagged smazat and marked validni, newest first. The projection includes
	 * _ID, which Android's CursorAdapter requires.
	 */
	public static CursorLoader getLoader(Activity activity) {
		String[] content = new String[] {
	    		_ID,
	    		DATUM,
	    		GLYKEMIE,
	    		OKOLNOSTI_MERENI_ID,
	    		"serverId",
	    		"zarizeniNazev",
	    	};
		return new CursorLoader(
			activity, 
			CONTENT_URI, 
			content, 
			"smazat=0 AND " + 
			"validni=1", 
			null,
			DATUM + " DESC");
	}
	
	/**
	 * Adds the measured value and its resolved circumstance to the fields inherited from
	 * AntDevice.
	 */
	public static class GlukoData extends AntDevice {
		// Id is internal id of record, serverId is the ID on server
		public double glykemie;
		public OkolnostMereniMeta.OkolnostMereni okolnost;
	}

	/**
	 * DATUM is stored in whole seconds: getTimeInMillis() / 1000, so 90500 ms becomes 90. Every
	 * row starts with smazat false. data must not be null.
	 */
	public static void insertGlukoData(JsonMeasurement.JsonGluko[] data, ContentResolver cr) {
		ContentValues values[] = new ContentValues[data.length];
		int counter = 0;
		for (JsonMeasurement.JsonGluko gluko: data) {
			ContentValues cv = new ContentValues();
			cv.put(DATUM, gluko.Datum.getTimeInMillis() / 1000);
			cv.put(GLYKEMIE, gluko.Glykemie);
			cv.put(OKOLNOSTI_MERENI_ID, gluko.OkolnostiMereniID == 0 ? -1 : gluko.OkolnostiMereniID); // 0 from the server is stored as -1
			cv.put("serverId", gluko.ID);
			cv.put("zarizeniId", gluko.ZarizeniID);
			cv.put("zarizeniServerId", gluko.ZarizeniServerID);
			cv.put("zarizeniNazev", gluko.ZarizeniNazev);
			cv.put("smazat", false);
			cv.put("validni", gluko.Validni);
			values[counter++] = cv;
		}
		cr.bulkInsert(CONTENT_URI, values);
	}

	/**
	 * deleted selects smazat=1 or smazat=0, and validni=1 always applies. Columns are read by
	 * index, so the projection order must match getInt(0) to getString(5). The array is sized from
	 * the cursor count, so every slot is filled.
	 */
	public static GlukoData[] getAllData(ContentResolver cr, boolean deleted) {
		String[] content = new String[] {
			_ID,
			DATUM,
			GLYKEMIE,
			OKOLNOSTI_MERENI_ID,
			"serverId",
			"zarizeniNazev",
		};
		Cursor c = cr.query(CONTENT_URI, content, "smazat=" + (deleted ? 1 : 0) + " AND " + "validni" + "=" + 1, null, DATUM + " DESC");
		GlukoData[] values = new GlukoData[c.getCount()];
		int count = 0;
		try{
			if(c.moveToFirst()){                
	            do{
	            	GlukoData data = new GlukoData();
	            	data.id = c.getInt(0);
	            	// Reads the seconds value back as an int, reversing the division done in
	            	// insertGlukoData.
	            	data.datum = Utils.intToGregorianCalendar(c.getInt(1));
	            	data.glykemie = c.getDouble(2);
	            	data.okolnost = OkolnostMereniMeta.getOkolnost(cr, c.getInt(3));
	            	data.serverId = c.getInt(4);
	            	data.zarizeniNazev = c.getString(5);
	            	data.type = FragHistory.HistoryFilterType.gluco;
	            	values[count++] = data;
	            }while(c.moveToNext());
	        }
		}finally{
			c.close();
		}
		return values;
	}

	/**
	 * If no row has this _ID, it returns a GlukoData with default fields. zarizeniNazev is not
	 * read here, unlike in getAllData.
	 */
	public static GlukoData getGlukoData(ContentResolver cr, int id) {
		String[] content = new String[] {
			_ID,
			DATUM,
			GLYKEMIE,
			OKOLNOSTI_MERENI_ID,
			"serverId",
		};
		Cursor c = cr.query(CONTENT_URI, content, _ID + "=" + id, null, DATUM + " DESC");
		GlukoData values = new GlukoData();
		try{
			if(c.moveToFirst()){                
	            do{
	            	values.id = c.getInt(0);
	            	values.datum = Utils.intToGregorianCalendar(c.getInt(1));
	            	values.glykemie = c.getDouble(2);
	            	values.okolnost = OkolnostMereniMeta.getOkolnost(cr, c.getInt(3));
	            	values.type = FragHistory.HistoryFilterType.gluco;
	            	values.serverId = c.getInt(4);
	            }while(c.moveToNext());
	        }
		}finally{
			c.close();
		}
		return values;
	}
	
	/**
	 * Setting smazat to true hides the row from getLoader and from getAllData(cr, false) without
	 * deleting it.
	 */
	public static void updateState(ContentResolver cr, boolean smazat, int id) {
		ContentValues values = new ContentValues();
		values.put("smazat", smazat);
		
		cr.update(CONTENT_URI, values, _ID + "=" + id, null);
	}

	public static void updateOkolnost(ContentResolver cr, int okolnostId, int id) {	
		ContentValues values = new ContentValues();
		values.put(OKOLNOSTI_MERENI_ID, okolnostId);
		
		cr.update(CONTENT_URI, values, _ID + "=" + id, null);
	}
	
	/**
	 * Removes every glucose row, then every OkolnostMereniMeta row.
	 */
	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
		OkolnostMereniMeta.deleteAll(cr);
	}

	public static void deleteItem(ContentResolver cr, int id) {
		cr.delete(CONTENT_URI, _ID + "=" + id, null);
	}
}

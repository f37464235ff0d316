/*
 * Stores and reads weight measurements in a content-provider table under
 * AntDeviceProvider.AUTHORITY, combining its own columns with the shared ZarizeniColumns.
 * insertWeightData turns server JSON records into one bulkInsert. getLoader and getAllData read
 * valid rows newest first, and getWeightData reads one row by its local _ID. Deletion is either
 * soft, where updateState sets the smazat flag, or a real row removal through deleteItem and
 * deleteAll. Dates are written as seconds, and the weight column is divided by 1000 whenever it is
 * read.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;

import cz.ixvovo.eVito.activity.FragHistory;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.supportStructures.JsonMeasurement;

public class WeightMeta implements BaseColumns, ZarizeniColumns {
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AntDeviceProvider.AUTHORITY + "/weight");
    
	private static final String DATUM 			= "datum";
	private static final String VAHA 			= "vaha";    
	private static final String TUKOVA_HMOTA 	= "tukovaHmota";
	private static final String OBSAH_VODY 		= "obsahVody";
	private static final String SVALOVA_HMOTA 	= "svalovaHmota";
	private static final String BMI 			= "bmi";	

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.weight";
    
    public static void insertWeightData(JsonMeasurement.JsonWeight[] data, ContentResolver cr) {
    	final ContentValues[] values = new ContentValues[data.length]; 
    	int counter = 0;
    	for(final JsonMeasurement.JsonWeight weight : data) {
    		final ContentValues cv = new ContentValues();
    		
			// Stores the date as whole seconds by truncating milliseconds, so 90,500 ms becomes
			// 90. Readers pass this seconds value to Utils.intToGregorianCalendar.
			cv.put(DATUM, weight.Datum.getTimeInMillis() / 1000);
			// The weight is stored as received; every reader divides it by 1000, so a stored 72500
			// reads back as 72.5.
			cv.put(VAHA, weight.Vaha);
			cv.put(TUKOVA_HMOTA, weight.TukovaHmota);
			cv.put(OBSAH_VODY, weight.ObsahVody);
			cv.put(SVALOVA_HMOTA, weight.SvalovaHmota);
			cv.put(BMI, weight.BMI);
			cv.put(SERVER_ID, weight.ID);
			cv.put(ZARIZENI_ID, weight.ZarizeniID);
			cv.put(ZARIZENI_SERVER_ID, weight.ZarizeniServerID);
			cv.put(ZARIZENI_NAZEV, weight.ZarizeniNazev);
			// New rows start as not soft-deleted, so getLoader and getAllData(cr, false) include
			// them when validni is 1.
			cv.put(SMAZAT, false);
			cv.put(VALIDNI, weight.Validni);
			
			values[counter++] = cv;
    	}
    	
    	cr.bulkInsert(CONTENT_URI, values);
    }
    
    /**
     * Only rows that are not soft-deleted and are valid are returned, newest date first.
     */
    public static CursorLoader getLoader(FragmentActivity activity) {
    	final String[] content = new String[] {
    		_ID,
    		DATUM,
    		OBSAH_VODY,
    		SVALOVA_HMOTA,
    		TUKOVA_HMOTA,
    		VAHA,
    		BMI,
    		SERVER_ID,
    		ZARIZENI_NAZEV
    	};
    	
    	return new CursorLoader(activity, CONTENT_URI, content, SMAZAT + "=0 AND " + VALIDNI + "=1", null, DATUM + " DESC");
    }
    
    /**
     * deleted picks between soft-deleted rows (smazat=1) and live rows (smazat=0); both cases
     * require validni=1.
     */
    public static WeightData[] getAllData(ContentResolver cr, boolean deleted) {    	    	
    	final String[] content = new String[] {
    		_ID,
    		DATUM,
    		OBSAH_VODY,
    		SVALOVA_HMOTA,
    		TUKOVA_HMOTA,
    		VAHA,
    		BMI,
    		SERVER_ID,
    		ZARIZENI_NAZEV
    	};
    	
    	final Cursor c = cr.query(CONTENT_URI, content, SMAZAT + "=" + (deleted ? 1 : 0) + " AND " + VALIDNI + "=" + 1, null, DATUM + " DESC");
    	// Sized from the cursor's row count, so each row fills exactly one slot.
    	final WeightData[] values = new WeightData[c.getCount()];
    	
    	int count = 0;
        try {
        	if (c.moveToFirst()) {
    			do {
    				final WeightData data = new WeightData();
    				
    	        	data.id = c.getInt(0);    	        	
    	        	data.datum = Utils.intToGregorianCalendar(c.getInt(1));
    	        	data.obsahVody = c.getDouble(2);
    	        	data.svalovaHmota = c.getDouble(3);
    	        	data.tukovaHmota = c.getDouble(4);
    	        	data.vaha = c.getDouble(5) / 1000;
    	        	data.bmi = c.getDouble(6);
    	        	data.serverId = c.getInt(7);
    	        	data.zarizeniNazev = c.getString(8);
					data.type = FragHistory.HistoryFilterType.weight;    	        	
    	        	
	    	        values[count++] = data;
	        	} while(c.moveToNext());
        	}
        }
        finally {
        	c.close();
        }        
        
        return values;
    }
    
    /**
     * Matches on the local _ID. If no row matches, the returned object is a fresh WeightData with
     * its default field values. The device name column is not requested, so zarizeniNazev is not
     * filled.
     */
    public static WeightData getWeightData(ContentResolver cr, int id) {    	    	
    	final String[] content = new String[] {
    		_ID,
    		DATUM,
    		OBSAH_VODY,
    		SVALOVA_HMOTA,
    		TUKOVA_HMOTA,
    		VAHA,
    		BMI,
    		SERVER_ID
    	};
    	
    	Cursor c = cr.query(CONTENT_URI, content, _ID + "=" + id, null, DATUM + " DESC");
    	WeightData values = new WeightData();
    	
        try {
        	if (c.moveToFirst()) {
    			do {
    	        	values.id = c.getInt(0);    	        	    	        
    	        	values.datum = Utils.intToGregorianCalendar(c.getInt(1));
    	        	values.obsahVody = c.getDouble(2);
    	        	values.svalovaHmota = c.getDouble(3);
    	        	values.tukovaHmota = c.getDouble(4);
    	        	values.vaha = c.getDouble(5) / 1000;
    	        	values.bmi = c.getDouble(6);
    	        	values.serverId = c.getInt(7);
					values.type = FragHistory.HistoryFilterType.weight;    	        	
	        	} while(c.moveToNext());
        	}
        }
        finally {
        	c.close();
        }
        
        return values;
    }
    
    /**
     * Soft delete or restore: the row stays in the table, but getLoader and getAllData(cr, false)
     * skip it while smazat is set. getAllData(cr, true) lists such rows.
     */
    public static void updateState(ContentResolver cr, boolean isDeleted, int id) {
    	ContentValues values = new ContentValues();
    	values.put(SMAZAT, isDeleted);
    	cr.update(CONTENT_URI, values, _ID + "=" + id, null);
    }
    
    public static void deleteAll(ContentResolver cr) {
    	cr.delete(CONTENT_URI, null, null);
    }
    
    /**
     * Removes the row for good, unlike updateState, which only flags it.
     */
    public static void deleteItem(ContentResolver cr, int id) {
    	cr.delete(CONTENT_URI, _ID + "=" +id, null);
    }
    
    public static class WeightData extends AntDevice {
		public double vaha;
		public double tukovaHmota;
		public double obsahVody;
		public double svalovaHmota;
		public double bmi;
	}
}

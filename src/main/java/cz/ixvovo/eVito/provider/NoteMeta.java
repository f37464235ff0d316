/*
 * Stores and reads notes through the content provider at CONTENT_URI, using the app-wide resolver
 * from eVitoApp. Each row has a show flag: insertNote writes it as true, while insertAntData and
 * insertXmlData write it as false. getAllDataToShow loads only shown rows, newest first.
 * getAllDataToSend dumps every row, shown or not, oldest first, as text. markNotShow hides all
 * rows from the shown list but keeps them for sending, and deleteAllData removes every row.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.ixvovo.eVito.activity.eVitoApp;

import java.util.Date;

public class NoteMeta implements BaseColumns {
    
    private static final String DATE = "date";
    
    private static final String DEVICE_NAME = "device_name";
    
    private static final String DEVICE_ID = "device_id";
    
    private static final String INFO = "info";
    
    private static final String TIME_STAMP = "time_stamp";
    
    private static final String SHOW = "show";
    
    /**
     * Negative codes, kept apart from the positive literal codes in Note.deviceTypeToString.
     * Because they are constant ints, that method can use them as case labels.
     */
    public static final int HRM_TYPE = -2;
    
    public static final int NOTE_TYPE = -1;
    
    public static final String CONTENT_TYPE = 
            "vnd.android.cursor.dir/vnd.kaktus.note";
    
    /**
     * Notes go through DatabaseProvider's authority, whereas the measurement tables (gluko, pedo,
     * tono, weight, okolnost) use AntDeviceProvider's.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" 
            + DatabaseProvider.AUTHORITY + "/note");

    /**
     * The loader sorts by the numeric time stamp, not by the DATE text, so the order does not
     * depend on how the date string is formatted.
     */
    public static CursorLoader getAllDataToShow(Context c){
        String[] content = {_ID, DATE, DEVICE_ID, DEVICE_NAME, INFO};
        return new CursorLoader(c,  CONTENT_URI, content, SHOW + "=1", null, TIME_STAMP + " DESC");
    }
    
    /**
     * Builds one line per row: date, device id, device name and info, separated by single spaces.
     * An empty table yields an empty string.
     */
    public static String getAllDataToSend() {
        String[] content = {DATE, DEVICE_ID, DEVICE_NAME, INFO};
        Cursor c = eVitoApp.getResolver().query(CONTENT_URI, content, null, null, TIME_STAMP + " ASC");
        StringBuilder sb = new StringBuilder();
        
        try{
            if (c.moveToFirst()) {
                do {
                    sb.append(c.getString(0)).append(" ").append(c.getString(1))
                            .append(" ").append(c.getString(2)).append(" ").append(c.getString(3)).append("\n");
                } while (c.moveToNext());
            }
        }finally{
            // Closing in finally releases the cursor even when reading a column throws.
            c.close();
        }
        
        return sb.toString();
    }
    
    public static void insertAntData(String data){
        Date date = new Date();
        
        ContentValues noteValues = new ContentValues();
        // TIME_STAMP holds milliseconds for sorting, while DATE holds the same moment as GMT text
        // for display.
        noteValues.put(TIME_STAMP, date.getTime());
        noteValues.put(DATE, date.toGMTString());
        noteValues.put(DEVICE_ID, "N/A");
        noteValues.put(DEVICE_NAME, "ANT");
        noteValues.put(INFO, data);
        // Raw ANT data stays out of the shown list but is still included by getAllDataToSend.
        noteValues.put(SHOW, false);
        
        eVitoApp.getResolver().insert(CONTENT_URI, noteValues);
    }
    
    public static void insertXmlData(String data){
        Date date = new Date();
        
        ContentValues noteValues = new ContentValues();
        noteValues.put(TIME_STAMP, date.getTime());
        noteValues.put(DATE, date.toGMTString());
        noteValues.put(DEVICE_ID, "N/A");
        noteValues.put(DEVICE_NAME, "XML");
        noteValues.put(INFO, data);
        noteValues.put(SHOW, false);
        
        eVitoApp.getResolver().insert(CONTENT_URI, noteValues);
    }
    
    /**
     * The caller supplies both the numeric time stamp used for ordering and the date text; nothing
     * checks that they agree.
     */
    public static void insertNote(long timeStamp, String date, String deviceId, String devName, String info){
        ContentValues noteValues = new ContentValues();
        noteValues.put(TIME_STAMP, timeStamp);
        noteValues.put(DATE, date);
        noteValues.put(DEVICE_ID, deviceId);
        noteValues.put(DEVICE_NAME, devName);
        noteValues.put(INFO, info);
        noteValues.put(SHOW, true);
        
        eVitoApp.getResolver().insert(CONTENT_URI, noteValues);
    }
    
    public static void markNotShow(){
        ContentValues noteValues = new ContentValues();
        noteValues.put(SHOW, false);
        
        // A null selection updates every row in the table.
        eVitoApp.getResolver().update(CONTENT_URI, noteValues, null, null);
    }
    
    public static void deleteAllData(){
        eVitoApp.getResolver().delete(CONTENT_URI, null, null);
    }
}

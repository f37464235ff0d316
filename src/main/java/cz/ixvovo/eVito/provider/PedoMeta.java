/*
 * Stores pedometer measurements in the pedo table of the AntDevice provider and reads them back as
 * PedoData. insertPedoData turns server JSON records into rows in one bulk insert. The getters
 * query by smazat flag, local _ID or server id, and they scale stored calories and distance on the
 * way out. updateState hides a row by setting smazat, while deleteItem and deleteAll remove rows
 * for good. getLoader returns the same columns as an unconverted cursor.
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

public class PedoMeta implements BaseColumns, ZarizeniColumns {

    private static final String POCET_KROKU = "pocetKroku";
    
    private static final String POCET_KALORII = "pocetKalorii";
    
    private static final String VZDALENOST = "vzdalenost";
    
    private static final String DATUM = "datum";
    
    public static final String CONTENT_TYPE = 
            "vnd.android.cursor.dir/vnd.kaktus.pedo";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" 
            + AntDeviceProvider.AUTHORITY + "/pedo");
    
    /*
     *  Metoda uloží data do databáze
     */
    public static void insertPedoData(JsonMeasurement.JsonPedo[] data, ContentResolver cr){
        // One ContentValues per record, filled in order. A zero-length array still calls
        // bulkInsert, with an empty batch.
        ContentValues values [] = new ContentValues [data.length];
        int counter = 0;     
        
        for(JsonMeasurement.JsonPedo pedo : data){
            ContentValues cv = new ContentValues();
            // The date is stored in whole seconds: milliseconds divided by 1000 and truncated,
            // e.g. 90999 ms becomes 90.
            cv.put(DATUM, pedo.Datum.getTimeInMillis()/1000);
            cv.put(POCET_KROKU, pedo.PocetKroku);
            cv.put(POCET_KALORII, pedo.PocetKalorii);
            cv.put(VZDALENOST, pedo.Vzdalenost);
            cv.put("serverId", pedo.ID);
            cv.put("zarizeniId", pedo.ZarizeniID);
            cv.put("zarizeniServerId", pedo.ZarizeniServerID);
            cv.put("zarizeniNazev", pedo.ZarizeniNazev);
            // New rows start not deleted, so getAllData(cr, false) and getLoader include them.
            cv.put("smazat", false);
            values[counter] = cv;
            counter ++;
        }
        
        // bulkInsert hands the whole batch to the provider in a single call.
        cr.bulkInsert(CONTENT_URI, values);
    }
    
    /**
     * deleted chooses between rows flagged smazat=1 and rows with 0; results come newest first by
     * the stored seconds.
     */
    public static PedoData [] getAllData(ContentResolver cr, boolean deleted) {
        String[] content = {_ID, DATUM, POCET_KALORII, POCET_KROKU, VZDALENOST, "serverId", "zarizeniNazev"};
        Cursor c = cr.query(CONTENT_URI, content, "smazat=" + (deleted?1:0), null, DATUM + " DESC");
        PedoData [] values = new PedoData[c.getCount()];
             
        try {
            int count = 0;
            if (c.moveToFirst()) {
                do {
                    PedoData data = new PedoData();                
                    data.id = c.getInt(0);
                    // Stored seconds are read as an int and passed to Utils.intToGregorianCalendar
                    // to rebuild the date.
                    data.datum = Utils.intToGregorianCalendar(c.getInt(1));
                    // Stored calories are divided by 4.2 on every read, e.g. 840 becomes 200.0.
                    data.pocetKalorii = c.getDouble(2)/4.2;
                    data.pocetKroku = c.getDouble(3);
                    // Stored distance is divided by 1000, e.g. 2500 becomes 2.5.
                    data.vzdalenost = c.getDouble(4)/1000;
                    data.serverId = c.getInt(5);
                    data.zarizeniNazev = c.getString(6);
                    data.type = FragHistory.HistoryFilterType.pedo;
                    values[count] = data;
                    count ++;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return values;
    }
    
    /*
     *  Metoda v databazi najde jeden zaznam dle zadaneho id
     */
    public static PedoData getPedoData(ContentResolver cr, int id) {
        // Unlike getAllData, this query does not select zarizeniNazev, so that field is not read
        // here.
        String[] content = {_ID, DATUM, POCET_KALORII, POCET_KROKU, VZDALENOST, "serverId"};
        Cursor c = cr.query(CONTENT_URI, content, _ID + "=" + id, null, DATUM + " DESC");
        // Returned as is when no row has this id, so the result is never null; getPedoDataByServer
        // returns null in that case.
        PedoData values = new PedoData();        
        try {
            if (c.moveToFirst()) {
                // If several rows match, each pass overwrites the fields and the last row in
                // date-descending order wins.
                do {
                    
                    values.id = c.getInt(0);
                    values.datum = Utils.intToGregorianCalendar(c.getInt(1));
                    values.pocetKalorii = c.getDouble(2)/4.2;
                    values.pocetKroku = c.getDouble(3);
                    values.vzdalenost = c.getDouble(4)/1000;                    
                    values.serverId = c.getInt(5);                    
                    values.type = FragHistory.HistoryFilterType.pedo;
                } while (c.moveToNext());
            } 
        } finally {
            c.close();
        }

        return values;
    }
    
    /*
     * Metoda vrátí jedno zaznamenané měření podle serverového id.
     */
    public static PedoData getPedoDataByServer(ContentResolver cr, int serverId) {
        String[] content = {_ID, DATUM, POCET_KALORII, POCET_KROKU, VZDALENOST, "serverId"};
        Cursor c = cr.query(CONTENT_URI, content, "serverId=" + serverId, null, DATUM + " DESC");
        PedoData values = new PedoData();
        
        try {

            if (c.moveToFirst()) {
                do {
                    
                    values.id = c.getInt(0);
                    values.datum = Utils.intToGregorianCalendar(c.getInt(1));
                    values.pocetKalorii = c.getDouble(2)/4.2;
                    values.pocetKroku = c.getDouble(3);
                    values.vzdalenost = c.getDouble(4)/1000;                    
                    values.serverId = c.getInt(5);                    
                    values.type = FragHistory.HistoryFilterType.pedo;
                } while (c.moveToNext());
            } else {
                // A server id with no matching row gives null here, unlike getPedoData.
                values = null;
            }
        } finally {
            c.close();
        }

        return values;
    }
    
    /**
     * Soft delete: sets smazat on one row by local _ID. The row moves between the two getAllData
     * lists without being removed.
     */
    public static void updateState(ContentResolver cr, boolean smazat, int id){
        ContentValues values = new ContentValues();
        values.put("smazat", smazat);
        cr.update(CONTENT_URI, values, _ID + "=" + id, null);
    }
    
    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }
    
    /**
     * Removes the row outright, unlike updateState.
     */
    public static void deleteItem(ContentResolver cr, int id){
        cr.delete(CONTENT_URI, _ID + "=" + id, null);
    }
    
    public static CursorLoader getLoader(FragmentActivity activity){
        String[] content = {_ID, DATUM, POCET_KALORII, POCET_KROKU, VZDALENOST, "serverId", "zarizeniNazev"};
        // Uses the same columns and filter as getAllData with deleted false, but the cursor
        // carries raw stored values: seconds, and calories and distance without scaling.
        return new CursorLoader(activity,  CONTENT_URI, content, "smazat=0", null, DATUM + " DESC");
    }

    /**
     * Holds the converted values: distance after division by 1000 and calories after division by
     * 4.2. The id, date, serverId and type fields it is given are inherited from AntDevice.
     */
    public static class PedoData extends AntDevice{
        public double vzdalenost;
        
        public double pocetKalorii;
        
        public double pocetKroku;
    }
}

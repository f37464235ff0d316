/*
 * Reads and writes measurement circumstances in the okolnost table of the AntDevice provider,
 * through a ContentResolver supplied by the caller. insertOkolnostMereni copies one OkolnostMereni
 * into a row, and getAll returns every row as an array. getOkolnost fetches the row whose serverId
 * matches, and deleteAll empties the table. The smazat column is stored as a number and read back
 * as true when it is greater than zero.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class OkolnostMereniMeta implements BaseColumns {
    
    private static final String SERVER_ID = "serverId";
    
    private static final String NAZEV = "nazev";
    
    private static final String POPIS = "popis";
    
    private static final String SMAZAT = "smazat";
    
    public static final String CONTENT_TYPE = 
            "vnd.android.cursor.dir/vnd.kaktus.okolnost";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" 
            + AntDeviceProvider.AUTHORITY + "/okolnost");
    
    public static void insertOkolnostMereni(OkolnostMereni okolnost, ContentResolver cr){
        ContentValues okolnostValues = new ContentValues();
        okolnostValues.put(SERVER_ID, okolnost.serverId);
        okolnostValues.put(NAZEV, okolnost.nazev);
        okolnostValues.put(POPIS, okolnost.popis);
        okolnostValues.put(SMAZAT, okolnost.smazat);
        
        cr.insert(CONTENT_URI, okolnostValues);
    }
    
    public static OkolnostMereni[] getAll(ContentResolver cr) {
        String[] content = {SERVER_ID, NAZEV, POPIS, SMAZAT};
        Cursor c = cr.query(CONTENT_URI, content, null, null, null);
        // The array is sized from the cursor count before reading, so it holds exactly one entry
        // per row and is empty, not null, for an empty table.
        OkolnostMereni [] values = new OkolnostMereni[c.getCount()];
             
        try {
            int counter = 0;
            if (c.moveToFirst()) {
                do {
                    OkolnostMereni data = new OkolnostMereni();
                    data.serverId = c.getInt(0);
                    data.nazev = c.getString(1);
                    data.popis = c.getString(2);
                    data.smazat = c.getInt(3)>0;
                    values[counter] = data;
                    counter++;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return values;
    }
    
    public static OkolnostMereni getOkolnost(ContentResolver cr, int serverId) {
        String[] content = {SERVER_ID, NAZEV, POPIS, SMAZAT};
        // serverId is an int concatenated into the selection, so the filter can only contain
        // digits and a sign.
        Cursor c = cr.query(CONTENT_URI, content, SERVER_ID + "=" + serverId, null, null);
        // When no row matches, this default object is returned, with serverId -1 and nazev "-". If
        // several rows match, the loop overwrites its fields and the last row wins.
        OkolnostMereni data = new OkolnostMereni();
        
        try {

            if (c.moveToFirst()) {
                do {               
                    data.serverId = c.getInt(0);
                    data.nazev = c.getString(1);
                    data.popis = c.getString(2);
                    data.smazat = c.getInt(3)>0;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return data;
    }
    
    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }
    
    public static class OkolnostMereni{
        /**
         * These defaults mark a record that no row filled; getOkolnost returns them when nothing
         * matches.
         */
        public int serverId = -1;
        public String nazev = "-";
        public String popis;
        public boolean smazat;
    }
}

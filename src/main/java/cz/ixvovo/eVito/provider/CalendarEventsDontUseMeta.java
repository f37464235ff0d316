package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.eVito.supportStructures.EventDontUse;
import cz.ixvovo.eVito.sync.SyncAdpCalendar;

import java.text.ParseException;
import java.util.Date;

/**
 * DatabaseProvider metadata tabulky CalendarEventsDontUse
 */
public class CalendarEventsDontUseMeta implements BaseColumns {

    /**
     * URI definující tabulku obsahující metadata pro termíny, které
     * nemají být vloženy do kalendáře
     * 
     * url data pro prístup do kontent provideru
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY +  "/calendareventsdontuse");

    /**
     * MIME typ
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.kaktus.calendareventsdontuse";

    /**
     * získaní eventu dle zadaného id
     * @param cr
     * @param id
     * @return
     */
    public static EventDontUse [] getEventsDontUse(ContentResolver cr, long id)
    {
    	
    	// Make a query to the content api, passing in the event id we are
    	// interested in.  This returns us a cursor.
    	Cursor result = cr.query(CONTENT_URI, null, "id" + " = ?", new String[]{""+id}, null);
    	// Create array to store event data in
    	EventDontUse [] eventList = new EventDontUse[result.getCount()];
    	
    	// Loop through each row in the cursor and add data to the event array
    	for(int i = 0; i<result.getCount(); i++)
    	{
    		// The query matches the server id column, not _id. Since id is unique in the table,
    		// this loop runs at most once, and with no match the returned array is empty rather
    		// than null.
    		result.moveToPosition(i);
    		EventDontUse ev = new EventDontUse();
    		ev.setId(result.getLong(result.getColumnIndex("id")));
    		Date temp_datum= new Date();
		    // datum holds milliseconds since the epoch, the same value saveEventDontUse writes.
		    temp_datum.setTime(result.getLong(result.getColumnIndex("datum")));
    		ev.setDatum(temp_datum);
    		eventList[i] = ev;
    	}
    	
    	// Close the cursor
    	result.close();
    	
    	// Return the array of events
    	return eventList;
    }
   
    
    
    /**
     * Navrací seznam termínu které nejsou vložené v kalendáři
     * @param cr
     * @return
     */
    public static EventDontUse [] getEventsDontUse(ContentResolver cr)
    {
    	
    	// Make a query to the content api for the events not yet inserted
    	// into the calendar.  This returns us a cursor.
    	Cursor result = cr.query(CONTENT_URI, null, "vlozeno_do_kalendare" + " = 0", null, null);
    	// Create array to store event data in
    	EventDontUse [] eventList = new EventDontUse[result.getCount()];
    	
    	// Loop through each row in the cursor and add data to the event array
    	for(int i = 0; i<result.getCount(); i++)
    	{
    		// Only rows still flagged vlozeno_do_kalendare = 0 are read. When there are none the
    		// array is empty, never null.
    		result.moveToPosition(i);
    		EventDontUse ev = new EventDontUse();
    		ev.setId(result.getLong(result.getColumnIndex("id")));
    		Date temp_datum= new Date();
		    temp_datum.setTime(result.getLong(result.getColumnIndex("datum")));
    		ev.setDatum(temp_datum);
    		eventList[i] = ev;
    	}
    	
    	// Close the cursor
    	result.close();
    	// Return the array of events
    	return eventList;
    }
   
    
  
   
    /**
     * Smaže veškerá data v této tabulce
     */
    public static void deleteAll(ContentResolver cr)
    {
    	// No selection is passed, so every row goes, whatever its vlozeno_do_kalendare flag.
    	cr.delete(CalendarEventsDontUseMeta.CONTENT_URI, null, null);
    }
    
    /**
     * Uloží a aktualizuje data termínu, které nemají byt vloženy do kalendáre
     * @param cr
     * @param data
     * @throws ParseException 
     */
    public static void saveEventDontUse(ContentResolver cr, SyncAdpCalendar.JsonCalendarDontUse[] data) throws ParseException
    {
    	   // Create an array of content values
    	ContentValues [] values = new ContentValues[data.length];
    	// All values are built before anything is written, so a ParseException on any date leaves
    	// the table untouched.
    	int counter = 0;
     	// For each of the events we've received, add it to the values array
     	for(SyncAdpCalendar.JsonCalendarDontUse event : data)
     	{		
             // Create a new empty ContentValues object
     		ContentValues cv = new ContentValues();
     		cv.put("id", event.ID);
     		
     		// metoda getTime vraci čas v milisekundách proto převádime s ms
     		cv.put("datum", SyncAdpCalendar.dateFormatter.parse(event.Datum).getTime() );
     		// Every saved row starts as not yet in the calendar, including one that replaces an
     		// existing row.
     		cv.put("vlozeno_do_kalendare",0);
     		values[counter] = cv;
             counter++;
     	}
        // bulkInsert writes with replace inside one transaction. An incoming id that already
        // exists overwrites the old row instead of failing on the unique id column.
        cr.bulkInsert(CONTENT_URI, values);
    }

}

/*
 * Converts rows of the calendarevents table to EventCalendar objects and back. saveEvent turns the
 * date strings from the calendar sync into epoch milliseconds and bulk-inserts every event with
 * vlozeno_do_kalendare at 0. getEvents returns the events still at 0, each with the
 * system-calendar URIs already recorded for it through CalendarEventInCalendarMeta.
 * updateEventToInserted then sets the flag for an event. getEvent reads one event by its id.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.eVito.supportStructures.EventCalendar;
import cz.ixvovo.eVito.sync.SyncAdpCalendar;

import java.text.ParseException;
import java.util.Date;

public class CalendarEventMeta implements BaseColumns 
{
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.calendarevents";
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/calendarevents");

	public static void deleteAll(ContentResolver cr)
	{
		cr.delete(CONTENT_URI, null, null);
	}

    /**
     * Get event with given id from events table
     * @param cr ContentResolver
     * @param eventID long
     * @return EventCalendar or null if not found
     */
	public static EventCalendar getEvent(ContentResolver cr, long eventID)
	{
		// When several rows share this id, only the first row the query returns is used. When no
		// row matches, the method returns null.
		Cursor result = cr.query(CONTENT_URI, null, "id = ?", new String[] { Long.toString(eventID) }, null);
		EventCalendar ev = null;
		if (result.getCount() > 0)
		{				
			result.moveToPosition(0);	

			ev = new EventCalendar();
			ev.setId(result.getLong(result.getColumnIndex("id")));
			ev.setUzivatelID(result.getInt(result.getColumnIndex("uzivatel_id")));
			// Dates are stored as epoch milliseconds and rebuilt into Date objects with setTime.
			Date temp_od = new Date();
			temp_od.setTime(result.getLong(result.getColumnIndex("datum_od")));
			ev.setDatumOd(temp_od);
			Date temp_do = new Date();
			temp_do.setTime(result.getLong(result.getColumnIndex("datum_do")));
			ev.setDatumDo(temp_do);
			Date temp_vytvoreni = new Date();
			temp_vytvoreni.setTime(result.getLong(result.getColumnIndex("datum_vytvoreni")));
			ev.setDatumVytvoreni(temp_vytvoreni);
			Date temp_opakovat_do = new Date();
			temp_opakovat_do.setTime(result.getLong(result.getColumnIndex("opakovat_do")));
			ev.setOpakovatDo(temp_opakovat_do);
			ev.setTypZaznamu(result.getString(result.getColumnIndex("typ_zaznamu")));
			ev.setPoznamka(result.getString(result.getColumnIndex("poznamka")));
			ev.setZapsalID(result.getInt(result.getColumnIndex("zapsal_id")));
			ev.setSmazat(result.getInt(result.getColumnIndex("smazat")));
			ev.setCelyDen(result.getInt(result.getColumnIndex("cely_den")));
			ev.setPriorita(result.getInt(result.getColumnIndex("priorita")));
			ev.setSoukrome(result.getInt(result.getColumnIndex("soukrome")));
			ev.setPeriodaID(result.getInt(result.getColumnIndex("perioda_id")));
			ev.setOpakovat(result.getInt(result.getColumnIndex("opakovat")));
			ev.setOpakovatX(result.getInt(result.getColumnIndex("opakovat_X")));
			ev.setVlozenoDoKalendare(result.getInt(result.getColumnIndex("vlozeno_do_kalendare")));
			ev.setNazev(result.getString(result.getColumnIndex("nazev")));						
		}	
		result.close();
		return ev;
	}

    /**
     * Update event in events table to that already inserted
     * @param cr ContentResolver
     * @param id Long
     * @param inserted int
     * @return int
     */
    public static int updateEventToInserted(ContentResolver cr, int inserted, Long id)
    {
        ContentValues insertValues=new ContentValues();
        insertValues.put("vlozeno_do_kalendare", inserted);
        // The id is concatenated into the argument string, so a null id becomes the text "null".
        // Returns the number of rows changed.
        return cr.update(CONTENT_URI, insertValues, "id = ?",
                new String[] { "" + id });
    }

    /**
     * Get all events from events table which are not inserted. For all of them get list of uris pointing
     * to corresponding row into system calendar
     * @param cr ContentResolver
     * @return EventCalendar[]
     */
    public static EventCalendar[] getEvents(ContentResolver cr)
    {
        // Only rows still flagged 0 in vlozeno_do_kalendare are returned. The array is sized to
        // the cursor count, so the loop fills every slot.
        Cursor result = cr.query(CONTENT_URI, null, "vlozeno_do_kalendare = 0", null, null);
        EventCalendar[] eventList = new EventCalendar[result.getCount()];
        for (int i = 0; i < result.getCount(); i++)
        {
            result.moveToPosition(i);

            EventCalendar ev = new EventCalendar();
            ev.setId(result.getLong(result.getColumnIndex("id")));
            ev.setUzivatelID(result.getInt(result.getColumnIndex("uzivatel_id")));
            Date temp_od = new Date();
            temp_od.setTime(result.getLong(result.getColumnIndex("datum_od")));
            ev.setDatumOd(temp_od);
            Date temp_do = new Date();
            temp_do.setTime(result.getLong(result.getColumnIndex("datum_do")));
            ev.setDatumDo(temp_do);
            Date temp_vytvoreni = new Date();
            temp_vytvoreni.setTime(result.getLong(result.getColumnIndex("datum_vytvoreni")));
            ev.setDatumVytvoreni(temp_vytvoreni);
            Date temp_opakovat_do = new Date();
            temp_opakovat_do.setTime(result.getLong(result.getColumnIndex("opakovat_do")));
            ev.setOpakovatDo(temp_opakovat_do);
            ev.setTypZaznamu(result.getString(result.getColumnIndex("typ_zaznamu")));
            ev.setPoznamka(result.getString(result.getColumnIndex("poznamka")));
            ev.setZapsalID(result.getInt(result.getColumnIndex("zapsal_id")));
            ev.setSmazat(result.getInt(result.getColumnIndex("smazat")));
            ev.setCelyDen(result.getInt(result.getColumnIndex("cely_den")));
            ev.setPriorita(result.getInt(result.getColumnIndex("priorita")));
            ev.setSoukrome(result.getInt(result.getColumnIndex("soukrome")));
            ev.setPeriodaID(result.getInt(result.getColumnIndex("perioda_id")));
            ev.setOpakovat(result.getInt(result.getColumnIndex("opakovat")));
            ev.setOpakovatX(result.getInt(result.getColumnIndex("opakovat_X")));
            ev.setVlozenoDoKalendare(result.getInt(result.getColumnIndex("vlozeno_do_kalendare")));
            ev.setNazev(result.getString(result.getColumnIndex("nazev")));

            // One extra query for each event fetches the URIs already recorded for it, giving an
            // empty array when there are none.
            ev.eventUri = CalendarEventInCalendarMeta.getInsertedEventsUri(cr, ev.getId());
            eventList[i] = ev;
        }
        result.close();
        return eventList;
    }

    /**
     * Save events into eVito table
     * @param cr ContentResolver
     * @param data SyncAdpCalendar.JsonCalendar[]
     * @throws ParseException
     */
    public static void saveEvent(ContentResolver cr, SyncAdpCalendar.JsonCalendar[] data) throws ParseException {
        // All the ContentValues are built before anything is written, so a ParseException on any
        // date leaves the table untouched.
        ContentValues[] values=new ContentValues[data.length];
        int counter=0;
        for (SyncAdpCalendar.JsonCalendar event : data)
        {
            ContentValues cv = new ContentValues();
            cv.put("id", event.ID);
            cv.put("uzivatel_id", event.UzivatelID);
            // Each date string is parsed with SyncAdpCalendar.dateFormatter and stored as epoch
            // milliseconds, which is the form getEvent and getEvents read back.
            cv.put("datum_od", SyncAdpCalendar.dateFormatter.parse(event.DatumOd).getTime());
            cv.put("datum_do", SyncAdpCalendar.dateFormatter.parse(event.DatumDo).getTime());
            cv.put("datum_vytvoreni", SyncAdpCalendar.dateFormatter.parse(event.DatumVytvoreni).getTime());
            cv.put("opakovat_do", SyncAdpCalendar.dateFormatter.parse(event.OpakovatDo).getTime());
            cv.put("typ_zaznamu", event.TypZaznamu);
            cv.put("poznamka", event.Poznamka);
            cv.put("zapsal_id", event.ZapsalID);
            cv.put("smazat", event.Smazat);
            cv.put("cely_den", event.CelyDen);
            cv.put("priorita", event.Priorita);
            cv.put("soukrome", event.Soukrome);
            cv.put("perioda_id", event.PeriodaID);
            cv.put("opakovat", event.Opakovat);
            // Every saved event starts as not inserted, so getEvents returns it until
            // updateEventToInserted changes the flag.
            cv.put("vlozeno_do_kalendare", 0);
            cv.put("nazev", event.Nazev);
            cv.put("opakovat_X", event.OpakovatX);
            values[counter]=cv;
            counter++;
        }
        // The whole batch is written in one bulkInsert call. An empty data array produces an empty
        // batch.
        cr.bulkInsert(CONTENT_URI, values);
    }
}

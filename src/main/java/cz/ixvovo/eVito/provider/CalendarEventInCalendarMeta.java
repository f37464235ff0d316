package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Links an app calendar event id to the URI strings of the rows it was written to in the system
 * calendar.
 */
public class CalendarEventInCalendarMeta implements BaseColumns 
{	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.calendareventsincalendar";
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/calendareventsincalendar");

	/**
	 * Save identification of inserted event into calendar 
	 * @param cr ContentResolver
	 * @param insertedEventUri Uri
	 * @param eventID long
     * @param calId calendar id
	 */
	public static Uri saveEventUri(ContentResolver cr, Uri insertedEventUri, long eventID, int calId)
	{
		ContentValues insertValues=new ContentValues();
		// "id" holds the app event id (_ID is the row's own key), so one event keeps a row for each
		// inserted occurrence and the lookups and deletes below select by that id.
		insertValues.put("id", eventID);
		insertValues.put("event_uri", insertedEventUri.toString());
        insertValues.put("calendar_id", calId);
		return cr.insert(CONTENT_URI, insertValues);
	}
	
	public static void deleteAll(ContentResolver cr)
	{
		cr.delete(CONTENT_URI, null, null);
	}
	
	/**
	 * Get inserted event uri's
	 * @param cr ContentResolver
	 * @param eventID long
	 * @return String[]
	 */
	public static String[] getInsertedEventsUri(ContentResolver cr, long eventID)
	{
		List<String> uriList=new ArrayList<String>();
		Cursor result = cr.query(CONTENT_URI, null, "id = ?", new String[] {Long.toString(eventID)}, null);
		// Yields an empty array when no row matches. The cursor is closed only after all URIs are
		// copied out.
		for (int i = 0; i < result.getCount(); i++)
		{
			result.moveToPosition(i);
			uriList.add(result.getString(result.getColumnIndex("event_uri")));
		}
		result.close();
		return uriList.toArray(new String[uriList.size()]);
	}
	
	public static void deleteEventInCalendar(ContentResolver cr, long eventID)
	{
		// Removes every link stored under this event id.
		cr.delete(CONTENT_URI, "id = ?", new String[] {Long.toString(eventID)});
	}
}

// Stand-in for the phone's calendar provider (authority com.android.calendar), a host program Robolectric lacks.
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The calendars, events and reminders tables in an in-memory database, with only the columns the
 * app's calendar sync writes or selects on. content://com.android.calendar/TABLE is the table,
 * TABLE/ID one row; query parameters (caller_is_syncadapter...) are ignored.
 */
public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " ownerAccount TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
				+ " calendar_access_level INTEGER, visible INTEGER, allowedReminders TEXT, sync_events INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
				+ " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT,"
				+ " eventTimezone TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER,"
				+ " minutes INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The selection, narrowed to the row when the URI names one. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		String row = "_id = " + ContentUris.parseId(uri);
		return selection == null ? row : "(" + selection + ") AND " + row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	/** The app never updates calendar rows. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing changes and 0 is returned for every call, whereas the platform calendar provider
		// updates the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where the platform provider gives a MIME type for each table.
		return null;
	}
}

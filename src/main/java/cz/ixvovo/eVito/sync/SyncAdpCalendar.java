/*
 * Pulls calendar events from the server and writes them into an Android calendar owned by the
 * first account of type "cz.ixvovo.evito.auth". onPerformSync reads the last sync time and calls
 * invokeSync, which first makes sure that calendar exists, then posts a request, parses the
 * gzipped JSON reply and saves its two arrays through CalendarEventMeta and
 * CalendarEventsDontUseMeta. Only after that succeeds does it read the stored events back and
 * insert them as calendar rows. Each row gets a 10-minute alert reminder, and its URI is recorded
 * so the next pass can delete it before inserting again. The code branches on SDK 14 for provider
 * columns and adds EVENT_TIMEZONE on the newer path.
 */
package cz.ixvovo.eVito.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Helpers;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.CalendarEventInCalendarMeta;
import cz.ixvovo.eVito.provider.CalendarEventMeta;
import cz.ixvovo.eVito.provider.CalendarEventsDontUseMeta;
import cz.ixvovo.eVito.supportStructures.EventCalendar;
import cz.ixvovo.eVito.supportStructures.EventDontUse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class SyncAdpCalendar extends AbstractThreadedSyncAdapter {

	/**
	 * Preference key for the last successful sync time, stored as Date.toGMTString text and parsed
	 * back by Utils.getTimeFromString in onPerformSync.
	 */
	public static final String LAST_SYNC_CALENDAR_KEY = "lastSyncCalendarKey";
	/**
	 * Preference flag set once the calendar is found or created. While it is true, invokeSync
	 * skips insertEvitoCalendar.
	 */
	public static final String CALENDAR_INSERTED = "calendarInserted";
	private final AccountManager mAccountManager;
	private final Context mContext;
	/**
	 * Calendar provider tables for calendars and events. Every query and insert below goes through
	 * these two URIs or the reminders URI.
	 */
	private static Uri calendarUri = Uri.parse("content://com.android.calendar/calendars");
	private static Uri eventUri = Uri.parse("content://com.android.calendar/events");
	/**
	 * Shared static formatter. Here it only parses the constant "01.01.2000 22:00:00" in the
	 * default time zone. OpakovatDo equal to that value marks an event as datumNeomezeno.
	 */
	public static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");
	
	/**
	 * Keeps the context for resolver and string lookups, and the AccountManager used to find the
	 * account that owns the calendar.
	 */
	public SyncAdpCalendar(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
        
    }
	
	/**
	 * Ignores every framework argument and does not fill syncResult. Any exception from the sync
	 * is printed and swallowed, so the framework never sees a failure.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		
		// If the stored string yields null, sendRequestGetEvents replaces it with the start of its
		// request window.
		GregorianCalendar lastSync = new GregorianCalendar();
		String dateString = StaticSettings.getStringValue(LAST_SYNC_CALENDAR_KEY);
		lastSync = Utils.getTimeFromString(lastSync, dateString);
		
		try {
			invokeSync(lastSync);
		} catch (Exception ex){
			ex.printStackTrace();
		}
        
	}
	
	/**
	 * Older-provider lookup that matches on the calendar name (app_name), ownerAccount and
	 * selected=1. It assumes at least one account of the type exists, because it indexes [0]
	 * without a check. It returns the first row's _id or null, and the finally block closes the
	 * cursor on both paths.
	 */
	private String getCalendarIdPreICS(){
		// preICS get _id from strings.xml name
		String calendarId = null;
		Account acc = mAccountManager.getAccountsByType("cz.ixvovo.evito.auth")[0];
		String[] projection = new String[] { "_id" };
		String[] selection = new String[] { mContext.getString(R.string.app_name), acc.name };
		Cursor managedCursor = mContext.getContentResolver().query(calendarUri,
				projection, "selected=1 and name=? and ownerAccount=?",
				selection, null);
		try {
			if (managedCursor.moveToFirst()) {
				calendarId = managedCursor.getString(0);
			}
		} finally {
			managedCursor.close();
		}
		return calendarId;
	}

	/**
	 * Returns the _id of the first calendar row owned by the first account of type
	 * "cz.ixvovo.evito.auth". Returns null when that account is missing (API 14+) or no row
	 * matches.
	 */
	private String getCalendarId() {
		String calendarId = null;
		// API 14 is where the account_name and account_type columns used below exist in the
		// calendar provider.
		if(Build.VERSION.SDK_INT < 14){
			calendarId = getCalendarIdPreICS();
		} else {
			// These three values match what insertEvitoCalendar writes, so a calendar created
			// there is found here.
			String selection = "((account_name = ?) AND (account_type = ?) AND (ownerAccount = ?))";
			
	        Account[] eVitoAcc = mAccountManager.getAccountsByType("cz.ixvovo.evito.auth");
	        if (eVitoAcc == null || eVitoAcc.length == 0){
	        	return null;
	        }
	        Account ac = eVitoAcc[0];
			
			String[] selectionArgs = new String[] { ac.name, "cz.ixvovo.evito.auth", ac.name };
			Cursor cur = mContext.getContentResolver().query(calendarUri, 
					new String[] { "_id" },
					selection, 
					selectionArgs, 
					null);
			
			// Only the first matching row is used. With no match, calendarId stays null and is
			// passed on unchanged.
			if (cur.moveToFirst()) {
				int idColumn = cur.getColumnIndex("_id");
				calendarId = cur.getString(idColumn);
			}
		}
		return calendarId;
	}
	
	/**
	 * Creating the calendar comes first so that getCalendarId, called after a successful download,
	 * can find it. The events are inserted only when sendRequestGetEvents returns 1. A return of 0
	 * leaves the calendar untouched for this run.
	 */
	private void invokeSync(GregorianCalendar lastSync) {
		
		if (!StaticSettings.getBooleanValue(CALENDAR_INSERTED)) {
			insertEvitoCalendar();
		}
		
		int codeResult = sendRequestGetEvents(StaticSettings.getUserID(),lastSync);
		
		switch (codeResult) {
		case 1:
			AddEventsToCalendar(eventUri, getCalendarId());
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Asks for events in a window from now minus Utils.month to now plus Utils.month, plus changes
	 * since lastSyncDate. Dates go as Date.toGMTString form fields. Returns 1 once the reply is
	 * parsed and saved, and 0 on any exception.
	 */
	private int sendRequestGetEvents(Integer userID,
			GregorianCalendar lastSyncDate) {
		GregorianCalendar calendarEnd = new GregorianCalendar();
		GregorianCalendar calendarStart = new GregorianCalendar();

		calendarStart.setTimeInMillis(calendarStart.getTimeInMillis()
				- Utils.month);
		calendarEnd
				.setTimeInMillis(calendarEnd.getTimeInMillis() + Utils.month);

		// With no previous sync, date_synchronization is sent equal to date_start.
		if (lastSyncDate == null) {
			lastSyncDate = new GregorianCalendar();
			lastSyncDate.setTimeInMillis(calendarStart.getTimeInMillis());
		}

		// The list is created before the client because Utils.getNewHttpClient takes it as an
		// argument. The pairs are added afterwards.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		HttpClient httpclient = Utils.getNewHttpClient(nameValuePairs);
		// Server base address comes from the targetServer string resource.
		String url = eVitoApp.getAppContext().getString(R.string.targetServer) + "/IPhoneServices/AndroidDataSharing.aspx";
		nameValuePairs.add(new BasicNameValuePair("procedure", "GetEventsGzip2"));
		nameValuePairs.add(new BasicNameValuePair("user_id", "" + userID));
		nameValuePairs.add(new BasicNameValuePair("date_start", calendarStart
				.getTime().toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_end",
				calendarEnd.getTime().toGMTString()));
		nameValuePairs.add(new BasicNameValuePair("date_synchronization",
				lastSyncDate.getTime().toGMTString()));

		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(request);

			// parse
			// The body is always read as gzip; a plain body throws an IOException here and the
			// method returns 0.
			parseData(new GZIPInputStream(response.getEntity().getContent()));

			// The sync timestamp moves forward only after parseData returns, so a failed request
			// or a rejected result token leaves the previous value and the next sync asks again
			// from there.
			StaticSettings.setStringValue(LAST_SYNC_CALENDAR_KEY,
					new GregorianCalendar().getTime().toGMTString());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Runs on success and on every caught failure, so the client's connections are
			// released whatever the outcome.
			httpclient.getConnectionManager().shutdown();
		}
		return 1;
	}

	/**
	 * Walks the top-level JSON object with a streaming reader and remembers the most recent key.
	 * When an array follows, "Events" and "DontUse" are mapped by Gson, and any other array is
	 * skipped. If an array is absent, an empty one is saved in its place. Saving happens only
	 * after the whole object has been read.
	 */
	private void parseData(InputStream inputStream) throws JSONException,
			ParseException, IOException {

		JsonReader reader = new JsonReader(new InputStreamReader(inputStream,
				"UTF-8"));
		JsonCalendar[] events = new JsonCalendar[0];
		JsonCalendarDontUse[] eventsDontUse = new JsonCalendarDontUse[0];
		Gson gson = new Gson();
		
		String name = null;
		

		reader.beginObject();
		while (reader.hasNext()) {
			// peek reports the next token without consuming it, so each case below decides how
			// much to read.
			JsonToken t = reader.peek();
			switch (t) {
			// For keys other than "result", only the name is consumed here. The next loop pass
			// peeks its value and reads or skips it.
			case NAME:
				name = reader.nextName();
				// The result is read right after its name. If checkTokenInt rejects it, the method
				// throws before anything is saved.
				if (name.equals("result") && !Utils.checkTokenInt(reader.nextInt())){
					reader.endObject();
					reader.close();
					throw new IOException("rejected result");
				}
				break;
			case BEGIN_ARRAY:
				// Top-level arrays are always values of a key, so name has already been set by the
				// NAME case before this point.
				if (name.equals("Events")) {
					events = gson.fromJson(reader, JsonCalendar[].class);
				} else if (name.equals("DontUse")) {
					eventsDontUse = gson.fromJson(reader, JsonCalendarDontUse[].class);
				} else {
					reader.skipValue();
				}
				break;
			case END_ARRAY:
                reader.endArray();
				break;
			
			// Strings, numbers, booleans and nested objects under keys that are not handled are
			// consumed whole by skipValue.
			default:
				reader.skipValue();
				break;
			}
		}

		// EndObject
		reader.endObject();
		reader.close();
		
		// The events go through the context's resolver, while the excluded dates use
		// eVitoApp.getResolver().
		CalendarEventMeta.saveEvent(mContext.getContentResolver(), events);
		CalendarEventsDontUseMeta.saveEventDontUse(eVitoApp.getResolver(), eventsDontUse);		
		
	}

	/**
	 * Reads back every event returned by CalendarEventMeta.getEvents. For each one, it first
	 * deletes the calendar rows recorded for it on earlier runs, so reinserting it does not
	 * duplicate them. It then inserts the event or marks it as inserted, depending on getSmazat().
	 */
	private void AddEventsToCalendar(Uri calEvent, String calId) {
		EventCalendar[] events = CalendarEventMeta.getEvents(mContext
				.getContentResolver());
		ContentResolver cr = mContext.getContentResolver();
		
		for (int i = 0; i < events.length; i++) {
			EventCalendar event = events[i];
			
			// eventUri holds the URI strings that saveEventUri recorded on earlier insertions.
			// After deletion their records are dropped, so a later pass does not delete them
			// again.
			if (event.eventUri != null && event.eventUri.length > 0){
				for (int j = 0; j < event.eventUri.length; j++) {
					cr.delete(Uri.parse(event.eventUri[j]),null,null);
				}
				CalendarEventInCalendarMeta.deleteEventInCalendar(mContext.getContentResolver(), event.getId());
			}
			
			if (event.getSmazat() == 0) {
				// event neni smazan
				try {
					// An event is inserted when CompareDate(DatumOd, OpakovatDo) is not 1, or when
					// OpakovatDo compares as 0 against the datumNeomezeno sentinel. When neither
					// holds, nothing is inserted and the event is not marked in this branch.
					if (Helpers.CompareDate(event.getDatumOd(),
							event.getOpakovatDo()) != 1
							|| Helpers.CompareDate(event.getOpakovatDo(), dateFormatter.parse("01.01.2000 22:00:00")) == 0) {
						AddEventToCalendar(event,calEvent,calId);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Log.e("Got","parse");
				}
			} else {
				//event je smazan, proto ho oznaci jako vlozeny = ignoruje se
				CalendarEventMeta.updateEventToInserted(mContext.getContentResolver(), 1, event.getId());
			}
		}
	}
	
	/**
	 * Dispatches on two axes: PeriodaID 0 means a single occurrence, anything else is periodic;
	 * SDK 14 and above takes the ICS variants, which also set EVENT_TIMEZONE.
	 */
	private void AddEventToCalendar(EventCalendar event, Uri calEvent, String calId) {
		
		Log.e("Adding", "Event " + event.getNazev());
		if (event.getPeriodaID() != 0) {
			if (Build.VERSION.SDK_INT >= 14) {
				ICSAddPeriodicEventToCalendar(event,calEvent,calId);
			} else {
				AddPeriodicEventToCalendar(event,calEvent,calId);
			}
		} else {
			// Event je nePeriodicky
			if (Build.VERSION.SDK_INT >= 14) {
				ICSAddNonPeriodicEventToCalendar(event,calEvent,calId);

			} else {
				AddNonPeriodicEventToCalendar(event,calEvent,calId);
			}

		}
	}

	/**
	 * There are three outcomes. If OpakovatX is nonzero or OpakovatDo is not the sentinel, each
	 * occurrence is inserted as its own row. If the event is unbounded, has PeriodaID 3 to 6 and
	 * Opakovat above 0, one row with an RRULE is inserted. Otherwise no row is inserted. The event
	 * is marked inserted at the end in all three cases.
	 */
	private void AddPeriodicEventToCalendar(EventCalendar event, Uri calEvent, String calId) {
		
		boolean datumNeomezeno = false;
		try {
			// If the sentinel fails to parse, datumNeomezeno stays false and the event takes the
			// expansion path.
			if (Helpers.CompareDate(event.getOpakovatDo(), dateFormatter.parse("01.01.2000 22:00:00")) == 0) {
				datumNeomezeno = true;
			} else {
				datumNeomezeno = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (event.getOpakovatX() != 0 || !datumNeomezeno) {
			EventDontUse[] eventsDontUse = CalendarEventsDontUseMeta.getEventsDontUse(eVitoApp.getResolver(),event.getId());
			// A nonzero OpakovatX is used as the count directly. The loop runs from 0 to the count
			// inclusive, so OpakovatX 3 gives 4 rows.
			long pocetOpakovani = event.getOpakovatX();
			
			// With a zero count, it is derived from DatumOd to OpakovatDo. For example, daily from
			// 1 Mar 10:00 to 5 Mar 09:00 is 3 days 23 h, which divides down to 3, giving rows on 1
			// to 4 Mar. Other PeriodaID values keep 0, which gives one row. A negative result
			// makes the loop insert nothing.
			if (pocetOpakovani == 0) {
				if (event.getPeriodaID() == 3) {
					// prevod milisekund na dny
					pocetOpakovani = (event.getOpakovatDo().getTime() - event
							.getDatumOd().getTime())
							/ (1000 * 60 * 60 * 24);

				} else if (event.getPeriodaID() == 4) {
					// prevod milisekund na tydny
					pocetOpakovani = (event.getOpakovatDo().getTime() - event
							.getDatumOd().getTime())
							/ (1000 * 60 * 60 * 24 * 7);

				} else if (event.getPeriodaID() == 5) {
					// prevod na kalendarni mesice
					pocetOpakovani = calendarSteps(event.getDatumOd(), event.getOpakovatDo(), Calendar.MONTH);

				} else if (event.getPeriodaID() == 6) {
					// prevod na kalendarni roky
					pocetOpakovani = calendarSteps(event.getDatumOd(), event.getOpakovatDo(), Calendar.YEAR);

				}
			}
			
			
			for (int i = 0; i <= pocetOpakovani; i++) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(Events.CALENDAR_ID, calId);
				contentValues.put(Events.TITLE, event.getNazev());
				contentValues.put(Events.DESCRIPTION, event.getPoznamka());
				contentValues.put(Events.EVENT_LOCATION, event.getTypZaznamu());

				
				Long start = event.getDatumOd().getTime();
				Long end = event.getDatumDo().getTime();

				// Months and years step by the calendar, so each occurrence keeps its day of the
				// month and its time; 31 Jan plus one month gives the last day of February.
				if (event.getPeriodaID() == 3) {
					// Day and week steps add fixed millisecond spans, 86400000 for one day and
					// 604800000 for seven.
					start += i * 86400000L;
					end += i * 86400000L;

				} else if (event.getPeriodaID() == 4) {
					start += i * 604800000L;
					end += i * 604800000L;
				} else if (event.getPeriodaID() == 5) {
					long moved = addCalendar(event.getDatumOd(), Calendar.MONTH, i);
					end += moved - start;
					start = moved;

				} else if (event.getPeriodaID() == 6) {
					long moved = addCalendar(event.getDatumOd(), Calendar.YEAR, i);
					end += moved - start;
					start = moved;
				}

				// Each expanded row keeps the event's length, DatumOd to DatumDo.
				contentValues.put(Events.DTSTART, start);
				contentValues.put(Events.DTEND, end);

				//test jestli nemazat den den smazat
				boolean dateOK = true;
				// An excluded date matches when its day, month and year equal those of this
				// occurrence's start, read through the deprecated Date getters in the default time
				// zone. A match skips only this occurrence.
				if (eventsDontUse != null){
					for (int j = 0; j < eventsDontUse.length; j++) {
						Date d = new Date();
						d.setTime(start);
						if (eventsDontUse[j].getDatum().getDate() == d
								.getDate()
								&& eventsDontUse[j].getDatum().getMonth() == d
										.getMonth()
								&& eventsDontUse[j].getDatum().getYear() == d
										.getYear()) {
							dateOK = false;
							break;
						}

					}
				}
				if (dateOK) {
					Uri insertedEvent = mContext.getContentResolver().insert(
							calEvent, contentValues);

					if (insertedEvent != null) {
						Uri reminder;
						if (Build.VERSION.SDK_INT <= 7) {
							reminder = Uri
									.parse("content://calendar/reminders");
						} else {
							reminder = Uri
									.parse("content://com.android.calendar/reminders");
						}
						ContentValues reminderValues = new ContentValues();
						// The new event's id is the last path segment of the URI returned by
						// insert, so this parse depends on that URI form.
						reminderValues
								.put(Reminders.EVENT_ID, Long.parseLong(insertedEvent.getLastPathSegment()));
						reminderValues.put(Reminders.METHOD,
								Reminders.METHOD_ALERT);
						reminderValues.put(Reminders.MINUTES, 10); // 10
																	// Minutes

						mContext.getContentResolver().insert(reminder, reminderValues);

						// uloz do DB udaje o udalosti
						CalendarEventInCalendarMeta.saveEventUri(mContext.getContentResolver(),
								insertedEvent, event.getId(),Integer.parseInt(calId));
					}
				}

			}
		} else if (event.getPeriodaID() >= 3 && event.getOpakovat() > 0) {
			// One recurring row. INTERVAL is Opakovat, and because the rule has no COUNT or UNTIL,
			// it repeats without end. A recurring row carries DURATION instead of DTEND.
			ContentValues contentValues = new ContentValues();
			contentValues.put(Events.CALENDAR_ID, calId);
			contentValues.put(Events.TITLE, event.getNazev());
			contentValues.put(Events.DESCRIPTION, event.getPoznamka());
			contentValues.put(Events.EVENT_LOCATION, event.getTypZaznamu());

			if (event.getPeriodaID() == 3) {
				contentValues.put(Events.RRULE, "FREQ=DAILY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			} else if (event.getPeriodaID() == 4) {
				contentValues.put(Events.RRULE, "FREQ=WEEKLY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			} else if (event.getPeriodaID() == 5) {
				contentValues.put(Events.RRULE, "FREQ=MONTHLY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			} else if (event.getPeriodaID() == 6) {
				contentValues.put(Events.RRULE, "FREQ=YEARLY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			}
			contentValues.put(Events.DTSTART, event.getDatumOd().getTime());

			// create event duration
			long dur = event.getDatumDo().getTime()
					- event.getDatumOd().getTime();
			if (event.getCelyDen()==1) {
				// zaokrouhleni nahoru na cele dny
				dur = (86400000L + dur - 1) / 86400000L;
				contentValues.put(Events.DURATION, "P" + dur + "D");
			} else {
				// prevod z milisekund na sekundy
				dur = dur / 1000;
				contentValues.put(Events.DURATION, "P" + dur + "S");
			}
			
			Uri insertedEvent = mContext.getContentResolver().insert(calEvent,
					contentValues);

			if (insertedEvent != null) {
				Uri reminder = Uri.parse("content://com.android.calendar/reminders");
				ContentValues reminderValues = new ContentValues();
				reminderValues.put(Reminders.EVENT_ID, Long.parseLong(insertedEvent.getLastPathSegment()));
				reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				reminderValues.put(Reminders.MINUTES, 10);

				mContext.getContentResolver().insert(reminder, reminderValues);

				// uloz do DB udaje o udalosti
				CalendarEventInCalendarMeta.saveEventUri(mContext.getContentResolver(),
						insertedEvent, event.getId(),Integer.parseInt(calId));
			}
		}
		
		// Marks the event inserted even when no row was added, for example when the expansion loop
		// ran zero times or neither branch applied.
		CalendarEventMeta.updateEventToInserted(mContext.getContentResolver(), 1, event.getId());
	}

	/**
	 * Inserts a single row with DTSTART and DTEND. It sets no EVENT_TIMEZONE. The event is marked
	 * inserted only when the provider returns a URI, so a failed insert leaves it unmarked.
	 */
	private void AddNonPeriodicEventToCalendar(EventCalendar event, Uri calEvent, String calId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(Events.CALENDAR_ID, calId);
		contentValues.put(Events.TITLE, event.getNazev());
		contentValues.put(Events.DESCRIPTION, event.getPoznamka());
		contentValues.put(Events.EVENT_LOCATION, event.getTypZaznamu());

		contentValues.put(Events.DTSTART, event.getDatumOd().getTime());
		contentValues.put(Events.DTEND, event.getDatumDo().getTime());
		Uri insertedEvent = mContext.getContentResolver().insert(calEvent,
				contentValues);

		if (insertedEvent != null) {
			Uri reminder = Uri.parse("content://com.android.calendar/reminders");
			ContentValues reminderValues = new ContentValues();
			reminderValues.put(Reminders.EVENT_ID,
					Long.parseLong(insertedEvent.getLastPathSegment()));
			reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			reminderValues.put(Reminders.MINUTES, 10); // 10
														// Minutes

			mContext.getContentResolver().insert(reminder, reminderValues);

			// uloz do DB udaje o udalosti
			CalendarEventInCalendarMeta.saveEventUri(mContext.getContentResolver(),
					insertedEvent, event.getId(), Integer.parseInt(calId));

			CalendarEventMeta.updateEventToInserted(mContext.getContentResolver(), 1, event.getId());
		}
	}

	/**
	 * API 14+ single-occurrence insert. It adds EVENT_TIMEZONE from the default zone, which the
	 * calendar provider requires on this API level. Unlike the other insert methods, it does not
	 * set EVENT_LOCATION. As in the pre-ICS version, the event is marked inserted only after a
	 * successful insert.
	 */
	private void ICSAddNonPeriodicEventToCalendar(EventCalendar event,Uri calEvent, String calId) {
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, event.getDatumOd().getTime());
		values.put(Events.DTEND, event.getDatumDo().getTime());
		values.put(Events.TITLE, event.getNazev());
		values.put(Events.DESCRIPTION, event.getPoznamka());
		values.put(Events.CALENDAR_ID, calId);
		values.put(Events.EVENT_TIMEZONE,TimeZone.getDefault().getID());
		
		Uri insertedEvent = cr.insert(calEvent, values);

		if (insertedEvent != null) {
			Uri reminder = Uri.parse("content://com.android.calendar/reminders");
			ContentValues reminderValues = new ContentValues();
			reminderValues.put(Reminders.EVENT_ID,Long.parseLong(insertedEvent.getLastPathSegment()));
			reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			reminderValues.put(Reminders.MINUTES, 10); // 10 Minutes

			mContext.getContentResolver().insert(reminder, reminderValues);

			// uloz do DB udaje o udalosti
			CalendarEventInCalendarMeta.saveEventUri(mContext.getContentResolver(),
					insertedEvent, event.getId(), Integer.parseInt(calId));
			CalendarEventMeta.updateEventToInserted(mContext.getContentResolver(), 1, event.getId());
		}
	}
	
	/**
	 * Same three-way logic as AddPeriodicEventToCalendar. Each row here also gets EVENT_TIMEZONE,
	 * excluded dates are read through the context's resolver, and reminders always use the
	 * com.android.calendar authority.
	 */
	private void ICSAddPeriodicEventToCalendar(EventCalendar event, Uri calEvent, String calId) {
		boolean datumNeomezeno = false;
		try {
			if (Helpers.CompareDate(event.getOpakovatDo(), dateFormatter.parse("01.01.2000 22:00:00")) == 0) {
				datumNeomezeno = true;
			} else {
				datumNeomezeno = false;

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (event.getOpakovatX() != 0 || !datumNeomezeno) {
			
			EventDontUse[] eventsDontUse = CalendarEventsDontUseMeta.getEventsDontUse(mContext.getContentResolver(),
					event.getId());
			long pocetOpakovani = event.getOpakovatX();
			
			// For example, weekly from 1 Mar to 20 Mar is 19 days, which divides by 7 down to 2,
			// giving rows on 1, 8 and 15 Mar.
			if (pocetOpakovani == 0) {
				if (event.getPeriodaID() == 3) {
					// prevod milisekund na dny
					pocetOpakovani = (event.getOpakovatDo().getTime() - event
							.getDatumOd().getTime())
							/ (1000 * 60 * 60 * 24);

				} else if (event.getPeriodaID() == 4) {
					// prevod milisekund na tydny
					pocetOpakovani = (event.getOpakovatDo().getTime() - event
							.getDatumOd().getTime())
							/ (1000 * 60 * 60 * 24 * 7);

				} else if (event.getPeriodaID() == 5) {
					// prevod na kalendarni mesice
					pocetOpakovani = calendarSteps(event.getDatumOd(), event.getOpakovatDo(), Calendar.MONTH);

				} else if (event.getPeriodaID() == 6) {
					// prevod na kalendarni roky
					pocetOpakovani = calendarSteps(event.getDatumOd(), event.getOpakovatDo(), Calendar.YEAR);

				}
			}
			
			
			for (int i = 0; i <= pocetOpakovani; i++) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(Events.TITLE, event.getNazev());
				contentValues.put(Events.DESCRIPTION, event.getPoznamka());
				contentValues.put(Events.EVENT_LOCATION, event.getTypZaznamu());
				contentValues.put(Events.CALENDAR_ID, calId);
				
				Log.e("Adding periodic", "Event " + event.getNazev());
				
				Long start = event.getDatumOd().getTime();
				Long end = event.getDatumDo().getTime();

				if (event.getPeriodaID() == 3) {
					start += i * 86400000L;
					end += i * 86400000L;

				} else if (event.getPeriodaID() == 4) {
					start += i * 604800000L;
					end += i * 604800000L;
				} else if (event.getPeriodaID() == 5) {
					long moved = addCalendar(event.getDatumOd(), Calendar.MONTH, i);
					end += moved - start;
					start = moved;

				} else if (event.getPeriodaID() == 6) {
					long moved = addCalendar(event.getDatumOd(), Calendar.YEAR, i);
					end += moved - start;
					start = moved;
				}

				contentValues.put(Events.DTSTART, start);
				contentValues.put(Events.DTEND, end);
				contentValues.put(Events.EVENT_TIMEZONE,TimeZone.getDefault().getID());
				
				//test jestli nemazat den den smazat
				boolean dateOK = true;
				if (eventsDontUse != null){
					for (int j = 0; j < eventsDontUse.length; j++) {
						Date d = new Date();
						d.setTime(start);
						if (eventsDontUse[j].getDatum().getDate() == d.getDate()
								&& eventsDontUse[j].getDatum().getMonth() == d.getMonth()
								&& eventsDontUse[j].getDatum().getYear() == d.getYear()) {
							dateOK = false;
							break;
						}
	
					}
				}
				
				if (dateOK) {
					Uri insertedEvent = mContext.getContentResolver().insert(
							calEvent, contentValues);
	
					if (insertedEvent != null) {
						Uri reminder = Uri
								.parse("content://com.android.calendar/reminders");
						ContentValues reminderValues = new ContentValues();
						reminderValues.put(Reminders.EVENT_ID, Long.parseLong(insertedEvent.getLastPathSegment()));
						reminderValues.put(Reminders.METHOD,
								Reminders.METHOD_ALERT);
						reminderValues.put(Reminders.MINUTES, 10); // 10
	
						mContext.getContentResolver().insert(reminder, reminderValues);
	
						// uloz do DB udaje o udalosti
						CalendarEventInCalendarMeta.saveEventUri(
								mContext.getContentResolver(), insertedEvent,
								event.getId(), Integer.parseInt(calId));
					}
				}

			}
		} else if (event.getPeriodaID() >= 3 && event.getOpakovat() > 0) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(Events.TITLE, event.getNazev());
			contentValues.put(Events.DESCRIPTION, event.getPoznamka());
			contentValues.put(Events.EVENT_LOCATION, event.getTypZaznamu());
			contentValues.put(Events.CALENDAR_ID, calId);

			if (event.getPeriodaID() == 3) {
				contentValues.put(Events.RRULE, "FREQ=DAILY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			} else if (event.getPeriodaID() == 4) {
				contentValues.put(Events.RRULE, "FREQ=WEEKLY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			} else if (event.getPeriodaID() == 5) {
				contentValues.put(Events.RRULE, "FREQ=MONTHLY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			} else if (event.getPeriodaID() == 6) {
				contentValues.put(Events.RRULE, "FREQ=YEARLY;INTERVAL="
						+ event.getOpakovat() + ";WKST=MO");
			}
			contentValues.put(Events.DTSTART, event.getDatumOd().getTime());

			// create event duration
			long dur = event.getDatumDo().getTime()
					- event.getDatumOd().getTime();
			if (event.getCelyDen()==1) {
				// odectu jednu milisekundu, aby se event v dany den zobrazil jako
				// jednodenni
				dur = (86400000L + dur - 1) / 86400000L;
				contentValues.put(Events.DURATION, "P" + dur + "D");
			} else {
				// prevod z milisekund na sekundy
				dur = dur / 1000;
				contentValues.put(Events.DURATION, "P" + dur + "S");
			}
			contentValues.put(Events.EVENT_TIMEZONE,TimeZone.getDefault().getID());
			
			
			Uri insertedEvent = mContext.getContentResolver().insert(calEvent,
					contentValues);

			if (insertedEvent != null) {
				Uri reminder = Uri.parse("content://com.android.calendar/reminders");
				ContentValues reminderValues = new ContentValues();
				reminderValues.put(Reminders.EVENT_ID, Long.parseLong(insertedEvent.getLastPathSegment()));
				reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				reminderValues.put(Reminders.MINUTES, 10);

				mContext.getContentResolver().insert(reminder, reminderValues);

				// uloz do DB udaje o udalosti
				CalendarEventInCalendarMeta.saveEventUri(mContext.getContentResolver(),
						insertedEvent, event.getId(),Integer.parseInt(calId));
			}
		}
		
		// As on the pre-ICS path, the event is marked even when nothing was inserted.
		CalendarEventMeta.updateEventToInserted(mContext.getContentResolver(), 1, event.getId());
		
	}
	
	/** The date moved by steps calendar months or years (field), so it keeps its day and time. */
	private static long addCalendar(Date from, int field, int steps) {
		// A new GregorianCalendar uses the default zone, so the day of month and the wall-clock
		// time are kept in local time.
		GregorianCalendar moved = new GregorianCalendar();
		moved.setTime(from);
		moved.add(field, steps);
		return moved.getTimeInMillis();
	}

	/** How many whole calendar months or years (field) lie from one date to another. */
	private static long calendarSteps(Date from, Date to, int field) {
		GregorianCalendar od = new GregorianCalendar(), opakovatDo = new GregorianCalendar();
		od.setTime(from);
		opakovatDo.setTime(to);
		// Starts from the raw difference in fields and then corrects it. For example, from 31 Jan
		// 2020 to 15 Apr 2020 the month steps are 0*12 + 3 - 0 = 3, but 31 Jan plus 3 months is 30
		// Apr, which is after 15 Apr, so the result is 2.
		int steps = opakovatDo.get(Calendar.YEAR) - od.get(Calendar.YEAR);
		if (field == Calendar.MONTH)
			steps = steps * 12 + opakovatDo.get(Calendar.MONTH) - od.get(Calendar.MONTH);
		// The raw difference can overshoot by one when the end date's day or time falls before the
		// start's. For example, 10 Jun 2020 to 1 Mar 2023 gives 3 years, but 10 Jun 2023 is after
		// 1 Mar 2023, so the result is 2.
		return addCalendar(from, field, steps) > to.getTime() ? steps - 1 : steps;
	}
	
	/**
	 * If a matching calendar already exists, only the flag is set. Otherwise a calendar is
	 * created, and the flag is set only when the insert returns a URI, so a failed creation is
	 * retried on the next sync.
	 */
	private void insertEvitoCalendar() {
		if (getCalendarId() != null) {
			StaticSettings.setBooleanValue(CALENDAR_INSERTED, true);
		} else {
			if(Build.VERSION.SDK_INT < 14){
				insertPreICSCalendar();
			}else{
				Uri calUri = calendarUri; 
				
				ContentValues cv = new ContentValues();
				// Takes the first account of the type without a check, so at least one such
				// account must exist here.
				Account acc =  mAccountManager.getAccountsByType("cz.ixvovo.evito.auth")[0];
				
			    cv.put(Calendars.ACCOUNT_NAME, acc.name);
			    cv.put(Calendars.ACCOUNT_TYPE, "cz.ixvovo.evito.auth");
			    cv.put(Calendars.NAME, mContext.getString(R.string.app_name));
			    cv.put(Calendars.CALENDAR_DISPLAY_NAME, mContext.getString(R.string.app_name));
			    cv.put(Calendars.CALENDAR_COLOR, 0xff00ff00);
			    cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
			    cv.put(Calendars.OWNER_ACCOUNT, acc.name);
			    cv.put(Calendars.VISIBLE, 1);
			    // The allowed reminder methods include the alert method used by the reminders
			    // inserted for each event.
			    cv.put(Calendars.ALLOWED_REMINDERS, "0,1,2");
			    cv.put(Calendars.SYNC_EVENTS, 1);
			    
			    // Writing a calendar with these account columns requires the CALLER_IS_SYNCADAPTER
			    // flag and matching account parameters on the URI.
			    calUri = calUri.buildUpon()
			        .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,"true")
			        .appendQueryParameter(Calendars.ACCOUNT_NAME, acc.name)
			        .appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.ixvovo.evito.auth")
			        .build();
	
			    if (mContext.getContentResolver().insert(calUri, cv) !=null) {
					StaticSettings.setBooleanValue(CALENDAR_INSERTED, true);
				} 
			}
		}
	}
	
	/**
	 * Uses the column names of the pre-API-14 calendar provider. The account is written to the
	 * _sync_account columns, and name and ownerAccount are what getCalendarIdPreICS matches on.
	 */
	private void insertPreICSCalendar(){
    	ContentValues cv = new ContentValues();
		Account acc =  mAccountManager.getAccountsByType("cz.ixvovo.evito.auth")[0];
		
		cv.put("name", mContext.getString(R.string.app_name));
		cv.put("displayName", mContext.getString(R.string.app_name));
		cv.put("color", 0xff00ff00);
		cv.put("access_level", Calendars.CAL_ACCESS_OWNER);
		cv.put("ownerAccount", acc.name);
		cv.put("hidden", 0);
		cv.put("sync_events", 1);
		cv.put("_sync_account", acc.name);
		cv.put("_sync_account_type", "cz.ixvovo.evito.auth");

		if (mContext.getContentResolver().insert(calendarUri, cv) !=null) {
			StaticSettings.setBooleanValue(CALENDAR_INSERTED, true);
		} 
	}
	
	/**
	 * Gson target for each entry of the "Events" array. Gson maps JSON keys to these fields by
	 * exact name, so renaming a field changes which key it reads. The date values arrive as
	 * strings.
	 */
	public class JsonCalendar {
		public long ID;
		public int UzivatelID;
		public int ZapsalID;
		public int Smazat;
		public int Opakovat;
		public int OpakovatX;
		public String OpakovatDo;
		public int CelyDen;
		public String DatumVytvoreni;
		public String DatumOd;
		public String DatumDo;
		public int Priorita;
		public int PeriodaID;
		public String Nazev;
		public String Poznamka;
		public int Soukrome;
		public String TypZaznamu;
	}
	
	/**
	 * Gson target for each entry of the "DontUse" array, which is the source of the excluded dates
	 * later read back by event id.
	 */
	public class JsonCalendarDontUse {
		public long ID;
		public String Datum;
	}

}

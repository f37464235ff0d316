/*
 * Exposes the app's SQLite database as a content provider. A static UriMatcher maps each path
 * under one authority to an integer code, and every provider method switches on that code to
 * choose a table name. The private SQLiteOpenHelper creates data.db and all tables, and the
 * provider builds it in onCreate, which the other methods rely on having run. Deletes, updates and
 * bulk inserts notify observers of the request URI, while a successful insert notifies the new
 * row's URI. Query cursors watch their request URI, so observers see every change. Paths a method
 * does not list fall to its default branch and throw IllegalArgumentException.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.ant.smartData.SmartLabDataOneMeasure;

public class DatabaseProvider extends ContentProvider {



	/**
	 * Read from a string resource through the application context while the class initializes, so
	 * that context must already exist when this class is first loaded. The static block below and
	 * the meta classes' CONTENT_URI values are built from it.
	 */
	public static final String AUTHORITY = eVitoApp.getAppContext().getString(R.string.authority);
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Created in onCreate and used by every data method to obtain the database.
	 */
	private DatabaseHelper dbHelper;
	// Used for the UriMacher
	private static final int TRACKS = 2;
	private static final int GPS_POINTS = 3;
	private static final int CALENDAR_EVENTS = 4;
	private static final int CALENDAR_EVENTS_DONT_USE = 5;
	private static final int CALENDAR_EVENTS_IN_CALENDAR = 6;
	private static final int CUSTOM_VALUE = 7;
	private static final int DEVICE = 8;
	private static final int USER_DEVICE = 9;
	private static final int BATTERY = 10;
	private static final int NOTE = 11;


	private final static int HRM = 1;

	private final static String TABLE_HRM = "hrm";
	private final static String TABLE_GPS_POINTS = "gpspoints";
	private final static String TABLE_TRACKS = "tracks";
	private final static String TABLE_CALENDAR_EVENTS = "calendarevents";
	private final static String TABLE_CALENDAR_EVENTS_DONT_USE = "calendareventsdontuse";
	private final static String TABLE_CALENDAR_EVENTS_IN_CALENDAR = "calendareventsincalendar";
	private final static String TABLE_CUSTOM_VALUE = "customvalue";
	private final static String TABLE_DEVICE = "device";
	private final static String TABLE_USER_DEVICE = "userDevice";
	private final static String TABLE_BATTERY = "battery";
	private final static String TABLE_NOTE = "note";




	private final static String DATABASE_NAME = "data.db";


	/**
	 * timeStamp is unique, so a plain insert of a duplicate fails, while bulkInsert replaces the
	 * stored row instead.
	 */
	private final static String CREATE_HRM =  
			"create table if not exists " + TABLE_HRM +
			" (_id integer primary key autoincrement, " +
					"bpm integer, " +
					"timeStamp text unique, " +
					"trackId integer, " +
					"sent boolean);";

	/**
	 * _id is not a key here; rows are kept apart only by the unique packet_time.
	 */
	private final static String CREATE_GPS_POINTS =
			"create table if not exists " + TABLE_GPS_POINTS + 
			" (_id integer, " +
					"packet_time INTEGER unique," +
					"sent INTEGER," +
					"data BLOB," +
					"latitude DOUBLE," +
					"longtitude DOUBLE," +
					"speed DOUBLE," +
					"altitude DOUBLE," +
					"track_id INTEGER);";

	private final static String CREATE_TRACKS = 
			"CREATE TABLE if not exists " + TABLE_TRACKS + " (" + 
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"name TEXT," +
					"comment TEXT," +
					"length DOUBLE," +
					"date_start DOUBLE unique," +
					"date_end DOUBLE," +
					"activity_type INTEGER," +
					"statistics BLOB," +
					"username TEXT," +
					"closed boolean," +
					"synchronized boolean," +
					"deleted boolean," + 
					"server_id INTEGER);";

	/**
	 * Like several tables below, this one is created without "if not exists". The statement can
	 * only succeed on a database that lacks the table, which is the case when onCreate runs.
	 */
	private final static String CREATE_CALENDAR_EVENTS =
			"CREATE TABLE "+ TABLE_CALENDAR_EVENTS+" ("
					+ "_id INTEGER PRIMARY KEY," 
					+ "id INTEGER unique,"  
					+ "uzivatel_id INTEGER,"
					+ "datum_od DOUBLE,"
					+ "datum_do DOUBLE,"
					+ "datum_vytvoreni DOUBLE," 
					+ "typ_zaznamu TEXT," 
					+ "poznamka TEXT,"
					+ "zapsal_id INTEGER,"  
					+ "smazat INTEGER," 
					+ "cely_den INTEGER," 
					+ "priorita INTEGER,"  
					+ "soukrome INTEGER," 
					+ "perioda_id INTEGER,"  
					+ "opakovat INTEGER,"
					+ "opakovat_do DOUBLE,"
					+ "opakovat_X INTEGER," 
					+ "vlozeno_do_kalendare INTEGER,"  
					+ "nazev TEXT,"
					+ "uri TEXT);";

	/**
	 * id is unique, so each bulk save from CalendarEventsDontUseMeta.saveEventDontUse overwrites
	 * the row with the same id and resets its vlozeno_do_kalendare to 0.
	 */
	private final static String CREATE_CALENDAR_EVENTS_DONT_USE =
			"CREATE TABLE "+ TABLE_CALENDAR_EVENTS_DONT_USE+" ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "id INTEGER unique,"  
					+ "datum DOUBLE,"
					+ "vlozeno_do_kalendare INTEGER, "
					+  "FOREIGN KEY ('id') REFERENCES event('id'));";


	private final static String CREATE_CALENDAR_EVENT_IN_CALENDAR =
			"CREATE TABLE "+ TABLE_CALENDAR_EVENTS_IN_CALENDAR+" ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "id INTEGER,"
					+ "calendar_id INTEGER,"  
					+ "event_uri TEXT, "
					+ "FOREIGN KEY ('ID') REFERENCES event('ID'));";



	/**
	 * activityType is declared as an integer primary key, so SQLite uses it as the rowid and keeps
	 * one row per activity type. _id is an ordinary column that CustomValueMeta never fills.
	 */
	private final static String CREATE_CUSTOM_VALUE =
			"create table if not exists " + TABLE_CUSTOM_VALUE + " ("
					+ "_id integer, " 
					+ "activityType integer primary key, " 
					+ "mainValue integer, "
					+ "firstValue integer, " 
					+ "secondValue integer, " 
					+ "thirdValue integer);";

	private final static String CREATE_DEVICE= "create table if not exists " + TABLE_DEVICE + 
			" (_id integer primary key autoincrement, " + 
					"time_stamp integer UNIQUE, " + 
					"device_type integer, " +
					"synchronized integer, " +
					"data blob);";


	private final static String CREATE_USER_DEVICE = "CREATE TABLE " + TABLE_USER_DEVICE + " (" + 
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"serverId INTEGER unique," +
			"deviceId numeric," +
			"userProfile integer," +
			"serialNumber text," + 
			"deviceType integer," +
			"name text);";

	private final static String CREATE_BATTERY =
			"CREATE TABLE " + TABLE_BATTERY +
			"(_id integer primary key autoincrement, " + 
					"time_stamp integer UNIQUE, " + 
					"device_id integer, " + 
					"synchronized boolean, " +
					"battery_status integer);";

	private final static String CREATE_NOTE =
			"CREATE TABLE " + TABLE_NOTE +
					"(_id integer primary key autoincrement, " + 
					"date text, " + 
					"device_id text, " + 
					"device_name text, " + 
					"info text, " +
					"time_stamp integer unique, " +
					"show boolean);";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases that already exist, and
	 * onUpgrade rebuilds only userDevice.
	 */
	private static final int DATABASE_VERSION = 26;

	static{   
	// Each path must equal the one in the matching meta class's CONTENT_URI, for example
	// calendareventsdontuse or customvalue. A path that does not match returns NO_MATCH, and every
	// method then throws.
	sUriMatcher.addURI(AUTHORITY, "hrm", HRM);
        sUriMatcher.addURI(AUTHORITY, "gpspoints", GPS_POINTS);
        sUriMatcher.addURI(AUTHORITY, "tracks", TRACKS); 
        sUriMatcher.addURI(AUTHORITY, "calendarevents", CALENDAR_EVENTS);
        sUriMatcher.addURI(AUTHORITY, "calendareventsdontuse", CALENDAR_EVENTS_DONT_USE);
        sUriMatcher.addURI(AUTHORITY, "calendareventsincalendar", CALENDAR_EVENTS_IN_CALENDAR);
        sUriMatcher.addURI(AUTHORITY, "customvalue", CUSTOM_VALUE);
        sUriMatcher.addURI(AUTHORITY, "device", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "userDevice", USER_DEVICE);
        sUriMatcher.addURI(AUTHORITY, "battery", BATTERY);
        sUriMatcher.addURI(AUTHORITY, "note", NOTE);
        
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
    // customvalue is not listed, so a delete through its URI throws. where and whereArgs go
    // straight to SQLiteDatabase.delete, where a null where removes every row;
    // CalendarEventsDontUseMeta.deleteAll relies on this.
    switch(sUriMatcher.match(uri)) 
        {
	    case HRM:
	    		count = db.delete(TABLE_HRM, where, whereArgs);
	    	break;	

        case TRACKS: 
        		count = db.delete(TABLE_TRACKS, where, whereArgs);
        	break;
            
        case GPS_POINTS: 
        		count = db.delete(TABLE_GPS_POINTS, where, whereArgs) ;
        	break;        
        case CALENDAR_EVENTS: 
    			count = db.delete(TABLE_CALENDAR_EVENTS, where, whereArgs) ;
        	break;  
        case CALENDAR_EVENTS_DONT_USE: 
    			count = db.delete(TABLE_CALENDAR_EVENTS_DONT_USE, where, whereArgs) ;
        	break;          
        case CALENDAR_EVENTS_IN_CALENDAR: 
        		count = db.delete(TABLE_CALENDAR_EVENTS_IN_CALENDAR, where, whereArgs) ;
        	break;        
        case DEVICE: 
        		count = db.delete(TABLE_DEVICE, where, whereArgs) ;
        	break;
        case USER_DEVICE: 
        		count = db.delete(TABLE_USER_DEVICE, where, whereArgs) ;
        	break;
        case BATTERY: 
        		count = db.delete(TABLE_BATTERY, where, whereArgs) ;
        	break;	
        case NOTE: 
        		count = db.delete(TABLE_NOTE, where, whereArgs) ;
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
    	
    	String type = null;
    	// Every type returned is a cursor-dir type. customvalue has no case here, so asking for
    	// its type throws like any unknown path.
    	switch(sUriMatcher.match(uri)) 
        {	
    	case HRM:
    			type = "vnd.android.cursor.dir/vnd.kaktus.hrm";
    		break;
        case TRACKS:
        	 type = "vnd.android.cursor.dir/vnd.kaktus.tracks";
        	break;
        case GPS_POINTS:
        	 type = "vnd.android.cursor.dir/vnd.kaktus.gpspoints";
        	break;        
        case CALENDAR_EVENTS:
        	 type = "vnd.android.cursor.dir/vnd.kaktus.calendarevents";
        	break;    
        case CALENDAR_EVENTS_DONT_USE:
        	 type = CalendarEventsDontUseMeta.CONTENT_TYPE;
        	break;      
        case CALENDAR_EVENTS_IN_CALENDAR:
        	 type = "vnd.android.cursor.dir/vnd.kaktus.calendareventsincalendar";
        	break;      
        case DEVICE:
        	 type = "vnd.android.cursor.dir/vnd.kaktus.device";
        	break;   
        case USER_DEVICE:
       	 type = "vnd.android.cursor.dir/vnd.kaktus.userDevice";
       	break; 
        case BATTERY:
       	 type = "vnd.android.cursor.dir/vnd.kaktus.battery";
       	break; 
        case NOTE:
        	type = "vnd.android.cursor.dir/vnd.kaktus.note";
       	break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    	
		return type; 

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // db.insert returns -1 on failure, such as a clash on a unique column. rowID then stays
        // non-positive and the method returns null without notifying.
        long rowID = 0;
    	Uri objectUri = null;
    	SQLiteDatabase db = dbHelper.getWritableDatabase();   
          switch (sUriMatcher.match(uri)) {
          case HRM:
        	  	rowID = db.insert(TABLE_HRM, null, initialValues);
        	  	// The returned URI is built from each table's meta-class CONTENT_URI plus the new
        	  	// rowid, not from the request URI.
        	  	objectUri = HRMMeta.CONTENT_URI;
            break;
          case TRACKS:
        	  rowID = db.insert(TABLE_TRACKS, null, initialValues);
        	  objectUri = TrackMeta.CONTENT_URI;
          break;
          case GPS_POINTS:
        	  rowID = db.insert(TABLE_GPS_POINTS, null, initialValues);
        	  objectUri = GPSPointMeta.CONTENT_URI;
          break;
          case CALENDAR_EVENTS:
        	  rowID = db.insert(TABLE_CALENDAR_EVENTS, null, initialValues);
        	  objectUri = CalendarEventMeta.CONTENT_URI;
          break;
          case CALENDAR_EVENTS_DONT_USE:
        	  rowID = db.insert(TABLE_CALENDAR_EVENTS_DONT_USE, null, initialValues);
        	  objectUri = CalendarEventsDontUseMeta.CONTENT_URI;
          break;
          case CALENDAR_EVENTS_IN_CALENDAR:
        	  rowID = db.insert(TABLE_CALENDAR_EVENTS_IN_CALENDAR, null, initialValues);
        	  objectUri = CalendarEventInCalendarMeta.CONTENT_URI;
          break;
          case CUSTOM_VALUE:
        	  rowID = db.insert(TABLE_CUSTOM_VALUE, null, initialValues);
        	  objectUri = CustomValueMeta.CONTENT_URI;
          break;
          case DEVICE:
        	  rowID = db.insert(TABLE_DEVICE, null, initialValues);
        	  objectUri = SmartLabDataOneMeasure.CONTENT_URI;
          break; 
          case USER_DEVICE:
        	  rowID = db.insert(TABLE_USER_DEVICE, null, initialValues);
        	  objectUri = UserDeviceMeta.CONTENT_URI;
          break; 
          case BATTERY:
        	  rowID = db.insert(TABLE_BATTERY, null, initialValues);
        	  objectUri = BatteryMeta.CONTENT_URI;
          break;
          case NOTE:
        	  rowID = db.insert(TABLE_NOTE, null, initialValues);
        	  objectUri = NoteMeta.CONTENT_URI;
          break;
          
          default:
            throw new IllegalArgumentException("Unknown URI " + uri);
         }
          
          Uri resultUri = null;
          // Example: customvalue uses activityType as its rowid, so inserting activity type
          // ordinal 0 yields rowID 0. That fails this check, so null is returned and nothing is
          // notified, although the row was stored.
          if (rowID > 0) {
        	    resultUri = ContentUris.withAppendedId(objectUri , rowID);
        	    // notes inserted as hidden do not notify observers
        	    if(sUriMatcher.match(uri) != NOTE || initialValues.getAsBoolean("show"))
              getContext().getContentResolver().notifyChange(resultUri, null);
          }
          return resultUri;
    }

 
    @Override
    public boolean onCreate() {
        // Only constructs the helper. SQLiteOpenHelper opens, creates or upgrades data.db lazily,
        // on the first getWritableDatabase or getReadableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
    	String tableName;
    	// The result is the array length, not the number of rows actually written. An empty array
    	// returns 0 but still sends a change notification.
    	int numInserted = values.length;
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Only these six tables accept bulk inserts. Any other path throws before a row is
		// written.
		switch(sUriMatcher.match(uri)) 
        {
	    case HRM:
      			tableName = TABLE_HRM;
      	break;	
       
        case TRACKS:
        	tableName = TABLE_TRACKS;
        break;
        case GPS_POINTS:
        	tableName = TABLE_GPS_POINTS;
        break;
        case CALENDAR_EVENTS:
        	tableName = TABLE_CALENDAR_EVENTS;
        break;
        case CALENDAR_EVENTS_DONT_USE:
        	tableName = TABLE_CALENDAR_EVENTS_DONT_USE;
        break;
        case CALENDAR_EVENTS_IN_CALENDAR:
        	tableName = TABLE_CALENDAR_EVENTS_IN_CALENDAR;
        break;
        
        default:
        throw new IllegalArgumentException("Unknown URI " + uri);
        }
	
    // A single helper bound to the chosen table is reused for every row in the array.
    final DatabaseUtils.InsertHelper inserter =
        new DatabaseUtils.InsertHelper(db, tableName);
    
        // All rows are written in one transaction. If an exception escapes the loop,
        // setTransactionSuccessful is skipped, endTransaction rolls every row back, and the
        // inserter is still closed.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // replace performs INSERT OR REPLACE, so a row that clashes on a unique column,
                // such as hrm timeStamp or calendareventsdontuse id, overwrites the stored row
                // instead of being rejected.
                inserter.replace(cv);
            }
            db.setTransactionSuccessful();
        } finally {
        	db.endTransaction();
            inserter.close();
        }		
		
        getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        // customvalue can be queried and updated here, even though delete and bulkInsert reject
        // it.
        switch(sUriMatcher.match(uri)) {
        case HRM:
			 qb.setTables(TABLE_HRM);
		break;
		case TRACKS:
    		qb.setTables(TABLE_TRACKS);
    	break;
        case GPS_POINTS:
    		qb.setTables(TABLE_GPS_POINTS);
    	break;       
        case CALENDAR_EVENTS:
			 qb.setTables(TABLE_CALENDAR_EVENTS);
		break;
        case CALENDAR_EVENTS_DONT_USE:
			 qb.setTables(TABLE_CALENDAR_EVENTS_DONT_USE);
		break;
	    case CALENDAR_EVENTS_IN_CALENDAR:
			 qb.setTables(TABLE_CALENDAR_EVENTS_IN_CALENDAR);
		break;
        case CUSTOM_VALUE:
			 qb.setTables(TABLE_CUSTOM_VALUE);
		break;       
        case DEVICE:
			 qb.setTables(TABLE_DEVICE);
		break;
        case USER_DEVICE:
			 qb.setTables(TABLE_USER_DEVICE);
		break;
        case BATTERY:
			 qb.setTables(TABLE_BATTERY);
		break;
        case NOTE:
			 qb.setTables(TABLE_NOTE);
		break;
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Projection, selection, arguments and sort order pass straight through, with no grouping
        // or having clause.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so the notifyChange calls in the write methods reach
        // whoever is observing this cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        switch(sUriMatcher.match(uri)) {
        case HRM:
			 count = db.update(TABLE_HRM, values, selection, selectionArgs);
		break;
		case TRACKS:
    		count = db.update(TABLE_TRACKS, values, selection, selectionArgs);
    	break;
        case GPS_POINTS:
    		count = db.update(TABLE_GPS_POINTS, values, selection, selectionArgs) ;
    	break;       
        case CALENDAR_EVENTS:
			 count = db.update(TABLE_CALENDAR_EVENTS, values, selection, selectionArgs) ;
		break;
        case CALENDAR_EVENTS_DONT_USE:
			 count = db.update(TABLE_CALENDAR_EVENTS_DONT_USE, values, selection, selectionArgs) ;
		break;
	    case CALENDAR_EVENTS_IN_CALENDAR:
			 count = db.update(TABLE_CALENDAR_EVENTS_IN_CALENDAR, values, selection, selectionArgs) ;
		break;
        case CUSTOM_VALUE:
			 count = db.update(TABLE_CUSTOM_VALUE, values, selection, selectionArgs) ;
			 // no row for this activity type yet, so create it
			 if (count == 0){
				 // This calls the provider's own insert, which sends its own notification. count
				 // stays 0, so the caller is told that no row changed although one was created.
				 // The values must therefore contain activityType, which
				 // CustomValueMeta.updateCustomValue always adds.
				 insert(CustomValueMeta.CONTENT_URI, values);
			 }
		break;       
        case DEVICE:
			 count = db.update(TABLE_DEVICE, values, selection, selectionArgs) ;
		break;
        case USER_DEVICE:
			 count = db.update(TABLE_USER_DEVICE, values, selection, selectionArgs) ;
		break;
        case BATTERY:
			 count = db.update(TABLE_BATTERY, values, selection, selectionArgs) ;
		break;
        case NOTE:
			 count = db.update(TABLE_NOTE, values, selection, selectionArgs) ;
		break;
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Sent for every matched path, including when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    } 


  /**
   * Owned by the provider instance. SQLiteOpenHelper calls onCreate when data.db does not exist
   * yet, and onUpgrade when the stored version is lower than DATABASE_VERSION.
   */
  private class DatabaseHelper extends SQLiteOpenHelper {
              // Constructor
              DatabaseHelper(Context context) {
                  super(context, DATABASE_NAME, null, DATABASE_VERSION);
              }
      
              @Override
              public void onCreate(SQLiteDatabase db) {
                  // Only fresh installs pass through here. A new table must be added both to this
                  // list and to onUpgrade, or existing databases will never get it.
                  db.execSQL(CREATE_HRM);
                  db.execSQL(CREATE_GPS_POINTS);
                  db.execSQL(CREATE_TRACKS);
                  db.execSQL(CREATE_CALENDAR_EVENTS);
                  db.execSQL(CREATE_CALENDAR_EVENTS_DONT_USE);
                  db.execSQL(CREATE_CALENDAR_EVENT_IN_CALENDAR);
                  db.execSQL(CREATE_CUSTOM_VALUE);
                  db.execSQL(CREATE_DEVICE);
                  db.execSQL(CREATE_USER_DEVICE);
                  db.execSQL(CREATE_BATTERY);
                  db.execSQL(CREATE_NOTE);
              }
      
              @Override
              public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
              
            	  // Every version increase drops userDevice and loses its rows, while every other
            	  // table keeps its existing columns and data. A schema change to any other table
            	  // needs its own statement here.
            	  db.execSQL("DROP TABLE IF EXISTS userDevice");
            	  db.execSQL(CREATE_USER_DEVICE);
              }
      
      }
    
  }

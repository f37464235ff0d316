/*
 * Serves five SQLite tables through a ContentProvider: four hold device measurements (weight,
 * pedo, tono, gluko) and one holds measurement circumstances (okolnost). Each operation resolves
 * the URI through the shared sUriMatcher to a table name, runs the SQL on the database held by
 * dbHelper, and notifies the content resolver so that cursors returned by query can see the
 * change. Inserts use SQLite replace, so a row whose unique serverId already exists is deleted and
 * the new row is stored in its place. dbHelper is created in onCreate, which has to run before any
 * other operation uses it.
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

public class AntDeviceProvider extends ContentProvider 
{
	private static final String DATABASE_NAME = "antdevice.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate every table, which discards all stored
	 * rows.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_WEIGHT = "weight";
	private static final String TABLE_PEDO = "pedo";
	private static final String TABLE_TONO = "tono";
	private static final String TABLE_GLUKO = "gluko";
    private static final String TABLE_OKOLNOST = "okolnost";
	/**
	 * serverId is unique in every table, so the replace calls in insert and bulkInsert make a
	 * record that arrives again with the same serverId supersede the earlier row instead of adding
	 * a second one.
	 */
	private static final String CREATE_WEIGHT =
			"create table if not exists " + TABLE_WEIGHT + " (_id integer primary key autoincrement, " +
			"serverId integer unique, " +
			"zarizeniId text, " +
			"zarizeniServerId integer, " +
			"zarizeniNazev text, " +
			"smazat boolean," +
			"datum integer, " +
			"vaha real, " +
			"tukovaHmota real, " +
			"obsahVody real, " +
			"svalovaHmota real, " +
			"validni boolean, " +
			"bmi real);";

	private static final String CREATE_PEDO =
			"create table if not exists " + TABLE_PEDO + " (_id integer primary key autoincrement, " +
			"serverId integer unique, " +
			"zarizeniId text, " +
			"zarizeniServerId integer, " +
			"zarizeniNazev text, " +
			"smazat boolean," +
			"datum integer, " +
			"pocetKroku real, " +
			"pocetKalorii real, " +
			"vzdalenost real);";

	private static final String CREATE_TONO =
			"create table if not exists " + TABLE_TONO + " (_id integer primary key autoincrement, " +
			"serverId integer unique, " +
			"zarizeniId text, " +
			"zarizeniServerId integer, " +
			"zarizeniNazev text, " +
			"smazat boolean," +
			"datum integer, " +
			"systola real, " +
			"validni boolean, " +
			"diastola real, " +
			"puls real);";

	private static final String CREATE_GLUKO =
			"create table if not exists " + TABLE_GLUKO + " (_id integer primary key autoincrement, " +
			"serverId integer unique, " +
			"zarizeniId text, " +
			"zarizeniServerId integer, " +
			"zarizeniNazev text, " +
			"smazat boolean," +
			"datum integer, " +
			"validni boolean, " +
			"glykemie real, " +
            "okolnostiMereniId integer);";

    private static final String CREATE_OKOLNOST =
            "create table if not exists " + TABLE_OKOLNOST + " (_id integer primary key autoincrement, " +
                    "serverId integer unique, " +
                    "smazat boolean, " +
                    "nazev text, " +
                    "popis text);";
	/**
	 * Read from the app's string resources when the class is initialized, and each table name is
	 * registered as a path under it in the static block.
	 */
	public static final String AUTHORITY = eVitoApp.getAppContext().getString(R.string.authorityant);	
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int WEIGHT = 1;
	private static final int PEDO = 2;
	private static final int TONO = 3;
	private static final int GLUKO = 4;
    private static final int OKOLNOST = 5;


	private DatabaseHelper dbHelper;

	private class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every CREATE statement uses "if not exists", so running this on a database that already
		 * has some of the tables only adds the missing ones.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(CREATE_GLUKO);
			db.execSQL(CREATE_PEDO);
			db.execSQL(CREATE_TONO);
			db.execSQL(CREATE_WEIGHT);
            db.execSQL(CREATE_OKOLNOST);
		}

		/**
		 * oldVersion and newVersion are ignored. Any upgrade drops all five tables and rebuilds
		 * them empty through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GLUKO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PEDO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TONO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEIGHT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OKOLNOST);
			onCreate(db);
		}
	}	

	/**
	 * A null selection deletes every row of the matched table. Observers are notified on the URI
	 * exactly as it was passed in, after the delete has run.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		String table;

		switch (sUriMatcher.match(uri)) {
		case WEIGHT:
			table = TABLE_WEIGHT;
			break;
		case TONO:
			table = TABLE_TONO;
			break;
		case PEDO:
			table = TABLE_PEDO;
			break;
		case GLUKO:
			table = TABLE_GLUKO;
			break;
		case OKOLNOST:
			table = TABLE_OKOLNOST;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		count = db.delete(table, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Every table is reported with a directory MIME type, because no single-row URI is registered
	 * in the matcher.
	 */
	@Override
	public String getType(Uri uri) 
	{
		String type;

		switch (sUriMatcher.match(uri)) {
		case WEIGHT:
			type = "vnd.android.cursor.dir/vnd.kaktus.weight";
			break;
		case PEDO:
			type = "vnd.android.cursor.dir/vnd.kaktus.pedo";
			break;
		case TONO:
			type = "vnd.android.cursor.dir/vnd.kaktus.tono";
			break;
		case GLUKO:
			type = "vnd.android.cursor.dir/vnd.kaktus.gluko";
			break;
		case OKOLNOST:
			type = "vnd.android.cursor.dir/vnd.kaktus.okolnost";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	/**
	 * Accepts only the weight, pedo, tono and gluko URIs. The okolnost URI and any other URI throw
	 * before any row is written.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) 
	{
		int numValues = values.length;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String table;

		switch (sUriMatcher.match(uri)) {
		case WEIGHT:
			table = TABLE_WEIGHT;
			break;
		case PEDO:
			table = TABLE_PEDO;
			break;
		case TONO:
			table = TABLE_TONO;
			break;
		case GLUKO:
			table = TABLE_GLUKO;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// InsertHelper prepares the replace statement for this table once and reuses it for every
		// ContentValues in the batch.
		final DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, table);

		// All the replaces share one transaction. If any of them throws, setTransactionSuccessful
		// is skipped and endTransaction rolls the whole batch back.
		db.beginTransaction();

		try 
		{
			for (ContentValues cv : values) 
			{
				helper.replace(cv);
			}

			db.setTransactionSuccessful();
		}
		finally 
		{
			// endTransaction runs before helper.close, and both run even when a replace throws, so
			// neither the transaction nor the statement is left open.
			db.endTransaction();
			helper.close();
		}

		// Observers are notified once for the whole batch, not once for each row.
		getContext().getContentResolver().notifyChange(uri, null);

		// Returns the length of the input array. This count is not checked against the rows that
		// were actually written.
		return numValues;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long rowId;
		String table;
		Uri contentUri;

		switch (sUriMatcher.match(uri)) {
		case WEIGHT:
			table = TABLE_WEIGHT;
			contentUri = WeightMeta.CONTENT_URI;
			break;
		case PEDO:
			table = TABLE_PEDO;
			contentUri = PedoMeta.CONTENT_URI;
			break;
		case TONO:
			table = TABLE_TONO;
			contentUri = TonoMeta.CONTENT_URI;
			break;
		case GLUKO:
			table = TABLE_GLUKO;
			contentUri = GlukoMeta.CONTENT_URI;
			break;
		case OKOLNOST:
			table = TABLE_OKOLNOST;
			contentUri = OkolnostMereniMeta.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// db.replace returns -1 when the row could not be written. Only a positive row id produces
		// a result URI and a notification; otherwise the method returns null and notifies no one.
		rowId = db.replace(table, null, initialValues);

		if (rowId > 0) 
		{
			// The returned URI is the table's CONTENT_URI with the new _id appended; for example,
			// rowId 7 on the weight table gives .../weight/7. This id-suffixed URI is the one that
			// gets notified, whereas delete and update notify the URI as it was passed in.
			Uri uriOut = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(uriOut, null);
			return uriOut;
		}

		return null;
	}

	/**
	 * Only constructs the helper. The database file is opened lazily by the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() 
	{
		dbHelper = new DatabaseHelper(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case WEIGHT:
			qb.setTables(TABLE_WEIGHT);
			break;
		case PEDO:
			qb.setTables(TABLE_PEDO);
			break;
		case TONO:
			qb.setTables(TABLE_TONO);
			break;
		case GLUKO:
			qb.setTables(TABLE_GLUKO);
			break;
		case OKOLNOST:
			qb.setTables(TABLE_OKOLNOST);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No GROUP BY or HAVING is applied. Projection, selection and sortOrder pass straight to
		// SQLite, and a null projection returns every column.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Uses the same URI-to-table mapping as delete. A null selection updates every row, and the
	 * returned count is the number of rows SQLite changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		String table;

		switch (sUriMatcher.match(uri)) {
		case WEIGHT:
			table = TABLE_WEIGHT;
			break;
		case PEDO:
			table = TABLE_PEDO;
			break;
		case TONO:
			table = TABLE_TONO;
			break;
		case GLUKO:
			table = TABLE_GLUKO;
			break;
		case OKOLNOST:
			table = TABLE_OKOLNOST;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		count = db.update(table, values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Registers one path for each table. It relies on AUTHORITY and sUriMatcher being initialized
	 * first, which Java's textual order of static initialization guarantees here.
	 */
	static 
	{
		sUriMatcher.addURI(AUTHORITY, TABLE_GLUKO, GLUKO);
		sUriMatcher.addURI(AUTHORITY, TABLE_PEDO, PEDO);
		sUriMatcher.addURI(AUTHORITY, TABLE_TONO, TONO);
		sUriMatcher.addURI(AUTHORITY, TABLE_WEIGHT, WEIGHT);
        sUriMatcher.addURI(AUTHORITY, TABLE_OKOLNOST, OKOLNOST);
	}
}

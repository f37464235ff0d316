/*
 * Maps blood-pressure style measurement rows (systola, diastola, puls) between the content
 * provider at CONTENT_URI and in-memory objects. Server data arrives as JsonTono arrays and is
 * bulk-inserted. Reads come back as TonoData: a filtered array, a single row by local id, or a
 * CursorLoader for the UI. updateState only toggles the smazat flag, which hides a row from
 * getAllData(cr, false) and getLoader, while deleteItem and deleteAll remove rows outright.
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

public class TonoMeta implements BaseColumns, ZarizeniColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://" + AntDeviceProvider.AUTHORITY + "/tono");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.tono";

	private static final String SYSTOLA = "systola";
	private static final String DIASTOLA = "diastola";
	private static final String PULS = "puls";
	private static final String DATUM = "datum";

	/**
	 * Builds one ContentValues per element, in input order, and writes them all with a single
	 * bulkInsert. The date is stored in whole seconds, so a Calendar at 1500 ms past the epoch
	 * becomes 1. Every row starts with smazat false.
	 */
	public static void insertTonoData(JsonMeasurement.JsonTono[] data, ContentResolver cr) {
		ContentValues[] values = new ContentValues[data.length];

		int counter = 0;
		for (JsonMeasurement.JsonTono tono : data) {
			ContentValues cv = new ContentValues();
			cv.put(DATUM, tono.Datum.getTimeInMillis() / 1000);
			cv.put(DIASTOLA, tono.Diastola);
			cv.put(SYSTOLA, tono.Systola);
			cv.put(PULS, tono.Puls);
			cv.put("serverId", tono.ID);
			cv.put("zarizeniId", tono.ZarizeniID);
			cv.put("zarizeniServerId", tono.ZarizeniServerID);
			cv.put("zarizeniNazev", tono.ZarizeniNazev);
			cv.put("smazat", false);
			cv.put("validni", tono.Validni);
			values[counter] = cv;
			counter++;
		}
		cr.bulkInsert(CONTENT_URI, values);
	}

	public static TonoData[] getAllData(ContentResolver cr, boolean deleted) {
		String[] content = new String[] { _ID, DATUM, SYSTOLA, DIASTOLA, PULS, "serverId", "zarizeniNazev" };

		// Selects rows whose smazat equals the deleted argument (1 or 0) and whose validni is 1,
		// newest date first.
		Cursor c = cr.query(CONTENT_URI, content, "smazat" + "=" + (deleted ? 1 : 0) + " AND " + "validni" + "=" + 1, null, DATUM + " DESC");
		// The array length is the cursor count, so each row fills one slot and an empty result
		// gives an empty array.
		TonoData[] values = new TonoData[c.getCount()];

		int count = 0;
		try {
			if (c.moveToFirst()) {
				do {
					TonoData data = new TonoData();
					// Column indices follow the order of the projection array above.
					data.id = c.getInt(0);
					data.datum = Utils.intToGregorianCalendar(c.getInt(1));
					data.systola = c.getDouble(2);
					data.diastola = c.getDouble(3);
					data.puls = c.getDouble(4);
					data.serverId = c.getInt(5);
					data.zarizeniNazev = c.getString(6);
					data.type = FragHistory.HistoryFilterType.tono;
					values[count] = data;
					count++;
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return values;
	}

	public static TonoData getTonoData(ContentResolver cr, int id) {
		String[] content = new String[] { _ID, DATUM, SYSTOLA, DIASTOLA, PULS, "serverId" };

		// If several rows match, each one overwrites the same object, so the last row read wins.
		// With no match, the object keeps its default field values and its type stays unset.
		Cursor c = cr.query(CONTENT_URI, content, _ID + "=" + id, null, DATUM + " DESC");
		TonoData values = new TonoData();
		try {
			if (c.moveToFirst()) {
				do {
					values.id = c.getInt(0);
					values.datum = Utils.intToGregorianCalendar(c.getInt(1));
					values.systola = c.getDouble(2);
					values.diastola = c.getDouble(3);
					values.puls = c.getDouble(4);
					values.serverId = c.getInt(5);
					values.type = FragHistory.HistoryFilterType.tono;
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return values;
	}

	/**
	 * Changes only the smazat flag of the row with this local _ID; the row stays in the table.
	 */
	public static void updateState(ContentResolver cr, boolean smazat, int id) {
		ContentValues values = new ContentValues();
		values.put("smazat", smazat);
		cr.update(CONTENT_URI, values, _ID + "=" + id, null);
	}

	public static void deleteAll(ContentResolver cr) {
		cr.delete(CONTENT_URI, null, null);
	}

	public static void deleteItem(ContentResolver cr, int id) {
		cr.delete(CONTENT_URI, _ID + "=" + id, null);
	}

	public static class TonoData extends AntDevice {
		public double systola;
		public double diastola;
		public double puls;
	}

	public static CursorLoader getLoader(FragmentActivity activity) {
		String[] content = new String[] { _ID, DATUM, SYSTOLA, DIASTOLA, PULS, "serverId", "zarizeniNazev" };
		// Same columns, filter and order as getAllData(cr, false).
		return new CursorLoader(activity, TonoMeta.CONTENT_URI, content, "smazat=0 AND validni=1", null, DATUM + " DESC");
	}

}

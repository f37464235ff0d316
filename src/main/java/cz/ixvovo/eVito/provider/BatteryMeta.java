/*
 * Stores battery readings for each device in the battery table under DatabaseProvider and tracks
 * which readings have been synchronized. insertData writes each reading with the flag at 0.
 * getNotSynced reads back up to 100 of those readings, newest first. updateSyncStatus sets the
 * flag on the rows that have a given time stamp.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.eVito.activity.eVitoApp;

import java.util.ArrayList;

public class BatteryMeta implements BaseColumns {
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.battery";
    /**
     * Lives under DatabaseProvider's authority, not AntDeviceProvider's.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/battery");
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_BATTERY_STATUS = "battery_status";
    public static final String DEVICE_TIME_STAMP = "time_stamp";
    public static final String DEVICE_SYNCHRONIZED = "synchronized";

    public int deviceId;
    public short batteryStatus;
    public int timeStampInteger;

    public static void insertData(ContentResolver cr, BatteryInfo data) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_ID, data.deviceId);
        values.put(DEVICE_TIME_STAMP, data.timeStamp);
        // Every new reading starts unsynchronized, so getNotSynced picks it up.
        values.put(DEVICE_SYNCHRONIZED, 0);
        values.put(DEVICE_BATTERY_STATUS, data.batteryStatus);
        cr.insert(CONTENT_URI, values);
    }

    public static void updateSyncStatus(Boolean syncStatus, BatteryInfo data) {
        ContentValues val = new ContentValues();
        val.put("synchronized", syncStatus);
        // Rows are matched by time stamp alone, so every reading with exactly that time stamp,
        // from any device, gets the new flag.
        eVitoApp.getResolver().update(CONTENT_URI, val, DEVICE_TIME_STAMP + "=" + data.timeStamp, null);
    }

    public static ArrayList<BatteryInfo> getNotSynced() {
        // The LIMIT is appended to the sort order, so at most the 100 newest unsynchronized
        // readings come back per call.
        Cursor c = eVitoApp.getResolver()
                .query(CONTENT_URI, new String[]{DEVICE_SYNCHRONIZED, DEVICE_ID,
                                DEVICE_BATTERY_STATUS, DEVICE_TIME_STAMP},
                        DEVICE_SYNCHRONIZED + "=0", null, DEVICE_TIME_STAMP + " DESC LIMIT 100");

        ArrayList<BatteryInfo> result;
        // An empty cursor gives an empty list, never null.
        if (!c.moveToFirst()) {
            c.close();
            result = new ArrayList<BatteryInfo>();
        } else {
            result = new ArrayList<BatteryInfo>();
            do {
                // Column indexes follow the projection order: 1 is the device id, 2 is the battery
                // status and 3 is the time stamp. Index 0, the flag, is queried but not read.
                BatteryInfo current = new BatteryInfo(c.getLong(3), c.getInt(1),
                        (short) c.getInt(2));
                result.add(current);
            } while (c.moveToNext());
            c.close();
        }
        return result;
    }

    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

    public static class BatteryInfo{
        long timeStamp;
        int deviceId;
        short batteryStatus;

        public BatteryInfo(long _timestamp, int _deviceId, short _batteryStatus)
        {
            timeStamp = _timestamp;
            deviceId = _deviceId;
            batteryStatus = _batteryStatus;
        }
    }
}

/*
 * Stores device measures as Java-serialized blobs in a content provider table and reads them back.
 * insertData writes one row per measure with its type, integer timestamp, a synchronized flag of 0
 * and the serialized object. getNotSynced and getLastDataByType turn rows back into measures,
 * subclasses included, and getAllData builds one display entry per device kind from the newest row
 * of that kind. updateSyncStatus removes rows by timestamp, deleteAll removes every row, and the
 * two count methods query the same table.
 */
package cz.ixvovo.eVito.ant.smartData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cz.ixvovo.eVito.activity.FragLog;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.provider.DatabaseProvider;
import cz.ixvovo.eVito.view.AntAdapterData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class SmartLabDataOneMeasure implements Serializable {

    // DB Stuff
    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/device");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.device";

    public static final String DEVICE_TYPE = "device_type";

    public static final String DEVICE_DATA = "data";

    public static final String DEVICE_TIME_STAMP = "time_stamp";

    public static final String DEVICE_SYNCHRONIZED = "synchronized";

    /**
     * Stored rows are Java-serialized instances, so changing this value or the shape of the fields
     * can make older blobs fail to read back; getNotSynced then skips those rows and
     * getLastDataByType returns null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Numeric device code written to the DEVICE_TYPE column; getLastDataByType looks rows up by
     * the SmartLabData constants, such as SmartLabDeviceTypeGlucose.
     */
    public int deviceType;

    public GregorianCalendar timeStamp;
    /**
     * Integer form of the timestamp. It is the column rows are sorted by and the key
     * updateSyncStatus deletes by, so measures with equal values are deleted together.
     */
    public int timeStampInteger;

    /**
     * When nonzero, getNotSynced copies this into serialNo after reading a row back.
     */
    public int serial;

    /**
     * Reported as deviceId by getLastDataByType, which parses it with Integer.valueOf, so it has
     * to hold decimal digits by then.
     */
    public String serialNo;

    public static void insertData(ContentResolver cr, List<SmartLabDataOneMeasure> data, int serialNumber) {
        Log.e("Inserting data", "" + data.size());
        // The caller's objects are changed in place: serialNo is overwritten before serialization,
        // so both the stored blob and the passed list carry serialNumber.
        for (SmartLabDataOneMeasure oneMeasure : data) {
            // device types 19, 20 and 21 keep their own serial number
            if (oneMeasure.deviceType != 19
                    && oneMeasure.deviceType != 20
                    && oneMeasure.deviceType != 21) {
                oneMeasure.serialNo = String.valueOf(serialNumber);
            }
            // Each measure gets its own stream. If writing fails, the exception is only printed
            // and the row is still inserted with whatever bytes bos holds.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(oneMeasure);
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            ContentValues values = new ContentValues();
            values.put(DEVICE_TYPE, oneMeasure.deviceType);
            values.put(DEVICE_TIME_STAMP, oneMeasure.timeStampInteger);
            // New rows always start as not synchronized, which is the condition getNotSynced and
            // getNotSyncedDataCount filter on.
            values.put(DEVICE_SYNCHRONIZED, 0);
            values.put(DEVICE_DATA, bos.toByteArray());// store data as a byte[]
            cr.insert(CONTENT_URI, values);
        }
    }

    public static void updateSyncStatus(Boolean syncStatus, List<SmartLabDataOneMeasure> data) {
        for (SmartLabDataOneMeasure smartLabDataOneMeasure : data) {
            // Rows are deleted rather than marked: every row whose time_stamp equals this
            // measure's timeStampInteger goes, whatever its device type.
            eVitoApp.getResolver().delete(CONTENT_URI, DEVICE_TIME_STAMP + "=" + smartLabDataOneMeasure.timeStampInteger, null);
        }
    }

    /**
     * Returns every unsynchronized measure that can be read back, newest first. When there are none
     * it returns an empty list, never null.
     */
    public static ArrayList<SmartLabDataOneMeasure> getNotSynced() {
        Cursor c = eVitoApp.getResolver().query(CONTENT_URI, new String[]{DEVICE_SYNCHRONIZED, DEVICE_DATA, DEVICE_TYPE},
                DEVICE_SYNCHRONIZED + "=0", null, DEVICE_TIME_STAMP + " DESC");
        ArrayList<SmartLabDataOneMeasure> result;
        // An empty result closes the cursor at once and returns a fresh empty list.
        if (!c.moveToFirst()) {
            c.close();
            result = new ArrayList<SmartLabDataOneMeasure>();
        } else {
            result = new ArrayList<SmartLabDataOneMeasure>();
            SmartLabDataOneMeasure current = null;
            do {
                // Index 1 is DEVICE_DATA only because of the projection order above; reordering
                // the projection changes which column this reads.
                byte[] bytes = c.getBlob(1);// DEVICE_DATA
                InputStream inStream = new ByteArrayInputStream(bytes);
                ObjectInputStream in;
                try {
                    in = new ObjectInputStream(inStream);
                    // The blob deserializes to its stored subclass, such as
                    // SmartLabGlucoseOneMeasure, even though it is typed here as the base class.
                    current = (SmartLabDataOneMeasure) in.readObject();
                    if (current.serial != 0)
                        current.serialNo = String.valueOf(current.serial);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Inside a do-while, continue jumps to c.moveToNext(), so an unreadable row is
                    // skipped and the loop carries on with the next row.
                    continue;
                }
                result.add(current);
            } while (c.moveToNext());
            c.close();
        }

        return result;
    }

    /**
     * Returns the newest stored measure of the given kind, or null when none is stored or it can't
     * be read back. The numbers must match the deviceType each data class writes; for example,
     * glucose data sets 22. A kind without a case here queries type 0.
     */
    private static AntAdapterData getLastDataByType(FragLog.DeviceType devType) {
        // Stays 0 for kinds without a case, so their query matches rows of type 0.
        int nativeDevType = 0;
        switch (devType) {
            case tonometer:
                nativeDevType = SmartLabData.SmartLabDeviceTypeBloodPresure;
                break;
            case glucose:
                nativeDevType = SmartLabData.SmartLabDeviceTypeGlucose;
                break;
            case pedometer:
                nativeDevType = SmartLabData.SmartLabDeviceTypePedometer;
                break;
            case weight:
                nativeDevType = SmartLabData.SmartLabDeviceTypeWeightScale;
                break;
        }
        Cursor c = eVitoApp.getResolver().query(CONTENT_URI, new String[]{DEVICE_SYNCHRONIZED, DEVICE_DATA, DEVICE_TYPE,
                        DEVICE_TIME_STAMP}, DEVICE_TYPE + "=" + nativeDevType, null,
                DEVICE_TIME_STAMP + " DESC");
        AntAdapterData ad = new AntAdapterData();
        ad.type = devType;
        try {
            // Returning here still runs the finally block, so the cursor is closed on every exit.
            if (!c.moveToFirst())
                return null;
            SmartLabDataOneMeasure current = null;
            byte[] bytes = c.getBlob(1);// DEVICE_DATA
            InputStream inStream = new ByteArrayInputStream(bytes);
            ObjectInputStream in;
            try {
                in = new ObjectInputStream(inStream);
                current = (SmartLabDataOneMeasure) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // saved comes from the deserialized calendar, not from the row's time_stamp column.
            ad.saved = current.timeStamp;
            ad.deviceId = Integer.valueOf(current.serialNo);

            switch (ad.type) {
                case tonometer:
                    // Each cast assumes the newest row of this type holds the matching subclass; a
                    // blob of another class would throw ClassCastException.
                    SmartLabBloodPressureDataOneMeasure sbpdom = (SmartLabBloodPressureDataOneMeasure) current;
                    ad.value = sbpdom.diastolicPressure;
                    ad.value2 = sbpdom.systolicPressure;
                    ad.value3 = sbpdom.pulseRate;
                    ad.profileId = sbpdom.user_Profile_Index;
                    break;
                case glucose:
                    SmartLabGlucoseOneMeasure sgom = (SmartLabGlucoseOneMeasure) current;
                    ad.value = sgom.glucose;
                    break;
                case pedometer:
                    SmartLabPedometerStepsPerMinute spsm = (SmartLabPedometerStepsPerMinute) current;
                    ad.value = spsm.steps;
                    break;
                case weight:
                    SmartLabWeightScaleDataUserSpecific swsc = (SmartLabWeightScaleDataUserSpecific) current;
                    ad.value = swsc.weight;
                    ad.profileId = swsc.userProfile;
                    break;
            }
        } finally {
            c.close();
        }
        return ad;
    }

    /**
     * Walks every FragLog.DeviceType constant in declaration order and keeps only kinds with a
     * readable stored measure, so an empty table yields an empty list.
     */
    public static ArrayList<AntAdapterData> getAllData() {
        ArrayList<AntAdapterData> list = new ArrayList<AntAdapterData>();

        for (FragLog.DeviceType dt : FragLog.DeviceType.values()) {
            AntAdapterData ad = getLastDataByType(dt);
            if (ad != null)
                list.add(ad);
        }
        return list;
    }

    public static int getNotSyncedDataCount() {
        // count(*) returns exactly one row even when nothing matches, so moveToFirst succeeds and
        // getInt(0) gives 0 on an empty table.
        Cursor countCursor = eVitoApp.getResolver().query(CONTENT_URI, new String[]{"count(*) AS count"},
                DEVICE_SYNCHRONIZED + "=0", null, null);
        int count;
        try {
            countCursor.moveToFirst();
            count = countCursor.getInt(0);
        } finally {
            countCursor.close();
        }
        return count;
    }

    public static int getAllDataCount() {
        // Same single-row count as getNotSyncedDataCount, without the synchronized filter.
        Cursor countCursor = eVitoApp.getResolver().query(CONTENT_URI, new String[]{"count(*) AS count"}, null, null, null);
        int count;
        try {
            countCursor.moveToFirst();
            count = countCursor.getInt(0);
        } finally {
            countCursor.close();
        }
        return count;
    }

    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

}

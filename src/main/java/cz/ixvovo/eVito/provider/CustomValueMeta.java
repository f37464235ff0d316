/*
 * Stores and reads, for each activity type, which viewable field appears in each of four display
 * slots, through the provider's customvalue table, which keeps at most one row per activity type.
 * Slots and activity types are saved as enum ordinals, so the order of the ViewableFields and
 * ActivityType constants is part of the stored format: reordering or removing constants changes
 * how existing rows decode.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragCustomDialog;
import cz.ixvovo.eVito.view.FragCustomDialog.ValueType;
import cz.ixvovo.eVito.view.FragCustomDialog.ViewableFields;

import java.util.HashMap;
import java.util.Map;

public class CustomValueMeta implements BaseColumns {


	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.kaktus.customvalue";
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY +  "/customvalue");
	
	private final static String MAIN_VALUE = "mainValue";
	private final static String FIRST_VALUE = "firstValue";
	private final static String SECOND_VALUE = "secondValue";
	private final static String THIRD_VALUE = "thirdValue";
	private final static String ACTIVITY_TYPE = "activityType";
	
	/**
	 * Only the column for the chosen slot is written, together with activityType. When no row
	 * matches, the provider's update inserts these same values, so the first save for an activity
	 * type creates a row with just that one slot filled.
	 */
	public static void updateCustomValue (ContentResolver cr, Track.ActivityType activityType, FragCustomDialog.ValueType valueType, ViewableFields value){
		ContentValues customValues = new ContentValues();
		switch (valueType){
		case mainValue:
			customValues.put(MAIN_VALUE, value.ordinal());
			break;
		case secondValue:
			customValues.put(SECOND_VALUE, value.ordinal());
			break;
		case firstValue:
			customValues.put(FIRST_VALUE, value.ordinal());
			break;
		case thirdValue:
			customValues.put(THIRD_VALUE, value.ordinal());
			break;
		}
		customValues.put(ACTIVITY_TYPE, activityType.ordinal());
		cr.update(CONTENT_URI, customValues, ACTIVITY_TYPE + "=" + activityType.ordinal(), null);
	}
	
	public static Map<ValueType, ViewableFields> getValues (ContentResolver cr, Track.ActivityType type){
		String [] content = {MAIN_VALUE, FIRST_VALUE,SECOND_VALUE, THIRD_VALUE};
		Cursor c = cr.query(CONTENT_URI, content, ACTIVITY_TYPE + "=" + type.ordinal(), null, null);
		Map<ValueType, ViewableFields> values = new HashMap<ValueType, ViewableFields>();
		try {
			// activityType is the table's primary key, so at most one row matches and the loop
			// runs once at most. With no row the returned map is empty. Each stored ordinal must
			// be a valid index into ViewableFields.values().
			if (c.moveToFirst()) {
				do {
					values.put(ValueType.mainValue, ViewableFields.values()[c.getInt(0)]);
					values.put(ValueType.firstValue, ViewableFields.values()[c.getInt(1)]);
					values.put(ValueType.secondValue, ViewableFields.values()[c.getInt(2)]);
					values.put(ValueType.thirdValue, ViewableFields.values()[c.getInt(3)]);
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		return values;
	}
}

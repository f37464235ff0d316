/*
 * Static helpers for a content-provider table of user devices, reached through CONTENT_URI and the
 * app-wide resolver from eVitoApp.getResolver(). insert maps a UserDevice onto columns, and
 * deletes and lookups build WHERE clauses by joining integer values into the SQL text. make,
 * getAll and getLoader all use one fixed column order, so rows from getLoader or getDeviceByTypes
 * can be passed to make. Every query except getAll opens its cursor inside try and closes it in
 * finally.
 */
package cz.ixvovo.eVito.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.eVito.activity.eVitoApp;

import java.util.ArrayList;
import java.util.List;

public class UserDeviceMeta implements BaseColumns {
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/userDevice");
    
	private static final String SERVER_ID 		= "serverId";
	private static final String DEVICE_ID 		= "deviceId";
	private static final String USER_PROFILE 	= "userProfile";
	private static final String DEVICE_TYPE 	= "deviceType";
	private static final String NAME 			= "name";
	private static final String SERIAL_NUMBER 	= "serialNumber";	

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.userDevice";
    
    public static void insert(UserDevice device) {    	
    	ContentValues values = new ContentValues();    	
    	// The object's id goes into serverId, and make and getAll read serverId back into id, so
    	// UserDevice.id holds the server id.
    	values.put(SERVER_ID, device.id);
    	values.put(DEVICE_ID, device.deviceId);
    	values.put(USER_PROFILE, device.userProfile);
    	values.put(DEVICE_TYPE, device.deviceType);
    	values.put(NAME, device.name);
    	values.put(SERIAL_NUMBER, device.serialNumber);
    	
        eVitoApp.getResolver().insert(CONTENT_URI, values);
    }
    
    public static void deleteDevice(int serverId) {    	
        eVitoApp.getResolver().delete(CONTENT_URI, SERVER_ID + "=" + serverId, null);
    }
    
    public static void deleteAll() {
        eVitoApp.getResolver().delete(CONTENT_URI, null, null);
    }
    
    /**
     * Returns true when count(*) over rows whose deviceId equals the argument is zero, so an empty
     * table gives true.
     */
    public static boolean lacksSN(int serialNumber) {    	
    	final String WHERE = DEVICE_ID + "=" + serialNumber;
    	
		Cursor result = null;
        
        try {
        	// The projection is a single aggregate column, so the cursor has exactly one row and
        	// getInt(0) reads the count.
        	result = eVitoApp.getResolver().query(CONTENT_URI, new String[]{"count(*) AS count"}, WHERE, null, null);
        	result.moveToFirst();
        	return result.getInt(0) == 0;
        }
        finally {
        	result.close();
        }
    }
    
    /**
     * True when at least one row has both the given deviceId and the given userProfile;
     * moveToFirst() fails on an empty result.
     */
    public static boolean containsSN(int serialNumber, int userPrf) {
    	final String WHERE = DEVICE_ID + "=" + serialNumber + " AND " + USER_PROFILE + "=" + userPrf;
    	
		Cursor result = null;        	
		try {
        	result = eVitoApp.getResolver().query(CONTENT_URI, new String[]{USER_PROFILE}, WHERE, null, null);
        	return result.moveToFirst();
        }
		finally {
			result.close();
		}        
    }
    
    public static int getDeviceSN(int serialNumber) {
    	// Matches on the deviceId column; the serialNumber column is then read back as an int, or 0
    	// when no row has this deviceId.
    	final String WHERE = DEVICE_ID + "=" + serialNumber;
    	
		Cursor result = null;
        
        try {
        	result = eVitoApp.getResolver().query(CONTENT_URI, new String[]{SERIAL_NUMBER}, WHERE, null, null);
        	if(!result.moveToFirst())
        		return 0;
        	return result.getInt(0);
        }
        finally {
        	result.close();
        }
    }
    
    // serial number = type-specific base value + device id; unknown types yield 0
    public static int getDeviceSN(int zarizeniId, int typZarizeni) {
    	switch (typZarizeni) {
    		case 18:
    			return 314179584 + zarizeniId;
    		case 22:
    			return 1041170432 + zarizeniId;
    		case 100:
    			return 454098944 + zarizeniId;
    		case 119:
    			return 354091008 + zarizeniId;
    		default:
    			return 0;
    	}
    }
    
    /**
     * Returns the userProfile of the first row whose deviceId matches, or -1 when none does.
     */
    public static int getUserProfile(int serialNumber) {
    	final String WHERE = DEVICE_ID + "=" + serialNumber;
    	
		Cursor result = null;
        
        try {
        	result = eVitoApp.getResolver().query(CONTENT_URI, new String[]{USER_PROFILE}, WHERE, null, null);
        	if(result.moveToFirst()) {
        		return result.getInt(0);
        	}
        	else {
        		return -1;
        	}
        }
        finally {
        	result.close();
        }
    }
    
    /**
     * Builds one "deviceType=?" placeholder per requested type, joined with OR, and binds the
     * types as string arguments instead of placing them in the SQL text.
     */
    public static ArrayList<UserDevice> getDeviceByTypes(int[] deviceTypes) {    	    	
    	final String[] content = new String[] {
    		SERVER_ID,
    		DEVICE_ID,
    		USER_PROFILE,
    		DEVICE_TYPE,
    		NAME,
    		SERIAL_NUMBER,
    		_ID
    	};
    	
    	String WHERE = "";
    	String[] deviceFilter = new String[deviceTypes.length];
    	int c = 0;
    	for(int type : deviceTypes) {
    		WHERE += DEVICE_TYPE + "=? OR ";
    		deviceFilter[c] = String.valueOf(type);
    		c++;
    	}
    	
    	// Cuts the trailing " OR " left by the loop. For {4, 7} the loop yields "deviceType=? OR
    	// deviceType=? OR ", which becomes "deviceType=? OR deviceType=?" with arguments {"4",
    	// "7"}.
    	if(WHERE.contains(" OR ")) {
    		WHERE = WHERE.substring(0, WHERE.lastIndexOf(" OR "));    		
    	}
    	
		Cursor result = null;    	
		ArrayList<UserDevice> list = new ArrayList<UserDevice>();
        
        try {
        	result = eVitoApp.getResolver().query(CONTENT_URI, content, WHERE, deviceFilter, null);        	
        	if (result.moveToFirst()) {
				do {
					list.add(make(result));
				} while(result.moveToNext());
        	}
        }
        finally {
        	result.close();
        }
        
        return list;
    }
    
    /**
     * Reads by position: columns 0 to 5 must be serverId, deviceId, userProfile, deviceType, name
     * and serialNumber, in that order. A seventh column such as _ID is ignored, and active is left
     * false.
     */
    public static UserDevice make(Cursor c) {
    	final UserDevice data = new UserDevice();
    	
    	data.id = c.getInt(0);
    	data.deviceId = c.getLong(1);
    	data.userProfile = c.getShort(2);
    	data.deviceType = c.getShort(3);
    	data.name = c.getString(4);
    	data.serialNumber = c.getString(5);
    	
        return data;
    }
    
    public static class UserDevice {
    	public int id;    	
		public long deviceId;
		public short userProfile;
		public short deviceType;
		public String name; 
		public String serialNumber;
		public boolean active;
		
		@Override
		public boolean equals(Object o) {
			// Two UserDevice objects are equal when their id values match; the other fields are
			// not compared.
			if(o instanceof UserDevice) {
				return ((UserDevice) o).id == this.id;
			}
			else {
				return super.equals(o);
			}
		}
		
		/**
		 * Puts a colon after each odd index except the last character, so pairs of characters are
		 * split. For "A1B2C3", colons follow indexes 1 and 3 and index 5 is last, giving
		 * "A1:B2:C3".
		 */
		public String toMacAddress() {
			StringBuilder temp = new StringBuilder();
			for (int i = 0; i < serialNumber.length(); i++) {
				temp.append(serialNumber.charAt(i));
				if(i != 0 && i % 2 != 0 && i != serialNumber.length() - 1) {
					temp.append(":");
				}
			}
			
			return temp.toString();
		}
	}
    
    public static List<UserDevice> getAll() {    	
    	final String[] content = new String[] {
    		SERVER_ID,
    		DEVICE_ID,
    		USER_PROFILE,
    		DEVICE_TYPE,
    		NAME,
    		SERIAL_NUMBER,
    	};
    	
    	final Cursor c = eVitoApp.getResolver().query(CONTENT_URI, content, null, null, null);    	    	
    	// The list's initial capacity comes from the cursor's row count.
    	final List<UserDevice> values = new ArrayList<UserDevice>(c.getCount());
    	
        try {
        	if (c.moveToFirst()) {
    			do {
    				UserDevice data = new UserDevice();
    	        	
    	        	// Same positional reading as make, for a projection without _ID.
    	        	data.id = c.getInt(0);
    	        	data.deviceId = c.getLong(1);
    	        	data.userProfile = c.getShort(2);
    	        	data.deviceType = c.getShort(3);
    	        	data.name = c.getString(4);
    	        	data.serialNumber = c.getString(5);
    	        	
    	        	values.add(data);	
	        	} while(c.moveToNext());
        	}
        }
        finally {
        	c.close();
        }        

        return values;
    }
    
    /**
     * The projection matches make's column order plus _ID, which CursorLoader consumers such as
     * cursor adapters commonly need. Rows are limited to a fixed set of deviceType values and have
     * no sort order.
     */
    public static Loader<Cursor> getLoader(Context context) {    	
    	final String[] content = new String[] {
    		SERVER_ID,
    		DEVICE_ID,
    		USER_PROFILE,
    		DEVICE_TYPE,
    		NAME,
    		SERIAL_NUMBER,
    		_ID
    	};
    	
    	final String WHERE = "deviceType=6 OR deviceType=7 OR deviceType=8 OR deviceType=4 OR deviceType=5 OR deviceType=16 OR deviceType=19 OR deviceType=20 OR deviceType=21";
    	
    	return new CursorLoader(context, CONTENT_URI, content, WHERE, null, null);
    }
	
}

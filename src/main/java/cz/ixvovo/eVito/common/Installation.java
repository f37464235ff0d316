/*
 * Returns the id kept in the default preferences. Only the first call ever generates it and
 * commits it, so later calls return the same string.
 */
package cz.ixvovo.eVito.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

import cz.ixvovo.eVito.activity.eVitoApp;

/**
 * A stable id of this installation, made once and kept in the preferences: 18 digits, the first
 * nine and the other nine each fitting an int (GPSDataHandler sends them as two).
 */
public class Installation {

	public static synchronized String id() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext());
		String id = prefs.getString(StaticSettings.PREF_UNIQUE_ID, null);
		if (id == null) {
			Random random = new Random();
			// The first half is 100000000 plus 0..899999999, so it always has nine digits and no
			// leading zero. The second half is zero-padded: 42 becomes 000000042. Both halves stay
			// below 2147483647.
			id = String.format("%09d%09d", 100000000 + random.nextInt(900000000), random.nextInt(1000000000));
			prefs.edit().putString(StaticSettings.PREF_UNIQUE_ID, id).commit();
		}
		return id;
	}
}

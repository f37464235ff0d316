/*
 * make and get are inverses for chars 0-255. ISO-8859-1 maps each such char to one byte, and
 * Base64 with NO_WRAP keeps the result on one line.
 */
package cz.ixvovo.eVito.common;

import android.util.Base64;

/**
 * Keeps the login token out of plain sight in the preferences: each char (0-255) as one byte, in
 * Base64.
 */
public class CryptUtil {

	public static String make(String text) throws Exception {
		return Base64.encodeToString(text.getBytes("ISO-8859-1"), Base64.NO_WRAP);
	}

	public static String get(String stored) throws Exception {
		return new String(Base64.decode(stored, Base64.NO_WRAP), "ISO-8859-1");
	}
}

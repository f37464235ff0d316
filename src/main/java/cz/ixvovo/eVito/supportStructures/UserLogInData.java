/*
 * Two public fields feed two chained SHA-256 hashes. getSecureCodeHash recomputes getCipheredPass
 * inside it, so both hashes depend on the same lower-cased e-mail.
 */
package cz.ixvovo.eVito.supportStructures;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * The e-mail and password a user logs in or registers with. The password itself never leaves the
 * phone: the server gets its SHA-256 digest salted with the e-mail (the request body) and a
 * SHA-256 digest of the e-mail and that cipher (the secKey query value), both as hex, which the
 * server computes the same way.
 */
public class UserLogInData {
	public String UserName;
	public String Password;

	public UserLogInData(String userName, String password) {
		UserName = userName;
		Password = password;
	}

	public String getCipheredPass() {
		// Lower-casing with Locale.US makes the hash ignore e-mail case whatever the device
		// language is. The colon separates e-mail from password.
		return sha256(UserName.toLowerCase(Locale.US) + ":" + Password);
	}

	/**
	 * Hex digits only, so it goes into a URL as it is.
	 */
	public String getSecureCodeHash() {
		return sha256(UserName.toLowerCase(Locale.US) + getCipheredPass());
	}

	private static String sha256(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			// %02x on a signed byte gives two lowercase hex digits (-1 prints ff), so the result
			// is always 64 chars.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

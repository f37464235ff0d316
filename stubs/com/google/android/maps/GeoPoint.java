// Stand-in for the Google Maps API v1 add-on (not served by any registry).
package com.google.android.maps;

/**
 * A map point in integer millionths of a degree, for example 50.087° is 50087000.
 */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}

// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * A point in degrees.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Stored as given; the library clamps latitude to ±90 and wraps longitude into [-180,
		// 180).
		this.latitude = latitude;
		this.longitude = longitude;
	}
}

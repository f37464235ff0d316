// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * Only the camera takes bounds, and there is no camera, so the corners are dropped.
 */
public final class LatLngBounds {

	public LatLngBounds(LatLng southwest, LatLng northeast) {
	}
}

// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// No check here; the library throws IllegalArgumentException when southwest lies north of
		// northeast.
		this.southwest = southwest;
		this.northeast = northeast;
	}
}

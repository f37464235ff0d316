// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

/**
 * Setters return this so they can be chained. The snippet is not drawn, so it is dropped.
 */
public final class MarkerOptions {
	private LatLng mPosition;
	private String mTitle;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}
}

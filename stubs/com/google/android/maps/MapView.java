// Stand-in for the Google Maps API v1 add-on (not served by any registry): keeps what it is given.
package com.google.android.maps;

/**
 * Holds only the projection it is given, so overlays can be drawn and tapped without a map.
 */
public class MapView {
	private final Projection mProjection;

	public MapView(Projection projection) {
		mProjection = projection;
	}

	public Projection getProjection() {
		return mProjection;
	}
}

// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move that fits the bounds into the map, with the padding in pixels.
 */
public final class CameraUpdate {
	/**
	 * Public here; the library's CameraUpdate exposes no fields.
	 */
	public final LatLngBounds bounds;
	public final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}
}

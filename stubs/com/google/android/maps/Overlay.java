// Stand-in for the Google Maps API v1 add-on (not served by any registry): does nothing by itself.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over a MapView. Subclasses override what they need; both methods return false by
 * default, meaning the call is not consumed.
 */
public class Overlay {

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

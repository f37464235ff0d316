// Stand-in for the Google Maps API v1 add-on (not served by any registry): does nothing by itself.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over a MapView; a subclass draws it and takes its taps, returning whether it
 * consumed the call.
 */
public abstract class Overlay {

	/**
	 * Abstract in this stub, so a subclass must implement both methods; in the public Overlay,
	 * this method and onTap have bodies that return false by default.
	 */
	public abstract boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when);

	public abstract boolean onTap(GeoPoint p, MapView mapView);
}

// Stand-in for the Google Maps API v1 add-on (not served by any registry): an interface to implement.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns map points into screen pixels.
 */
public interface Projection {

	/**
	 * Writes the pixel position of the point into out and returns out. When out is null a new
	 * Point is returned instead.
	 */
	Point toPixels(GeoPoint in, Point out);
}

// Stand-in for the Google Maps API v1 add-on (not served by any registry): an interface to implement.
package com.google.android.maps;

/**
 * A map as its overlays see it: only its projection.
 */
public interface MapView {

	Projection getProjection();
}

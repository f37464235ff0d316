// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the polylines and markers added. There is no camera: camera updates are dropped and the
 * camera listener is never called.
 */
public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
	}

	/**
	 * Polylines in the order they were added.
	 */
	public List<PolylineOptions> getPolylines() {
		return mPolylines;
	}

	/**
	 * Markers in the order they were added.
	 */
	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}
}

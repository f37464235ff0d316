// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the polylines, markers and camera update it is given. Like a map that has just been laid
 * out, it reports one camera change to a new camera listener.
 */
public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();

	public void clear() {
		mPolylines.clear();
		mMarkers.clear();
	}

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	private CameraUpdate mCamera;

	public void moveCamera(CameraUpdate update) {
		// Only stored; the library's map moves, and it throws for a bounds update made before the
		// map is laid out.
		mCamera = update;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		if (listener != null)
			listener.onCameraChange(new CameraPosition());
	}

	/**
	 * The last camera update, or null.
	 */
	public CameraUpdate getCameraUpdate() {
		return mCamera;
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

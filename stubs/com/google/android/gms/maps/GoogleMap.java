// Stand-in for Google Maps Android API v2 (not served by any registry): keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the polylines and markers added, the last camera update and the camera listener. Nothing
 * is drawn and the camera never moves by itself, so a test calls the listener when it wants a
 * camera change.
 */
public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraUpdate mCameraUpdate;
	private OnCameraChangeListener mListener;

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		mCameraUpdate = update;
	}

	/**
	 * null removes the listener.
	 */
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mListener = listener;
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

	/**
	 * The last update given to moveCamera, or null.
	 */
	public CameraUpdate getCameraUpdate() {
		return mCameraUpdate;
	}

	public OnCameraChangeListener getOnCameraChangeListener() {
		return mListener;
	}
}

// Stand-in for Google Maps Android API v2 (not served by any registry).
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setters return this so they can be chained. The colour is black until color is called.
 */
public final class PolylineOptions {
	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	/**
	 * Starts at 0, where the library's default width is 10 pixels.
	 */
	private float mWidth;
	private int mColor = Color.BLACK;

	/**
	 * Appends the points in the given order.
	 */
	public PolylineOptions add(LatLng... points) {
		mPoints.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}
}

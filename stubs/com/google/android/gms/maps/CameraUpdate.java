// Stand-in for Google Maps Android API v2 (not served by any registry): keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move to fit the bounds, keeping padding pixels free at the edges.
 */
public final class CameraUpdate {
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		mBounds = bounds;
		mPadding = padding;
	}

	public LatLngBounds getBounds() {
		return mBounds;
	}

	public int getPadding() {
		return mPadding;
	}
}

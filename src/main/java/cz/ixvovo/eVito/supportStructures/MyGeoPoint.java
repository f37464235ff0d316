/*
 * Extends the maps GeoPoint with a speed value that is fixed at construction.
 */
package cz.ixvovo.eVito.supportStructures;

import com.google.android.maps.GeoPoint;

public class MyGeoPoint extends GeoPoint {
	private double mSpeed;

	/**
	 * Coordinates are integer microdegrees, so 50.08 degrees is passed as 50080000.
	 */
	public MyGeoPoint(int latitudeE6, int longitudeE6, double speed) {
		super(latitudeE6, longitudeE6);
		mSpeed = speed;
	}

	public double getSpeed() {
		return mSpeed;
	}
	
}

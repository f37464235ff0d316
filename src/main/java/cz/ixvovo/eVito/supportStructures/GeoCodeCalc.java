/*
 * Computes great-circle distance with the haversine formula and derives speed from two fixes and
 * their time gap.
 */
package cz.ixvovo.eVito.supportStructures;

import android.location.Location;

public class GeoCodeCalc
{
	public enum GeoCodeCalcMeasurement
	{
		Miles ,
		Kilometers
	}	
	
	public static final double EarthRadiusInMiles = 3956.0;
	public static final double EarthRadiusInKilometers = 6367.0;
	
	/**
	 * This converts degrees to radians by multiplying by pi/180, so 180 becomes pi.
	 */
	public static double ToRadian(double val) 
	{ 
		return (Math.PI / 180) * val;
	}

	/**
	 * This returns the signed angle in radians from val1 to val2, which is val2 minus val1.
	 */
	public static double DiffRadian(double val1, double val2) 
	{ 
		return ToRadian(val2) - ToRadian(val1); 
	}

	/**
	 * With no unit given, the distance is in miles.
	 */
	public static double CalcDistance(double lat1, double lng1, double lat2, double lng2) 
	{
		return CalcDistance(lat1, lng1, lat2, lng2, GeoCodeCalcMeasurement.Miles);
	}
	
	/**
	 * The distance is multiplied by 1000 and divided by the absolute time gap in seconds, then
	 * multiplied by 3.6. For example, 0.1 km over 10000 ms gives 100 / 10 * 3.6 = 36. Equal times
	 * divide by zero, giving Infinity, or NaN when the distance is also 0.
	 */
	public static double CalcVelocity(GPSPositionStruct pos1, GPSPositionStruct pos2, GeoCodeCalcMeasurement measure)
	{
		double distance = 0; 
		distance = CalcDistance(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude, measure);
		long milisecSpan = pos1.time - pos2.time;
		distance = distance * 1000;
		double timeInSeconds = Math.abs(milisecSpan) / 1000.0;
		return distance / timeInSeconds * 3.6;		
		
	}
	/**
	 * This works the same as the overload above, but takes the two times separately from the
	 * Location objects, so their order does not matter.
	 */
	public static double CalcVelocity(Location pos1, Location pos2, long time1, long time2, GeoCodeCalcMeasurement measure)
	{
		double distance = 0; 
		distance = CalcDistance(pos1.getLatitude(), pos1.getLongitude(), pos2.getLatitude(), pos2.getLongitude(), measure);
		long milisecSpan = time1 - time2;
		distance = distance * 1000;
		double timeInSeconds = Math.abs(milisecSpan) / 1000.0;
		return distance / timeInSeconds * 3.6;
		
	}
	/**
	 * Math.min(1, ...) caps the haversine term so that rounding can never pass asin a value above
	 * 1. The result uses a radius of 6367 for kilometres and 3956 otherwise.
	 */
	public static double CalcDistance(double lat1, double lng1, double lat2, double lng2, GeoCodeCalcMeasurement m)
	{
		double radius = EarthRadiusInMiles;

		if (m == GeoCodeCalcMeasurement.Kilometers) { radius = EarthRadiusInKilometers; }
		return radius * 2 *
				Math.asin(Math.min(1,
				Math.sqrt( (Math.pow(Math.sin((DiffRadian(lat1, lat2)) / 2.0),2.0) + 
				Math.cos(ToRadian(lat1)) * Math.cos(ToRadian(lat2)) * 
				Math.pow(Math.sin((DiffRadian(lng1, lng2)) / 2.0),2.0))) ));
	}
}

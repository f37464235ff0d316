/*
 * Holds one GPS fix as latitude, longitude and a boxed millisecond time.
 */
package cz.ixvovo.eVito.supportStructures;

public class GPSPositionStruct {
	public GPSPositionStruct(double lat, double longit, Long timestamp) {
		latitude = lat;
		longitude = longit;
		time = timestamp;
	}

	public double latitude;
	public double longitude;
	public Long time;
	
	/**
	 * A fix counts as valid only when its latitude is not exactly 0.0; longitude and time are not
	 * checked.
	 */
	public Boolean IsValid()
	{
		try
		{
			return (latitude != 0);
		}
		catch (Exception e) { return false; }
	}
}

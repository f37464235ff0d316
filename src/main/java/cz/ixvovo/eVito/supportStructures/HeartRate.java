/*
 * Holds one heart-rate sample, with beats per minute and a text timestamp.
 */
package cz.ixvovo.eVito.supportStructures;

public class HeartRate {
	

	public HeartRate(){}
	/**
	 * This constructor leaves id and trackId at 0.
	 */
	public HeartRate(int bpm,String timestamp)
	{
		this.bpm=bpm;
		this.timeStamp=timestamp;
	}

	public long id;
	public int trackId;
	public int bpm;
	public String timeStamp;


}

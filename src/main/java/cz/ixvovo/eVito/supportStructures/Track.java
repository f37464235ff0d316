/*
 * Holds one recorded activity: its metadata, sync flags, a Statistics object and, once loaded, its
 * GPS points and heart-rate values. Persistence goes through TrackMeta and GPSPointMeta with the
 * application's content resolver. Save adopts the returned row id, so a new track moves from -1 to
 * its stored id. Close finishes a session in a fixed order: refresh statistics, load points,
 * replace the unset minimum speed, then compute average altitude, correctAverage and countPace,
 * and save. Statistics are stored as a Java-serialized byte array.
 */
package cz.ixvovo.eVito.supportStructures;

import android.content.ContentResolver;
import android.location.Location;

import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.provider.TrackMeta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

public class Track {

	private String name;
	private String comment;
	private String username;
	private int ID; //id v local

	private ActivityType activity_type;
    public Date[] start_pauses;
    public Date[] end_pauses;

	private long server_id;

	private boolean is_closed;
	private boolean is_synchronized;
	private boolean is_deleted;
	
	private Statistics statistics;
	public Location[] points;
	public List<HeartRate> hrValues;
	

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public ActivityType getActivity_type() {
		return activity_type;
	}
	public void setActivity_type(ActivityType activity_type) {
		this.activity_type = activity_type;
	}
	public Statistics getStatistics() {
		return statistics;
	}
	public void setStatistics(Statistics statistics) {
		this.statistics = statistics;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public long getServer_id() {
		return server_id;
	}
	public void setServer_id(long server_id) {
		this.server_id = server_id;
	}
	public boolean isIs_closed() {
		return is_closed;
	}
	public void setIs_closed(boolean is_closed) {
		this.is_closed = is_closed;
	}
	public boolean isIs_synchronized() {
		return is_synchronized;
	}
	
	public void setIs_synchronized(boolean is_synchronized) {
		this.is_synchronized = is_synchronized;
	}
	public boolean isIs_deleted() {
		return is_deleted;
	}
	public void setIs_deleted(boolean is_deleted) {
		this.is_deleted = is_deleted;
	}
	public Track() {
		ResertTrack();
	}
	/**
	 * With save set, the track is written at once, so ID is replaced by the stored id right away.
	 */
	public Track(ActivityType activity, boolean save) {
		ResertTrack();
		this.activity_type = activity;
		if (save) {
            Save(true);
        }
	}
	
	/**
	 * serverTrack is not read; the id returned by TrackMeta.saveTrack replaces ID whenever the two
	 * differ.
	 */
	public void Save(boolean serverTrack){
        int res = TrackMeta.saveTrack(eVitoApp.getResolver(), this);
        if(res != ID){
            ID = res;
        }
    }

	
	public void Close(String title, String commentary){
		this.is_closed = true;
		this.name = title;
		this.comment = commentary;
		this.is_synchronized = false;
		
		statistics.refreshStatistics();
		points = GPSPointMeta.loadTrackLocation(eVitoApp.getResolver(), this.ID);
		// This must run before correctAverage, which copies minSpeed into the average when no
		// distance was covered.
		if (statistics.minSpeed == Double.MAX_VALUE)
		{
			statistics.minSpeed = 0;
		}
		// If the loaded array is empty, countAverageAlt divides by zero and averageAltitude
		// becomes NaN.
		statistics.hasPoints = points.length != 0;
		statistics.countAverageAlt(points);		
		statistics.correctAverage();
		statistics.countPace();
				
		// The track is stored with is_closed true and is_synchronized false.
		Save(false);
	}

	/**
	 * Metoda inicializuje a resertuje aktivitu
	 */
	private void ResertTrack(){
		// -1 marks a track not yet saved; Save replaces it.
		this.ID = -1;
		this.statistics = new Statistics();
		// The default name is the formatted start time of the new Statistics.
		this.name = TextFormatter.getFormatTime(statistics.startDate);
		this.username = StaticSettings.getEmail();
		this.activity_type = ActivityType.Running;
		this.comment = "";
		this.server_id = 0;
		this.is_closed = false;
		this.is_deleted = false;
		this.is_synchronized = false;
	}
	
	
	public int getTotalPoints(ContentResolver cr){
		return GPSPointMeta.getTotalSent(cr, this.ID); 
	}
	

    public int getQueuedPoints(ContentResolver cr){
        return GPSPointMeta.getQueue(cr, this.ID);
    }

	
	public void chagedActivityType(ActivityType activity){
		activity_type = activity;
	}
	
	/**
	 * An IOException is ignored, so the returned bytes may be empty or partial; transient fields
	 * of Statistics are not written.
	 */
	public byte[] getStatisticsData()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(statistics);
			oos.flush();
			oos.close();
		} catch (IOException e) {
		} 
		return baos.toByteArray();
	}	
	
	/**
	 * Any read or class failure sets statistics to null, replacing the previous object.
	 */
	public void setStatisticsData(byte[] bytes)
	{
		Statistics stat = null;
		
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			stat = (Statistics)ois.readObject();
		} catch (IOException e)
        {
		} catch (ClassNotFoundException e) 
		{
		}
		
		this.statistics = stat;
	}
	
	/**
	 * Unlike Save, these two methods do not apply the returned id to ID.
	 */
	public void saveTitle(String title) {
		this.name = title;
		this.is_synchronized = false;
		TrackMeta.saveTrack(eVitoApp.getResolver(), this);
	}
	
	public void saveComment(String comment) {
		this.comment = comment;
		this.is_synchronized = false;
		TrackMeta.saveTrack(eVitoApp.getResolver(), this);
	}
	
	public void loadLocations()
	{
		points = GPSPointMeta.loadTrackLocation(eVitoApp.getResolver(), this.ID);
	}

    public enum  ActivityType {
		Running,
		Rollerblades,
		Downhill,
		Hiking,
		Bicycle,
		Sky
	}

}

/*
 * Accumulates live workout figures from GPS fixes and heart-rate beats, then turns them into
 * display strings and calorie estimates. Each updateStatisticsWithLocation call adds distance,
 * smooths altitude, tracks speed extremes and rates GPS accuracy. When given a cursor, it also
 * runs lap detection. startPause and finishPause record pause times that refreshStatistics
 * subtracts from travel time, while countPace and countAverageAlt fill the stored figures that the
 * string getters read. The object is Java-serialized, so transient fields such as pause lists,
 * last locations and checkpoints are lost in a round trip, while totals, extremes and lapCount are
 * kept.
 */
package cz.ixvovo.eVito.supportStructures;

import android.database.Cursor;
import android.location.Location;

import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.common.Convert;
import cz.ixvovo.eVito.common.Helpers;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.GPSPointMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Statistics implements Serializable
{
	private static final long serialVersionUID = 4774060754582094634L;

	public boolean hasPoints;
	public Date startDate;
	public Date endDate;
	public long travelTime;
	
	/**
	 * Set as a side effect by getBurnedCalories and getBudrnedCaloriesByBPM; it stays -1 until one
	 * of them runs.
	 */
	public double calories = -1; //kcal
	
	/**
	 * Start and end times of pauses, paired by index; refreshStatistics subtracts each completed
	 * pair from travel time.
	 */
	private transient List<Date> startPauseList;
	private transient List<Date> endPauseList;

	public double distance;
	private double weight;
		
	/**
	 * Set by finishPause so the next fix adds no distance across the paused gap; cleared once that
	 * fix has been processed.
	 */
	private transient boolean firstLocationAfterPause;
	
	//statistics
	public double averageSpeed = -1;
	public double maxSpeed;
	/**
	 * Double.MAX_VALUE is the sentinel for no moving sample yet; countPace and Track.Close turn it
	 * into 0.
	 */
	public double minSpeed = Double.MAX_VALUE;
	
	/**
	 * Both -1 and 0 mean no altitude yet; the next fix then seeds the smoothed value with its raw
	 * altitude.
	 */
	public double actualAltitude = -1;
	public int minAltitude= Integer.MAX_VALUE;
	public int maxAltitude= Integer.MIN_VALUE;
	
	public int minBpm= Integer.MAX_VALUE;
	public int maxBpm= Integer.MIN_VALUE;
	public int averageBpm;
	public int actualBpm;
	
	public double actualSpeed;
	public double elevationUp; // metry výškového převýšení
	public double elevationDown; // metry výškového převýšení
	public double averageAltitude;
	/**
	 * Total climb in whole metres from raw fix altitudes, unlike elevationUp, which sums the
	 * smoothed series.
	 */
	public int elevation = 0;
	
	/**
	 * These hold speeds, in km/h or the user unit, despite their names; the tempo getters invert
	 * them into minutes per unit, and -1 or 0 means none.
	 */
	public double actualPace = -1;
	public double minPace = -1;
	public double averagePace = -1;
	public double maxPace = -1;
	
	private transient Location lastLocation;
	/**
	 * Accuracy band 0 to 4 from getGpsStatusInternal, or -1 before any fix.
	 */
	public int gpsStatus;
	
	private transient Location lastValidLocation;
	
	private int sex = -1;
	private int age = -1;
    /**
     * Sample count and running sum behind the heart-rate average.
     */
    private int hrmCount = 0;
    private int lastSum = 0;
	
	//for monitoring circuit
	private transient Location firstValidLocation;
	/**
	 * Checkpoint locations and, at the same index, the lap number a checkpoint expects next;
	 * passing it raises that value to lapCount+1.
	 */
	private transient List<Location> checkPoints;
	private transient List<Integer> countCheckPoints;
	private int lapCount;
	/**
	 * Cleared for good when a return to the start happens with a checkpoint not passed; after that
	 * monitoringCircuit only closes the cursor.
	 */
	private boolean monitoringLap = true;
	/**
	 * True once the user is more than 20 m from the first fix, so a later approach within 10 m can
	 * count as a lap.
	 */
	private boolean openLap;
	
	public Statistics() 
	{
		resertStatistics();
	}
	
	/**
	 * Reads the user's weight from settings once, at construction; later changes to the setting do
	 * not reach this object.
	 */
	private void resertStatistics()
	{
		startDate = new Date();
		endDate = new Date();
		gpsStatus = -1;
		weight = ApplicationSettings.getUserWeight();
		firstLocationAfterPause = false;
	}
	
	/**
	 * The average uses integer division before the cast, so beats of 150 and 151 give 301 / 2 =
	 * 150.
	 */
	public void updateStatisticsWithHeartBeat(int beat) {
        hrmCount++;
        actualBpm = beat;
        minBpm = Math.min(beat, minBpm);
        maxBpm = Math.max(beat, maxBpm);
        lastSum += beat;
        double temp = lastSum / hrmCount;
        averageBpm = (int) temp;
    }

    /**
     * Call once per GPS fix, in order; c, when not null, is handed to lap detection, which closes
     * it.
     */
    public void updateStatisticsWithLocation(Location location, Cursor c)
	{
        this.endDate = new Date();
		// No distance is added for the very first fix or for the first fix after a pause.
		if (lastValidLocation != null && !firstLocationAfterPause)
		{
			distance += location.distanceTo(lastValidLocation); //převzato z GPS
		}
		
		//vyhlazeni nadmorske vysky (EMA)
		if (actualAltitude == 0.0 || actualAltitude == -1.0)
		{
			actualAltitude = location.getAltitude();
		}
		// Factor 12 gives a weight of 2/12, so an old value of 200 m and a new reading of 212 m
		// yield 202 m, adding 2 m to elevationUp.
		double currentAltitude = countEMA(location.getAltitude(),
		    		                      actualAltitude, 12);
		//sum for all elevation
		if (actualAltitude > -1 && currentAltitude > actualAltitude)
			elevationUp += currentAltitude  - actualAltitude;
		if (actualAltitude > -1 && actualAltitude > currentAltitude)
		    elevationDown += actualAltitude - currentAltitude;
        actualAltitude = currentAltitude;
						
		minAltitude = (int)Math.min(actualAltitude, minAltitude);
		maxAltitude = (int)Math.max(actualAltitude, maxAltitude);
		
		actualSpeed = location.getSpeed();
		maxSpeed = Math.max(actualSpeed, maxSpeed);
		// Standstill readings of 0 are kept out of the minimum.
		if(actualSpeed != 0) minSpeed = Math.min(actualSpeed, minSpeed); 
		
		// Uses travelTime from the last refreshStatistics, or the start-to-end span while
		// travelTime is not yet positive.
		averageSpeed = countAverageSpeed();
		if(lastValidLocation!=null){
			// Compares the raw altitudes of the previous and this fix, so it must run before
			// lastValidLocation is overwritten below.
			countElevation((int)lastValidLocation.getAltitude(),(int)location.getAltitude());
		}
		// monitoringCircuit relies on this field already holding the current fix.
		lastValidLocation = location;
		
		if (firstLocationAfterPause)
		{
			firstLocationAfterPause = false;
		}
		this.lastLocation = location;
		gpsStatus = getGpsStatusInternal();
		
		if (c!=null){
			monitoringCircuit(location,c);
		}
	}
    
    /**
     * Exponential moving average with weight 2/factor; factor 12 moves the old value one sixth of
     * the way toward the new one.
     */
    public static double countEMA(double newValue, double oldValue, float factor)
    {
    	double x = 2 / factor;
    	return oldValue + x * (newValue - oldValue);
    }
	
	/**
	 * Only climbs count; a drop from 250 to 240 adds nothing.
	 */
	public void countElevation(int lastAltitude, int currentAltitude){
		int temp = currentAltitude-lastAltitude;
		if (temp > 0){
			elevation+=temp;
		}
	}
	
	/**
	 * Arithmetic mean of the point altitudes; an empty array gives 0/0, which stores NaN.
	 */
	public void countAverageAlt(Location[] locations){
		double sum = 0;
		for (Location l : locations)
		{
			sum += l.getAltitude();
		}
		averageAltitude = sum / locations.length;
	}

	/**
	 * Multiplies m/s by 3.6 into km/h for the stored max, min and average; a speed of 0 or the
	 * unset minimum gives 0, which the tempo getters show as n/a.
	 */
	public void countPace(){
		if (maxSpeed == 0){
			maxPace = 0;
		} 
		else {
			maxPace = maxSpeed * 3.6;
		}
		
		if (minSpeed == Double.MAX_VALUE){
			minPace = 0;
		} else {
			minPace = minSpeed * 3.6;
		}
		
		if (averageSpeed == 0){
			averagePace = 0;
		} else {
			averagePace = averageSpeed * 3.6;
		}
	}
	
	/**
	 * Elapsed time minus completed pauses: 600 elapsed with one 60-unit pause leaves 540, and a
	 * pause start without a matching end is skipped. It then recomputes the average and puts the
	 * current speed into the user unit per hour.
	 */
	public void refreshStatistics()
	{
		endDate = new Date();
		travelTime = Helpers.DateDiff(startDate, endDate);
		
		long pauseTime = 0;
		if (startPauseList != null && endPauseList != null)
		{
			for (int i = 0; i < startPauseList.size(); i++)
			{
				if (i < endPauseList.size())
					pauseTime += Helpers.DateDiff(startPauseList.get(i), endPauseList.get(i));
			}
		}
		travelTime -= pauseTime;
		averageSpeed = countAverageSpeed();
		actualPace = Convert.SpeedToUserUnit(actualSpeed * 3.6);
	}
	
	/**
	 * With no distance, the average falls back to the lowest moving speed, which Track.Close has
	 * already set to 0 if it was unset.
	 */
	public void correctAverage()
	{
		if(distance == 0){
			averageSpeed = minSpeed;
		}
	}
	
	/**
	 * Maps the last fix's accuracy in metres to bands: 15 gives 0, 35 gives 1, 75 gives 2, 150
	 * gives 3 and 250 gives 4.
	 */
	private int getGpsStatusInternal()
	{
		//[0,20)  dobré signál (zelená)
		//[20, 50) uspokojivý (žlutá)
		//[50, 100) nedostatečný signál (oranžová)
		//[100, 200) špatný signál (červená)
		//nepoužitelné (černá)
		if (lastLocation == null) return -1;
		return lastLocation.getAccuracy() < 20 ? 0 : lastLocation.getAccuracy() < 50 ? 1 : 
			   lastLocation.getAccuracy() < 100 ? 2 : lastLocation.getAccuracy() < 200 ? 3 : 4; 
	}
	
	public double GetActualSpeed(){
		return actualSpeed;
	}
	public String GetActualSpeedString(){
		return TextFormatter.formatValue(Convert.SpeedToUserUnit(actualSpeed * 3.6));
	}
	
	/**
	 * Metoda provede zprůměrování rychlosti pohybu, výstup je v m/s
	 * @return
	 */
	public double countAverageSpeed(){
		double interval = travelTime;
		double defaultSpeed = 0;
		
		if(interval <= 0)
		{
			Date date = endDate == null ? new Date() : endDate;
			interval = Helpers.DateDiff(startDate, date);
		}
		
		defaultSpeed = distance / interval;
		return Double.isNaN(defaultSpeed) ? 0 : defaultSpeed;
	}
	
	/**
	 * Metoda vraci prumerou rychlost v m/s
	 * @return
	 */
	public double GetAvgSpeedDoubleMS(){
		// An averageSpeed of -1 means nothing has been computed yet; otherwise the value is
		// recomputed rather than read from the field.
		return averageSpeed == -1 ? 0 : countAverageSpeed();
	}
	
	/**
	 * Metoda vraci prumernou rychlost v km/h jako Double
	 * @return
	 */
	public double GetAvgSpeedDoubleKMH(){
		return GetAvgSpeedDoubleMS() * 3.6;
	}
	
	/**
	 * prevedena do uzivatelskeho formatu
	 * @return
	 */
	public double GetAvgSpeed(){
		return Convert.SpeedToUserUnit(GetAvgSpeedDoubleMS() * 3.6);
	}
	
	/**
	 * Metoda vraci prumernou rychlost v km/h jako String
	 * @return
	 */
	public String GetAvgSpeedString(){
		return TextFormatter.formatValue(Convert.SpeedToUserUnit(GetAvgSpeedDoubleKMH()));
	}
	
	public String GetStringAvgSpeedWithUnit(){
		double avg = GetAvgSpeedDoubleKMH();
		return String.format("%.1f %s", Convert.SpeedToUserUnit(avg), Convert.SpeedUserUnit());
	}
	
	/**
	 * Metoda vraci urazenou vzdalenost v km
	 * @return
	 */
	public double GetDistance(){
		return Convert.DistanceKMToUserUnit(distance / 1000);
	}
	
	/**
	 * Metoda vraci urazenou vzdalenost v km ve stringu
	 * @return
	 */
	public String GetDistanceString(){
		return TextFormatter.formatValue(Convert.DistanceKMToUserUnit(distance / 1000));
	}
	
	/**
	 * Metoda vraci urazenou vzdalenost v km s pripojenym textem km
	 * @return
	 */
	public String GetStringDistanceWithUnit(){
		return String.format("%.2f %s", Convert.DistanceKMToUserUnit(distance / 1000), Convert.DistanceKMUserUnit());
	}
	
	/**
	 * Metoda vraci max rychlost v m/s
	 * @return
	 */
	public double GetMaxSpeedDoubleMS(){
		return maxSpeed < 0 ? 0 : maxSpeed;
	}
	
	/** 
	 * Vraci max rychlost v km/h
	 * @return
	 */
	public double GetMaxSpeedDoubleKMH(){
		return GetMaxSpeedDoubleMS() * 3.6;
	}
	
	public String GetStringMaxSpeed(){
		return TextFormatter.formatValue(Convert.SpeedToUserUnit(GetMaxSpeedDoubleKMH()));
	}
	
	public String GetStringMinSpeed(){
		return TextFormatter.formatValue(Convert.SpeedToUserUnit(minSpeed * 3.6));
	}
	
	/**
	 * Vraci max.rychlost s pipojenym rodelsem
	 * @return
	 */
	public String GetStringMaxSpeedWithUnit(){
		return TextFormatter.formatValue(Convert.SpeedToUserUnit(GetMaxSpeedDoubleKMH())) + " " + Convert.SpeedUserUnit();
	}
	
	/**
	 * 60 divided by speed per hour gives minutes per unit, so 12 gives 5.0 and shows "05:00";
	 * below 0.6 the result reaches 100 minutes and only minutes are shown.
	 */
	public String getActualTempoString(){
		String st;
		
		if(actualPace<=0){
			st = "0.0";			
		} else {
			double pace = 60 / actualPace;
			int abs = (int)Math.floor(pace);
			int fra = (int)Math.round((pace - abs) * 60);
			
			if (abs >= 100)
				st = String.format("%02d", abs);
			else
				st = String.format("%02d:%02d", abs, fra);
		}
		return st;
	}
	
	public String getMinTempoString(){
		String st;
		
		if(minPace<=0){
			st = "n/a";
		} else {
			// minPace holds km/h, so it is converted to the user unit here before being inverted;
			// the formatting matches getActualTempoString.
			double pace = 60/Convert.SpeedToUserUnit(minPace);
			int abs =(int)Math.floor(pace);
			int fra =(int)Math.round((pace - abs) * 60);
			
			if (abs >= 100)
				st = String.format("%02d", abs);
			else
				st = String.format("%02d:%02d", abs, fra);
		}
		return st;
	}
	
	public String getAverageTempoString(){
		String st;
		
		if(averagePace<=0){
			st = "n/a";			
		} else {
			double pace = 60/Convert.SpeedToUserUnit(averagePace);
			int abs = (int)Math.floor(pace);
			int fra = (int)Math.round((pace - abs) * 60);
			
			if (abs >= 100)
				st = String.format("%02d", abs);
			else
				st = String.format("%02d:%02d", abs, fra);
		}
		return st;
	}
	
	public String getMaxTempoString(){
		String st;
		
		if(maxPace<=0){
			st = "n/a";
		} else {
			double pace = 60/Convert.SpeedToUserUnit(maxPace);
			int abs = (int)Math.floor(pace);
			int fra = (int)Math.round((pace - abs) * 60);
			
			if (abs >= 100)
				st = String.format("%02d", abs);
			else
				st = String.format("%02d:%02d", abs, fra);
		}
		return st;
	}
	
	/**
	 * Vraci vysku terenu v metrech
	 * @return
	 */
	public int GetElevationDoubleM(){
		return elevation;
	}
	/**
	 * Vraci vysku terenu v metrech v ciselnem formatu
	 * @return
	 */
	public String GetStringElevation(){
		int elev = GetElevationDoubleM();
		return TextFormatter.formatValue(Math.round(Convert.DistanceMToUserUnit(elev)));
	}
	
	/**
	 * Vraci nadmorskou vysku v metrech
	 * @return
	 */
	public double GetAltitudeDoubleM(){
		return actualAltitude != -1 ? actualAltitude : -1;
	}
	
	/**
	 * Vraci nadmorskou vysku v metrech v ciselnem formatu
	 * @return
	 */
	public String GetStringAltitude(){
		double alt = GetAltitudeDoubleM();
		return alt == -1 ? "n/a" : TextFormatter.formatValue(Convert.DistanceMToUserUnit(alt));
	}
	
	public String GetStringMinAltitude(){
		 String s;
		 // Integer.MAX_VALUE means no fix was seen and is shown as 0.
		 int alt = minAltitude == -1 ? -1 : minAltitude == Integer.MAX_VALUE ? 0 : minAltitude;
		 
		 if (alt == -1)
			 s = "n/a";
		 else
			 s = TextFormatter.formatValue(Convert.DistanceMToUserUnit(alt));
		 
		 return s;
	}
	
	public String GetStringAverageAltitude(){
		String s;
		if (averageAltitude == -1)
			s = "n/a";
		else
			s = TextFormatter.formatValue(Convert.DistanceMToUserUnit(Math.round(averageAltitude)));
		
		return s;
	}
	
	public String GetStringMaxAltitude(){
		String s;
		int alt = maxAltitude == -1 ? -1 : maxAltitude == Integer.MIN_VALUE ? 0 : maxAltitude;
		 
		if (alt == -1)
			s = "n/a";
		else
			s = TextFormatter.formatValue(Convert.DistanceMToUserUnit(alt));

		return s;
	}
	
	/**
	 * Vraci cas jizdy v sekundach, neni-li nastaven, dopocita jej
	 * @return
	 */
	public long GetTravelTime(){
		//pro uložené statistiky  vypočítám dobu trvání
		if(travelTime <= 0){
			Date date = endDate == null ? new Date() : endDate;
			travelTime = Helpers.DateDiff(startDate, date);
		}
		return travelTime;
	}

	public String GetStringTravelTime(){
		String result = "n/a";
		// Uses the raw start-to-end span with pauses included; 3725 splits into 01:02:05.
		long total = Helpers.DateDiff(startDate, endDate);
		
		if (total >= 0)
		{
			int s = (int)(total % 60);
			int m = (int)((total - s) % 3600 / 60);
			int h = (int)(total / 3600);
			result = String.format("%02d:%02d:%02d", h, m, s);
		}
		return result;
	}
	
	/**
	 * Vraci celkovy pocet spalenych kalorii. Pocitano dle rychlosti a casu
	 * @return
	 */
	public double GetCaloriesDoubleKcal(Track.ActivityType activity){
		return getBurnedCalories(GetAvgSpeedDoubleKMH(), GetTravelTime(), activity, weight);
	}
	
	/**
	 * Vraci celkovy pocet spalenych kalorii v uzivatelskych jednotkach
	 * @return
	 */
	public double GetCalories(Track.ActivityType activity){
		double cal = getBurnedCalories(GetAvgSpeedDoubleKMH(), GetTravelTime(), activity, weight);
		return Convert.CaloriesToUserUnit(cal);
	}
	
	/**
	 * Vraci celkovy pocet spalenych kalorii ve stringu
	 * @return
	 */
	public String GetStringCalories(Track.ActivityType activity){
		double cal = GetCaloriesDoubleKcal(activity);
		return TextFormatter.formatValue(Convert.CaloriesToUserUnit(cal));
	}
	
	/**
	 * metoda vraci celkovy pocet spalenych kalorii uzivatelem 
	 * pro danou aktivitu ve stringu s pripojenym textem j/kJ
	 * @return
	 */
	public String GetStringCaloriesWithUnit(Track.ActivityType activity){
		double cal = GetCaloriesDoubleKcal(activity);
		return String.format("%.0f %s", Convert.CaloriesToUserUnit(cal), Convert.CaloriesUserUnit());
	}
	
	/**
	 * Vypocet metabolickeho ekvivalentu podle aktivity ( retezec)
	 * @param activity
	 * @return
	 */
	private double getBurnedCalories(double speed,long time, Track.ActivityType activity, double weight){
		double MET = 0;
		double result;
		if(calories==Double.NaN){
			result = 0;
		} else {
			switch (activity) {
				case Running:
					MET = CalculateMET(8.0,18.0,8.0,17.7, speed);
					break;
				case Bicycle:
					MET = CalculateMET(4.0,16.0,16.0,32.0, speed);
					break;
				case Downhill:
					MET = CalculateMET(5.0,8.0,20.0,60.0, speed);
					break;
				case Hiking:
					MET = CalculateMET(3.0,8.0,4.0,8.0, speed);
					break;
				case Rollerblades:
					MET = CalculateMET(6.0,12.0,10.0,20.0, speed);
					break;
				case Sky:
					MET = CalculateMET(7.0,14.0,4.0,13.0, speed);
					break;
			}
			calories = time/60f * (3.5 * MET*weight)/200;
			result = calories;
		}
		return result;
	}
	
	/**
	 * Chooses between two heart-rate regressions by the sex flag, which is read from settings once
	 * and cached along with age. The result is divided by 4.184, scaled by 60 × hours and stored
	 * in calories.
	 */
	private double getBudrnedCaloriesByBPM(long time, double weight, int bpm){
		if (sex == -1)
			sex = ApplicationSettings.getUserSex() ? 1 : 0;
		if (age == -1)
			age = ApplicationSettings.getUserAge();
		
		if (sex == 0)
		{
			calories = (-55.0969 + (0.6309 * bpm) + (0.1988 * weight) + (0.2017 * age)) / 4.184 * 60 * (time/3600.0);
		}
		else
		{
			calories = (-20.4022 + (0.4472 * bpm) - (0.1263 * weight) + (0.074 * age)) / 4.184 * 60 * (time/3600.0);
		}
		return calories;
	}
	
	/**
	 * Clamped linear interpolation: a speed below lowSpeed gives lowCoef and one above hightSpeed
	 * gives hightCoef. Bicycle at 24 km/h gives 4 + 0.75 × 8 = 10.
	 */
	private double CalculateMET(double lowCoef, double hightCoef, double lowSpeed, double hightSpeed, double speed){
		double MET;
		if (speed < lowSpeed){
			MET = lowCoef;
		} else if (speed>hightSpeed){
			MET = hightCoef;
		} else {
			MET = (((hightCoef-lowCoef)/(hightSpeed-lowSpeed))*(speed-lowSpeed))+lowCoef;
		}
		return MET;
	}
	
	/**
	 * Same estimate, but for a speed and interval the caller supplies instead of the session
	 * averages; it still overwrites calories.
	 */
	public double GetCalories(Track.ActivityType activity, double actualSpeed, long actualInterval){
		double cal = getBurnedCalories(actualSpeed, actualInterval, activity, weight);
		return Convert.CaloriesToUserUnit(cal);
	}
	
	/**
	 * Each call appends a start time; refreshStatistics pairs it with the finishPause entry at the
	 * same index.
	 */
	public void startPause()
	{
		if (startPauseList == null)
			startPauseList = new ArrayList<Date>();
		
		startPauseList.add(new Date());
	}
	
	public void finishPause()
	{
		if (endPauseList == null)
			endPauseList = new ArrayList<Date>();
		
		endPauseList.add(new Date());
		firstLocationAfterPause = true;
	}
	
	/**
	 * Counts laps around the first fix: moving beyond 20 m opens a lap, and returning within 10 m
	 * closes it and raises lapCount. The caller's cursor is closed on every path.
	 */
	private void monitoringCircuit(Location actualLocation, Cursor c){
		if (!monitoringLap){
			c.close();
			return;
		}
		//pokud je první platný bod, považuj jej za monitorovací bod
		if (firstValidLocation == null){
			firstValidLocation = actualLocation;
		}
		
		// lastValidLocation is the current fix at this point; this local shadows the total
		// distance field.
		double distance = lastValidLocation.distanceTo(firstValidLocation);
		if(openLap){
			//kontrola zda se nachazime v blizkosti 1. bodu
			if (distance <= 10){
				//kontrola, zda jsme jiz ve vsech checkPoints prosli
				if (lapCount > 0 && checkPoints!=null){
					for(int i = 0; i < countCheckPoints.size();i++){
						// Any checkpoint still tagged with a count at or below lapCount was not
						// passed during this lap, so lap counting stops for the rest of the
						// session.
						if (countCheckPoints.get(i)<=lapCount){
							//neprosel jsem jeste tudy
							openLap = false;
							monitoringLap = false;
							//nemám zcela jistotu okruhu
							c.close();
							return;
						}
					}
				}
				// okruh je potvrzen
				openLap = false;
				lapCount++;
				if (lapCount==1){
					// Checkpoints are taken only when the cursor holds exactly 5 rows. Because 5/3
					// is integer division, index is 1, and since move is relative to the current
					// position, the second move goes 2 rows further.
					if (c.getCount()==5){
						//mame dostatek bodu pro 2 checkpointy
						if (checkPoints==null){
							checkPoints = new ArrayList<Location>();
						}
						if (countCheckPoints == null){
							countCheckPoints = new ArrayList<Integer>();
						}
						int index = Math.round(c.getCount()/3);
						c.move(index);
						checkPoints.add(GPSPointMeta.makeLocation(c));
						countCheckPoints.add(lapCount);
						c.move(index*2);
						checkPoints.add(GPSPointMeta.makeLocation(c));
						countCheckPoints.add(lapCount);
					}
				}
			}
		} else if(distance > 20){
			//vzdalili jsme se od 1. bodu, okruh je otevren
			openLap = true;
		}
		//overovani proti checkpoint pro akutalni kolo
		if (lapCount > 0 && checkPoints != null){
			for(int i = 0; i < checkPoints.size();i++){
				if (countCheckPoints.get(i)==lapCount){
					double dist = lastValidLocation.distanceTo(checkPoints.get(i));
					if(dist<=ApplicationSettings.getLapTolerance()){
						countCheckPoints.set(i, lapCount+1);
					}
				}
			}
		}
		c.close();
	}
	
	public int getLapCount(){
		return lapCount;
	}
	
	public void setLapCount(int count){
		lapCount = count;
	}
}

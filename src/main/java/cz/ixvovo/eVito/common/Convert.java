/*
 * Converts stored metric values into the unit chosen in ApplicationSettings and supplies the
 * matching unit label, either as a string resource ID or as text resolved through the application
 * context. Value methods and label methods read the same setting. Setting 2 selects the
 * alternative unit and any other value keeps the base unit, except for the weight value, where
 * setting 1 is the special case.
 */
package cz.ixvovo.eVito.common;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.activity.eVitoApp;

public class Convert {
	public Convert()
	{
		
	}
	

	
	/**
	 * Dividing by 1.609334 turns km/h into mph when the speed setting is 2, e.g. 16.09334 km/h
	 * becomes 10.
	 */
	public static double SpeedToUserUnit(double speedKMH)
	{		
		if(ApplicationSettings.getUserSpeedUnit() == 2)
			return speedKMH /1.609334;
		return speedKMH;
	}
	
	/**
	 * Uses the same mile factor as speed; any distance setting other than 2 returns kilometres
	 * unchanged.
	 */
	public static double DistanceKMToUserUnit(double distanceKM)
	{
		if(ApplicationSettings.getUserDistanceUnit() == 2)
			return distanceKM /1.609334;
		return distanceKM; 
	}
	
	/**
	 * Metres become feet by dividing by 0.3048, e.g. 3.048 m gives 10; the distance setting, not a
	 * separate one, decides this.
	 */
	public static double DistanceMToUserUnit(double distanceM)
	{
		if(ApplicationSettings.getUserDistanceUnit() == 2)
			return distanceM /0.3048;
		return distanceM; 
	}
	
	 /**
	  * Setting 2 divides by 18, e.g. 90 gives 5; any other setting passes the value through.
	  */
	 public static double GlucoseToUserUnit(double glykemie)
	{
		if(ApplicationSettings.getUserGlucoseUnit() == 2)
			return glykemie /18;
		return glykemie;
		    			
	}
	 
	/**
	 * Setting 2 multiplies kilocalories by 4.1868 to give kilojoules, e.g. 100 kcal gives 418.68.
	 */
	public static double CaloriesToUserUnit(double kcal)
	{
		if(ApplicationSettings.getUserCaloriesUnit() == 2)
			return kcal *4.1868;
		return kcal;
		    			
	}
	
	/**
	 * Weight setting 1 returns the percentage itself; any other setting returns that percentage of
	 * weightKG, e.g. 80 kg at 25 gives 20.
	 */
	public static double WeightToUserUnit(double weightKG, double weightPercentage)
	{
		if(ApplicationSettings.getUserWeightUnit() == 1)
			return weightPercentage;
		return weightKG*(weightPercentage/100); //vraci aktualni hmotnost  ve Kg podle % tuku
	}
	
	/**
	 * Setting 2 labels weight in kilograms; every other setting, including 1, gets the percent
	 * label.
	 */
	public static int weightUnit()
	{
		if(ApplicationSettings.getUserWeightUnit() == 2)
			return R.string.unitKilogram;
		return R.string.unitPercent;
	}
	
	/**
	 * The string methods resolve the same resources as their int twins, so they need eVitoApp's
	 * context to exist.
	 */
	public static String WeightUnit()
	{
		if(ApplicationSettings.getUserWeightUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitKilogram);
		return eVitoApp.getAppContext().getString(R.string.unitPercent);
	}
	
	public static String SpeedUserUnit()
	{
		if(ApplicationSettings.getUserSpeedUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitMilePerHour);
		return eVitoApp.getAppContext().getString(R.string.unitKilometerPerHour);
	}
	
	public static int speedUserUnit()
	{
		if(ApplicationSettings.getUserSpeedUnit() == 2)
			return R.string.unitMilePerHour;
		return R.string.unitKilometerPerHour;
	}
	
	public static String PaceUserUnit()
	{
		if(ApplicationSettings.getUserSpeedUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitMinutesPerMile);
		return eVitoApp.getAppContext().getString(R.string.unitMinutesPerKilometer);
	}
	
	public static String DistanceKMUserUnit()
	{
		if(ApplicationSettings.getUserDistanceUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitMile);
		return eVitoApp.getAppContext().getString(R.string.unitKilometer);
	}
	
	public static int distanceUserUnit()
	{
		if(ApplicationSettings.getUserDistanceUnit() == 2)
			return R.string.unitMile;
		return R.string.unitKilometer;
	}

	
	public static String DistanceMUserUnit()
	{
		if(ApplicationSettings.getUserDistanceUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitFeet);
		return eVitoApp.getAppContext().getString(R.string.unitMeter);
	}
	
	public static String CaloriesUserUnit()
	{
		if(ApplicationSettings.getUserCaloriesUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitKJ);
		return eVitoApp.getAppContext().getString(R.string.unitKcal);
	}
	
	public static int caloriesUserUnit()
	{
		if(ApplicationSettings.getUserCaloriesUnit() == 2)
			return R.string.unitKJ;
		return R.string.unitKcal;
	}
	
	public static String GlucoseUserUnit()
	{
		if(ApplicationSettings.getUserGlucoseUnit() == 2)
			return eVitoApp.getAppContext().getString(R.string.unitGlykemie2);
		return eVitoApp.getAppContext().getString(R.string.unitGlykemie1);
	}
	
	public static int glucoseUserUnit()
	{
		if(ApplicationSettings.getUserGlucoseUnit() == 2)
			return R.string.unitGlykemie2;
		return R.string.unitGlykemie1;
	}

}

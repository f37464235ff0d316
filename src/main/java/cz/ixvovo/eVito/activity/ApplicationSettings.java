/*
 * Wraps the app's default SharedPreferences in static getters and setters for the user's profile,
 * units and activity options, each fetching the application context through
 * eVitoApp.getAppContext(). Unit and display choices are kept as strings, the form list
 * preferences store, and converted to and from int here. Numeric profile values are stored as int
 * or float, and two flags as booleans derived from int arguments. Every setter commits
 * synchronously, and Init fills in defaults for values that read back as zero.
 */
package cz.ixvovo.eVito.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.ixvovo.eVito.R;

public class ApplicationSettings
{
	/**
	 * Only a value that reads back as 0 is replaced, because each getter has its own non-zero
	 * default for a missing key: with no age stored, getUserAge() returns 40 and nothing is
	 * written, while a stored 0 becomes 30. For the unit getters, text that does not parse as an
	 * int also reads as 0, so a stored "abc" is rewritten to "1".
	 */
	public static void Init()
	{
		if(getUserAge() == 0)
			setUserAge(30);
		if(getUserHeight() == 0.0f)
			setUserHeight(170.0f);
		if(getUserWeight() == 0.0f)
			setUserWeight(50.0f);	
		if(getAutomaticPauseInterval() == 0)
			setAutomaticPauseInterval(60);
		if(getUserDistanceUnit() == 0)
			setUserDistanceUnit(1);
		if(getUserSpeedUnit() == 0)
			setUserSpeedUnit(1);
		if(getUserCaloriesUnit() == 0)
			setUserCaloriesUnit(1);
		if(getUserSpeedDisplay() == 0)
			setUserSpeedDisplay(1);								
	}
	
	public static boolean getGpsMode()
	{
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getBoolean(eVitoApp.getAppContext().getString(R.string.gpsMode), false);
	}
	/**
	 * Any non-zero argument stores true, so setGpsMode(1) and setGpsMode(2) have the same effect;
	 * getGpsMode returns false while the key is absent.
	 */
	public static void setGpsMode(int val)
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
		settings.putBoolean(eVitoApp.getAppContext().getString(R.string.gpsMode), val != 0);
		// commit() writes synchronously on the calling thread, and its success result is discarded
		// here as in the other setters.
		settings.commit();
	}
	
	public static int getUserDistanceUnit() 
	{
		// The default "1" applies only when the key is absent; a present value is parsed below.
		String strValue = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(eVitoApp.getAppContext().getString(R.string.settingDistanceUnit), "1");
		int val = 0;
		try
		{
			// Text that is not a plain integer falls into the empty catch and leaves 0, so "" and
			// "1.5" both return 0.
			val = Integer.parseInt(strValue);
		}
		catch (Exception ex) { }
				
		return val;
	}
	
	public static int getUserGlucoseUnit() 
	{
		// Glucose and weight units are not covered by Init, so an unparsable stored value keeps
		// reading as 0 on every call.
		String strValue = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(eVitoApp.getAppContext().getString(R.string.settingGlucose), "1");
		int val = 0;
		try
		{
			val = Integer.parseInt(strValue);
		}
		catch (Exception ex) { }
				
		return val;
	}	
	
	/**
	 * Writes the string form the getter parses: saveUserGlucoseUnit(2) stores "2", and
	 * getUserGlucoseUnit then returns 2.
	 */
	public static void saveUserGlucoseUnit(int result) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putString(eVitoApp.getAppContext().getString(R.string.settingGlucose), Integer.toString(result)); 
		settings.commit();	
	}	
	
	public static void setUserDistanceUnit(int val) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putString(eVitoApp.getAppContext().getString(R.string.settingDistanceUnit), Integer.toString(val)); 
		settings.commit();				
	}	
	
	public static int getUserSpeedUnit() 
	{
		String strValue = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(eVitoApp.getAppContext().getString(R.string.settingSpeedUnit), "1");
		int val = 0;
		try
		{
			val = Integer.parseInt(strValue);
		}
		catch (Exception ex) { }		
		
		return val;		
	}
	
	public static int getUserWeightUnit() 
	{
		String strValue = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(eVitoApp.getAppContext().getString(R.string.settingWeightUnit), "1");
		int val = 0;
		try
		{
			val = Integer.parseInt(strValue);
		}
		catch (Exception ex) { }		
		
		return val;		
	}	
	
	
	public static void setUserSpeedUnit(int val) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putString(eVitoApp.getAppContext().getString(R.string.settingSpeedUnit), Integer.toString(val)); 
		settings.commit();				
	}
	
	public static int getUserCaloriesUnit() 
	{
		String strValue = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(eVitoApp.getAppContext().getString(R.string.settingCaloriesUnit), "1");
		int val = 0;
		try
		{
			val = Integer.parseInt(strValue);
		}
		catch (Exception ex) { }		
		
		return val;		
	}	
	
	public static void setUserCaloriesUnit(int val) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putString(eVitoApp.getAppContext().getString(R.string.settingCaloriesUnit), Integer.toString(val)); 
		settings.commit();				
	}
	
	public static int getUserSpeedDisplay() 
	{
		String strValue = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(eVitoApp.getAppContext().getString(R.string.settingSpeedDisplay), "1");
		int val = 0;
		try
		{
			val = Integer.parseInt(strValue);
		}
		catch (Exception ex) { }		
		
		return val;		
	}	
	
	public static void setUserSpeedDisplay(int val) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putString(eVitoApp.getAppContext().getString(R.string.settingSpeedDisplay), Integer.toString(val)); 
		settings.commit();				
	}	

	public static int getUserAge() 
	{
		// Read with getInt, so this key must hold an int; the default 40 applies only while it is
		// absent.
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(eVitoApp.getAppContext().getString(R.string.settingAge), 40);
	}
	
	public static void setUserAge(int age) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putInt(eVitoApp.getAppContext().getString(R.string.settingAge), age);
		settings.commit();				
	}	
	
	public static float getUserWeight() 
	{
		// Weight and height are floats; their missing-key defaults of 50.0f and 170.0f equal the
		// values Init writes over a stored zero.
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getFloat(eVitoApp.getAppContext().getString(R.string.settingWeight), 50.0f);
	}
	
	public static void setUserWeight(float weight) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putFloat(eVitoApp.getAppContext().getString(R.string.settingWeight), weight); 
		settings.commit();		
	}	
	
	public static int getUserActivityIndex()
	{
		// Returns 1 until setUserActivityIndex has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(eVitoApp.getAppContext().getString(R.string.userActivityIndex), 1);
	}
	
	public static void setUserActivityIndex(int val)
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        settings.putInt(eVitoApp.getAppContext().getString(R.string.userActivityIndex), val);
        settings.commit();
	}
	
	public static float getUserHeight() 
	{
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getFloat(eVitoApp.getAppContext().getString(R.string.settingHeight), 170.0f);
	}
	
	public static void setUserHeight(float height) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putFloat(eVitoApp.getAppContext().getString(R.string.settingHeight), height); 
		settings.commit();		
	}	
	
	public static int getAutomaticPauseInterval() 
	{
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(eVitoApp.getAppContext().getString(R.string.settingAutomaticPauseInterval), 60);
	}
	
	public static void setAutomaticPauseInterval(int automaticInterval) 
	{
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit(); 
		settings.putInt(eVitoApp.getAppContext().getString(R.string.settingAutomaticPauseInterval), automaticInterval); 
		settings.commit();		
	}	
	
	public static boolean getAutomaticPause()
	{
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getBoolean(eVitoApp.getAppContext().getString(R.string.settingAutomaticPause), false);
	}
	
	public static float getLapTolerance()
	{
		// Stored as an int and widened to float on return; with nothing stored the result is
		// 10.0f.
		return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(eVitoApp.getAppContext().getString(R.string.settingsCircuitTolerance), 10);
	}
	
	public static boolean getUserSex()
    {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getBoolean(eVitoApp.getAppContext().getString(R.string.userSex), false);
    }

    public static void setUserSex(int val)
    {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        // Only the argument 2 stores true; any other value, including 1, stores false, which is
        // also what getUserSex returns when the key is absent.
        settings.putBoolean(eVitoApp.getAppContext().getString(R.string.userSex), val == 2);
        settings.commit();
    }

    public static void setUserMaxTF(int tf)
    {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        settings.putInt(eVitoApp.getAppContext().getString(R.string.userMaxTF), tf);
        settings.commit();
    }

    public static int getUserMaxTF()
    {
        // Stays 0 until setUserMaxTF is called, since Init does not fill this value in.
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(eVitoApp.getAppContext().getString(R.string.userMaxTF), 0);
    }
}

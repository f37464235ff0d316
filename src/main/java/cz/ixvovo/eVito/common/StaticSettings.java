/*
 * Keeps the app's settings in the default SharedPreferences through static getters and setters:
 * one pair per named setting, plus generic typed accessors that take the key from the caller.
 * Every call looks the preferences up again through eVitoApp.getAppContext(), so the class holds
 * no state of its own and values survive process restarts. Setters write with commit(), and each
 * getter supplies its own default when nothing is stored. A key written through one typed accessor
 * must be read back with the same type, because SharedPreferences throws ClassCastException when
 * the stored type differs.
 */
package cz.ixvovo.eVito.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.activity.eVitoApp;

public class StaticSettings {

    /**
     * Key used by getUserID and setUserID; the value under it is always stored as an int.
     */
    public static final String PREF_USER_ID = "userID";
    public static final String PREF_PHONE_STATUS_BATTERY = "phoneStateBattery";
    public static final String PREF_UNIQUE_ID = "uniqueId";
    /**
     * The key getPhoneName and setPhoneName store the name under.
     */
    public static final String PREF_PHONE_NAME = "phoneName";

    /**
     * The boxed Integer is unboxed for putInt, so a null state throws NullPointerException;
     * getMonitoringState returns 0 until some state has been stored.
     */
    static public void setMonitoringState(Integer state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putInt("monitoringState", state);
        // commit() writes synchronously and returns whether it succeeded, and that result is not
        // read; every setter in this class uses the same edit, put, commit sequence.
        editor.commit();
    }

    static public Integer getMonitoringState() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt("monitoringState", 0);
    }


    /**
     * Returns the empty string, not null, when no token has been stored.
     */
    static public String getDeviceToken() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString("deviceToken", "");
    }

    static public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putString("deviceToken", deviceToken);
        editor.commit();
    }


    /**
     * Both the email and password getters return the empty string when nothing is stored.
     */
    static public String getEmail() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString("userEmail", "");
    }

    static public void setEmail(String email) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putString("userEmail", email);
        editor.commit();
    }

    static public String getPass() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString("userPass", "");
    }

    static public void setPass(String pass) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putString("userPass", pass);
        editor.commit();
    }

    /**
     * Falls back to "androidPhone" when no name has been stored.
     */
    static public String getPhoneName() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(PREF_PHONE_NAME, "androidPhone");
    }

    static public void setPhoneName(String name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putString(PREF_PHONE_NAME, name);
        editor.commit();
    }


    /**
     * 40 when nothing is stored; setMonitoringDistanceFilter writes the same key.
     */
    static public Integer getMonitoringDistanceFilter() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt("distanceInterval", 40);
    }

    /**
     * The setter for the key read by getMonitoringDistanceFilter.
     */
    static public void setMonitoringDistanceFilter(Integer value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putInt("distanceInterval", value);
        editor.commit();
    }

    /**
     * Returns "n/a" until setLastTime has stored something; the value is free text and is not
     * parsed here.
     */
    static public String getLastTime() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString("lastTime", "n/a");
    }

    static public void setLastTime(String name) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putString("lastTime", name);
        editor.commit();
    }

    static public void setHelpState(Boolean state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putBoolean("helpState", state);
        editor.commit();

    }

    /**
     * False until setHelpState has stored a value.
     */
    static public Boolean getHelpState() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getBoolean("helpState", false);
    }

    static public void setStringValue(String valueKey, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putString(valueKey, value);
        editor.commit();
    }

    /**
     * An absent key yields the empty string.
     */
    static public String getStringValue(String valueKey) {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getString(valueKey, "");
    }

    static public void setBooleanValue(String valueKey, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putBoolean(valueKey, value);
        editor.commit();
    }

    static public Boolean getBooleanValue(String valueKey) {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getBoolean(valueKey, false);
    }

    /**
     * Reads the same kind of boolean key as getBooleanValue but defaults to true instead of false,
     * so an unset key reads differently depending on which getter is called.
     */
    static public Boolean getChecked(String valueKey) {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getBoolean(valueKey, true);
    }

    static public void setIntegerValue(String valueKey, Integer value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putInt(valueKey, value);
        editor.commit();
    }

    /**
     * An absent key yields 0, which cannot be told apart from a stored 0.
     */
    static public Integer getIntegernValue(String valueKey) {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(valueKey, 0);
    }

    /**
     * Returns -1 when no user ID has been stored.
     */
    static public Integer getUserID() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt(PREF_USER_ID, -1);
    }

    static public void setUserID(Integer userID) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putInt(PREF_USER_ID, userID);
        editor.commit();
    }

    /**
     * Returns 0 when no activity type has been stored.
     */
    static public Integer getActivityType() {
        return PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).getInt("activityType", 0);
    }

    static public void setActivityType(Integer activityType) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(eVitoApp.getAppContext()).edit();
        editor.putInt("activityType", activityType);
        editor.commit();
    }

    /**
     * Resets only the five body-profile values, each to zero, through ApplicationSettings; email,
     * password, user ID and every other key in this class keep their values.
     */
    static public void cleanUserDetails() {
        ApplicationSettings.setUserWeight(0f);
        ApplicationSettings.setUserHeight(0f);
        ApplicationSettings.setUserAge(0);
        ApplicationSettings.setUserActivityIndex(0);
        ApplicationSettings.setUserSex(0);
    }

}

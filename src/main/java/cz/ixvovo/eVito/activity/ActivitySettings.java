/*
 * Shows the app's settings screen and keeps it in step with stored values and with system sync.
 * onCreate builds the preference hierarchy from a resource. Each onResume sets the summaries of
 * five list preferences to their chosen labels, ties the pause-interval item to the
 * automatic-pause checkbox and registers this activity as the change listener. It also hides the
 * ANT items when the device lacks ANT support and copies the account's automatic-sync flags into
 * the sync checkboxes. While registered, onSharedPreferenceChanged acts per key: it refreshes a
 * summary, broadcasts the ANT state or pushes sync settings to ContentResolver; onPause
 * unregisters it.
 */
package cz.ixvovo.eVito.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.AntDeviceProvider;
import cz.ixvovo.eVito.provider.DatabaseProvider;

// Activita zobrazena po stisknuti tlaciticka 'settings'
// zobrazi PreffScreen
public class ActivitySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Extra key in the "cz.ixvovo.eVito.ANT_STATE_UPDATE" broadcast that carries the new ANT
     * checkbox state.
     */
    public final static String ANT_INTENT = "ANT_ON";
	public final static String HRM_INTENT = "HRM_ON";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utils.lockScreenRotation(this);
		
		// nacteme preff_settings.xml
		addPreferencesFromResource(R.layout.preff_settings);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Summaries are set here, before the listener is registered, because the listener only
		// fires on later changes; without this step the lists would not show the current choice
		// until the user changed it.
		PreferenceScreen prefScreen = getPreferenceScreen();
		// aktualizujme labely v nastavei podle zvolene jednotky, listy
		ListPreference preferenceDistanceUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingDistanceUnit)); 
		// The stored value must match one of the list's entry values: getEntry() returns the label
		// paired with that value, and that label becomes the summary text.
		preferenceDistanceUnit.setSummary(preferenceDistanceUnit.getEntry().toString());
		ListPreference preferenceSpeedUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingSpeedUnit));
		preferenceSpeedUnit.setSummary(preferenceSpeedUnit.getEntry().toString());
		ListPreference preferenceCaloriesUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingCaloriesUnit));
		preferenceCaloriesUnit.setSummary(preferenceCaloriesUnit.getEntry().toString());	
		ListPreference preferenceGlucoDisplay = (ListPreference) prefScreen.findPreference(getString(R.string.settingGlucose));
		preferenceGlucoDisplay.setSummary(preferenceGlucoDisplay.getEntry().toString());
		ListPreference preferenceWeightUnitDisplay = (ListPreference) prefScreen.findPreference(getString(R.string.settingWeightUnit));
		preferenceWeightUnitDisplay.setSummary(preferenceWeightUnitDisplay.getEntry().toString());
		// interval automaticke pauzy je aktivni jen pri zaskrtle automaticke pauze
		CheckBoxPreference preferenceAutomaticPause = (CheckBoxPreference) prefScreen.findPreference(getString(R.string.settingAutomaticPause));
		Preference preferenceAutomaticPauseInterval = prefScreen.findPreference(getString(R.string.settingAutomaticPauseInterval));
		// Sets the starting state once on resume; the listener repeats the same step each time the
		// checkbox changes afterwards.
		preferenceAutomaticPauseInterval.setEnabled(preferenceAutomaticPause.isChecked());
		// Set up a listener whenever a key changes
		prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// bez podpory ANT odebereme jeho volby z nastaveni
		Preference antPreference = findPreference(getString(R.string.antKey));
		// Looked up on every resume but used only when ANT support is absent; both items are
		// removed from the group keyed "others", and the null checks let a later resume pass
		// harmlessly after they are already gone.
		PreferenceScreen pairHrmPreference = (PreferenceScreen)findPreference("pairHRM");	
		if(!AntInterface.hasAntSupport(eVitoApp.getAppContext())) {
			if(antPreference != null) {
				((PreferenceGroup)findPreference("others")).removePreference(antPreference);
			}
			
			if(pairHrmPreference != null) {
				((PreferenceGroup)findPreference("others")).removePreference(pairHrmPreference);
			}		
		}

        // Only the first account of type "cz.ixvovo.evito.auth" is used. With no such account the
        // sync checkboxes keep their stored values. The listener is already registered, so a
        // checkbox changed here writes the same flag back through onSharedPreferenceChanged.
        if(AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
            Account acc = AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth")[0];
            CheckBoxPreference syncTrackPreference = (CheckBoxPreference)findPreference(getString(R.string.syncTrackKey));
            // getSyncAutomatically returns the sync framework's per-authority flag for this
            // account, so the checkbox reflects what the system will do rather than only the
            // stored preference.
            syncTrackPreference.setChecked(ContentResolver.getSyncAutomatically(
                    acc,
                    DatabaseProvider.AUTHORITY));
            CheckBoxPreference syncMeasurePreference = (CheckBoxPreference)findPreference(getString(R.string.syncMeasureKey));
            syncMeasurePreference.setChecked(ContentResolver.getSyncAutomatically(
                    acc,
                    AntDeviceProvider.AUTHORITY));
            CheckBoxPreference syncCalendarPreference = (CheckBoxPreference)findPreference(getString(R.string.syncCalendarKey));
            syncCalendarPreference.setChecked(ContentResolver.getSyncAutomatically(
                    acc,
                    "com.android.calendar"));
        }
	}
	
	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so preference changes made
		// while this screen is paused are not handled by it.
		super.onPause();
		// odregistrujme 
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);	

	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {		
		// At most one branch runs per call, chosen by comparing the key against resource strings;
		// a key that matches none is ignored.
		PreferenceScreen prefScreen = getPreferenceScreen();	
		// A null preference lookup, or a list value with no matching entry, raises
		// NullPointerException; the catch prints it and the handler returns instead of crashing
		// the activity.
		try {
			if(key.equals(getString(R.string.settingDistanceUnit))) { // zmena jednotky delky
				ListPreference preferenceDistanceUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingDistanceUnit)); 
				preferenceDistanceUnit.setSummary(preferenceDistanceUnit.getEntry().toString());
			}
			else if(key.equals(getString(R.string.settingSpeedUnit))) { // zmena jednotky speedu
				ListPreference preferenceSpeedUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingSpeedUnit));
				preferenceSpeedUnit.setSummary(preferenceSpeedUnit.getEntry().toString());	
			}
			else if(key.equals(getString(R.string.settingGlucose))) {
				ListPreference preferenceSpeedUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingGlucose));
				preferenceSpeedUnit.setSummary(preferenceSpeedUnit.getEntry().toString());				
			}
			else if(key.equals(getString(R.string.settingCaloriesUnit))) { // zmena jednotky kalorie
				ListPreference preferenceCaloriesUnit = (ListPreference) prefScreen.findPreference(getString(R.string.settingCaloriesUnit));
				preferenceCaloriesUnit.setSummary(preferenceCaloriesUnit.getEntry().toString());			
			}
			else if(key.equals(getString(R.string.settingSpeedDisplay))) { // zmena zobrazeni rychlosti, prumerna / aktualni
				ListPreference preferenceSpeedDisplay = (ListPreference) prefScreen.findPreference(getString(R.string.settingSpeedDisplay));
				preferenceSpeedDisplay.setSummary(preferenceSpeedDisplay.getEntry().toString());				
			}
			else if(key.equals(getString(R.string.settingAutomaticPause))) { // zapnuti / vypnuti automaticke pauzy
				CheckBoxPreference preferenceAutomaticPause = (CheckBoxPreference) prefScreen.findPreference(getString(R.string.settingAutomaticPause));
				Preference preferenceAutomaticPauseInterval = prefScreen.findPreference(getString(R.string.settingAutomaticPauseInterval));
				preferenceAutomaticPauseInterval.setEnabled(preferenceAutomaticPause.isChecked());			
			}
			else if(key.equals(getString(R.string.antKey)))
			{
				Intent antUpdateIntent = new Intent("cz.ixvovo.eVito.ANT_STATE_UPDATE");				
				// Carries the value just stored for the checkbox; the false default is used only
				// when the key has been removed, which also triggers this listener.
				antUpdateIntent.putExtra(ANT_INTENT, sharedPreferences.getBoolean(key, false));
				sendBroadcast(antUpdateIntent);
			}
            else if(key.equals(getString(R.string.syncPeriodKey))) {
                if(AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
                    Account acc = AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth")[0];
                    // The period is stored as an int and passed to addPeriodicSync, which takes
                    // seconds; with nothing stored, 900 gives one sync every 15 minutes.
                    int period = sharedPreferences
                        .getInt(key,
                            900);
                    // Each of the three authorities gets a remove followed by an add with an empty
                    // extras Bundle, so the periodic entry for that account, authority and extras
                    // ends up with the new period.
                    ContentResolver.removePeriodicSync(acc,
                            "com.android.calendar",
                            new Bundle());
                    ContentResolver.addPeriodicSync(acc,
                            "com.android.calendar",
                            new Bundle(),
                            period);
                    ContentResolver.removePeriodicSync(acc,
                            eVitoApp.getAppContext().getString(R.string.authorityant),
                            new Bundle());
                    ContentResolver.addPeriodicSync(acc,
                            eVitoApp.getAppContext().getString(R.string.authorityant),
                            new Bundle(),
                            period);
                    ContentResolver.removePeriodicSync(acc,
                            eVitoApp.getAppContext().getString(R.string.authority),
                            new Bundle());
                    ContentResolver.addPeriodicSync(acc,
                            eVitoApp.getAppContext().getString(R.string.authority),
                            new Bundle(),
                            period);
                }
            }
            else if(key.equals(getString(R.string.syncCalendarKey))) {
                // With no account of the app's type, the sync framework is left unchanged and only
                // the preference keeps the new value; the two branches below follow the same rule.
                if(AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
                    Account acc = AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth")[0];
                    ContentResolver.setSyncAutomatically(acc,
                            "com.android.calendar",
                            sharedPreferences
                                    .getBoolean(key, false));
                }
            }
            else if(key.equals(getString(R.string.syncMeasureKey))) {
                if(AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
                    Account acc = AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth")[0];
                    ContentResolver.setSyncAutomatically(acc,
                            AntDeviceProvider.AUTHORITY,
                            sharedPreferences
                                    .getBoolean(key, false));
                }
            }
            else if(key.equals(getString(R.string.syncTrackKey))) {
                if(AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth").length != 0) {
                    Account acc = AccountManager.get(this).getAccountsByType("cz.ixvovo.evito.auth")[0];
                    ContentResolver.setSyncAutomatically(acc,
                            DatabaseProvider.AUTHORITY,
                            sharedPreferences
                            .getBoolean(key, false));
                }
            }
		}
		catch(NullPointerException ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Runs one server download or one immediate sync per request, chosen by the integer action extra.
 * IntentService handles queued requests one at a time on its worker thread. Action 2 sends the
 * stored ANT data and then syncs the measurements; a missing or unknown action does nothing.
 */
package cz.ixvovo.eVito.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import cz.ixvovo.eVito.ant.smartData.SendAntData;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.serverData.GetUserDevices;
import cz.ixvovo.eVito.serverData.UserPersonalData;
import cz.ixvovo.eVito.serverData.UserUnits;
import cz.ixvovo.eVito.sync.SyncAdpAntDevice;
import cz.ixvovo.eVito.sync.SyncAdpCalendar;
import cz.ixvovo.eVito.sync.SyncAdpTrack;

public class ReceiverService extends IntentService {


    public static final String GPS_UPDATE = "gpsUpdate";

    public ReceiverService() {
	super("Support");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

	int action = intent.getIntExtra("action", -1);

	switch (action) {
	case 2:
	    // Send ANT data and sync measurements.
	    Log.e(null, "Sending data");

	    // The measurement sync below is started right after sendDataAsync returns.
	    SendAntData dataSender = new SendAntData();
	    dataSender.sendDataAsync();
	    Log.e(null, "Calling ant measure out of sync");
	    // The sync adapter is driven directly by calling onPerformSync with null account, extras,
	    // authority, client and result, not through the system sync manager.
	    new SyncAdpAntDevice(this, true).onPerformSync(null, null, null, null, null);
	    break;
	case -1:
	    // Download user devices.
	    Log.e(null, "Calling userDevices");
	    GetUserDevices.getUserDevices();
	    break;
	case -2:
	    // Download user prefferences.
	    Log.e(null, "Calling userUnits");
	    // Both user downloads use the user ID currently held in StaticSettings.
	    UserUnits.getUserData(StaticSettings.getUserID());
	    break;
	case -3:
	    // Download personal data.
	    Log.e(null, "Calling userData");
	    UserPersonalData.getUserData(StaticSettings.getUserID());
	    break;
	case -4:
	    // Sync calendar.
	    Log.e(null, "Calling calendar out of sync");
	    new SyncAdpCalendar(this, true).onPerformSync(null, null, null, null, null);
	    break;
	case -5:
	    // Sync activity.
	    Log.e(null, "Calling tracks out of sync");
	    new SyncAdpTrack(this, true).onPerformSync(null, null, null, null, null);
	    break;
	case -6:
	    // Sync measurements.
	    Log.e(null, "Calling ant measure out of sync");
	    new SyncAdpAntDevice(this, true).onPerformSync(null, null, null, null, null);
	    break;
	default:
	    break;
	}
    }
}

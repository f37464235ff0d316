/*
 * An IntentService that handles each intent on its worker thread. Only action 1 triggers
 * GPSDataHandler's pass over unsent packets.
 */
package cz.ixvovo.eVito.services;

import android.app.IntentService;
import android.content.Intent;

import cz.ixvovo.eVito.serverData.GPSDataHandler;

/**
 * Sends the GPS packets not yet sent, off the main thread. ServiceTrack starts it with action 1
 * after each saved fix.
 */
public class GPSReceiverService extends IntentService {

	public GPSReceiverService() {
		super("GPSSupport");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra reads as -1, so such an intent does nothing.
		if (intent.getIntExtra("action", -1) == 1)
			GPSDataHandler.INSTANCE.ProcessNotSent();
	}
}

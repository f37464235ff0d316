/*
 * Receives requests on a background worker thread and acts only on action 3. For that action it
 * reads a WFAntMessage and its channel, device type and device number from the intent, then passes
 * them to the AntConnector singleton's returnResponseForMessage.
 */
package cz.ixvovo.eVito.services;

import android.app.IntentService;
import android.content.Intent;

import cz.ixvovo.eVito.ant.AntConnector;
import cz.ixvovo.eVito.ant.smartData.WFAntMessage;

public class AntRecieverService extends IntentService {

	public AntRecieverService() {
		super("AntSupport");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		int action = intent.getIntExtra("action", -1);

		switch (action) {
		case 3:
			// get and convert datas
			WFAntMessage message = (WFAntMessage) intent
					.getSerializableExtra("data");
			// A missing channel, device type or device number arrives as -1.
			byte channel = intent.getByteExtra("channel", (byte) -1);
			byte deviceType = intent.getByteExtra("deviceType", (byte) -1);
			short deviceNum = intent.getShortExtra("deviceNum", (short) -1);
			AntConnector.INSTANCE.returnResponseForMessage(message,
					channel, deviceType, deviceNum);
			break;
		}
	}
}

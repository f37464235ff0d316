/*
 * Hands every ChangeAntDeviceData passed to execute to Utils.sendAntMeasurement on a background
 * thread; it returns nothing and has no listener, so callers never learn whether the send worked.
 */
package cz.ixvovo.eVito.serverData;

import android.os.AsyncTask;

import cz.ixvovo.eVito.common.Utils;

/**
 * Asynchronously sends ant measurements data to server (changed measurement properties..)
 * 
 */
public class ChangeAntDeviceTask extends AsyncTask<ChangeAntDeviceData, Void, Void> {
	public static final int IO_EXCEPTION = -2;
	public static final int CLIENT_PROTOCOL_EXCEPTION = -3;
	public static final int EXCEPTION = -1;

	@Override
	protected Void doInBackground(ChangeAntDeviceData... data) {
		Utils.sendAntMeasurement(data);
		return null;
	}
}

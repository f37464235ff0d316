/*
 * Android bound service that gives the sync framework the binder of one shared SyncAdpCalendar,
 * created lazily in onCreate under a static lock so every instance of the service reuses the same
 * adapter.
 */
package cz.ixvovo.eVito.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncServiceCalendar extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdpCalendar sSyncAdapter = null;

	public SyncServiceCalendar() {
	}

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			// Only the first onCreate in the process builds the adapter; later service instances
			// find it set and keep it.
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdpCalendar(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The platform calls onCreate before onBind, so the adapter already exists here.
		return sSyncAdapter.getSyncAdapterBinder();
	}
}

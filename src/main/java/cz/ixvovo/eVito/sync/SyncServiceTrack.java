/*
 * Android bound service that gives the sync framework the binder of one shared SyncAdpTrack, built
 * once per process in onCreate under a static lock and reused by later service instances.
 */
package cz.ixvovo.eVito.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncServiceTrack extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdpTrack sSyncAdapter = null;

	public SyncServiceTrack() {
	}

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			// The null check runs inside the lock, so two concurrent onCreate calls still produce
			// only one adapter.
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdpTrack(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}

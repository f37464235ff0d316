/*
 * Android service that exposes a single process-wide SyncAdpAntDevice through its binder. The
 * adapter is created once under a static lock, so later onCreate calls reuse it, and onBind
 * returns its binder.
 */
package cz.ixvovo.eVito.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncServiceAntDevice extends Service {
	
	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdpAntDevice sSyncAdapter = null;
	
	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdpAntDevice(getApplicationContext(), true);
			}				
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}

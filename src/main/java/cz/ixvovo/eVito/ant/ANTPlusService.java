/*
 * Owns one AntPlusManager for the service's whole lifetime. Every client that binds gets that same
 * instance through the local binder.
 */
package cz.ixvovo.eVito.ant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the AntPlusManager that ServiceAnt binds to. The manager is created and started with the
 * service; a stopService leaves it running while ServiceAnt is still bound.
 */
public class ANTPlusService extends Service {

	private final AntPlusManager mManager = new AntPlusManager();
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public AntPlusManager getManager() {
			return mManager;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager starts in onCreate, not onBind, so it runs once per service instance however
		// many clients bind.
		mManager.start(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}

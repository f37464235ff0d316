/*
 * Keeps Bluetooth sessions with the user's stored devices in step with the adapter and with ANT.
 * onCreate builds a BTManager on the default adapter, starts sessions once through reloadData and
 * registers three receivers. A finished user-device sync shuts every session down and reloads. An
 * ANT state change records antRunning and then shuts down or reloads. An adapter switch to on or
 * off also reloads, which ends in shutdown when the adapter is off. onDestroy shuts the sessions
 * down and unregisters the receivers.
 */
package cz.ixvovo.eVito.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import cz.ixvovo.eVito.bluetooth.BTForaBloodGlucoseDevice;
import cz.ixvovo.eVito.bluetooth.BTForaBloodPressureDevice;
import cz.ixvovo.eVito.bluetooth.BTForaWeightScaleDevice;
import cz.ixvovo.eVito.bluetooth.BTManager;
import cz.ixvovo.eVito.provider.UserDeviceMeta;

import java.util.ArrayList;

public class ServiceBT extends Service {

  private BTManager mManager;
  private BluetoothAdapter mBluetoothAdapter;
  /**
   * Set only by ANT broadcasts without fromBT. While true, reloadData shuts sessions down instead
   * of starting them. It starts as false.
   */
  private boolean antRunning;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mManager = new BTManager(mBluetoothAdapter, this);
		// This runs after mManager is built, because reloadData calls shutdown or
		// startCommunication on it.
		reloadData();
		registerReceiver(mReceiver, new IntentFilter("cz.ixvovo.evito.syncUserDevicesDone"));
		IntentFilter broadcastAntFilter = new IntentFilter("cz.ixvovo.eVito.ANT_STATE_UPDATE");
        broadcastAntFilter.addCategory("ANT_COMM_RUNNING_CATEGORY");
		registerReceiver(antState, broadcastAntFilter);
		registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	private BroadcastReceiver antState = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(null, intent.getBooleanExtra("running", false) +" ANT running");
			// Broadcasts with fromBT set are skipped, leaving antRunning and the sessions
			// unchanged.
			if(!intent.getBooleanExtra("fromBT", false))
			{
				antRunning = intent.getBooleanExtra("running", false);
				if(antRunning)
					mManager.shutdown(true);
				else
					reloadData();
			}
		}
	};
	
	/**
	 * Starts communication for every stored device of type 19, 20 or 21. If there is no adapter, it
	 * is off or ANT is running, all sessions are shut down instead.
	 */
	public void reloadData() {
    // The adapter is read again on every call, so a null or disabled adapter at this moment takes
    // the shutdown path.
    BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

    //Pokud je BT vypnute ukonci vsechna mereni
    if (bAdapter==null || !bAdapter.isEnabled() || antRunning)
    {
      mManager.shutdown(true);
      return;
    }

    Log.e(null, "Reloading data");
    // Only types 19, 20 and 21 are loaded, and the switch has no default, so each stored device
    // gets the device class matched to its type.
    ArrayList<UserDeviceMeta.UserDevice> supported = UserDeviceMeta.getDeviceByTypes(new int[]{19, 20, 21});
    
    for (UserDeviceMeta.UserDevice ud : supported) {   
      switch(ud.deviceType)
      {
        case 19:
        {
          try
          { 
            // getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
            // Catching it skips only that device, and the loop goes on with the rest.
            mManager.startCommunication(new BTForaBloodGlucoseDevice(mBluetoothAdapter.getRemoteDevice(ud.toMacAddress()), ud.deviceType, mManager), mBluetoothAdapter);
          }
          catch (IllegalArgumentException e)
          {
            e.printStackTrace();
          }
          break;
        }
        case 20:
        {
          try
          { 
            mManager.startCommunication(new BTForaWeightScaleDevice(mBluetoothAdapter.getRemoteDevice(ud.toMacAddress()), ud.deviceType, mManager), mBluetoothAdapter);
          }
          catch (IllegalArgumentException e)
          {
            e.printStackTrace();
          }
          break;
        }
        case 21:
        {
          try
          { 
            mManager.startCommunication(new BTForaBloodPressureDevice(mBluetoothAdapter.getRemoteDevice(ud.toMacAddress()), ud.deviceType, mManager), mBluetoothAdapter);
          }
          catch (IllegalArgumentException e)
          {
            e.printStackTrace();
          }
          break;
        }
      }
    }
		
		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sessions are shut down before reloading so devices no longer stored are dropped, and
			// then the current list is started.
			mManager.shutdown(true);
			reloadData();
		}
	};
	
	private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int intent_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			// TURNING_ON, TURNING_OFF and a missing extra (-1) are ignored. OFF leads reloadData
			// to shut down, and ON leads it to start sessions.
			if(intent_state == BluetoothAdapter.STATE_OFF || intent_state == BluetoothAdapter.STATE_ON)
			{
				reloadData();
			}
		}
		
	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
    mManager.shutdown(true);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and that exception is swallowed here.
		try
		{
			unregisterReceiver(mReceiver);
			unregisterReceiver(antState);
			unregisterReceiver(btStateReceiver);
		}
		catch(IllegalArgumentException e) {}
	}
}

package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ActivitySettings;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.services.ServiceBT;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class BTManager implements BTInterface {

	private ConcurrentHashMap<String, BTHealthDevice> mRunningQueue = new ConcurrentHashMap<String, BTHealthDevice>();
	private ConcurrentHashMap<String, BTHealthDevice> mDelayedQueue = new ConcurrentHashMap<String, BTHealthDevice>();

    /** The context that is executing this command */
    private ServiceBT mContext;
	private Handler mHandler;
    
	public BTManager(BluetoothAdapter adapter, ServiceBT context) {
        mContext = context;
        mHandler = new Handler();
	}
	
	public void startCommunication(BTHealthDevice device, BluetoothAdapter adapter) {
		new BTThread(device, this).start();
        NotificationCenter.INSTANCE.addNotification(Note.NoteType.BTDeviceOpenChannel,
                device.btDevice.getAddress().replaceAll(":", ""),
                device.type);
	}
	
	@Override
	public void OnCommunicationReady(BTHealthDevice device, BluetoothSocket socket) {
		Log.e(null, "Device communitating "+device.btDevice.getAddress());
		// when we have a communication, we remove all "thinking" 
		mHandler.removeCallbacksAndMessages(null);
		mDelayedQueue.clear();
		
		// and stop all ongoing communications
		for (BTHealthDevice d:mRunningQueue.values()) {
			if (!d.btDevice.getAddress().equals(device.btDevice.getAddress())) d.shutdown();
		}
		
		mRunningQueue.put(device.btDevice.getAddress(), device);

		NotificationCenter.INSTANCE.prepareNotification(mContext.getString(getDeviceString(device.type)), device.type, mContext, true);
        NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDeviceConnected, device.btDevice.getAddress().replaceAll(":", "").toUpperCase(Locale.getDefault()), device.type);
		Intent antUpdateIntent = new Intent("cz.ixvovo.eVito.ANT_STATE_UPDATE");
		antUpdateIntent.putExtra("fromBT", true);
		antUpdateIntent.putExtra(ActivitySettings.ANT_INTENT, false);
		mContext.sendBroadcast(antUpdateIntent);
		// started last, so that a quick session's end (notification cancelled, ANT on) comes after
		device.startCommunication(socket);
	}

	@Override
	public void OnCommunicationFailed(BTHealthDevice device) {
		Log.e(null, "Device failed "+device.btDevice.getAddress());
		mDelayedQueue.put(device.btDevice.getAddress(), device);
		if (mRunningQueue.size() == 0) startTimeout(device.btDevice.getAddress());
	}
    
	@Override
	public void OnCommunicationFinished(BTHealthDevice device, SmartLabData data) {
		NotificationCenter.INSTANCE.cancel(device.type);

        NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDeviceDisconnected, device.btDevice.getAddress().replaceAll(":", ""), data.deviceType);
        NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDataReceived, device.btDevice.getAddress().replaceAll(":", ""), data.data.size(), data.deviceType);

		mRunningQueue.remove(device.btDevice.getAddress());
		mDelayedQueue.put(device.btDevice.getAddress(), device);
		startTimeout(device.btDevice.getAddress());
		
		Intent antUpdateIntent = new Intent("cz.ixvovo.eVito.ANT_STATE_UPDATE");
		antUpdateIntent.putExtra(ActivitySettings.ANT_INTENT, true);
		mContext.sendBroadcast(antUpdateIntent);
		mContext.reloadData();
	}

	public void shutdown(boolean unregisterReceiver) {
		if (unregisterReceiver) {
			mHandler.removeCallbacksAndMessages(null);
		}
		for (BTHealthDevice d:mRunningQueue.values()) {
			d.shutdown();
		}
		mDelayedQueue.clear();
		mRunningQueue.clear();
	}
	
	///// TIMEOUT stuff
	private void startTimeout(String address) {
		mHandler.postDelayed(new BTRunnable(address), (5+(int)(Math.random()*10))*1000);
	}
	
	private class BTRunnable implements Runnable {

		private String mAddress;
		
		public BTRunnable(String address) {
			mAddress = address;
		}
		
		@Override
		public void run() {
			if ((mDelayedQueue == null)||(mRunningQueue == null)) return;
			BTHealthDevice dev = mDelayedQueue.get(mAddress);
			if ((dev != null)&&(dev.btDevice != null)&&(dev.btDevice.getAddress() != null)) {
				Log.e(null, "Device restat");
				mDelayedQueue.remove(dev.btDevice.getAddress());
				new BTThread(dev, BTManager.this).start();
			}
		}
	} 

	private int getDeviceString(int deviceType) {
        int resId = 0;
        switch (deviceType) {
            case 19:
                resId = R.string.prenosDatGlukometr;
                break;
            case 20:
                resId = R.string.prenosDatVaha;
                break;
            case 21:
                resId = R.string.prenosDatTonometr;
                break;
        }
        return resId;
	}
}

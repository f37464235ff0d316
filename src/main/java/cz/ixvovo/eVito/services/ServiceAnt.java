/*
 * Owns the link to the ANT+ radio. It binds ANTPlusService, sets up that service's AntPlusManager,
 * and receives the manager's events as AntPlusManager.Callbacks. Receivers registered in onCreate
 * switch the radio on or off, follow which track is recording and toggle heart-rate pairing.
 * Heart-rate readings are rebroadcast and either handed to HRMDataHandler or stored against the
 * active track. Transfers from other devices drive progress notifications and, once complete, pass
 * their data to HandlerConnector. This service is also HandlerConnector's callbacks object, and
 * connectordidFinishSendingWithResult turns a sending result into notifications.
 */
package cz.ixvovo.eVito.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.ant.ANTPlusService;
import cz.ixvovo.eVito.ant.AntPlusManager;
import cz.ixvovo.eVito.ant.ChannelConfiguration;
import cz.ixvovo.eVito.ant.HRMData;
import cz.ixvovo.eVito.ant.smartData.HandlerConnector;
import cz.ixvovo.eVito.ant.smartData.SendAntData.HandlerConnectorResult;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.provider.HRMMeta;
import cz.ixvovo.eVito.provider.Note.NoteType;
import cz.ixvovo.eVito.serverData.HRMDataHandler;
import cz.ixvovo.eVito.supportStructures.HeartRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ServiceAnt extends Service implements AntPlusManager.Callbacks {

	public static final String ANT_UPDATE_INTENT = "cz.ixvovo.eVito.ANT_STATE_UPDATE";
	public static final String ANT_COMM_RUNNING_CATEGORY = "ANT_COMM_RUNNING_CATEGORY";
	public static final String HRM_UPDATE_INTENT = "cz.ixvovo.eVito.HRM_VALUE_UPDATE";
	public static final String HRM_DEVICE_ID = "HRM_DEVICE_ID";
	public static final String HRM_VALUE = "HRM_VALUE";
	public static final String HRM_UPDATE_PAIRING_INTENT = "cz.ixvovo.eVito.HRM_VALUE_PAIRING_UPDATE";
	public static final String HRM_STATE = "HRM_STATE";
	public static final String HRM_DEVICE_INTENT = "cz.ixvovo.eVito.hrm_device";
	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; unbindAnt
	 * shuts it down but does not clear it.
	 */
	private AntPlusManager mAntManager;
	/**
	 * bindAnt binds again only while this is false; unbindAnt and a lost connection reset it.
	 */
	private boolean mBound;
	/**
	 * Serial numbers of non-HRM devices that are transferring now. Each is held once and removed
	 * at finish, and an empty list triggers the communication-stopped broadcast.
	 */
	private List<Integer> activeConnections;
	private static final byte DEFAULT_BIN = 0x07;
	private static final short DEFAULT_BUFFER_THRESHOLD = 0x00;
	public static final short WILDCARD = 0;
	private HRMDataHandler hrmHandler = new HRMDataHandler();
	/**
	 * -1 unless the last track broadcast reported the Active state.
	 */
	private int currentTrackId = -1;
	/**
	 * While true, heart-rate readings are not stored against the track, though they are still
	 * broadcast.
	 */
	private boolean isInPair;
	/**
	 * lastSN and lastType hold the device last announced as connected, so repeated begin callbacks
	 * post one connected note; both are reset to -1 at finish.
	 */
	private int lastSN;
	private int lastType;

	/**
	 * Registered for both pairHrm and stopPairHrm, so a pairHrm action turns pairing on and any
	 * other action turns it off.
	 */
	BroadcastReceiver hrmPair = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isInPair = intent.getAction().equals("cz.ixvovo.eVito.pairHrm");
			if (mAntManager != null)
				mAntManager.setHRMPairing(isInPair);
		}
	};

	/**
	 * A broadcast without the ANT_ON extra counts as off and unbinds the radio.
	 */
	BroadcastReceiver antStateChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// connect or disconnect ant chip
			if (intent.getBooleanExtra("ANT_ON", false)) {
				bindAnt();
			} else {
				unbindAnt();
			}
		}
	};

	BroadcastReceiver trackStateChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the Active state keeps a track id; any other state, or a missing extra, clears
			// it.
			if (intent.getIntExtra("TRACK_STATE", -1) == ServiceTrack.TrackState.Active
					.ordinal()) {
				currentTrackId = intent.getIntExtra("TRACK_ID", -1);
			} else {
				currentTrackId = -1;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The list must exist before any transfer callback, which can arrive only after the
		// binding set up below.
		activeConnections = new ArrayList<Integer>();
		// This filter has no categories, so the ANT_UPDATE_INTENT this service sends with
		// ANT_COMM_RUNNING_CATEGORY does not match it and cannot unbind the radio.
		IntentFilter broadcastAntFilter = new IntentFilter(ANT_UPDATE_INTENT);
		registerReceiver(antStateChanged, broadcastAntFilter);
		IntentFilter broadcastTrackFilter = new IntentFilter(
				"cz.ixvovo.eVito.TRACK_UPDATE");
		registerReceiver(trackStateChanged, broadcastTrackFilter);
		IntentFilter broadcastPairFilter = new IntentFilter(
				"cz.ixvovo.eVito.pairHrm");
		broadcastPairFilter.addAction("cz.ixvovo.eVito.stopPairHrm");
		registerReceiver(hrmPair, broadcastPairFilter);
		// From here on HandlerConnector reports sending results to this service; onDestroy sets
		// this back to null.
		HandlerConnector.INSTANCE.setCallbacks(this);
		// connect ant chip to this service
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The radio is bound at start only when the ANT preference is on; otherwise binding waits
		// for an ANT_UPDATE_INTENT carrying ANT_ON.
		if (settings.getBoolean(getString(R.string.antKey), false)) {
			bindAnt();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receivers are removed before unbinding, so no broadcast can call bindAnt while the
		// service is shutting down.
		unregisterReceiver(antStateChanged);
		unregisterReceiver(trackStateChanged);
		unregisterReceiver(hrmPair);
		HandlerConnector.INSTANCE.setCallbacks(null);
		unbindAnt();
		NotificationCenter.INSTANCE.cancelAllAntNotif();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients can start this service but cannot bind to it.
		return null;
	}

	/****
	 * Service connection callbacks **
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAntManager = null;
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Setup order is init, clear channel states, enable, claim, then configuration;
			// bindAnt repeats the same steps when already bound.
			mAntManager = ((ANTPlusService.LocalBinder) service).getManager();
			mAntManager.init(ServiceAnt.this);
			mAntManager.clearChannelStates();
			mAntManager.doEnable();
			mAntManager.tryClaimAnt();
			loadConfiguration();
		}
	};

	@Override
	public void errorCallback() {
	}

	@Override
	public void notifyAntStateChanged(String how) {
		// ANT_ENABLED opens the receiving channel through initAnt. ANT_DISABLED only posts a note
		// and clears ANT notifications, and the binding stays in place. Any other value is
		// ignored.
		if (how.equals("com.dsi.ant.intent.action.ANT_ENABLED")) {
			NotificationCenter.INSTANCE
					.addNotification(NoteType.ANTChipConnected);
			initAnt();
		} else if (how.equals("com.dsi.ant.intent.action.ANT_DISABLED")) {
			NotificationCenter.INSTANCE
					.addNotification(NoteType.ANTChipDisconnected);
			NotificationCenter.INSTANCE.cancelAllAntNotif();
		}
	}

	@Override
	public void notifyDataReceptionHRMData(HRMData data) {
		// Every reading is broadcast with its bpm and serial number, including readings taken
		// during pairing.
		this.sendBroadcast(new Intent(HRM_UPDATE_INTENT).putExtra(HRM_VALUE,
				data.lastBpm).putExtra(HRM_DEVICE_ID,
				data.serialNo));
		HeartRate hr = new HeartRate(data.lastBpm, (new Date(System
						.currentTimeMillis())).toGMTString());
		// With the send setting on, each reading goes to HRMDataHandler with the track id, which
		// may be -1. Otherwise a reading is stored only while a track is active and no pairing is
		// running.
		if (StaticSettings.getBooleanValue(getString(R.string.hrmSendDataKey))) {
			hrmHandler.processMeasure(hr, currentTrackId);
		} else if (currentTrackId != -1 && !isInPair) {
			HRMMeta.insertHRMValue(getContentResolver(), hr, currentTrackId);
		}
	}

	@Override
	public void notifyDataReceptionBeginForDevice(int deviceType, int serialNo) {
		/*
		 * update notification whith message that data is being transfered
		 */
		if (deviceType == SmartLabData.HRMDeviceType) {
			// A heart-rate monitor only gets a device broadcast with HRM_STATE true and is never
			// counted in activeConnections.
			this.sendBroadcast(new Intent(HRM_DEVICE_INTENT).putExtra(
					HRM_DEVICE_ID, serialNo).putExtra(HRM_STATE, true));
		} else {
			// A repeated begin for the same serial is not added twice, so a single finish empties
			// its entry.
			if (!activeConnections.contains(serialNo)) {
				activeConnections.add(serialNo);
			}
			switch (deviceType) {
			case SmartLabData.SmartLabDeviceTypeGlucose:
				NotificationCenter.INSTANCE.prepareNotification(
						getString(R.string.prenosDatGlukometr),
						R.string.prenosDatGlukometr, this, true);
				break;
			case SmartLabData.SmartLabDeviceTypeBloodPresure:
				NotificationCenter.INSTANCE.prepareNotification(
						getString(R.string.prenosDatTonometr),
						R.string.prenosDatTonometr, this, true);
				break;
			case SmartLabData.SmartLabDeviceTypePedometer:
				// ant fs a pedometer notification
				NotificationCenter.INSTANCE.prepareNotification(
						getString(R.string.prenosDatPedometer),
						R.string.prenosDatPedometer, this, true);
				break;
			case SmartLabData.SmartLabDeviceTypeWeightScale:
				NotificationCenter.INSTANCE.prepareNotification(
						getString(R.string.prenosDatVaha),
						R.string.prenosDatVaha, this, true);
				break;
			}
			// Two begin callbacks for serial 1234 of the same type post one connected note; the
			// finish then resets lastSN, so the next session posts again.
			if (lastSN != serialNo || deviceType != lastType) {
				NotificationCenter.INSTANCE.addNotification(
						NoteType.ANTDeviceConnected, "" + serialNo,
						deviceType);
				lastType = deviceType;
				lastSN = serialNo;
			}
		}

	}

	@Override
	public void notifyDataReceptionFinishedForDevice(int serialNo,
			SmartLabData data, int deviceType) {
		if (deviceType == SmartLabData.HRMDeviceType) {
			// This finish broadcast leaves out HRM_STATE, unlike the begin broadcast, which sets
			// it true.
			this.sendBroadcast(new Intent(HRM_DEVICE_INTENT).putExtra(
					HRM_DEVICE_ID, serialNo));
		} else {
			// Integer.valueOf makes this remove the serial number as an object rather than the
			// element at index serialNo.
			activeConnections.remove(Integer.valueOf(serialNo));
			// The notification to cancel is picked by data.deviceType, while the begin callback
			// picked it by its deviceType argument.
			switch (data.deviceType) {
			case SmartLabData.SmartLabDeviceTypeGlucose:
				NotificationCenter.INSTANCE
						.cancel(R.string.prenosDatGlukometr);
				break;
			case SmartLabData.SmartLabDeviceTypeBloodPresure:
				NotificationCenter.INSTANCE
						.cancel(R.string.prenosDatTonometr);
				break;
			case SmartLabData.SmartLabDeviceTypePedometer:
				// ant fs a pedometer notification
				NotificationCenter.INSTANCE
						.cancel(R.string.prenosDatPedometer);
				break;
			case SmartLabData.SmartLabDeviceTypeWeightScale:
				NotificationCenter.INSTANCE.cancel(R.string.prenosDatVaha);
				break;
			}
			// Once no device is transferring, running false is broadcast under
			// ANT_COMM_RUNNING_CATEGORY.
			if (activeConnections.size() == 0) {
				Intent i = new Intent(ANT_UPDATE_INTENT);
				i.addCategory(ANT_COMM_RUNNING_CATEGORY);
				i.putExtra("running", false);
				this.sendBroadcast(i);
			}
			// A data record whose serial number is 0 posts no disconnected note.
			if (data.serialNo != 0) {
				NotificationCenter.INSTANCE.addNotification(
						NoteType.ANTDeviceDisconnected, "" + serialNo,
						deviceType);
			}
			lastSN = -1;
			lastType = -1;
			// show notification if data collection found some problems
			if (!data.endPageReceived && !data.denied) {
				NotificationCenter.INSTANCE
						.addNotification(NoteType.ANTTransferFailed);
			}
			if (!data.denied && data.endPageReceived) {
				if (data.data.size() > 0) {
					NotificationCenter.INSTANCE.addNotification(
							NoteType.ANTDataReceived, "" + data.serialNo,
							data.data.size(), data.deviceType);
				}
				HandlerConnector.INSTANCE.sendData(data, true);
			}
		}
	}

	@Override
	public void notifyDataReceptionPartialyFinishedForDevice(int serialNo,
			int deviceType, GregorianCalendar date) {
		// Posts a transferring note for each partial completion, with the serial number and the
		// date passed in.
		NotificationCenter.INSTANCE.addNotification(
				NoteType.ANTTransferingData, "" + serialNo, date, deviceType);
	}

	@Override
	public void notifyChannelStateChanged(byte channel) {
	}

	@Override
	public void notifyChannelDataChanged(ChannelConfiguration channel) {
		// tu dostaneme pristup k atributum channelu - nazev, device type a
		// podobne
	}

	@Override
	public void connectordidFinishSendingWithResult(
			HandlerConnectorResult sendingResult) {
		// Add notification that transfering data has finished
		switch (sendingResult) {
		case HandlerConnectorResultOk:
			NotificationCenter.INSTANCE
					.addNotification(NoteType.DownloadSucced);
			break;
		case HandlerConnectorResultTimeout:
			NotificationCenter.INSTANCE
					.addNotification(NoteType.DownloadTimeout);
			break;
		case HandlerConnectorResultUserError:
			NotificationCenter.INSTANCE
					.addNotification(NoteType.DownloadFailedUser);
			break;
		case HandlerConnectorResultDataConnectionError:
		case HandlerConnectorResultServerError:
		case HandlerConnectorResultOtherError:
			NotificationCenter.INSTANCE
					.addNotification(NoteType.DownloadFailed);
			break;
		default:
			return;
		}
		if (sendingResult.equals(HandlerConnectorResult.HandlerConnectorResultDataConnectionError)
				|| sendingResult.equals(HandlerConnectorResult.HandlerConnectorResultOtherError)
				|| sendingResult.equals(HandlerConnectorResult.HandlerConnectorResultServerError)) {
			NotificationCenter.INSTANCE
					.addNotification(NoteType.NextSyncInfo);
		}
		NotificationCenter.INSTANCE
				.addNotification(NoteType.DownloadToServerEnd);
	}

	/****
	 * ANT methods
	 *****/
	private void bindAnt() {
		// bindService's result becomes mBound. If it is already bound, the manager is
		// reinitialised directly once connected, instead of binding again.
		if (!mBound)
			mBound = bindService(new Intent(this, ANTPlusService.class),
					mConnection, Context.BIND_AUTO_CREATE);
		else if (mAntManager != null) {
			// Bound but not yet connected skips this branch, since onServiceConnected runs the
			// setup when the connection arrives.
			mAntManager.init(this);
			mAntManager.clearChannelStates();
			mAntManager.doEnable();
			mAntManager.tryClaimAnt();
			loadConfiguration();
		}
	}

	private void unbindAnt() {
		// The manager is shut down before unbinding while it can still be reached.
		if (this.mAntManager != null)
			this.mAntManager.shutDown();
		
		// unbindService throws when nothing is bound. Swallowing that exception lets shutdown
		// finish and still clears mBound.
		try{
		unbindService(mConnection);
		} catch(Exception ex){
			
		}
		this.mBound = false;
	}

	/**
	 * Called on ANT_ENABLED and uses mAntManager without a null check. If the background channel
	 * is closed, it is opened with the wildcard device number and a true final flag, and then a
	 * reset is requested. If it is already open, the same call runs with false.
	 */
	public void initAnt() {
		boolean showChannels = mAntManager.checkAntState();
		// Open the receiving channel
		if (showChannels) {
			if (!mAntManager.isChannelOpen(AntPlusManager.BACKGROUND_CHANNEL)) {
				mAntManager.openChannel(AntPlusManager.BACKGROUND_CHANNEL, WILDCARD,
						(byte) 0, (byte) 0,
						(short) 0, (byte) 64,
						(byte) 0x39, true);
				mAntManager.requestReset();
			} else {
				mAntManager.openChannel(AntPlusManager.BACKGROUND_CHANNEL, WILDCARD,
						(byte) 0, (byte) 0,
						(short) 0, (byte) 64,
						(byte) 0x39, false);
			}

		}
	}

	/**
	 * Sets the default proximity bin of 7 and buffer threshold of 0 before setAntConfiguration
	 * runs.
	 */
	private void loadConfiguration() {
		mAntManager.setProximityThreshold(DEFAULT_BIN);
		mAntManager.setBufferThreshold(DEFAULT_BUFFER_THRESHOLD);

		mAntManager.setAntConfiguration();
	}

}

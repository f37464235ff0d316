/*
 * Runs the ANT radio side of the app: it binds to the ANT service through AntInterface, claims the
 * radio, keeps a wildcard search open on the background channel and turns each discovered sensor
 * into a dedicated channel. start() registers the status receiver and the timer receiver and
 * schedules a repeating alarm; init() wires the callbacks used by antError. Data on the background
 * channel triggers a channel ID request. The reply opens a channel at the lowest free number and
 * closes the background search, which the timer reopens. Every channel is tracked in
 * channelConfig, keyed by channel number. Data from tracked channels is forwarded to
 * AntRecieverService.
 */
package cz.ixvovo.eVito.ant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.dsi.ant.exception.AntServiceNotConnectedException;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.ant.smartData.AntMessageTypes;
import cz.ixvovo.eVito.ant.smartData.SendAntData;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.ant.smartData.WFAntMessage;
import cz.ixvovo.eVito.provider.UserDeviceMeta;
import cz.ixvovo.eVito.services.AntRecieverService;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

/**
 * ANT+ manager class. Initializes, receives and quits ANT functionality.
 * 
 */
public class AntPlusManager {
	public static final String TAG = "ANTApp";
	/**
	 * Device type codes are compared against byte 5 of a channel ID reply and against
	 * ChannelConfiguration.deviceType. HRM 120 also selects which channels setHRMPairing(false)
	 * closes.
	 */
	public static final byte HRM_DEVICE_TYPE = 120;
	public static final byte WEIGHT_DEVICE_TYPE = 119;
	public static final byte BP_DEVICE_TYPE = 18;
	public static final byte GLUCOSE_DEVICE_TYPE = 22;
	public static final byte PEDOMETER_DEVICE_TYPE = 100;
	/**
	 * Used as the device number of the background search, and cast to byte as the transmission
	 * type of every dedicated channel opened from a channel ID reply.
	 */
	public static final short WILDCARD = 0;
	
	public static final byte DUMMY_CHANNEL = 0x01;
	// Background searching channel
	public static final byte BACKGROUND_CHANNEL = 0x00;

	private static final short HRM_PERIOD = 8070;	// Slightly faster than 4Hz

	/**
	 * These periods are stored in config.period and later sent unchanged through
	 * ANTSetChannelPeriod in antChannelSetup.
	 */
	private static final short WEIGHT_PERIOD = 8192;
	public static final short BP_PERIOD = 8192;
	private static final short GLUCOSE_PERIOD = 8192;
	private static final short PEDOMETER_PERIOD = 8192;
	
	/**
	 * Substring looked up in the airplane-mode radio lists read from Settings.System.
	 */
	private static final String RADIO_ANT = "ant";

	// Parent activity context
	private Context mContext;

	// Channel configuration
	private SparseArray<ChannelConfiguration> channelConfig;

	/**
	 * Set by start() and the service listener. shutDown only releases the interface and service
	 * while this is true, and setAntConfiguration requires it.
	 */
	private boolean mServiceConnected = false;
	/**
	 * Tracks whether this app holds the ANT interface, and so whether the Rx message receiver
	 * should be registered.
	 */
	private boolean mClaimedAntInterface;	
	/**
	 * Raised by requestReset before the reset is sent, so the ANT_RESET broadcast handler can tell
	 * a reset this app asked for from an external one.
	 */
	private boolean mAntResetSent = false;
	/**
	 * mEnabling and mDisabling mirror the last ENABLING/DISABLING broadcasts. checkAntState
	 * reports not ready while either is set, doEnable refuses while disabling and doDisable
	 * refuses while enabling.
	 */
	private boolean mEnabling = false;
	private boolean mDisabling = false;

	private IntentFilter statusIntentFilter;

	private Callbacks mCallbackSink;

	/**
	 * When above zero, setAntConfiguration enables event buffering with this value; zero or
	 * negative disables buffering.
	 */
	private short mBufferThreshold;
	
	// This determines which device(s) you can pair with.
	private byte mProximityThreshold;

	/**
	 * When true, an HRM whose serial makes UserDeviceMeta.lacksSN return true still gets a
	 * dedicated channel.
	 */
	public boolean hrmPairing;
	/**
	 * Interface with callback functions
	 */
	public interface Callbacks {
		public void notifyChannelStateChanged(byte channelNumber);
		public void notifyAntStateChanged(String antState);
		public void notifyChannelDataChanged(ChannelConfiguration channelConfig);
		public void notifyDataReceptionBeginForDevice(int deviceType,int serialNo);
		public void notifyDataReceptionHRMData(HRMData data);
		public void notifyDataReceptionPartialyFinishedForDevice(int serialNo, int deviceType,GregorianCalendar timeStamp);
		public void notifyDataReceptionFinishedForDevice(int serialNo, SmartLabData data,int deviceType);
		public void connectordidFinishSendingWithResult(SendAntData.HandlerConnectorResult result);
		/**
		 * Called by antError after any caught AntInterfaceException; nothing is reported before
		 * init() sets the sink.
		 */
		public void errorCallback();
	}
	
	/**
	 * Only CLOSED, PENDING_OPEN and OFFLINE are assigned in this class. isChannelOpen treats every
	 * state except CLOSED and OFFLINE as open.
	 */
	public enum ChannelStates {CLOSED, PENDING_OPEN, SEARCHING, TRACKING_STATUS, TRACKING_DATA, OFFLINE};
	
	/**
	 * ANT Service Listener used to identify callback for when ANT Services is connected and disconnected
	 */
	private AntInterface.ServiceListener mAntServiceListener = new AntInterface.ServiceListener()
	{
		
		// If the interface is already claimed, the Rx receiver is registered at once. A fresh
		// claim does not register it here; that happens when the ANT_INTERFACE_CLAIMED broadcast
		// reports the claim.
		public void onServiceConnected()
		{	
			Log.d(TAG, "mAntServiceListener onServiceConnected()");

			// Set ANT service status
			mServiceConnected = true;

			// Get ANT Radio Service currents status
			try {
				mClaimedAntInterface = mAntReceiver.hasClaimedInterface();	
				if(mClaimedAntInterface) {
					// Already claimed, start receiving Rx messages
					receiveAntRxMessages(true);
				} else {
					// Attempt a claim
					mClaimedAntInterface = mAntReceiver.claimInterface();
				}
			}
			catch(AntInterfaceException e){
				antError();
			}

			Log.d(TAG, "mAntServiceListener Displaying icons only if radio enabled");
		}

		// mClaimedAntInterface is left as it was, so a later claimed broadcast or shutDown still
		// sees the previous claim.
		public void onServiceDisconnected()
		{
			Log.d(TAG, "mAntServiceListener onServiceDisconnected()");
			mServiceConnected = false;
			mEnabling = false;
			mDisabling = false;
			if(mClaimedAntInterface) {
				receiveAntRxMessages(false);
			}
		}
	};
	
	private AntInterface mAntReceiver;

	/**
	 * Constructor for the ANT Manager class
	 */
	public AntPlusManager() {

		Log.d(TAG, "AntChannelManager: enter Constructor");
		// Entries are put by openChannel and removed by closeChannel or clearChannelStates. Status
		// broadcasts only change their state.
		channelConfig = new SparseArray<ChannelConfiguration>();

		//
		// Initialize members
		//
		mClaimedAntInterface = false;

		//
		// Register for ANT Status from the manager
		//
		statusIntentFilter = new IntentFilter();
		// The filter is only built here; start() registers it, and only when the device has ANT
		// support.
		statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_ENABLED");
		statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_ENABLING");
		statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_DISABLED");
		statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_DISABLING");
		statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_RESET");
		statusIntentFilter.addAction("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION");
		statusIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

		mAntReceiver = new AntInterface();
	}

	/**
	 * Returns true only when ANT is supported and initService succeeds. The timer receiver and the
	 * repeating alarm are set up in every case, so the search tick runs even without ANT.
	 */
	public boolean start(Context context) {
		boolean initialised=false;
		mContext = context;
		
		if(AntInterface.hasAntSupport(mContext)){
			mContext.registerReceiver(mAntStatusReceiver, statusIntentFilter);

			// When the service cannot be bound, the user is sent to install it and start still
			// returns false.
			if (!mAntReceiver.initService(mContext, mAntServiceListener)){
				// No ANT Service
				Log.e(TAG, "AntChannelManager Constructor: No ANT Service.");
				requestServiceInstall();
				
			}else{
				initialised=true;
				// Covers a service that is already connected at this point; otherwise
				// onServiceConnected does the same claim handling later.
				mServiceConnected = mAntReceiver.isServiceConnected();
				// Get ANT Radio Service currents status
				if(mServiceConnected) {
					try {
						mClaimedAntInterface = mAntReceiver.hasClaimedInterface();
						if(mClaimedAntInterface) {
							// Already claimed, start receiving Rx messages
							receiveAntRxMessages(true);
						}
					}
					catch(AntInterfaceException e){
						antError();
					}
				}
			}
		}
		IntentFilter filter = new IntentFilter();
        filter.addAction("cz.ixvovo.evito.antTimer");
        context.registerReceiver(mAntTimerReciver, filter);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent i = new Intent(context, AntTimer.class);
        // shutDown cancels the alarm through this same PendingIntent, so a second start() call
        // overwrites the only reference to the first one.
        timerPendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
        // Fires immediately and then every 5000 ms of wall-clock time, waking the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5000, timerPendingIntent);
        
		return initialised;
		}

	/*
	 * Service Installer pop-up
	 */
	private void requestServiceInstall()
	{
		// Shows the install notice, then opens the store page through AntInterface.goToMarket.
		Toast installNotification = Toast.makeText(mContext, mContext.getResources().getString(R.string.Notify_Service_Required), Toast.LENGTH_LONG);
		installNotification.show();
        AntInterface.goToMarket(mContext);
	}

	/**
	 * Must run after construction for errors to reach the app, and it hands the same AntInterface
	 * instance to AntConnector.
	 */
	public void init(Callbacks callbacks) {
		mCallbackSink = callbacks;
	 // init async connector
		AntConnector.INSTANCE.init(mCallbackSink, mAntReceiver);
	}

	public void setProximityThreshold(byte proximityThreshold) {
		mProximityThreshold = proximityThreshold;
	}
	
	/**
	 * Set the buffering threshold value
	 * @param bufferThreshold  Buffer threshold setting
	 */
	public void setBufferThreshold(short bufferThreshold) {
		mBufferThreshold = bufferThreshold;
	}

	/**
	 * Function used to check if the radio was successfully enabled and we have access to the ANT interface
	 * @return  Reliable indicator of overall radio/interface status
	 */
	public boolean checkAntState()
	{
		try
		{
			if (!AntInterface.hasAntSupport(mContext)) {
				Log.w(TAG, "updateDisplay: ANT not supported");
				return false;
			}
			if(isAirPlaneModeOn())
			{
				return false;
			}
			if(mEnabling)
			{
				return false;
			}
			if(mDisabling)
			{
				return false;
			}
			boolean ready = false;
			if (mServiceConnected) 
			{
				if (mAntReceiver.isEnabled())
				{
					// Because of short-circuiting, claimInterface is only attempted when the
					// interface is not held. The result is not stored in mClaimedAntInterface.
					if(mAntReceiver.hasClaimedInterface() || mAntReceiver.claimInterface())
					{
						ready = true;
					}
				}
			}
			else 
			{
				Log.w(TAG, "updateDisplay: Service not connected");
			}
			return ready;
		} 
		catch (AntInterfaceException e) {
			antError();
			return false;
		}
	}

	/**
	 * Asks the service to force a claim, naming this app by its app_name string; the outcome
	 * arrives later as a claimed broadcast.
	 */
	public void tryClaimAnt(){
		try {
			mAntReceiver.requestForceClaimInterface(mContext.getResources().getString(R.string.app_name));
		} catch (AntInterfaceException e) {
			antError();
		}
	}
	/**
	 * Tears down in reverse of start(): receivers first, then the alarm, so no tick reopens the
	 * search. The Rx receiver, interface and service follow. Unregistering a receiver that is not
	 * registered is swallowed.
	 */
	public void shutDown(){
		try {
			mContext.unregisterReceiver(mAntTimerReciver);
			mContext.unregisterReceiver(mAntStatusReceiver);
		}catch(IllegalArgumentException e) {
			
		}
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(timerPendingIntent);
		receiveAntRxMessages(false);
		
		if (mServiceConnected) {
			try {
				if(mClaimedAntInterface) {
					// Claimed interface at some point during operation: release it
					Log.d(TAG, "AntChannelManager.shutDown: Releasing interface");
					mAntReceiver.releaseInterface();
				}
				
				mAntReceiver.stopRequestForceClaimInterface();
			}
			catch(AntServiceNotConnectedException e){} // If the ANT Service isn't connected then no action required
			catch(AntInterfaceException e) {
				Log.w(TAG, "Exception in AntChannelManager.shutDown", e);
			} 
			
			// Channel entries are only cleared when the service was connected, and no close
			// commands are sent for them.
			clearChannelStates();
			
			// Release ANT interface ref counts
			mAntReceiver.releaseService();
		}
	}										

	/**
	 * Does nothing unless the service is connected, the interface is claimed and the radio is
	 * enabled. This lets requestReset and the reset handler call it unconditionally.
	 */
	public void setAntConfiguration() {

		try {
			if(mServiceConnected && mClaimedAntInterface && mAntReceiver.isEnabled()) {

				// Set event buffering
				try {
					if (mBufferThreshold>0)
					{
						// mBufferThreshold goes in the second and fourth arguments, with -1 in the
						// first and third.
						mAntReceiver.ANTConfigEventBuffering((short)-1, mBufferThreshold, (short)-1, mBufferThreshold);
					}
					else
					{
						mAntReceiver.ANTDisableEventBuffering();
					}
				}
				catch (AntInterfaceException e) {
					Log.e(TAG, "Could not configure event buffering", e);
				}
			}
			else {
				Log.i(TAG, "Can't set event buffering right now.");
			}
		} catch (AntInterfaceException e) {
			Log.e(TAG, "Problem checking enabled state.");
		}

	}

	private void antError() {
		if (mCallbackSink!=null) {
			mCallbackSink.errorCallback();
		}

	}

	/**
	 * ANT timer receiver: keeps the background searching channel open
	 */
	private final BroadcastReceiver mAntTimerReciver = new BroadcastReceiver()
	{
		// Every alarm tick restores the background wildcard search on channel 0 with device type
		// 0, transmission type 0, period 0, channel type 0x40 and frequency 57. It does this when
		// the channel has no entry, which is the case after a sensor was found and closeChannel
		// removed it, or when its entry is CLOSED or OFFLINE.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(channelConfig.get(BACKGROUND_CHANNEL) == null)
			{
				openChannel(BACKGROUND_CHANNEL, WILDCARD, (byte) 0, (byte) 0, (short) 0, (byte) 0x40, (byte) 57, false);
			}
			else if(!isChannelOpen(BACKGROUND_CHANNEL))
			{
				openChannel(BACKGROUND_CHANNEL, WILDCARD, (byte) 0, (byte) 0, (short) 0, (byte) 0x40, (byte) 57, false);
			}
		}
	};

	/**
	 * ANT Status intent receiver
	 */
	private final BroadcastReceiver mAntStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each branch updates local flags or channel states first. The raw action is then
			// always passed to notifyAntStateChanged at the end.
			final String ANTAction = intent.getAction();
			Log.d(TAG,"enter onReceive: " +ANTAction);
			if(ANTAction.equals("com.dsi.ant.intent.action.ANT_ENABLING")) 
			{
				Log.i(TAG, "onReceive: ANT ENABLING");
				mEnabling = true;
				mDisabling = false;
			} 
			else if(ANTAction.equals("com.dsi.ant.intent.action.ANT_ENABLED")) 
			{
				Log.i(TAG, "onReceive: ANT ENABLED");
				mEnabling = false;
				mDisabling = false;
			}
			else if(ANTAction.equals("com.dsi.ant.intent.action.ANT_DISABLING")) 
			{
				Log.i(TAG, "onReceive: ANT DISABLING");
				mEnabling = false;
				mDisabling = true;
			}
			else if(ANTAction.equals("com.dsi.ant.intent.action.ANT_DISABLED")) 
			{
				Log.i(TAG, "onReceive: ANT DISABLED");

				// Channels are marked CLOSED but stay in channelConfig, so their numbers and
				// serials remain reserved for findFreeChannelNum.
				if (channelConfig != null)
				{	
					for(int i=0; i < channelConfig.size(); i++)
					{
						ChannelConfiguration config = channelConfig.valueAt(i);
						config.state = ChannelStates.CLOSED;
					}
				}

				mEnabling = false;
				mDisabling = false;
				
				Log.i(TAG, "Stopping service.");
				mContext.stopService(new Intent(mContext, ANTPlusService.class));
			}
			else if(ANTAction.equals("com.dsi.ant.intent.action.ANT_RESET")) 
			{
				Log.d(TAG, "onReceive: ANT RESET");
				Log.i(TAG, "Stopping service.");
				mContext.stopService(new Intent(mContext, ANTPlusService.class));
				// Without mAntResetSent the reset came from elsewhere and every tracked channel is
				// marked CLOSED. Otherwise the flag is cleared and channels opened with
				// isOnNextReset are set up now.
				if (!mAntResetSent)
				{
					Log.d(TAG, "onReceive: ANT RESET: Resetting state");

					//If ant reset was not requested from the app assume the radio has been shut down and reset our state.
					if (channelConfig != null){

						for(int i=0; i<channelConfig.size(); i++)
						{
							ChannelConfiguration config = channelConfig.valueAt(i);
							if(config.state != ChannelStates.CLOSED) {
								config.state = ChannelStates.CLOSED;
							}
						}
					}

				}else{

					mAntResetSent = false;
					//If app requested the reset then the reset has now finished and we can continue with any defered startup.
					setAntConfiguration();
					//Open channels that where deferred
					if (channelConfig != null){

						for(int i=0; i<channelConfig.size(); i++)
						{
							ChannelConfiguration config = channelConfig.valueAt(i);

							if(config.deferToNextReset) {
								// Calling openChannel with isOnNextReset false replaces the stored
								// entry and runs antChannelSetup. The transmission type switch is
								// applied again to the stored value.
								openChannel(config.channelNum, config.deviceNumber, config.deviceType, config.transmissionType, config.period, config.channelType, config.freq, false);
							}

						}
					}

				}

			}
			else if(ANTAction.equals("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION"))
			{
				Log.i(TAG,"onReceive: ANT INTERFACE CLAIMED");
				// The previous value tells a fresh claim apart from losing a claim this app held.
				// If neither holds, nothing changes.
				boolean hadClaimedInterface = mClaimedAntInterface;
				try {
					mClaimedAntInterface = mAntReceiver.hasClaimedInterface();
					if(mClaimedAntInterface) {
						Log.i(TAG, "onReceive: ANT Interface claimed");
						// Claimed interface: start receiving Rx messages
						receiveAntRxMessages(true);
					}
					else if(hadClaimedInterface) {
						Log.i(TAG, "onReceive: ANT Interface released");
						Log.i(TAG, "Stopping service.");
						mContext.stopService(new Intent(mContext, ANTPlusService.class));
						
						// Release interface: stop receiving Rx messages until reclaim succeeds
						receiveAntRxMessages(false);
					}
				}
				catch(AntInterfaceException e) {
					antError();
				}
			}
			else if(ANTAction.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) 
			{
				Log.i(TAG, "onReceive: AIR_PLANE_MODE_CHANGED");

				// Reading the settings again decides the direction: on closes all channels and
				// reports ANT_DISABLED, off reports ANT_ENABLING. The raw airplane action is still
				// sent afterwards, so the sink gets two notifications.
				if(isAirPlaneModeOn()) 
				{
					if (channelConfig != null){	
						for(int i=0; i<channelConfig.size(); i++)
						{
							ChannelConfiguration config = channelConfig.valueAt(i);
							config.state = ChannelStates.CLOSED;
						}
					}
					Log.i(TAG, "Stopping service.");
					mContext.stopService(new Intent(mContext, ANTPlusService.class));
					
					if(mCallbackSink != null) {
						mCallbackSink.notifyAntStateChanged("com.dsi.ant.intent.action.ANT_DISABLED");
					}
				}
				else
				{
					if(mCallbackSink != null) {
						mCallbackSink.notifyAntStateChanged("com.dsi.ant.intent.action.ANT_ENABLING");
					}
				}
			}
			if(mCallbackSink != null) {
				mCallbackSink.notifyAntStateChanged(ANTAction);
			}
		}
	};
	
	/**
	 * Configure this ANT channel using the requested parameters
	 * @param channelNumber			Channel number to use to initialize the sensor
	 * @param deviceNumber			Device number to connect to as the ANT channel ID
	 * @param deviceType			Device type to connect to as the ANT channel ID
	 * @param transmissionType			Transmission type to connect to as the ANT channel ID
	 * @param period				Messaging period to use for the ANT channel
	 * @param channelType			Channel type for master/slave and Tx/Rx/Shared
	 * @param frequency			RF frequency to use for the ANT channel
	 * @param isOnNextReset				Defer opening the channel until the next ANT reset
	 */
	public void openChannel(byte channelNumber, short deviceNumber, byte deviceType, byte transmissionType, short period,
			byte channelType, byte frequency,boolean isOnNextReset)
	{

		// ANTPlusService is started on every open, including each timer-driven reopen of the
		// background search.
		Log.i(TAG, "Starting service.");
		mContext.startService(new Intent(mContext, ANTPlusService.class));
		
	    ChannelConfiguration config = new ChannelConfiguration();
	    config.channelNum = channelNumber;
		config.deviceNumber = deviceNumber;
		config.deviceType = deviceType;
				
		// Weight and pedometer keep the caller's transmission type, glucose and BP are forced to
		// 5. HRM, the background search and any other type leave config.transmissionType as
		// ChannelConfiguration initialises it.
		switch(deviceType) {

		case WEIGHT_DEVICE_TYPE:
			config.transmissionType = transmissionType;
	    	break;
	    	
		case GLUCOSE_DEVICE_TYPE:
		case BP_DEVICE_TYPE:
			config.transmissionType = 5;
	    	break;
	    	
		case PEDOMETER_DEVICE_TYPE:
			config.transmissionType = transmissionType;
	    	break;
		
	    default:
	    	break;
		}

	    config.period = period;
		config.freq = frequency;
		// The proximity threshold is copied at open time; later setProximityThreshold calls only
		// affect channels opened afterwards.
		config.proxSearch = mProximityThreshold;
		config.state = ChannelStates.PENDING_OPEN; 
		config.deferToNextReset = isOnNextReset;
		config.channelType = channelType;
		config.networkNumber = 0x01;

		// An existing entry with the same channel number is replaced, which is how deferred
		// channels are reopened in place.
		channelConfig.put(config.channelNum,config);
		
		// Deferred channels stay PENDING_OPEN in the map until the reset handler reopens them, or
		// requestReset fails and marks them CLOSED.
		if(!config.deferToNextReset) {
			antChannelSetup(config);
		}
	}

	/**
	 * Unknown channel numbers are ignored. The entry is deleted before ANTCloseChannel, so it is
	 * no longer tracked even when the close command fails.
	 */
	public void closeChannel(byte channelNumber)
	{
		ChannelConfiguration config = channelConfig.get(channelNumber);
			
		if(config!=null)
		{
			config.isInitializing=false;
			config.isDeinitializing=true;
			config.state = ChannelStates.CLOSED;

			channelConfig.delete(config.channelNum);

			try {
				mAntReceiver.ANTCloseChannel(channelNumber);
			} catch(AntInterfaceException e) {
				Log.w(TAG, "closeChannel: could not cleanly close channel " + channelNumber + ".");
				antError();
			}
		}
	}

	/**
	 * Drops every entry without sending close commands; used by shutDown after the interface is
	 * released.
	 */
	public void clearChannelStates()
	{
		Log.i(TAG, "Stopping service.");
		mContext.stopService(new Intent(mContext, ANTPlusService.class));
		if (channelConfig != null){	
			channelConfig.clear();
		}
	}
		
	/**
	 * An empty map counts as no open channel.
	 */
	public boolean isChannelOpen(byte channelNumber){
		boolean isOpen=false;
		if (channelConfig != null){
			if(channelConfig.size()!=0){
				if(channelConfig.get(channelNumber).state!=ChannelStates.CLOSED && channelConfig.get(channelNumber).state!=ChannelStates.OFFLINE){
					isOpen=true;
				}
			}
		}
		return isOpen;
	}
	/**
	 * Request an ANT Reset
	 */
	public void requestReset()
	{
    	// The flag is raised before the reset so the ANT_RESET broadcast sees it. On failure the
    	// flag is dropped, and deferred channels are marked CLOSED and no longer deferred, so no
    	// later reset reopens them.
    	try {
	    	mAntResetSent = true;
	        mAntReceiver.ANTResetSystem();
	        setAntConfiguration();
    	} catch(AntInterfaceException e) {
    		Log.e(TAG, "requestReset: Could not reset ANT", e);
    		mAntResetSent = false;

			if (channelConfig != null)
			{
				for(int i=0; i<channelConfig.size(); i++) {
					ChannelConfiguration c = channelConfig.valueAt(i);
					if(c.deferToNextReset) {
						c.deferToNextReset = false;
						c.state = ChannelStates.CLOSED;
					}
				}	
			}
    	}
	}
	
	/**
	 * False when the service is not connected or the query throws.
	 */
	public boolean isEnabled()
	{
		boolean enabled = false;
		
		if((mAntReceiver!=null) && (mAntReceiver.isServiceConnected()))
		{
			try {
				enabled = mAntReceiver.isEnabled();
			} catch (AntInterfaceException e) {
				Log.w(TAG, "Problem checking enabled state.");
			}
		}
		return enabled;
	}
	/**
	 * Ignored while a disable is in progress or while airplane mode covers ANT; failures are only
	 * logged.
	 */
	public void doEnable()
	{
		if((mAntReceiver!=null) && (!mDisabling))
		{
			if(!isAirPlaneModeOn())
			{
				try
				{
					mAntReceiver.enable();
				}
				catch (AntInterfaceException e) 
				{
					Log.e(TAG, "Could not enable ANT.");
				}
			}
		}
	}	
	/**
	 * Ignored while an enable is in progress.
	 */
	public void doDisable()
	{
		if((mAntReceiver!=null) && (!mEnabling))
		{
			try
			{
				mAntReceiver.disable();
			}
			catch (AntInterfaceException e) 
			{
				Log.e(TAG, "Could not enable ANT.");
			}
		}
	}
	
	/**
	 * Set by start() and cancelled by shutDown.
	 */
	private PendingIntent timerPendingIntent;
	/**
	 * Utiliy function to create a hex string from an array of bytes.
	 * @param data The bytes to convert.
	 * @return The hex string representation of the provided bytes.
	 */
	public static String getHexString(byte[] data) 
	{

		// Each byte becomes two uppercase hex digits in brackets; the & 0xFF keeps negative bytes
		// from sign-extending. For example {0x0A, (byte)0xFF} gives "[0A][FF]", and null gives an
		// empty string.
		if(data == null) {
			return "";
		}

		StringBuffer messageString = new StringBuffer();

	    for (int i = 0; i < data.length; i++) 
	    {
	      messageString.append("[");
	      messageString.append(String.format("%02X", data[i] & 0xFF));
	      messageString.append("]");
	    }

	    return messageString.toString();
	}

	/*
	 * Initialize ANT parameters to a specified channel
	 * @param config The configuration for the channel
	 */
	private void antChannelSetup(ChannelConfiguration config) {
		// Commands go in the order assign, channel ID, period, frequency, search timeouts, then
		// open. The first exception skips the rest and calls antError, leaving the entry
		// PENDING_OPEN in channelConfig.
		try {
			config.isInitializing = true;
			config.isDeinitializing = false;
			//Set ANT Parameters and open channel
			mAntReceiver.ANTAssignChannel(config.channelNum, config.channelType, config.networkNumber);
			mAntReceiver.ANTSetChannelId(config.channelNum, config.deviceNumber, config.deviceType, config.transmissionType);
			mAntReceiver.ANTSetChannelPeriod(config.channelNum, config.period);
			mAntReceiver.ANTSetChannelRFFreq(config.channelNum, config.freq);
			mAntReceiver.ANTSetChannelSearchTimeout(config.channelNum, (byte)0);
			mAntReceiver.ANTSetLowPriorityChannelSearchTimeout(config.channelNum, (byte)0xFF);
			mAntReceiver.ANTOpenChannel(config.channelNum);
		} catch (AntInterfaceException e) {
			antError();
		}
	}

	/**
	 * ANT Message Receiver
	 */
	private final BroadcastReceiver mAntMessageReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The receiver's context replaces mContext, which later startService and stopService
			// calls then use.
			mContext = context;
			final String ANTAction = intent.getAction();

			// Look for correct Intent
			if(!ANTAction.equals("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION")) {
				Log.e(TAG, "Not RX message");
				return;
			}

			// Extract the Rx message from the intent
			byte[] ANTRxMessage = intent.getByteArrayExtra("com.dsi.ant.intent.ANT_MESSAGE");

			Log.d(TAG, "Rx:" + AntPlusManager.getHexString(ANTRxMessage));

			// Bytes 1 and 2 are read for every message, so three bytes are the minimum.
			if(ANTRxMessage == null || ANTRxMessage.length < 3) {
				Log.e(TAG, "Malformed RX message");
				return;
			}

			// Dispatch on the message id
			switch(ANTRxMessage[1])
			{
			// Channel events read bytes 3 and 4, so they need at least five bytes.
			case AntMessageTypes.AntMessageTypeChannelEvent: // response / event
				if(ANTRxMessage.length < 5) {
					Log.e(TAG, "Malformed RX message");
					break;
				}
				responseEventHandler(context, ANTRxMessage);	           	            
				break;
			case AntMessageTypes.AntMessageTypeDataBroadCast: // broadcast data
			case AntMessageTypes.AntMessageTypeDataAck: // acknowledged data
			case AntMessageTypes.AntMessageTypeDataBurst: // burst data
				
				// Only the low five bits hold the channel; for example 0x21 gives channel 1.
				byte channelNum = (byte)(ANTRxMessage[2] & 0x1F); // Mask out any extra Rx info 
				// If we get a broadcast message on the background searching channel, 
				// the channel needs to be configured since we've closed it after first msg.
				// so we request a channel id to get dev num and dev type (and trans tpye)
				if(channelNum == BACKGROUND_CHANNEL)
				{
					try {
						mAntReceiver.ANTRequestMessage(channelNum, AntMessageTypes.AntMessageTypeChannelID);
					} catch (AntInterfaceException e) {
						e.printStackTrace();
					}
					return;
				}
	            	            
				WFAntMessage message = new WFAntMessage(ANTRxMessage);
				ChannelConfiguration config = channelConfig.get(channelNum);

					// We have a config, so pull data out and broadcast with device type
				if(config != null) {
					// Messages on channels with no entry are dropped. Tracked channels pass the
					// message, device type, channel and device number to AntRecieverService with
					// action 3.
					Intent i = new Intent(context, AntRecieverService.class);
					i.putExtra("action", 3);
					i.putExtra("data", message);
					i.putExtra("deviceType", config.deviceType);
					i.putExtra("channel", channelNum);
					i.putExtra("deviceNum", config.deviceNumber);
					context.startService(i);
				}	            
				break;
			case AntMessageTypes.AntMessageTypeChannelID: // channel id
				// Bytes 3 to 5 are read, so six bytes are required.
				if(ANTRxMessage.length < 6) {
					Log.e(TAG, "Malformed RX message");
					break;
				}
				// The serial is little-endian: bytes 0x34, 0x12 give 0x1234 (4660). Values above
				// 32767 become negative in a short, so lacksSN gets the unsigned value; 0xFFFE is
				// stored as -2 but checked as 65534.
				short serialNumber = (short)(((ANTRxMessage[0x03] & 0xFF) | ((ANTRxMessage[0x04] & 0xFF) << 8)) & 0xFFFF);
				short deviceType = (short)(ANTRxMessage[0x05] & 0xFF);
				
				byte channelNumber = (byte)(ANTRxMessage[2] & 0x1F); // Mask out any extra Rx info
				// Serials for which lacksSN holds only get a channel when they are HRMs and
				// pairing is on. The background search is closed either way, and no running
				// broadcast is sent.
				if (UserDeviceMeta.lacksSN(serialNumber & 0xFFFF)){
					if (deviceType==HRM_DEVICE_TYPE && hrmPairing){
						
							if (findFreeChannelNum(serialNumber) != -1) {// findFree returns -1 if serial already in use
								openChannel(findFreeChannelNum(serialNumber), serialNumber, HRM_DEVICE_TYPE, (byte) WILDCARD, HRM_PERIOD, (byte) 0x00, (byte) 57, false);	
							}
					}
					closeChannel(BACKGROUND_CHANNEL);
					return;
				}
				// -1 means the serial is already tracked, so a second channel is never opened for
				// the same device.
				byte freeChannelNum = findFreeChannelNum(serialNumber);
				if (freeChannelNum == -1) {// findFree returns -1 if serial already in use 
					closeChannel(BACKGROUND_CHANNEL);
				} else {
					// All dedicated channels use wildcard transmission type, channel type 0x00 and
					// frequency 57, with the period of their type. Unknown types open nothing but
					// still send the running broadcast and close the search.
					switch (deviceType) {
					case HRM_DEVICE_TYPE:
						openChannel(freeChannelNum, serialNumber, HRM_DEVICE_TYPE, (byte) WILDCARD, HRM_PERIOD, (byte) 0x00, (byte) 57, false);
						break;
					case WEIGHT_DEVICE_TYPE:
						openChannel(freeChannelNum, serialNumber, WEIGHT_DEVICE_TYPE, (byte) WILDCARD, WEIGHT_PERIOD, (byte) 0x00, (byte) 57, false);
						break;
					case BP_DEVICE_TYPE:
						openChannel(freeChannelNum, serialNumber, BP_DEVICE_TYPE, (byte) WILDCARD, BP_PERIOD, (byte) 0x00, (byte) 57, false);
						break;
					case GLUCOSE_DEVICE_TYPE:
						openChannel(freeChannelNum, serialNumber, GLUCOSE_DEVICE_TYPE, (byte) WILDCARD, GLUCOSE_PERIOD, (byte) 0x00, (byte) 57, false);
						break;
					case PEDOMETER_DEVICE_TYPE:
						openChannel(freeChannelNum, serialNumber, PEDOMETER_DEVICE_TYPE, (byte) WILDCARD, PEDOMETER_PERIOD, (byte) 0x00, (byte) 57, false);
						break;
					default:break;
					}
					
					// running intent
					Intent runningIntent = new Intent("cz.ixvovo.eVito.ANT_STATE_UPDATE");
					// The action, category and running extra are all a receiver needs to match
					// this broadcast.
					runningIntent.addCategory("ANT_COMM_RUNNING_CATEGORY");

					runningIntent.putExtra("running", true);

					context.sendBroadcast(runningIntent);
	
					// Removing the background entry makes the next timer tick start a fresh
					// search.
					closeChannel(BACKGROUND_CHANNEL);
				}
				break;
			} // END switch RX type
		} // END onReceive

		// Any tracked entry with the same device number blocks the serial, including the
		// background search with WILDCARD, so serial 0 always yields -1. For example, entries at
		// 0, 1 and 3 give 2.
		private byte findFreeChannelNum(short deviceId) {
			byte freeChannelNum = -1;
			for (int i = 0; i < channelConfig.size(); i++) {
				ChannelConfiguration c = channelConfig.valueAt(i);
				if (c.deviceNumber == deviceId) {
					return -1;
				}
			}
			// the lowest number after the background channel that no open channel holds
			for (freeChannelNum = BACKGROUND_CHANNEL + 1; channelConfig.get(freeChannelNum) != null; freeChannelNum++);
			return freeChannelNum;
		}

		// Unlike the data path, the channel byte is used without the 0x1F mask.
		private void responseEventHandler(Context context, byte[] ANTRxMessage) {
			byte channelNum = ANTRxMessage[2];

			ChannelConfiguration config = channelConfig.get(channelNum);                
			// This combination unassigns the channel whether or not it is tracked.
			if((ANTRxMessage[3] == 0x01)&&(ANTRxMessage[4]== 0x07)){
				try {
					mAntReceiver.ANTUnassignChannel(channelNum);
				} catch (AntInterfaceException e) {
					antError();
				}
			} else 	if((ANTRxMessage[3] == 65)&&(ANTRxMessage[4]== 0x00)){
			} else if (config != null){
				// Event 0x08 is forwarded and the channel is then closed, which removes its entry.
				if (ANTRxMessage[4] == 0x08) {
					Intent i = new Intent(context, AntRecieverService.class);
					i.putExtra("action", 3);
					i.putExtra("data", new WFAntMessage(ANTRxMessage));
					i.putExtra("deviceType", config.deviceType);
					i.putExtra("channel", channelNum);
					context.startService(i);
					closeChannel(channelNum);
				} else {
					// We have a config, so pull data out and broadcast with device type
					if (config.deviceType == BP_DEVICE_TYPE) {
						Intent i = new Intent(context, AntRecieverService.class);
						i.putExtra("action", 3);
						i.putExtra("data", new WFAntMessage(ANTRxMessage));
						i.putExtra("deviceType", config.deviceType);
						i.putExtra("channel", channelNum);
						context.startService(i);
					} else if (config.deviceType == HRM_DEVICE_TYPE) {
						if (ANTRxMessage[3] == 76) {
							Intent i = new Intent(context, AntRecieverService.class);
							i.putExtra("action", 3);
							i.putExtra("data", new WFAntMessage(ANTRxMessage));
							i.putExtra("deviceType", config.deviceType);
							i.putExtra("channel", channelNum);
							context.startService(i);
						}
					}
					// The channel is marked OFFLINE and unassigned but stays in the map.
					// isChannelOpen then reports it closed, while findFreeChannelNum still
					// reserves its number and serial.
					if ((ANTRxMessage[3] == 0x01) && (ANTRxMessage[4] == 0x01)) {
							config.isInitializing = false;
							config.isDeinitializing = false;
							try {
								config.state = ChannelStates.OFFLINE;
								mAntReceiver.ANTUnassignChannel(config.channelNum);
							} catch (AntInterfaceException e) {
								antError();
							}
					}
				}
			}
		}

	}; // END Message Receiver

	/**
	 * Turn on ANT Rx messaging
	 * @param enable  Start (true) or Stop (false) ANT Rx messages
	 */
	private void receiveAntRxMessages(boolean enable) 
	{
		// Registers on mContext, so the context in effect at that time must be the one used when
		// unregistering. Unregistering a receiver that is not registered is swallowed.
		if(enable) 
		{
			Log.i(TAG, "receiveAntRxMessages: START");
			mContext.registerReceiver(mAntMessageReceiver, new IntentFilter("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION"));
		}
		else 
		{
			try{
				mContext.unregisterReceiver(mAntMessageReceiver);
			}
			catch (IllegalArgumentException e) {
				
			}
			Log.i(TAG, "receiveAntRxMessages: STOP");
		}
	}

	/**
	 * A utility shortcut to inform the activity if airplane mode is on.
	 * @return True if airplane mode is on, false if radio is enabled
	 */
	private boolean isAirPlaneModeOn() {

		// ANT counts as blocked only if it is listed in AIRPLANE_MODE_RADIOS and airplane mode is
		// on. Even then, a toggleable-radios list containing it makes the result false.
		boolean airplaneMode = false;

		//
		// Verify ANT is one of the radios covered by airplane mode
		//
		String radio = Settings.System.getString(mContext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_RADIOS);
		if (!radio.contains(RADIO_ANT)) {
			return airplaneMode;
		}

		//
		// Verify if airplane mode is enabled
		//
		if (Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0) {

			// In airplane mode according to the settings db, but now check if ANT
			// has been toggleable 
			airplaneMode  = true;
			try {
				// The constant is looked up by reflection so the code also runs where
				// Settings.System lacks it. Any failure leaves airplaneMode true.
				Field f = Settings.System.class.getField("AIRPLANE_MODE_TOGGLEABLE_RADIOS");
				radio = Settings.System.getString(mContext.getContentResolver(),
						(String) f.get(null));
				if (radio.contains(RADIO_ANT)) {
					airplaneMode  = false;
				} 
			} catch (Exception e) {
				// Intentionally blank
			}
		}
		return airplaneMode;
	}
	public void setHRMPairing(boolean hrmPairing){
		
		this.hrmPairing=hrmPairing;
		
		// Turning pairing on only sets the flag; turning it off also closes every HRM channel.
		if (!hrmPairing && channelConfig!=null){
			//close all HRM channels; iterate backwards since closing removes entries
			int cc = channelConfig.size();
			// With three entries, indices 2, 1 and 0 are visited, so deleting the current entry
			// never shifts one that is still to be checked.
			for(int i=cc-1;i>=0;i--){
				ChannelConfiguration config = channelConfig.valueAt(i);
				if(config!=null){
					if(config.deviceType==HRM_DEVICE_TYPE)closeChannel(config.channelNum);
				}
			}
		}
		
	}
}

/*
 * Records a GPS track from a foreground service that clients reach through TrackBinder. startTrack
 * creates the Track and starts one Timer with a one-second statistics tick and a 30-second save
 * tick, then requests GPS updates. Each fix passes through onLocationChanged, which filters it,
 * checks automatic pause, fills in a missing speed and then saves the point and updates the
 * statistics. Pausing cancels the Timer and resuming builds a new one; a manual pause also stops
 * GPS, while an automatic pause keeps it running so movement can resume the track. Every start,
 * stop and pause state change is broadcast as TRACK_UPDATE_INTENT, and heart-rate broadcasts feed
 * the statistics.
 */
package cz.ixvovo.eVito.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.activity.ActivityGPSDialog;
import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.common.Helpers;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.StaticSettings;
import cz.ixvovo.eVito.common.TextFormatter;
import cz.ixvovo.eVito.provider.GPSPointMeta;
import cz.ixvovo.eVito.serverData.GPSDataHandler;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.supportStructures.TrackList;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceTrack extends Service implements LocationListener {

	/**
	 * onTimeTick is called from StatisticTick on the Timer's background thread, not the main
	 * thread. The other callbacks are called from the service methods that change state.
	 */
	public interface TrackEventListener {

		public void onStartTrack();

		public void onPauseTrack();

		public void onResumeTrack();

		public void onTimeTick(Date actualDate);

		public void onChangedActivityType(Track.ActivityType activity);

		public void onStopTrack();

		public void onAutomaticPause();

	}

	/**
	 * The state is broadcast as its ordinal in TRACK_STATE, so reordering these constants changes
	 * the numbers receivers get.
	 */
	public enum TrackState {
		Active, PauseManual, PauseAutomatic, Stoped;
	}

	/**
	 * Used both as the SaveTick period and as the age threshold in isBetterLocation.
	 */
	private static final int TIME_CONSTANT = 30 * 1000;

	public static final String TRACK_ID = "TRACK_ID";
	public static final String TRACK_STATE = "TRACK_STATE";

	public static final String LOCATION_UPDATE_INTENT = "cz.ixvovo.eVito.LOCATION_UPDATE";
	public static final String TRACK_UPDATE_INTENT = "cz.ixvovo.eVito.TRACK_UPDATE";

	Location bestLocation = null;
	Location lastKnownGPS = null;

	private Track currentTrack;
	private Timer mTimer;
	private GregorianCalendar mDate;
	private TrackState trackState;
	/**
	 * startTime is the epoch millis when the track began, and pauseTime is the epoch millis when
	 * the latest pause began.
	 */
	private long startTime, pauseTime;
	private Location lastLocation;
	private boolean isTrackRunning;
	/**
	 * This radius decides both when a fix counts as standing still and when lastLocation moves on.
	 */
	private int pauseLimitDistance = 10;// meters
	/**
	 * minTF is 60% and maxTF is 75% of the user's maximum from settings, and both are compared
	 * with incoming heart-rate values.
	 */
	private double minTF;
	private double maxTF;
	/**
	 * Compared in seconds with the fix age in automaticTrackPause. A value of 0 disables automatic
	 * pause in checkAutomaticPause.
	 */
	private int pauseInterval;

	private final TrackBinder mBinder = new TrackBinder();
	private GPSMode mode;
	private TrackList mListeners = new TrackList();

	/**
	 * Holds the length of each finished pause in milliseconds; StatisticTick subtracts their sum
	 * from the elapsed time.
	 */
	private ArrayList<Long> pauseList = new ArrayList<Long>();
	LocationManager locManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		IntentFilter hrmFilter = new IntentFilter("cz.ixvovo.eVito.HRM_VALUE_UPDATE");
		registerReceiver(hrmReceived, hrmFilter);

		// These are read once per service creation, so a later settings change is not seen until
		// the service is recreated.
		minTF = ApplicationSettings.getUserMaxTF() * 0.6;
		maxTF = ApplicationSettings.getUserMaxTF() * 0.75;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		StaticSettings.setMonitoringState(0);
		unregisterReceiver(hrmReceived);
		stopGettinglocation();
		if (mTimer != null)
			mTimer.cancel();

		// isTrackRunning is cleared only by stopTrack, so a track that is still running or paused
		// is closed here with its end time.
		if (isTrackRunning)
			currentTrack.Close(TextFormatter.getFormatTime(currentTrack
					.getStatistics().endDate), "");

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void startTrack(Track.ActivityType type) {
		
		// A setting of true selects AutomaticSafe, which requests fixes every 50 s instead of
		// every 2 s.
		this.mode = ApplicationSettings.getGpsMode() ?GPSMode.AutomaticSafe : GPSMode.Continuous; 

		isTrackRunning = true;
		currentTrack = new Track(type, true);
		mListeners.notifyStartTrack();

		pauseList.clear();
		pauseTime = 0;
		mDate = new GregorianCalendar();
		// mDate later holds an elapsed duration rather than a clock time. UTC makes its fields
		// read as that duration, for example 65000 ms reads as 00:01:05.
		mDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		startTime = mDate.getTimeInMillis();

		mTimer = new Timer();
		// Both tasks run at once (delay 0) and then share the Timer's single background thread.
		mTimer.scheduleAtFixedRate(new StatisticTick(), 0, 1000);
		mTimer.scheduleAtFixedRate(new SaveTick(), 0, TIME_CONSTANT);

		trackState = TrackState.Active;
		pauseInterval = ApplicationSettings.getAutomaticPause() ? ApplicationSettings.getAutomaticPauseInterval() : 0;
 
		startGettinglocation();
		
		notifyTrackStateChanged();
		
		// Running in the foreground with a notification keeps the service alive while the track
		// records.
		this.startForeground(
				R.id.notificationId,
				NotificationCenter.INSTANCE.prepareNotification(
						activityTypeToString(), -1, this, false));

	}

	private void notifyTrackStateChanged() {
		Intent intent = new Intent(TRACK_UPDATE_INTENT);
		intent.putExtra(TRACK_ID, currentTrack.getID());
		intent.putExtra(TRACK_STATE, trackState.ordinal());

		sendBroadcast(intent);
	}

	public void stopTrack() {

		stopGettinglocation();

		currentTrack.getStatistics().finishPause();

		isTrackRunning = false;

		// This works even if the track is paused, because cancelling an already cancelled Timer
		// has no effect.
		mTimer.cancel();
		mTimer.purge();

		trackState = TrackState.Stoped;
		currentTrack.Close(
				TextFormatter.getFormatTime(currentTrack.getStatistics().endDate),
				"");
		mListeners.notifyStopTrack();

		NotificationCenter.INSTANCE.cancel(R.id.notificationId);
		eVitoApp.requestSync(this, "cz.ixvovo.eVito.provider.databaseprovider", -5);
		notifyTrackStateChanged();
		this.stopForeground(true);

	}

	public void changeActivityType(Track.ActivityType activity) {
		currentTrack.chagedActivityType(activity);

		currentTrack.getStatistics().refreshStatistics();
		currentTrack.Save(false);
	}

	/**
	 * Returns true only when this fix moves the track from Active into PauseAutomatic. In
	 * PauseAutomatic, a fix that no longer counts as standing still resumes the track and returns
	 * false. A manual pause or a pauseInterval of 0 leaves the state unchanged.
	 */
	private boolean checkAutomaticPause(Location location) {

		if (trackState != TrackState.PauseManual) {

			if (this.trackState == TrackState.PauseAutomatic
					&& pauseInterval != 0) {
				if (!automaticTrackPause(location))
					resumeTrack();
			} else if (this.trackState == TrackState.Active
					&& pauseInterval != 0) {
				if (automaticTrackPause(location)) {
					// The state is set before pauseTrack so that pauseTrack keeps GPS running.
					trackState = TrackState.PauseAutomatic;
					pauseTrack();
					return true;
				}
			}
		}

		return false;
	}

	protected void manuallyContinueTrack() {
		resumeTrack();

	}

	public void resumeTrack() {
		isTrackRunning = true;

		currentTrack.getStatistics().finishPause();

		// For example, a pause started at 10:00:00 and resumed at 10:02:30 adds 150000 ms, which
		// StatisticTick then leaves out of the elapsed time.
		pauseList.add(System.currentTimeMillis() - pauseTime);
		trackState = TrackState.Active;

		NotificationCenter.INSTANCE.prepareNotification(
				activityTypeToString(), R.id.notificationId, this, true);

		mListeners.notifyResumeTrack();

		// A cancelled java.util.Timer cannot schedule again, so each resume needs a new Timer.
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new StatisticTick(), 0, 1000);
		mTimer.scheduleAtFixedRate(new SaveTick(), 0, TIME_CONSTANT);

		startGettinglocation();

		this.startForeground(
				R.id.notificationId,
				NotificationCenter.INSTANCE.prepareNotification(
						activityTypeToString(), -1, this, false));
	}

	public void manualPauseTrack() {
		// The state is set first so that pauseTrack stops GPS for a manual pause.
		trackState = TrackState.PauseManual;
		pauseTrack();
	}

	private void pauseTrack() {

		currentTrack.getStatistics().startPause();

		NotificationCenter.INSTANCE.prepareNotification(
				activityTypeToString() + " - "
						+ getString(R.string.pauseButton),
				R.id.notificationId, this, true);

		// Cancelling the Timer freezes the elapsed time and stops the periodic saves for the
		// length of the pause.
		mTimer.cancel();
		mTimer.purge();

		pauseTime = System.currentTimeMillis();

		mListeners.notifyPauseTrack();

		// An automatic pause keeps taking fixes, so moving again resumes the track.
		if (trackState == TrackState.PauseManual)
			stopGettinglocation();
	}

	/**
	 * Returns false when lastLocation is null, as it is right after startGettinglocation. fixAge
	 * is the gap in whole seconds between the fix time and now, and only fixes younger than
	 * pauseInterval can pause the track. With pauseInterval 60, a fix 3 s old is checked, while a
	 * fix 90 s old never pauses.
	 */
	private boolean automaticTrackPause(Location currentLocation) {
		boolean resultPause = false;

		Date now = new Date();
		double result = 0;
		long fixAge = 0;

		if (lastLocation != null) {
			fixAge += Math.abs(currentLocation.getTime() - now.getTime()) / 1000;

			if (fixAge < pauseInterval) {
				// Pause only when still within pauseLimitDistance of lastLocation, reached at least
				// pauseInterval ago.
				result += currentLocation.distanceTo(lastLocation);
				resultPause = result <= pauseLimitDistance
						&& Helpers.DateDiff(new Date(lastLocation.getTime()), now) >= pauseInterval;
			}
		}

		return resultPause;
	}

	/**
	 * Returns null for any activity type the switch does not list.
	 */
	private String activityTypeToString() {
		String text = null;

		switch (currentTrack.getActivity_type()) {
		case Running:
			text = getString(R.string.labelActivityRunning);
			break;
		case Rollerblades:
			text = getString(R.string.labelActivityRollerBlading);
			break;
		case Downhill:
			text = getString(R.string.labelActivityDownhill);
			break;
		case Hiking:
			text = getString(R.string.labelActivityHiking);
			break;
		case Bicycle:
			text = getString(R.string.labelActivityBicycling);
			break;
		case Sky:
			text = getString(R.string.labelActivitySkiing);
			break;

		}
		return text;
	}

	public boolean isTrackRunning() {
		return isTrackRunning;
	}

	public Date getActualDate() {
		return mDate != null ? mDate.getTime() : null;
	}

	public TrackState getTrackState() {
		return trackState;
	}

	public void registerTrackEventListener(TrackEventListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void unregisterTrackEventListener(TrackEventListener listener) {
		mListeners.remove(listener);
	}

	public synchronized Track getActualTrack() {
		return currentTrack;
	}

	/**
	 * Runs once a second on the Timer thread, refreshing the statistics and advancing the elapsed
	 * time only while the track is Active.
	 */
	private class StatisticTick extends TimerTask {

		@Override
		public void run() {
			currentTrack.getStatistics().refreshStatistics();

			if (trackState == TrackState.Active) {
				long accumulatePause = 0;
				for (Long l : pauseList)
					accumulatePause += l;

				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeZone(TimeZone.getTimeZone("UTC"));
				// For example, a start at 10:00:00 with 60000 ms of pauses gives 240000 ms at
				// 10:05:00, read as 00:04:00.
				mDate.setTimeInMillis(gc.getTimeInMillis() - startTime
						- accumulatePause);

				mListeners.notifyTimeTick(mDate.getTime());
			}
		}

	}

	private class SaveTick extends TimerTask {

		@Override
		public void run() {
			currentTrack.Save(true);
		}

	}

	private void stopGettinglocation() {
		if (locManager != null) {
			locManager.removeUpdates(this);
		}
	}

	private void startGettinglocation() {
		// If GPS is disabled this opens a dialog activity, but location updates are still
		// requested below.
		checkLocationProviders();

		int time = 2000;

		// AutomaticSafe asks for a fix at most every 50000 ms, and Continuous every 2000 ms. Both
		// use a 2 m minimum move.
		if (mode == GPSMode.AutomaticSafe)
			time = 50000;

		// Cleared so speed is never derived across the gap of a pause, and the automatic pause
		// measures from the first fix after it.
		bestLocation = null;
		lastKnownGPS = null;
		lastLocation = null;

		// requestLocationUpdates throws IllegalArgumentException when the GPS provider does not
		// exist. The exception is caught, and the track then runs without fixes.
		try {
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					time, 2, this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until a fix has been accepted. Otherwise it saves bestLocation under the track
	 * ID, starts GPSReceiverService and updates the statistics with the new fix and the track's
	 * stored points.
	 */
	public void reportNewLocation() {

		if (bestLocation != null) {

			bestLocation.setTime(System.currentTimeMillis());
			GPSDataHandler.INSTANCE.SaveLocation(bestLocation,
					currentTrack.getID());

			Intent gpsIntent = new Intent(this, GPSReceiverService.class);
			gpsIntent.putExtra("action", 1);
			this.startService(gpsIntent);

			currentTrack.getStatistics().updateStatisticsWithLocation(
					bestLocation, GPSPointMeta.loadTrackCursor(getContentResolver(), currentTrack.getID()));
		}

	}

	@Override
	public void onLocationChanged(Location newLocation) {

		// Ignore inaccurate fixes and implausible altitudes
		if (newLocation.getAccuracy() >= 100 || newLocation.getAltitude()>20000)
			return;

		// A track paused automatically records no points. lastLocation is where the user last
		// moved to; a copy, because reportNewLocation restamps the fix.
		if (checkAutomaticPause(newLocation) || trackState == TrackState.PauseAutomatic)
			return;
		// lastLocation moves only after a move of more than 10 m. Standing within 10 m therefore
		// keeps its old fix time, and that age grows until automaticTrackPause can pause the
		// track.
		if (lastLocation == null || newLocation.distanceTo(lastLocation) > pauseLimitDistance)
			lastLocation = new Location(newLocation);

		// A speed of 0 also covers fixes that carry no speed, so the speed is derived from the
		// previous accepted fix.
		if (newLocation.getSpeed() == 0) {

			if (lastKnownGPS != null) {
				countSpeed(newLocation, lastKnownGPS);

			}

		}

		bestLocation = newLocation;
		reportNewLocation();
		// This is the same object that reportNewLocation restamped, so the next countSpeed
		// measures from the device time of saving, not from the original fix time.
		lastKnownGPS = newLocation;

	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TIME_CONSTANT;
		boolean isSignificantlyOlder = timeDelta < -TIME_CONSTANT;
		boolean isNewer = timeDelta > 0;

		// If it's been more than thirty seconds since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than thirty seconds older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness
		// and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private void checkLocationProviders() {
		final Boolean isGPSEnabled = locManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!isGPSEnabled) {
			showDialogEnableGPSProvider(this);
		}
	}

	private void showDialogEnableGPSProvider(Context context) {
		Intent i = new Intent(context, ActivityGPSDialog.class);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
		context.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Clients that bind get the service instance itself, so they can call startTrack, pause and
	 * the getters directly.
	 */
	public class TrackBinder extends Binder {
		public ServiceTrack getService() {
			return ServiceTrack.this;
		}
	}

	public enum GPSMode {
		Continuous, AutomaticSafe
	}


	BroadcastReceiver hrmReceived = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing extra gives 0, and that value is still passed to the statistics.
			int hrm = intent.getIntExtra("HRM_VALUE", 0);

			// Heart-rate values are ignored until the first startTrack creates a track.
			if (currentTrack != null){
				currentTrack.getStatistics().updateStatisticsWithHeartBeat(hrm);
			}

			if (hrm > maxTF) {

			} else if (hrm < minTF) {

			}

		}
	};

	private void countSpeed(Location newLocation, Location previous) {
		
		// For example, 50 m over 5 s gives 10 m/s. Anything above 55.5 m/s (about 200 km/h), or a
		// fix not later than the previous one, is discarded and the speed stays 0.
		float timeInterval = (newLocation.getTime() - previous.getTime())/1000f; 
		float distance = newLocation.distanceTo(previous);

		float speed = distance /timeInterval;
		if(timeInterval <= 0 || speed > 55.5f)
			return;
		
		// The derived speed is written into the fix itself, so the saved point and the statistics
		// both get it.
		newLocation.setSpeed(speed);

	}

}

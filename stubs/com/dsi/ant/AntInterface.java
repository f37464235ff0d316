// Stand-in for the ANT radio API (com.dsi.ant): the ANT radio is a device, which cannot be had here.
package com.dsi.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.exception.AntInterfaceException;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio that is present, enabled and claimed by this app. It keeps every command the app
 * sends in one static log, in order, and produces nothing by itself: no RX messages and no
 * status events. A test acting as the radio reads the log with {@link #getCommands()} and
 * answers with the broadcasts a real radio would send.
 *
 * Numbers in the command texts are written unsigned and in decimal (a byte 0xFF is "255").
 */
public class AntInterface {

	/** Callbacks for the connection to the ANT Radio Service. */
	public interface ServiceListener {
		void onServiceConnected();
		void onServiceDisconnected();
	}

	/** One command the app sent, with a copy of the payload of a data message. */
	public static final class Command {
		/** e.g. "assign 0 64 1", "id 0 0 0 0", "open 0", "acknowledged 1". */
		public final String text;
		/** The payload of "broadcast", "acknowledged" and "burst"; null for the others. */
		public final byte[] data;

		Command(String text, byte[] data) {
			this.text = text;
			this.data = data;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private static final List<Command> COMMANDS = new ArrayList<Command>();

	/** A copy of the commands sent so far by any instance, oldest first. */
	public static List<Command> getCommands() {
		synchronized (COMMANDS) {
			return new ArrayList<Command>(COMMANDS);
		}
	}

	/** Forgets the commands sent so far. */
	public static void clearCommands() {
		synchronized (COMMANDS) {
			COMMANDS.clear();
		}
	}

	private static void log(String text, byte[] data) {
		synchronized (COMMANDS) {
			COMMANDS.add(new Command(text, data == null ? null : data.clone()));
		}
	}

	private static int u(byte b) {
		return b & 0xFF;
	}

	private static int u(short s) {
		return s & 0xFFFF;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile ServiceListener mListener;
	private volatile boolean mConnected = false;
	private volatile boolean mEnabled = true;
	/**
	 * Starts claimed, so the app holds the interface without asking; a real radio reports it
	 * unclaimed until claimInterface succeeds.
	 */
	private volatile boolean mClaimed = true;
	private final Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			mConnected = true;
			mListener.onServiceConnected();
		}
	};

	public static boolean hasAntSupport(Context context) {
		// Always true here; the real API answers from whether the ANT radio service is installed
		// on the phone.
		return true;
	}

	/** There is no store to go to here. */
	public static void goToMarket(Context context) {
	}

	/**
	 * Keeps the listener and reports onServiceConnected later on the main looper, as a real
	 * service binding does; isServiceConnected stays false until then.
	 */
	public boolean initService(Context context, ServiceListener listener) {
		mListener = listener;
		mHandler.post(mConnect);
		return true;
	}

	/** Drops the connection; a listener that had been told it was connected is told it is not. */
	public void releaseService() {
		mHandler.removeCallbacks(mConnect);
		if (mConnected) {
			mConnected = false;
			mListener.onServiceDisconnected();
		}
	}

	public boolean isServiceConnected() {
		return mConnected;
	}

	public boolean isEnabled() throws AntInterfaceException {
		return mEnabled;
	}

	public void enable() throws AntInterfaceException {
		mEnabled = true;
		log("enable", null);
	}

	public void disable() throws AntInterfaceException {
		mEnabled = false;
		log("disable", null);
	}

	public boolean claimInterface() throws AntInterfaceException {
		// Always succeeds, whereas the real call can fail while another app holds the interface.
		mClaimed = true;
		log("claim", null);
		return true;
	}

	public boolean hasClaimedInterface() throws AntInterfaceException {
		return mClaimed;
	}

	public void releaseInterface() throws AntInterfaceException {
		mClaimed = false;
		log("release", null);
	}

	public void requestForceClaimInterface(String appName) throws AntInterfaceException {
		// Only logged; the real call asks the user whether to take the interface from the app that
		// holds it.
		log("forceClaim " + appName, null);
	}

	public void stopRequestForceClaimInterface() throws AntInterfaceException {
		log("stopForceClaim", null);
	}

	public void ANTResetSystem() throws AntInterfaceException {
		log("reset", null);
	}

	public void ANTAssignChannel(byte channel, byte channelType, byte networkNumber) throws AntInterfaceException {
		log("assign " + u(channel) + " " + u(channelType) + " " + u(networkNumber), null);
	}

	public void ANTUnassignChannel(byte channel) throws AntInterfaceException {
		log("unassign " + u(channel), null);
	}

	public void ANTSetChannelId(byte channel, short deviceNumber, byte deviceType, byte transmissionType) throws AntInterfaceException {
		log("id " + u(channel) + " " + u(deviceNumber) + " " + u(deviceType) + " " + u(transmissionType), null);
	}

	public void ANTSetChannelPeriod(byte channel, short period) throws AntInterfaceException {
		log("period " + u(channel) + " " + u(period), null);
	}

	public void ANTSetChannelRFFreq(byte channel, byte frequency) throws AntInterfaceException {
		log("freq " + u(channel) + " " + u(frequency), null);
	}

	public void ANTSetChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
		log("searchTimeout " + u(channel) + " " + u(timeout), null);
	}

	public void ANTSetLowPriorityChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
		log("lowPrioritySearchTimeout " + u(channel) + " " + u(timeout), null);
	}

	public void ANTOpenChannel(byte channel) throws AntInterfaceException {
		log("open " + u(channel), null);
	}

	public void ANTCloseChannel(byte channel) throws AntInterfaceException {
		log("close " + u(channel), null);
	}

	public void ANTRequestMessage(byte channel, byte messageId) throws AntInterfaceException {
		log("request " + u(channel) + " " + u(messageId), null);
	}

	public void ANTConfigEventBuffering(short screenOnFlushTimer, short screenOnFlushBuffer, short screenOffFlushTimer, short screenOffFlushBuffer) throws AntInterfaceException {
		log("buffering " + u(screenOnFlushTimer) + " " + u(screenOnFlushBuffer) + " " + u(screenOffFlushTimer) + " " + u(screenOffFlushBuffer), null);
	}

	public void ANTDisableEventBuffering() throws AntInterfaceException {
		log("noBuffering", null);
	}

	public void ANTSendBroadcastData(byte channel, byte[] data) throws AntInterfaceException {
		log("broadcast " + u(channel), data);
	}

	public void ANTSendAcknowledgedData(byte channel, byte[] data) throws AntInterfaceException {
		log("acknowledged " + u(channel), data);
	}

	/** Takes the whole payload at once, so nothing remains to be sent: returns 0. */
	public int ANTSendBurstTransfer(byte channel, byte[] data) throws AntInterfaceException {
		log("burst " + u(channel), data);
		return 0;
	}
}

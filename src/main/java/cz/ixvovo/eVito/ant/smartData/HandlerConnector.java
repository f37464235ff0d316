package cz.ixvovo.eVito.ant.smartData;

import android.content.Intent;
import android.util.Log;

import cz.ixvovo.eVito.activity.eVitoApp;
import cz.ixvovo.eVito.ant.AntPlusManager;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.provider.BatteryMeta;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.services.ReceiverService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public enum HandlerConnector implements SendAntData.TaskEndListener {
    INSTANCE;

    private AntPlusManager.Callbacks 	mSink;
	private List<Date> activeConnections = new ArrayList<Date>();
	private boolean sendEnded;

    public void setCallbacks(AntPlusManager.Callbacks sink) {
        this.mSink = sink;
    }

	/**
	 * Manual sends first store the device's measurements and need at least one. Automatic sends
	 * only go ahead while unsynced data exists.
	 */
	public void sendData(SmartLabData data, boolean manualSend) {
        if(manualSend) {
            if(data == null || data.data.size() == 0) {
                // A NoData note is only possible when there is a device to name.
                if(data != null)
                    NotificationCenter.INSTANCE.addNotification(Note.NoteType.NoData, data.serialNo + "", data.deviceType);
                return;
            }

            SmartLabDataOneMeasure.insertData(eVitoApp.getResolver(), new ArrayList<>(data.data.values()), data.serialNo);
        } else {
            NotificationCenter.INSTANCE.addNotification(Note.NoteType.AutoSyncMeasure);
            boolean afterSend = sendEnded;
            sendEnded = false;
            if(SmartLabDataOneMeasure.getNotSyncedDataCount() == 0) {
                NotificationCenter.INSTANCE.addNotification(Note.NoteType.NoDataAutoSync);
                return;
            }
            // The sync that ReceiverService runs right after a send leaves what that send could not
            // upload to the next sync, so a failing upload is not started again without end.
            if(afterSend)
                return;
        }

		// Every send appends a timestamp and starts only when no other is under way. onTaskEnd
		// removes the oldest and starts another send while entries remain.
		activeConnections.add(new Date());
		if(activeConnections.size() == 1)
			startSendData();
	}

    public void handlerConnectordidFinishSendingWithResult(SendAntData.HandlerConnectorResult sendingResult) {
        if (mSink != null) {
            mSink.connectordidFinishSendingWithResult(sendingResult);
        }
    }

    public void sendBatteryInfo(BatteryMeta.BatteryInfo info, boolean async) {
    }

    @Override
	/**
	 * Called after a SendAntData job is finished
	 * @param sendingResult Result of the sending
	 */
	public void onTaskEnd(SendAntData.HandlerConnectorResult sendingResult) {
		// The result goes to the sink even when the queue is already empty. Without callbacks set,
		// it is dropped.
		handlerConnectordidFinishSendingWithResult(sendingResult);
		sendEnded = true;

        if(activeConnections.size() == 0)
            return;

        activeConnections.remove(0);

        if(activeConnections.size() == 0)
			return;

		// Start sending for the next queued connection
        startSendData();
	}

    private void startSendData() {
        Log.e(null, "Sending intent to send data");
        Intent i = new Intent(eVitoApp.getAppContext(), ReceiverService.class);
        // Action 2 asks ReceiverService to send the stored data.
        i.putExtra("action", 2);
        eVitoApp.getAppContext().startService(i);
    }
}

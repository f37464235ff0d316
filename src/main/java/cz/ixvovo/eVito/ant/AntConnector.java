/*
 * Singleton that routes incoming ANT messages to one data handler per channel and forwards that
 * handler's reception events to the AntPlusManager callbacks. init must run first: it stores the
 * sink and hardware interface and creates the channel map, and until then returnResponseForMessage
 * ignores every message. A handler is created on the first non-event message of a channel and fed
 * each later message. It is dropped when a channel event carries the drop-to-search code or 7 in
 * data3, so the next message on that channel starts a fresh handler.
 */
package cz.ixvovo.eVito.ant;

import android.util.SparseArray;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.ant.smartData.AntConnectorInterface;
import cz.ixvovo.eVito.ant.smartData.AntMessageTypes;
import cz.ixvovo.eVito.ant.smartData.SmartLabBloodPressureData;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.ant.smartData.SmartLabGlucoseData;
import cz.ixvovo.eVito.ant.smartData.SmartLabPedometerData;
import cz.ixvovo.eVito.ant.smartData.SmartLabWeightScaleData;
import cz.ixvovo.eVito.ant.smartData.WFAntMessage;

import java.util.GregorianCalendar;

/**
 * Connector for general communication with ANT devices
 *
 */
public enum AntConnector implements AntConnectorInterface {
    INSTANCE;

    private AntPlusManager.Callbacks mSink;
	private AntInterface mHwCon;
	private SparseArray<SmartLabData> mMap;

    public void init(AntPlusManager.Callbacks sink, AntInterface hwCon) {
        this.mSink = sink;
        this.mHwCon = hwCon;
        // Calling init again replaces the map, discarding the handler of every channel.
        mMap = new SparseArray<SmartLabData>();
    }

	@Override
	public void smartLabDataReceptionFinishedForDevice(int serialNo, SmartLabData smartLabData, int deviceType) {
		mSink.notifyDataReceptionFinishedForDevice(serialNo, smartLabData, deviceType);
	}

	@Override
	public void smartLabDataReceptionBeginForDevice(int deviceType, int serialNo) {
		mSink.notifyDataReceptionBeginForDevice(deviceType, serialNo);
	}

    @Override
    public void smartLabDataReceptionPartialyFinishedForDevice(int serialNo,
            int deviceType, GregorianCalendar latestMeasurementDate) {
        mSink.notifyDataReceptionPartialyFinishedForDevice(serialNo, deviceType, latestMeasurementDate);
    }

	@Override
	public void hrmDataReceived(HRMData hrmData) {
		mSink.notifyDataReceptionHRMData(hrmData);
	}

    /**
     * Picks the handler class by device type; an unknown type yields null.
     */
    private SmartLabData getSmartData(short deviceType) {
        SmartLabData smart = null;
        switch (deviceType) {
        case SmartLabData.SmartLabDeviceTypeBloodPresure:
            smart = new SmartLabBloodPressureData(mHwCon, this);
            break;
        case SmartLabData.SmartLabDeviceTypeGlucose:
            smart = new SmartLabGlucoseData(mHwCon, this);
            break;
        case SmartLabData.SmartLabDeviceTypePedometer:
            smart = new SmartLabPedometerData(mHwCon, this);
            break;
        case SmartLabData.SmartLabDeviceTypeWeightScale:
            smart = new SmartLabWeightScaleData(mHwCon, this);
            break;
		case SmartLabData.HRMDeviceType:
			smart = new HRMData(mHwCon, this);
			break;
        default:
        }

        return smart;
    }

    public void returnResponseForMessage(WFAntMessage message, short channel, short deviceType, short deviceNum) {
        if(message == null || mMap == null)
            return;

        // Channel events never create a handler, so an event on a channel without one is ignored.
        // For an unknown device type null is stored, and messages on that channel are not
        // dispatched.
        if(mMap.get(channel) == null && message.messageId != AntMessageTypes.AntMessageTypeChannelEvent) {
            mMap.put(channel, getSmartData(deviceType));
        }

        if(mMap.get(channel) != null) {
            // Glucose and heart rate handlers also need the device number, so they get the
            // two-argument overload.
            switch (deviceType) {
            case SmartLabData.SmartLabDeviceTypeGlucose:
            case SmartLabData.HRMDeviceType:
                mMap.get(channel).returnResponseForMessage(message, deviceNum);
                break;

            default:
                mMap.get(channel).returnResponseForMessage(message);
                break;
            }

            if (message.messageId == AntMessageTypes.AntMessageTypeChannelEvent) {
                // The entry is removed only after the handler has been given this event, so the
                // handler still processes it first.
                if (message.data3 == AntMessageTypes.AntMessageTypeEventMessageCodeDropToSearch
                        || message.data3 == 7) {
                    mMap.delete(channel);
                }
            }
        }
    }
}

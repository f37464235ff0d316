/*
 * Heart rate handler that takes the sensor's serial from the first message's device number and
 * tracks whether the high bits of data2 change between messages. It reports the latest beat rate
 * to the connector on every sixth message.
 */
package cz.ixvovo.eVito.ant;

import android.util.Log;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.ant.smartData.AntConnectorInterface;
import cz.ixvovo.eVito.ant.smartData.AntMessageTypes;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.ant.smartData.WFAntMessage;

/**
 * App logic, which handles data from Heart Rate monitor
 */
public class HRMData extends SmartLabData {

	private int counter = 0;

	public int lastBpm;

	private HRMStatePage mStateHRM;

	public enum HRMStatePage {
		TOGGLE0, TOGGLE1, INIT, EXT
	}

	public HRMData(AntInterface hwCon, AntConnectorInterface _interface) {
		super(hwCon, _interface);
		mStateHRM = HRMStatePage.INIT;
		deviceType = HRMDeviceType;
	}

	@Override
	public WFAntMessage returnResponseForMessage(WFAntMessage message, short deviceNum) {
		if (serialNo == 0) {
			// The mask keeps the low 16 bits as an unsigned value, so a device number of -1
			// becomes 65535.
			serialNo = deviceNum & 0xFFFF;
			mInterface.smartLabDataReceptionBeginForDevice(deviceType, serialNo);
		}

		// INIT records whether the bits of data2 above the low seven start clear or set; the first
		// message where that flips moves the state to EXT, where it stays.
		if (mStateHRM != HRMStatePage.EXT) {
			if (mStateHRM == HRMStatePage.INIT) {
				if ((message.data2 & ~0b01111111) == 0) {
					mStateHRM = HRMStatePage.TOGGLE0;
				} else {
					mStateHRM = HRMStatePage.TOGGLE1;
				}
			} else if (mStateHRM == HRMStatePage.TOGGLE0) {
				if ((message.data2 & ~0b01111111) != 0) {
					mStateHRM = HRMStatePage.EXT;
				}
			} else if (mStateHRM == HRMStatePage.TOGGLE1) {
				if ((message.data2 & ~0b01111111) == 0) {
					mStateHRM = HRMStatePage.EXT;
				}
			}
		}

		lastBpm = message.data9 & 0xFF;
		counter++;

		// Messages one to five only update lastBpm; the sixth reports it and restarts the count.
		if (counter == 6) {
			mInterface.hrmDataReceived(this);
			Log.e(null, "Tep je " + lastBpm);
			counter = 0;
		}

		if (message.messageId == AntMessageTypes.AntMessageTypeChannelEvent && message.data2 == 0x4c) {
			mInterface.smartLabDataReceptionFinishedForDevice(serialNo, this, deviceType);
		}

		return null;
	}
}

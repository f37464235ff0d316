/*
 * Collects weight-scale readings over an ANT channel, one record per user profile. A product-info
 * page gives the device id, checks it with UserDeviceMeta and reports the start of reception, and
 * a beacon page records the id and the battery status. Data pages 1 to 4 and the HTB page are
 * decoded into SmartLabWeightScaleDataUserSpecific records, stored under their profile number in
 * the inherited data map. A drop-to-search channel event ends the session, denying it if no page
 * was stored. Non-denied messages get a reply with data1 set to -1, and denied ones get null.
 */
package cz.ixvovo.eVito.ant.smartData;

import android.util.Log;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.BatteryMeta;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.provider.UserDeviceMeta;

import java.util.GregorianCalendar;

public class SmartLabWeightScaleData extends SmartLabData {
	public static final byte SmartLabWeightScaleCommandBeaconRec = 0x43;
	public static final byte SmartLabWeightScaleCommandDataPage1 = 0x01;
	public static final byte SmartLabWeightScaleCommandDataPage2 = 0x02;
	public static final byte SmartLabWeightScaleCommandDataPage3 = 0x03;
	public static final byte SmartLabWeightScaleCommandDataPage4 = 0x04;
	public static final byte SmartLabWeightScaleCommandDataHtb = 0x3A;
	public static final byte SmartLabWeightScaleCommandDataPageProductInfo = 0x51;
	public static final byte SmartLabWeightScaleCommandDataPageUserProfile = 0x58;
	/**
	 * Has the same value 0x51 as the product-info page, and only the product-info name appears in
	 * the switch.
	 */
	public static final byte SmartLabWeightScaleCommandEndTransmisionRec = 0x51;
	
	/**
	 * Stays 0 until a beacon or product-info page sets it, and data pages are ignored while it is
	 * 0.
	 */
	private int deviceId;
	/**
	 * Set before the profile is checked, so a refused profile still appears in the refusal notice.
	 */
	private int profile = -1;
	
	/**
	 * Set only after a page is stored. At drop-to-search it decides whether the session counts as
	 * refused.
	 */
	public boolean dataReceived;
	
	public SmartLabWeightScaleData(final AntInterface hwCon, AntConnectorInterface antConnectorInterface){
		super(hwCon,antConnectorInterface);
		deviceType = SmartLabDeviceTypeWeightScale;
	}

	@Override
	public WFAntMessage returnResponseForMessage(WFAntMessage message) {
		WFAntMessage msg = new WFAntMessage();
		msg.data1 = message.data1;
		// This check runs before the denied test, so the finished callback fires even for a
		// session that is already denied.
		if ((message.messageId == AntMessageTypes.AntMessageTypeChannelEvent) && (message.data3 == AntMessageTypes.AntMessageTypeEventMessageCodeDropToSearch)) {
			endPageReceived = true;
			if(!dataReceived){
				denied = true;
				NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTWeightRefused, serialNo+"",profile,deviceType);
			}
			mInterface.smartLabDataReceptionFinishedForDevice(serialNo,this,deviceType);
		}
		if (denied) {
			msg = null;
		} else {
			switch (message.messageId) {
			case AntMessageTypes.AntMessageTypeChannelEvent:
				msg.data1 = -1;
				break;
			case AntMessageTypes.AntMessageTypeDataBroadCast:
			case AntMessageTypes.AntMessageTypeDataAck:
				switch (message.data2) {
				case SmartLabWeightScaleCommandDataPage1:
				case SmartLabWeightScaleCommandDataPage2:
				case SmartLabWeightScaleCommandDataPage3:
				case SmartLabWeightScaleCommandDataPage4:
					parseDataFromMessage(message);
					break;
				case SmartLabWeightScaleCommandBeaconRec:
					switch (message.data3) {
					// The beacon records the device id and battery status without any serial
					// check, and that id is enough to let data pages be parsed.
					case 0x33:
						deviceIDLSB = message.data6;
						deviceIDMSB = message.data7;
						deviceId = (deviceIDLSB & 0xFF) | ((deviceIDMSB & 0xFF) << 8);
						batteryInfo = new BatteryMeta.BatteryInfo(new GregorianCalendar().getTimeInMillis(), deviceId, getBatteryStatus(message.data8));
						break;
					default:
						break;
					}					
					break;
				case SmartLabWeightScaleCommandDataPageProductInfo:
					deviceIDLSB = message.data6;
					deviceIDMSB = message.data7;
					deviceId = (deviceIDLSB & 0xFF) | ((deviceIDMSB & 0xFF) << 8);
					denied = UserDeviceMeta.lacksSN(deviceId);
					if(denied){
						NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDeviceRefused, ""+UserDeviceMeta.getDeviceSN(deviceId,deviceType), deviceType);
					}else{
						serialNo = UserDeviceMeta.getDeviceSN(deviceId);	
						mInterface.smartLabDataReceptionBeginForDevice(deviceType,serialNo);
						final GregorianCalendar actual = new GregorianCalendar();
						// Reports partial completion with the current time, once for each new day
						// according to Utils.isNextDay.
						if(Utils.isNextDay(actual, lastDate)){
							mInterface.smartLabDataReceptionPartialyFinishedForDevice(serialNo,deviceType, actual);
							lastDate = actual;
						}											
					}
					break;
				case SmartLabWeightScaleCommandDataPageUserProfile:
					break;
				case SmartLabWeightScaleCommandDataHtb:
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// Every reply that is not denied carries data1 = -1.
			msg.data1 = -1;
		}
		return msg;
	}

	void parseDataFromMessage(WFAntMessage message) {
		if (deviceId == 0) return;
		SmartLabWeightScaleDataUserSpecific userData;
		final int prof_temp = message.data3 & 0xFF;
		userData = (SmartLabWeightScaleDataUserSpecific) data.get(prof_temp);
		if (userData == null) {
			userData = new SmartLabWeightScaleDataUserSpecific();
		}
		
		Log.e(null, "Profil je "+prof_temp);
		profile = prof_temp;
		NoteMeta.insertAntData("Vaha profil "+prof_temp);
			
		// Profile 0xFF skips the check and leaves userProfile unchanged, which is 0 for a new
		// record. Profile 0 is always accepted, and any other profile needs containsSN. A refused
		// page returns before anything is stored.
		if (prof_temp < 0xFF) {
			if(prof_temp == 0 || UserDeviceMeta.containsSN(deviceId, profile)){
				userData.userProfile = profile;
			}else{
				Log.e(null, "Zamitnuto");
				return;
			}
		}
		switch (message.data2) {
		case SmartLabWeightScaleCommandDataPage1:
			int _weight = getUShortFromMessage(message, 6);
			// The raw values 0xFFFE and 0xFFFF leave the field unchanged. Otherwise the value is
			// in hundredths, e.g. 7250 gives 72.5.
			if (_weight < 0xFFFE) {
				userData.weight = _weight / 100.0;
				userData.deviceType = deviceType;
			}
			break;
		case SmartLabWeightScaleCommandDataPage2:
			int _hydration = getUShortFromMessage(message,4);
			if (_hydration < 0xFFFE)
				userData.hydration = _hydration / 100.0;
			int _bodyFat = getUShortFromMessage(message,6);
			if (_bodyFat < 0xFFFE)
				userData.bodyFat = _bodyFat / 100.0;
			break;
		case SmartLabWeightScaleCommandDataPage3:
			int _basalMetabolic = getUShortFromMessage(message,6);
			// Metabolic values are in quarters, e.g. 6800 gives 1700.0.
			if (_basalMetabolic < 0xFFFE)
				userData.basalMetabolic = _basalMetabolic / 4.0;
			int _activeMetabolic = getUShortFromMessage(message,4);
			if (_activeMetabolic < 0xFFFE)
				userData.activeMetabolic = _activeMetabolic / 4.0;
			break;
		case SmartLabWeightScaleCommandDataPage4:
			int _muscleMass = getUShortFromMessage(message,5);
			if (_muscleMass < 0xFFFE)
				userData.muscleMass = _muscleMass / 100.0;
			short _boneMass = getByteFromMessage(message,7);
			// Bone mass is in tenths, e.g. 32 gives 3.2. Raw values 0xFE and above are skipped.
			if (_boneMass < 0xFE)
				userData.boneMass = _boneMass / 10.0;
			// The timestamp is the phone's time at reception, and only page 4 sets it.
			userData.timeStamp = new GregorianCalendar();
			userData.timeStampInteger = super.getTimeIntervalSinceYearWeight(1970,userData.timeStamp);
			break;
		case SmartLabWeightScaleCommandDataHtb:
			userData.metaKoef = getByteFromMessage(message, 7);
			userData.height = getByteFromMessage(message, 6);
			// data7 is a signed byte, so only 1 to 127 count as positive. In any other case 128 is
			// subtracted from the age byte, e.g. 163 gives 35.
			if (message.data7 > 0) {
				userData.sex = 1;
				userData.age = getByteFromMessage(message, 5);
			}
			else{
				userData.sex = 0;
				userData.age = getByteFromMessage(message, 5) - 128;
			}
			break;
		default:
			break;
		}
		
		// Replaces any earlier record for the same profile number.
		data.put(prof_temp, userData);
		dataReceived = true;
	}

	@Override
	public void reset() {
		super.reset();
		profile = -1;
		deviceId = 0;
		dataReceived = false;
	}
}

/*
 * Drives the pedometer side of an ANT session and collects what it sends. A handshake heartbeat
 * gives the device id, and unless UserDeviceMeta.lacksSN flags that id, the code replies with the
 * local clock and a user configuration built from the app settings. A wait-connection page is
 * answered with a random host id, and a wait-transition page is answered with a start-transition
 * reply. Data page 1 adds a step count per timestamp to the inherited data map, and pages 2 to 4
 * fill per-day totals in dataPerDay. Each reply goes out through sendMessage, so
 * returnResponseForMessage itself returns null.
 */
package cz.ixvovo.eVito.ant.smartData;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.BatteryMeta;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.NoteMeta;
import cz.ixvovo.eVito.provider.UserDeviceMeta;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SmartLabPedometerData extends SmartLabData{
	/**
	 * Heartbeat page id, expected in data3 of a handshake page. The clock and configuration
	 * replies write its two subtypes into data3 as the literals 0x80 and 0x81.
	 */
	public static final short SmartLabPedometerCommandHeartBeatPage = 0x33;
	public static final short SmartLabPedometerCommandHeartBeatDateTime = 0x80;
	public static final short SmartLabPedometerCommandHeartBeatConfiguration = 0x81;
	
	/**
	 * Command byte of every handshake reply, and the subcommands that incoming handshake pages
	 * carry in data3.
	 */
	public static final short SmartLabPedometerCommandHeartBeatSetting = 0x44;
	public static final short SmartLabPedometerSubCommandStartConnection = 0x02;
	public static final short SmartLabPedometerSubCommandWaitConnection = 0x34;
	public static final short SmartLabPedometerSubCommandStartTransision = 0x04;
	public static final short SmartLabPedometerSubCommandWaitTransision = 0x38;
	public static final short SmartLabPedometerSubCommandEndTransision = 0x39;
	
	public static final short SmartLabPedometerCommandDataPage1 = 0x01;
	public static final short SmartLabPedometerCommandDataPage2 = 0x02;
	public static final short SmartLabPedometerCommandDataPage3 = 0x03;
	public static final short SmartLabPedometerCommandDataPage4 = 0x04;
	
	public static final short SmartLabPedometerCommandHandShakingRec = 0x43;
	public static final byte SmartLabPedometerCommandEndTransmisionRec = 0x51;

	/**
	 * Last accepted page-1 counter. It starts at 0 and reset sets it back to 0, so the first page
	 * 1 of a session must carry 0, 1 or 65535.
	 */
	private int packetNumber;
	/**
	 * Chosen once per instance. Its two bytes go little-endian into the wait-connection and
	 * wait-transition replies.
	 */
	private short hostId;
	
	/**
	 * Calendar equality compares the instant and the calendar parameters, so pages 2 to 4 that
	 * decode to the same date update one shared record.
	 */
	public Map<GregorianCalendar, SmartLabDataOneMeasure> dataPerDay;
	
	public SmartLabPedometerData(final AntInterface hwCon, AntConnectorInterface antConnectorInterface){
		super(hwCon,antConnectorInterface);
		deviceType = SmartLabDeviceTypePedometer;
		dataPerDay = new HashMap<GregorianCalendar, SmartLabDataOneMeasure>();
		// Math.random() * 0xFFFF gives 0 to 65534. Narrowing to short turns values above 32767
		// negative, but the later shifts and masks send the same 16 bits, e.g. 40000 becomes
		// -25536 and goes out as 0x40, 0x9C.
		hostId = (short) (Math.random() * 0xFFFF);
	}

	
	@Override
	public WFAntMessage returnResponseForMessage(WFAntMessage message) {
		// The superclass builds the reply skeleton. Once denied is true, none of the code below
		// runs and no reply is sent.
		WFAntMessage msg = super.returnResponseForMessage(message);
		if(!denied){
			switch (message.messageId) {
			case AntMessageTypes.AntMessageTypeDataBroadCast:
			case AntMessageTypes.AntMessageTypeDataAck:
				switch (message.data2) {
				case SmartLabPedometerCommandDataPage1:
					NoteMeta.insertAntData("Pedo DataPage1");
					// serialNo is set only by the heartbeat or wait-connection branch, so a page 1
					// that comes before either is reported as out of order and denies the session.
					if (serialNo == 0) {
						denied = true;
						NotificationCenter.INSTANCE
								.addNotification(Note.NoteType.ANTWrongDataOrder);
					} else {
						int tempPN = getUShortFromMessage(message, 6) ;
						// Accepts a repeat of the last counter, its successor modulo 65536, or
						// 65535. After 65535, a 0 passes because (65535+1) % 65536 = 0, while a
						// jump from 5 to 7 sets denied.
						if (packetNumber == tempPN || (packetNumber+1)%65536==tempPN || 65535 == tempPN) {
							packetNumber = getUShortFromMessage(message, 6);
							msg.messageId = AntMessageTypes.AntMessageTypeDataAck;
							msg.messageSize = 9;
							msg.data2 = 0x40;
							msg.data3 = message.data8;
							msg.data4 = message.data9;
							msg.data5 = deviceIDLSB;
							msg.data6 = deviceIDMSB;
							msg.data7 = -1;
							msg.data8 = -1;
							msg.data9 = -1;
							// The page is stored before the acknowledgement is sent, so every
							// acknowledged page is already in the data map.
							parseDataFromMessage(message);
							super.sendMessage(msg);
						} else {
							denied = true;
							NotificationCenter.INSTANCE
									.addNotification(
											Note.NoteType.ANTWrongDataOrder,
											serialNo + "", deviceType);
						}
					}
					break;
				case SmartLabPedometerCommandDataPage2:
				case SmartLabPedometerCommandDataPage3:
				case SmartLabPedometerCommandDataPage4:
					// Pages 2 to 4 skip the counter and serial checks.
					parseDataFromMessage(message);
					break;
				case SmartLabPedometerCommandHandShakingRec:{
					switch (message.data3) {
					case SmartLabPedometerCommandHeartBeatPage: {
						NoteMeta.insertAntData("Pedo HeartBeat");
						deviceIDLSB = message.data6;
						deviceIDMSB = message.data7;
						// Low byte from data6 and high byte from data7, each masked against sign
						// extension, e.g. 0x34 and 0x12 give 0x1234.
						int deviceId = (deviceIDLSB & 0xFF) | ((deviceIDMSB & 0xFF) << 8);
						// denied takes the lacksSN result directly. When it is true, no clock
						// or configuration reply is sent.
						denied = UserDeviceMeta.lacksSN(deviceId);
						if(denied){
							NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDeviceRefused, ""+UserDeviceMeta.getDeviceSN(deviceId,deviceType), deviceType);
						}else{
							serialNo = UserDeviceMeta.getDeviceSN(deviceId);
							
							final GregorianCalendar calendar = new GregorianCalendar();
							batteryInfo = new BatteryMeta.BatteryInfo(calendar.getTimeInMillis(), deviceId, getBatteryStatus(message.data8));
							
							int timeInterval = super.getTimeIntervalSinceYearPedo(1990,
									calendar);
							// Adding the zone and DST offsets in seconds turns the interval into
							// local time, e.g. at UTC+1 in summer 3600 + 3600 = 7200 seconds are
							// added.
							timeInterval = timeInterval + calendar.get(GregorianCalendar.ZONE_OFFSET)/1000+calendar.get(GregorianCalendar.DST_OFFSET)/1000;
							msg.messageId = AntMessageTypes.AntMessageTypeDataAck;
							msg.messageSize = 9;
							msg.data2 = SmartLabPedometerCommandHeartBeatSetting;
							msg.data3 = (byte) 0x80;
							// The interval is written little-endian, low byte first in data4.
							msg.data4 = (byte) (timeInterval >> 0 & 0xFF);
							msg.data5 = (byte) (timeInterval >> 8 & 0xFF);
							msg.data6 = (byte) (timeInterval >> 16 & 0xFF);
							msg.data7 = (byte) (timeInterval >> 24 & 0xFF);
							msg.data8 = deviceIDLSB;
							msg.data9 = deviceIDMSB;
							super.sendMessage(msg);
							
							// The same msg object is reused, so the clock reply must be sent
							// before its fields are overwritten here.
							msg.messageId = AntMessageTypes.AntMessageTypeDataAck;
							msg.messageSize = 9;
							msg.data2 = SmartLabPedometerCommandHeartBeatSetting;
							msg.data3 = (byte) 0x81;
							// Weight and step length are narrowed to byte, so only their low 8
							// bits are sent.
							msg.data4 = (byte) ApplicationSettings.getUserWeight();
							msg.data5 = (byte) countStepLength();
							msg.data6 = 0;
							// The flag byte starts at 0. Bit 0x08 is set only when the distance
							// unit setting is 1, bit 0x20 is always set and bit 0x40 is cleared,
							// so the result is 0x20 or 0x28.
							if (ApplicationSettings.getUserDistanceUnit() == 1)
								msg.data6 ^= 0x08;
							msg.data6 ^= 0x20;
							msg.data6 &= ~0x40;
							msg.data7 = 0;
							msg.data8 = deviceIDLSB;
							msg.data9 = deviceIDMSB;
							super.sendMessage(msg);
						}
						break;
					}
					case SmartLabPedometerSubCommandStartConnection:
						break;
					case SmartLabPedometerSubCommandWaitConnection: {
						NoteMeta.insertAntData("Pedo CommandWaitConnection");
						deviceIDLSB = message.data6;
						deviceIDMSB = message.data7;
						int deviceId = (deviceIDLSB & 0xFF) | ((deviceIDMSB & 0xFF) << 8);
						denied = UserDeviceMeta.lacksSN(deviceId);
						if(denied){
							NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDeviceRefused, ""+UserDeviceMeta.getDeviceSN(deviceId,deviceType), deviceType);
						}else{
							serialNo = UserDeviceMeta.getDeviceSN(deviceId);
							// The connector hears that reception has begun only after the serial
							// lookup has passed.
							mInterface.smartLabDataReceptionBeginForDevice(deviceType,serialNo);
							msg.messageId = AntMessageTypes.AntMessageTypeDataAck;
							msg.messageSize = 9;
							msg.data2 = SmartLabPedometerCommandHeartBeatSetting;
							msg.data3 = SmartLabPedometerSubCommandStartConnection;
							msg.data4 = SmartLabPedometerSubCommandEndTransision;
							msg.data5 = 0;
							// Echoes the device id bytes of the incoming page and adds the host
							// id.
							msg.data6 = message.data6;
							msg.data7 = message.data7;
							msg.data8 = (byte) (hostId >> 0 & 0xFF);
							msg.data9 = (byte) (hostId >> 8 & 0xFF);
							super.sendMessage(msg);
						}
						break;
					}
					case SmartLabPedometerSubCommandStartTransision:
						break;
					case SmartLabPedometerSubCommandWaitTransision:
						NoteMeta.insertAntData("Pedo WaitTransision");
						msg.messageId = AntMessageTypes.AntMessageTypeDataAck;
						msg.messageSize = 9;
						msg.data2 = SmartLabPedometerCommandHeartBeatSetting;
						msg.data3 = SmartLabPedometerSubCommandStartTransision;
						msg.data4 = 0;
						msg.data5 = 0;
						// Uses the device id bytes kept from an earlier heartbeat or
						// wait-connection page. If neither has arrived, the fields still hold
						// their previous values.
						msg.data6 = deviceIDLSB;
						msg.data7 = deviceIDMSB;
						msg.data8 = (byte) (hostId >> 0 & 0xFF);
						msg.data9 = (byte) (hostId >> 8 & 0xFF);
						super.sendMessage(msg);
						break;
					case SmartLabPedometerSubCommandEndTransision:
						NoteMeta.insertAntData("Pedo EndTransision");
						// With no page-1 data collected, the end page is ignored: endPageReceived
						// is not changed and no reply is sent.
						if (data.size() > 0) {
							endPageReceived = true;
							msg.messageId = AntMessageTypes.AntMessageTypeDataAck;
							msg.messageSize = 9;
							msg.data2 = SmartLabPedometerCommandHeartBeatSetting;
							msg.data3 = 0x10;
							msg.data4 = 0;
							msg.data5 = 0;
							msg.data6 = 0;
							msg.data7 = 0;
							msg.data8 = 0;
							msg.data9 = 0;
							super.sendMessage(msg);
						}
						break;
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				break;
			default:
				break;
		}
		}
		return null;
	}
	
	/**
	 * Files a data page by its page number in data2. A page with any other number changes nothing.
	 */
	void parseDataFromMessage(WFAntMessage message) {
		SmartLabPedometerStepsPerMinute minuteData;
		SmartLabPedometerDataPerDay dayData;
		
		switch (message.data2) {
		case SmartLabPedometerCommandDataPage1:
			final GregorianCalendar dayDate = super.getNSDateFromMessage(message, 1);
			// A repeated timestamp reuses the stored record and overwrites its steps. The
			// timestamps are set only when the record is created.
			minuteData = (SmartLabPedometerStepsPerMinute) data.get(dayDate);
			if (minuteData == null) {
				minuteData = new SmartLabPedometerStepsPerMinute();
				minuteData.timeStamp = dayDate;
				// device time counts seconds from 2009-01-01, shifted here to Unix time
				minuteData.timeStampInteger = 1230768000 + super.getUIntFromMessage(message, 1); 
			}				
			// Masked to an unsigned count from 0 to 255.
			minuteData.steps = message.data7 & 0xFF;
			minuteData.deviceType = deviceType;
			data.put(dayDate, minuteData);
			// When Utils.isNextDay reports that this date has moved past lastDate, lastDate
			// advances and the connector gets a partial-finish callback for that date.
			if(Utils.isNextDay(dayDate, lastDate)){
				lastDate = dayDate;
				mInterface.smartLabDataReceptionPartialyFinishedForDevice(serialNo, deviceType,dayDate);
			}
			break;
		case SmartLabPedometerCommandDataPage2:
			NoteMeta.insertAntData("Pedo DataPage2");
			final GregorianCalendar dayDate2 = super.getNSDateFromMessage(message, 1);
			dayData = (SmartLabPedometerDataPerDay) dataPerDay.get(dayDate2);
			if (dayData == null) {
				dayData = new SmartLabPedometerDataPerDay();
				dayData.timeStamp = dayDate2;
				dayData.timeStampInteger = getTimeIntervalSinceYear(1970,dayData.timeStamp);
			}				
			dayData.steps = super.getUShortFromMessage(message, 5);
			// Only page 2 sets deviceType, so a day seen only through pages 3 or 4 keeps the
			// default value.
			dayData.deviceType = deviceType;
			dataPerDay.put(dayDate2, dayData);
			break;
		case SmartLabPedometerCommandDataPage3:
			NoteMeta.insertAntData("Pedo DataPage3");
			final GregorianCalendar dayDate3 = super.getNSDateFromMessage(message, 1);
			dayData = (SmartLabPedometerDataPerDay) dataPerDay.get(dayDate3);
			if (dayData == null) {
				dayData = new SmartLabPedometerDataPerDay();
				dayData.timeStamp = dayDate3;
				dayData.timeStampInteger = getTimeIntervalSinceYear(1970,dayData.timeStamp);
			}				
			dayData.distance = super.getUShortFromMessage(message, 5);
			dataPerDay.put(dayDate3, dayData);
			break;
		case SmartLabPedometerCommandDataPage4:
			NoteMeta.insertAntData("Pedo DataPage4");
			final GregorianCalendar dayDate4 = super.getNSDateFromMessage(message, 1);
			dayData = (SmartLabPedometerDataPerDay) dataPerDay.get(dayDate4);
			if (dayData == null) {
				dayData = new SmartLabPedometerDataPerDay();
				dayData.timeStamp = dayDate4;
				dayData.timeStampInteger = getTimeIntervalSinceYear(1970,dayData.timeStamp);
			}				
			dayData.callories = super.getUShortFromMessage(message, 5);
			dataPerDay.put(dayDate4, dayData);
			break;
		}		
	}
	
	/**
	 * Multiplies the user's height by 0.413 when getUserSex() is true and by 0.415 otherwise, then
	 * truncates. Height 180 gives 74.34 or 74.7, both of which become 74.
	 */
	private int countStepLength(){
		int steplength;
		if(ApplicationSettings.getUserSex()){
			steplength = (int) (ApplicationSettings.getUserHeight()*0.413);
		}
		else{
			steplength = (int) (ApplicationSettings.getUserHeight()*0.415);
		}
		return steplength;
	}
	
	@Override
	public void reset() {
		super.reset();
		packetNumber = 0;
		// Clearing the counter and the per-day map restarts the packet-order check for the next
		// session.
		dataPerDay.clear();
	}
}

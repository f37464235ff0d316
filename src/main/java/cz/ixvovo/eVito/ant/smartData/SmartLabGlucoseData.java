/*
 * Drives the ANT exchange with a glucose meter and collects its readings. returnResponseForMessage
 * answers beacons with an acknowledgment carrying the phone's time and the user's glucose unit. It
 * also acknowledges first data pages and the end-of-transmission page, and passes data pages to
 * parseDataFromMessage, which stores each reading in the inherited data map keyed by its
 * timestamp. denied, serialNo, the device ID bytes and lastDate persist between messages: while
 * denied is set, calls return null, and a first data page seen before any beacon only registers
 * the device.
 */
package cz.ixvovo.eVito.ant.smartData;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.activity.ApplicationSettings;
import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.common.Utils;
import cz.ixvovo.eVito.provider.BatteryMeta;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.UserDeviceMeta;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SmartLabGlucoseData extends SmartLabData {

    /**
     * Command values compared against msg.data2 of incoming broadcast and acknowledged messages.
     */
    public static final byte SmartLabGlucoseCommandEndTransmisionRec = 0x51;// 81d

    public static final byte SmartLabGlucoseCommandDataPage1 = 0x01;// 1d

    public static final byte SmartLabGlucoseCommandDataPage2 = 0x02;// 2d

    public static final byte SmartLabGlucoseCommandDataPage3 = 0x03;// 3d

    public static final byte SmartLabGlucoseCommandDataPage4 = 0x04;// 4d

    public static final byte SmartLabGlucoseCommandBeaconRec = 0x43;// 67d

    /**
     * Means taken from the second data page, kept as read from the message.
     */
    int glucoseMean7, glucoseMean14, glucoseMean28;

    public SmartLabGlucoseData(AntInterface hwCon,
                               AntConnectorInterface antConnectorInterface) {
        super(hwCon, antConnectorInterface);
        deviceType = SmartLabDeviceTypeGlucose;
    }

    @Override
    public WFAntMessage returnResponseForMessage(WFAntMessage msg,
                                                 short deviceNum) {
        // Starts from the base class's response, which the branches below edit; it is returned
        // whether or not it was sent.
        WFAntMessage response = super.returnResponseForMessage(msg);

        // A device refused earlier gets no answer: the method returns null.
        if (denied) {
            response = null;
        } else {

            switch (msg.messageId) {
                case AntMessageTypes.AntMessageTypeChannelEvent: {
                    response.data1 = -1;
                }
                break;
                case AntMessageTypes.AntMessageTypeDataBroadCast:
                case AntMessageTypes.AntMessageTypeDataAck:
                    switch (msg.data2) {
                        case SmartLabGlucoseCommandBeaconRec: {

                            deviceIDLSB = msg.data6;
                            deviceIDMSB = msg.data7;

                            // Two bytes, low first; for example, data6 0x34 and data7 0x12 give
                            // 0x1234, which is 4660.
                            int deviceId = deviceIDLSB & 0xFF | (deviceIDMSB & 0xFF) << 8;

                            // If lacksSN returns true, the device is denied and only a refusal
                            // notification is raised.
                            denied = UserDeviceMeta.lacksSN(deviceId);
                            if (denied) {
                                NotificationCenter.INSTANCE.addNotification(
                                        Note.NoteType.ANTDeviceRefused,
                                        UserDeviceMeta.getDeviceSN(deviceId,
                                                deviceType) + "",
                                        deviceType);
                            } else {

                                serialNo = UserDeviceMeta.getDeviceSN(deviceId);

                                mInterface.smartLabDataReceptionBeginForDevice(deviceType, serialNo);

                                // Only beacons whose data3 is 51 get the time-setting reply; other
                                // beacons just begin reception.
                                if (msg.data3 == 51) {

                                    deviceIDLSB = msg.data6;
                                    deviceIDMSB = msg.data7;

                                    GregorianCalendar g = new GregorianCalendar();

                                    batteryInfo = new BatteryMeta.BatteryInfo(g.getTimeInMillis(), deviceId, getBatteryStatus(msg.data8));

                                    // Seconds since 1989 from the base class, shifted to local
                                    // time by adding the zone and daylight offsets converted from
                                    // milliseconds; for example, offsets of 3600000 ms each add
                                    // 7200 seconds.
                                    int systemTime = super.getTimeIntervalSinceYear(1989, g);

                                    systemTime = systemTime + (g.get(Calendar.ZONE_OFFSET) / 1000) + (g.get(Calendar.DST_OFFSET) / 1000);

                                    response.messageId = AntMessageTypes.AntMessageTypeDataAck;
                                    response.messageSize = 0x09;
                                    response.data2 = 0x44;

                                    // Splits systemTime low byte first into data4 to data7; for
                                    // example, 0x12345678 gives 0x78, 0x56, 0x34, 0x12.
                                    byte[] intervalBytes = new byte[4];
                                    for (int i = 0; i < intervalBytes.length; i++) {
                                        intervalBytes[i] = (byte) ((systemTime >> (i * 8)) & 0xFF);
                                    }

                                    response.data3 = (byte)0x80;
                                    response.data4 = intervalBytes[0];
                                    response.data5 = intervalBytes[1];
                                    response.data6 = intervalBytes[2];
                                    response.data7 = intervalBytes[3];

                                    // Unit setting 2 sends 0x00; any other setting sends 0x01.
                                    if (ApplicationSettings.getUserGlucoseUnit() == 2) {
                                        response.data8 = 0x00;
                                    } else {
                                        response.data8 = 0x01;
                                    }

                                    // These steps always leave 0x19: 0 ^ 0x01 is 0x01, clearing
                                    // bit 2 keeps 0x01, ^ 0x08 gives 0x09, and ^ 0x10 gives 0x19.
                                    response.data9 = 0x00;
                                    response.data9 ^= 0x01;
                                    response.data9 &= ~4;
                                    response.data9 ^= 0x08;
                                    response.data9 ^= 0x10;

                                    super.sendMessage(response);
                                }
                            }
                        }
                        break;
                        case SmartLabGlucoseCommandDataPage2:
                            // Mean 7 Days,Mean 14 Days,Mean 28 Days
                            parseDataFromMessage(msg);
                            break;
                        case SmartLabGlucoseCommandDataPage1:
                            // the first data page only registers the device
                            if (serialNo == 0) {
                                // deviceNum is masked to 16 bits and split into low and high ID
                                // bytes for later acknowledgments; this page is neither parsed nor
                                // acknowledged.
                                serialNo = UserDeviceMeta.getDeviceSN(deviceNum & 0xFFFF);
                                deviceIDLSB = (byte) (deviceNum & 0xFF);
                                deviceIDMSB = (byte) ((deviceNum >> 8) & 0xFF);
                                mInterface.smartLabDataReceptionBeginForDevice(deviceType, serialNo);
                                break;
                            }

                            response.messageId = AntMessageTypes.AntMessageTypeDataAck;
                            response.messageSize = 0x09;
                            response.data2 = 0x40;

                            // The acknowledgment echoes msg.data7 and the stored device ID bytes,
                            // padded with 0xFF.
                            response.data3 = msg.data7;
                            response.data4 = 0x01;
                            response.data5 = deviceIDLSB;
                            response.data6 = deviceIDMSB;
                            response.data7 = (byte) 0xFF;
                            response.data8 = (byte) 0xFF;
                            response.data9 = (byte) 0xFF;

                            // The reading is stored before the acknowledgment is sent.
                            parseDataFromMessage(msg);
                            super.sendMessage(response);
                            break;
                        case SmartLabGlucoseCommandEndTransmisionRec: {
                            // Records that the download is over for code that reads
                            // endPageReceived; the reply is a 0x44 acknowledgment with an all-zero
                            // payload.
                            endPageReceived = true;

                            response.messageId = AntMessageTypes.AntMessageTypeDataAck;
                            response.messageSize = 0x09;
                            response.data2 = 0x44;

                            response.data3 = 0x00;
                            response.data4 = 0x00;
                            response.data5 = 0x00;
                            response.data6 = 0x00;
                            response.data7 = 0x00;
                            response.data8 = 0x00;
                            response.data9 = 0x00;

                            super.sendMessage(response);
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return response;
    }

    /**
     * Decodes data pages by msg.data2: page 1 creates or updates a SmartLabGlucoseOneMeasure, page
     * 2 sets the three means, and other pages are ignored.
     */
    void parseDataFromMessage(WFAntMessage msg) {
        switch (msg.data2) {
            case SmartLabGlucoseCommandDataPage1: {
                int seconds = super.getUIntFromMessage(msg, 0x01);
                GregorianCalendar glucoseTimeStamp = super.getNSDateFromMessage(
                        msg, 0x01, 1989);
                // A reading already stored under the same timestamp is reused and overwritten, so
                // a repeated page updates one entry instead of adding another.
                SmartLabGlucoseOneMeasure g = ((SmartLabGlucoseOneMeasure) data
                        .get(glucoseTimeStamp));
                if (g == null) {
                    g = new SmartLabGlucoseOneMeasure();
                }
                g.timeStamp = glucoseTimeStamp;
                // The stored integer is the raw seconds plus a fixed offset, while the calendar
                // comes from getNSDateFromMessage counting from 1989.
                g.timeStampInteger = 599616000 + seconds;
                g.glucose = super.getUShortFromMessage(msg, 0x06);
                g.deviceType = deviceType;
                data.put(glucoseTimeStamp, g);
                // lastDate is updated before the callback, so each new day triggers one
                // partial-finish notice carrying that reading's timestamp.
                if (Utils.isNextDay(glucoseTimeStamp, lastDate)) {
                    lastDate = glucoseTimeStamp;
                    mInterface.smartLabDataReceptionPartialyFinishedForDevice(
                            serialNo, deviceType, glucoseTimeStamp);
                }
            }
            break;
            case SmartLabGlucoseCommandDataPage2:
                glucoseMean7 = super.getUShortFromMessage(msg, 0x01);
                glucoseMean14 = super.getUShortFromMessage(msg, 0x03);
                glucoseMean28 = super.getUShortFromMessage(msg, 0x05);
                break;
            default:
                break;
        }

    }
}

/*
 * Turns the parsed FIT messages of a blood pressure download into measures on a
 * SmartLabBloodPressureData. For each data message it switches on the global message number.
 * Message 51 builds one measure from pressure, pulse, profile and time fields and files it in
 * bpm.data under its timestamp; message 0 supplies the device serial and message 3 a message
 * index. Multi-byte values are read low byte first, and a field shorter than its expected size is
 * skipped.
 */
package cz.ixvovo.eVito.ant.smartData;

import cz.ixvovo.eVito.common.Utils;

import java.util.GregorianCalendar;
import java.util.List;

public class SmartLabFITParserBP extends SmartLabFITParser {

    /**
     * Date of the last day for which a partial-finish callback was sent; null until the first
     * measure, and kept across calls on the same parser.
     */
    private GregorianCalendar lastDate;

    /**
     * Guards every read below, so a truncated field leaves that value at its default instead of
     * throwing.
     */
    private static boolean hasBytes(DataDef def, int count) {
        return def.value != null && def.value.length >= count;
    }

    @Override
    void getValuesToDeviceData(SmartLabData deviceData) {
        // The cast requires the blood pressure data class, which is what start passes.
        SmartLabBloodPressureData bpm = (SmartLabBloodPressureData) deviceData;
        for (int i = 0; i < dataList.size(); i++) {
            DataMessage msg = dataList.get(i);
            List<DataDef> lst = msg.dataFieldsList;
            SmartLabBloodPressureDataOneMeasure bpdom = new SmartLabBloodPressureDataOneMeasure();
            if (msg.globalMessageNo == 51) {
                bpdom = new SmartLabBloodPressureDataOneMeasure();
                bpdom.deviceType = deviceData.deviceType;
            }
            for (int j = 0; j < lst.size(); j++) {
                DataDef def = lst.get(j);
                switch (msg.globalMessageNo) {
                    case 51:
                        switch (def.mFieldDef.fieldNumber) {
                            case 0:
                                if (!hasBytes(def, 2))
                                    break;
                                // Two bytes, low first; for example, 0x78 0x00 gives 120.
                                bpdom.systolicPressure = (def.value[0] & 0xFF) + ((def.value[1] & 0xFF) << 8);
                                break;
                            case 1:
                                if (!hasBytes(def, 2))
                                    break;
                                bpdom.diastolicPressure = (def.value[0] & 0xFF) + ((def.value[1] & 0xFF) << 8);
                                break;
                            case 6:
                                if (!hasBytes(def, 1))
                                    break;
                                bpdom.pulseRate = def.value[0] & 0xFF;
                                break;
                            case 8:
                                if (!hasBytes(def, 1))
                                    break;
                                bpdom.user_Profile_Index = def.value[0] & 0xFF;
                                break;
                            case 253:
                                if (!hasBytes(def, 4))
                                    break;
                                // The same four bytes give both the calendar date, counted from
                                // 1990 by getNSDateFromBytes, and the stored integer, which is the
                                // raw seconds plus a fixed offset.
                                int seconds = bpm.getUIntFromBytes(def.value, 0);
                                bpdom.timeStamp = bpm.getNSDateFromBytes(def.value, 0, 1990);
                                bpdom.timeStampInteger = seconds + 631152000;
                                // When Utils.isNextDay reports a new day relative to lastDate, the
                                // interface is told the data up to this timestamp is partly in,
                                // and lastDate moves on.
                                if (Utils.isNextDay(bpdom.timeStamp, lastDate)) {
                                    deviceData.mInterface.smartLabDataReceptionPartialyFinishedForDevice(
                                            deviceData.serialNo, deviceData.deviceType, bpdom.timeStamp);
                                    lastDate = bpdom.timeStamp;
                                }
                                break;
                        }
                        break;
                    case 0:
                        switch (def.mFieldDef.fieldNumber) {
                            case 3:
                                if (!hasBytes(def, 4))
                                    break;
                                // Four bytes, low first; for example, 0x01 0x02 0x00 0x00 gives
                                // 513.
                                bpm.serialNo = (def.value[0] & 0xFF) + ((def.value[1] & 0xFF) << 8)
                                        + ((def.value[2] & 0xFF) << 16) + ((def.value[3] & 0xFF) << 24);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        byte[] val = def.value;
                        switch (def.mFieldDef.fieldNumber) {
                            case 254:
                                if (!hasBytes(def, 2))
                                    break;
                                bpm.messageIndex = (val[0] & 0xFF) + ((val[1] & 0xFF) << 8);
                                break;
                            default:
                                break;
                        }
                }

            }
            // Only message 51 produces a measure; objects created for other messages are dropped.
            if (msg.globalMessageNo == 51) {
                bpm.data.put(bpdom.timeStamp, bpdom); // zde je problém proto se přepisuje v bpm list dat s daným timeStamp
            }

        }
    }

}

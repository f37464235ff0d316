/*
 * Common base for ANT device handlers. It keeps the channel connector, the callback interface, a
 * map of parsed measurements and session flags that reset clears, and it sends outgoing messages
 * according to their type. The message helpers read values lowest byte first from a message's
 * getBytes() array, where position 0 means index 3; the byte-array helpers read at the exact index
 * given. The date helpers add a seconds count to 1 January of a base year, 2009 unless another
 * year is given. getBatteryStatus turns a battery byte into a level that depends on the device
 * type.
 */
package cz.ixvovo.eVito.ant.smartData;

import android.util.Log;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.provider.BatteryMeta;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SmartLabData {

        /**
         * Codes stored in deviceType; getBatteryStatus switches on four of them.
         */
        public final static short SmartLabDeviceTypePedometer = 100;
        public final static short SmartLabDeviceTypeBloodPresure = 18;
        public final static short SmartLabDeviceTypeGlucose = 22;
        public final static short SmartLabDeviceTypeWeightScale = 119;
        public final static short SmartLabDeviceTypeNotSpecified = 0;

        public final static short SmartLabCommonCommandDataPageProductInfo = 0x51;

        public final static short HRMDeviceType = 120;

        public GregorianCalendar lastDate;
        public int serialNo;

        protected AntInterface hwConnector;
        public AntConnectorInterface mInterface;
        public int deviceType;
        byte deviceIDLSB, deviceIDMSB;
        /**
         * Parsed measurements. Subclasses fill and filter this map, and reset empties it without
         * replacing it.
         */
        public Map<Object, SmartLabDataOneMeasure> data;
        public boolean endPageReceived;
    public boolean denied;
    /**
     * Set by subclasses from a device message, for example by the blood pressure time reply.
     */
    protected BatteryMeta.BatteryInfo batteryInfo;

    /**
     * The measurement map is created only here; reset later clears the same map.
     */
    public SmartLabData(AntInterface pHWCon, AntConnectorInterface pInt){
        hwConnector = pHWCon;
        mInterface = pInt;
        data = new HashMap<Object, SmartLabDataOneMeasure>();
    }

    /**
     * Clears the per-session flags, the identity bytes and the measurements so the object can
     * serve a new session.
     */
    public void reset(){
        denied = false;
        endPageReceived = false;
        lastDate = null;
        serialNo = 0;
        deviceIDLSB = deviceIDMSB = 0;
        data.clear();
    }

    public void processMessage(WFAntMessage pMessage){

    }

    /**
     * Metoda GetHexString
     * <p>Prevede byte array na hexadecimalni textovou reprezentaci,
     * jejiz datove byty jsou korektne oddeleny pomlckami.
     *
     * @param pData
     *      Objekt pData typu byte[]
     * @return
     *      Metoda vraci textovy retezec s hexa reprezentaci vstupnich pData
     */
    public static String getHexString(byte[] pData) {
        // Each byte is written as two uppercase hex digits followed by a hyphen, so {0x0A, 0xFF}
        // gives "0A-FF-". A null array gives an empty string.
        if (pData == null)
            return "";
        StringBuffer lValue = new StringBuffer();

        for (int i = 0; i < pData.length; i++) {
            lValue.append(
                    String.format("%02X", pData[i] & 0xFF))
                    .append("-");
        }

        return lValue.toString();
    }

    void sendMessage(WFAntMessage pMessage){
        Log.d("ANTApp", "Tx:" + getHexString(pMessage.getBytes()));
        try {
            // Only the broadcast, acknowledged and burst types are transmitted. Any other
            // messageId is logged but not sent, and any exception from the connector is swallowed.
            switch (pMessage.messageId) {
                case AntMessageTypes.AntMessageTypeDataBroadCast:
                    // data1 is the channel argument and getDataBytes() is the payload.
                    hwConnector.ANTSendBroadcastData(pMessage.data1, pMessage.getDataBytes());
                    break;

                case AntMessageTypes.AntMessageTypeDataAck:
                    hwConnector.ANTSendAcknowledgedData(pMessage.data1, pMessage.getDataBytes());
                    break;

                case AntMessageTypes.AntMessageTypeDataBurst:
                    hwConnector.ANTSendBurstTransfer(pMessage.data1, pMessage.getDataBytes());
                    break;

                default:
                    break;
            }
        }
        catch (Exception e) {
            // no action
        }
    }

    /**
     * Builds a blank reply that copies only data1 from pMessage. Subclasses call this to start
     * each request.
     */
    public WFAntMessage returnResponseForMessage(WFAntMessage pMessage){

        WFAntMessage lRet = new WFAntMessage();

        lRet.data1 = pMessage.data1;

        // A channel event carrying the drop-to-search code is treated as the end of the transfer
        // and reported to the callback interface.
        if ((pMessage.messageId == AntMessageTypes.AntMessageTypeChannelEvent) && (pMessage.data3 == AntMessageTypes.AntMessageTypeEventMessageCodeDropToSearch)){
            /* End page */
            this.mInterface.smartLabDataReceptionFinishedForDevice(serialNo, this, deviceType);
        }

        return lRet;
    }

    public WFAntMessage returnResponseForMessage(WFAntMessage pMessage, short deviceNum ){
        return null;
    }

    /**
     * Metoda getUIntFromMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     * @param position
     *       Pocatek extrakce unsigned int
     */
    int getUIntFromMessage(WFAntMessage pMessage, int position){
        byte[] pMsgByte = pMessage.getBytes();
        int lRet = 0;

        // Reads four bytes lowest first starting at index position+3. For example, position 4
        // reads indexes 7 to 10, and the bytes 0x10 0x27 0x00 0x00 give 10000.
        lRet = pMsgByte[position+3] & 0xFF;
        lRet |= ((pMsgByte[position+4] & 0xFF) << 8);
        lRet |= ((pMsgByte[position+5] & 0xFF) << 16);
        lRet |= ((pMsgByte[position+6] & 0xFF) << 24);

        return lRet;
    }


    /**
     * Metoda getNSDateFromMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     * @param position
     *       Pocatek extrakce unsigned int
     */
    GregorianCalendar getNSDateFromMessage(WFAntMessage pMessage, int position){
        return getNSDateFromMessage(pMessage, position, 2009);
    }

    /**
     * Counts seconds from midnight of 31 December of pYear, on a calendar whose zone is set to
     * UTC, up to pDate. The blood pressure time reply subtracts one more day from this count.
     */
    int getTimeIntervalSinceYear(int pYear, GregorianCalendar pDate) {
        GregorianCalendar lBase = new GregorianCalendar(pYear, Calendar.DECEMBER, 31);
        lBase.setTimeZone(TimeZone.getTimeZone("UTC"));
        lBase.set(Calendar.HOUR_OF_DAY, 0);
        lBase.set(Calendar.MINUTE, 0);

        long lDiff = pDate.getTimeInMillis() - lBase.getTimeInMillis();

        return (int)(lDiff / 1000);
    }

    /**
     * Same as getTimeIntervalSinceYear, but counts from midnight of 1 January of pYear.
     */
    int getTimeIntervalSinceYearPedo(int pYear, GregorianCalendar pDate) {
        GregorianCalendar lBase = new GregorianCalendar(pYear, Calendar.JANUARY, 1);
        lBase.setTimeZone(TimeZone.getTimeZone("UTC"));
        lBase.set(Calendar.HOUR_OF_DAY, 0);
        lBase.set(Calendar.MINUTE, 0);

        long lDiff = pDate.getTimeInMillis() - lBase.getTimeInMillis();

        return (int)(lDiff / 1000);
    }

    /**
     * Counts from 1 January of pYear in the default zone and adds pDate's DST offset before
     * dividing. For example, a DST offset of 3600000 ms adds 3600 s.
     */
    int getTimeIntervalSinceYearWeight(int pYear, GregorianCalendar pDate) {
        GregorianCalendar lBase = new GregorianCalendar(pYear, Calendar.JANUARY, 1);
        lBase.set(Calendar.HOUR_OF_DAY, 0);
        lBase.set(Calendar.MINUTE, 0);

        long lDiff = pDate.getTimeInMillis() - lBase.getTimeInMillis() + pDate.get(Calendar.DST_OFFSET);

        return (int)(lDiff / 1000);
    }



    /**
     * Metoda getNSDateFromMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     * @param position
     *       Pocatek extrakce unsigned int
     * @param pBase
     *       Bazovy rok podle kterého se vypočte datum z int time, klasické hodnoty jsou rok 2009
     */
    GregorianCalendar getNSDateFromMessage(WFAntMessage pMessage, int position, int pBase)
    {
        // The +3 maps message positions to getBytes() indexes, as in the other message helpers.
        return getNSDateFromBytes(pMessage.getBytes(), position + 3, pBase);
    }

    /**
     * Metoda getNSDateFromBytes
     * @param pBytes
     *       Pole bytu ktere se ma zpracovat
     * @param position
     *       Pocatek extrakce unsigned int
     */
    GregorianCalendar getNSDateFromBytes(byte[] pBytes, int position) {
        return getNSDateFromBytes(pBytes, position, 2009);
    }

    /**
     * Metoda getNSDateFromBytes
     * @param pBytes
     *       Pole bytu ktere se ma zpracovat
     * @param position
     *       Pocatek extrakce unsigned int
     * @param pBase
     *       Bazovy rok podle kterého se vypočte datum z int time
     */
    GregorianCalendar getNSDateFromBytes(byte[] pBytes, int position, int pBase)
    {
        // Example with base 2009: the bytes 0x80 0x51 0x01 0x00 make 86400 seconds, which gives
        // local midnight of 2 January 2009.
        GregorianCalendar lRet = new GregorianCalendar(pBase, Calendar.JANUARY, 1);
        int lSeconds = 0;


        lSeconds = pBytes[position+0] & 0xFF;
        lSeconds |= ((pBytes[position+1] & 0xFF) << 8);
        lSeconds |= ((pBytes[position+2] & 0xFF) << 16);
        lSeconds |= ((pBytes[position+3] & 0xFF) << 24);

        lRet.add(Calendar.SECOND, lSeconds);

        return lRet;
    }

    /**
     * Metoda getUShortFromMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     * @param position
     *       Pocatek extrakce unsigned short
     */

    short getUShortFromMessage(WFAntMessage pMessage, int position){
        byte[] pMsgByte = pMessage.getBytes();
        short lRet = 0;

        // The low byte is at index position+3 and the high byte at position+4. Because the result
        // is a short, values above 0x7FFF come out negative.
        lRet = (short)(pMsgByte[position+3] & 0xFF);
        lRet |= ((pMsgByte[position+4] & 0xFF) << 8);

        return lRet;
    }

    /**
     * Metoda getUIntFromBytes
     * @param bytes
     *       Pole bytů
     * @param position
     *       Pocatek extrakce unsigned int
     */
    int getUIntFromBytes(byte[] bytes, int position){
        int lRet = 0;

        lRet = bytes[position+0] & 0xFF;
        lRet |= ((bytes[position+1] & 0xFF) << 8);
        lRet |= ((bytes[position+2] & 0xFF) << 16);
        lRet |= ((bytes[position+3] & 0xFF) << 24);

        return lRet;
    }

    /**
     * Metoda getByteFromMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     * @param position
     *       Pozice extrahovaneho bytu
     */
    short getByteFromMessage(WFAntMessage pMessage, int position){
        byte[] pMsgByte = pMessage.getBytes();
        short lRet = 0;

        // Masking with 0xFF returns the byte as 0 to 255 rather than as a signed value.
        lRet = (short)(pMsgByte[position+3] & 0xFF);

        return lRet;
    }

    // Battery level from 1 to 5, -1 for an unknown device type
    short getBatteryStatus(byte battery) {

        switch (deviceType) {
            case SmartLabDeviceTypePedometer: {
                // Pedometer: if bit 2 is set the level is 5, otherwise 1.
                if ((battery & (1 << 2)) != 0) {
                    return 5;
                } else {
                    return 1;
                }
            }
            case SmartLabDeviceTypeBloodPresure: {
                // The lowest set bit among bits 1 to 4 decides: bit 1 gives 5, bit 2 gives 4, bit
                // 3 gives 2 and bit 4 gives 1. For example, 0x0C has bits 2 and 3 set and gives 4;
                // no set bit gives 1.
                for (short i = 1; i <= 4; ++i) {
                    if ((battery & (1 << i)) != 0) {
                        switch (i) {
                            case 1:
                                return 5;
                            case 2:
                                return 4;
                            case 3:
                                return 2;
                            case 4:
                                return 1;
                        }
                    }
                }
                return 1;
            }
            case SmartLabDeviceTypeWeightScale: {
                // The lowest set bit among bits 1 to 3 decides: bit 1 gives 5, bit 2 gives 3 and
                // bit 3 gives 1. No set bit gives 1.
                for (short i = 1; i <= 3; ++i) {
                    if ((battery & (1 << i)) != 0) {
                        switch (i) {
                            case 1:
                                return 5;
                            case 2:
                                return 3;
                            case 3:
                                return 1;
                        }
                    }
                }
                return 1;
            }
            case SmartLabDeviceTypeGlucose: {
                // The level is 6 minus the lowest set bit among bits 1 to 5. For example, 0x08
                // (bit 3) gives 3, and no set bit gives 1.
                for (short i = 1; i <= 5; ++i) {
                    if ((battery & (1 << i)) != 0) {
                        return (short) (6 - i);
                    }
                }
                return 1;
            }
            default:
                return -1;
        }
    }
}

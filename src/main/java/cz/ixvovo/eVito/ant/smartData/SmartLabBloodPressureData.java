/*
 * Runs the host side of a file download from a blood pressure monitor over an ANT channel as a
 * state machine. returnResponseForMessage receives every incoming message, and the current state
 * decides which request to build next. A full session goes through the link request, the
 * serial-number authentication, the pairing request, the passcode request and the download
 * request. It then collects burst payload bytes until the final packet, parses them with
 * SmartLabFITParserBP and removes entries of the inherited data map whose user profile differs
 * from the one stored for the device. Channel events report how the host's own sends ended and
 * trigger resends, while data messages carry the device's beacons and replies. Most send helpers
 * record the message they answer in lastAckedDataMessage so a retry can be rebuilt from it, and
 * set the state before they transmit.
 */
package cz.ixvovo.eVito.ant.smartData;

import android.util.Log;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;

import cz.ixvovo.eVito.common.NotificationCenter;
import cz.ixvovo.eVito.provider.BatteryMeta;
import cz.ixvovo.eVito.provider.Note;
import cz.ixvovo.eVito.provider.UserDeviceMeta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SmartLabBloodPressureData extends SmartLabData {

    /**
     * Values that the device's beacon and reply bytes are compared against. The handler below
     * tests the same numbers as literals, such as 0x03, 0x84 and 0x89, and only the two command
     * constants are referenced by name.
     */
    public static final short SmartLabBloodPressureSubCommandWaitLink = 0x00;
    public static final short SmartLabBloodPressureSubCommandWaitAuth = 0x01;
    public static final short SmartLabBloodPressureSubCommandWaitDownload = 0x02;
    public static final short SmartLabBloodPressureSubCommandBusy = 0x03;
    public static final short SmartLabBloodPressureSubCommandWaitPair = 0x84;
    public static final short SmartLabBloodPressureSubCommandWaitTransport = 0x89;
    public static final short SmartLabBloodPressureCommandBeaconRec = 0x43;
    public static final short SmartLabBloodPressureCommandAntFS = 0x44;

    boolean dataOk;
    /**
     * Sending… states are advanced by channel events that report how the last send ended. Waiting…
     * states are mostly advanced by the device's data messages.
     */
    public enum SmartLabBloodPressureState{
        SmartLabBloodPressureStateWaitingInitLinkBeacon,
        SmartLabBloodPressureStateSendingLinkCommand,
        SmartLabBloodPressureStateWaitingAuthenticationBeacon,
        SmartLabBloodPressureStateSendingAuthenticationCommand,
        SmartLabBloodPressureStateWaitingAuthenticationResponse,
        SmartLabBloodPressureStateSendingAuthenticationPairingCommand,
        SmartLabBloodPressureStateWaitingAuthenticationPairingResponse,
        SmartLabBloodPressureStateSendingDownloadCommand,
        SmartLabBloodPressureStateWaitingTransportStateActivation,
        SmartLabBloodPressureStateWaitingTransportStateSecondPart,
        SmartLabBloodPressureStateWaitingData,
        SmartLabBloodPressureStateWaitingCloseConnection
    }

    /**
     * Current step of the session. It is set to WaitingInitLinkBeacon by the constructor, by reset
     * and when the end-of-transfer event arrives.
     */
    SmartLabBloodPressureState state;
    int serial;

    byte serial1, serial2, serial3, serial4;
    int messageIndex;
    int burstSeq;
    /**
     * Length read from the transport response at message position 4 and passed to the parser as
     * dataLen.
     */
    int fileLen;
    /**
     * Payload collected in WaitingData, eight bytes per message. It is replaced by a new list when
     * the transport's second part starts, so bytes from an earlier session are dropped.
     */
    List<Byte> fileDataArray = new ArrayList<Byte>();
    /**
     * Message the last request answered. Retry paths rebuild the request from it rather than from
     * the channel event that reported the failure.
     */
    WFAntMessage lastAckedDataMessage;
    /**
     * Host serial written into data6 to data9 of the link and authentication requests. It is
     * chosen once per object and kept across reset.
     */
    private int hostId;
    /**
     * 16-bit device number taken from the authentication reply. It is used to look up the refusal
     * flag, the serial and the user profile.
     */
    private int deviceId;

    public SmartLabBloodPressureData(AntInterface pHWCon, AntConnectorInterface pInt){
        super(pHWCon, pInt);
        deviceType = SmartLabDeviceTypeBloodPresure;
        state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingInitLinkBeacon;
        // The random value is narrowed to short before being widened back to int. For example,
        // 40000.5 becomes (short)40000 = -25536 = 0xFFFF9C40, so the requests carry 0x40, 0x9C,
        // 0xFF, 0xFF.
        hostId = (short) (Math.random() * 65535);

    }

    /**
     * Metoda sendLinkRequestCommandForMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     */
    void sendLinkRequestCommandForMessage(WFAntMessage pMessage){

        // Stored first so that a failed link send can be repeated from the same beacon.
        lastAckedDataMessage = pMessage;

        // super is required here: this class's own returnResponseForMessage runs the state
        // machine, while the base version only yields a blank message carrying pMessage's data1.
        WFAntMessage lMessage = super.returnResponseForMessage(pMessage);
        lMessage.messageId = AntMessageTypes.AntMessageTypeDataAck;
        lMessage.messageSize = 0x09;

        lMessage.data2 = SmartLabBloodPressureCommandAntFS; /* Command for FS */
        lMessage.data3 = 2;
        lMessage.data4 = 57; /* Specifies the proposed frequency the link should operate on */
        // Only the low three bits of the beacon's data3 are echoed back. For example, data3 0x0B
        // gives 3.
        lMessage.data5 = (byte)(pMessage.data3 & 0x7);/* Specifies the proposed period at which the link session should occur */
        // hostId is spread over four bytes, lowest byte first; the authentication requests below
        // use the same layout.
        lMessage.data6 = (byte)((hostId >> 0) & 0xFF); /* Rest of the message is host serial number */
        lMessage.data7 = (byte)((hostId >> 8) & 0xFF);
        lMessage.data8 = (byte)((hostId >> 16) & 0xFF);
        lMessage.data9 = (byte)((hostId >> 24) & 0xFF);

        // The next channel event 0x01/0x05 moves on to WaitingAuthenticationBeacon, and any other
        // event repeats this request.
        state = SmartLabBloodPressureState.SmartLabBloodPressureStateSendingLinkCommand;
        super.sendMessage(lMessage);
    }

    /**
     * Metoda sendAuthenticateRequestSerialCommandForMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     */
    void sendAuthenticateRequestSerialCommandForMessage(WFAntMessage pMessage){

        lastAckedDataMessage = pMessage;

        WFAntMessage lMessage = super.returnResponseForMessage(pMessage);
        lMessage.messageId = AntMessageTypes.AntMessageTypeDataAck;
        lMessage.messageSize = 0x09;

        lMessage.data2 = SmartLabBloodPressureCommandAntFS; /* Command for FS */
        lMessage.data3 = 4;
        lMessage.data4 = 1; /* Authenticate Type : Request Serial Number */
        lMessage.data5 = 0; /* String Length, and authentication data string (Not used in this authentication) */
        lMessage.data6 = (byte)((hostId >> 0) & 0xFF);
        lMessage.data7 = (byte)((hostId >> 8) & 0xFF);
        lMessage.data8 = (byte)((hostId >> 16) & 0xFF);
        lMessage.data9 = (byte)((hostId >> 24) & 0xFF);

        // After event 0x01/0x05 the handler waits for the device's 0x44/0x84 reply. While waiting,
        // event 0x01/0x04 resends this request.
        state = SmartLabBloodPressureState.SmartLabBloodPressureStateSendingAuthenticationCommand;
        super.sendMessage(lMessage);
    }

    /**
     * Metoda sendAuthenticateRequestPairingCommandForMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     */
    void sendAuthenticateRequestPairingCommandForMessage(WFAntMessage pMessage){

        lastAckedDataMessage = pMessage;

        WFAntMessage lMessage = super.returnResponseForMessage(pMessage);
        lMessage.messageId = AntMessageTypes.AntMessageTypeDataAck;
        lMessage.messageSize = 0x09;

        lMessage.data2 = SmartLabBloodPressureCommandAntFS; /* Command for FS */
        lMessage.data3 = 4;
        lMessage.data4 = 2; // Authenticate Type : Request Pairing
        lMessage.data5 = 0; /* String Length, and authentication data string (Not used in this authentication) */
        lMessage.data6 = (byte)((hostId >> 0) & 0xFF);
        lMessage.data7 = (byte)((hostId >> 8) & 0xFF);
        lMessage.data8 = (byte)((hostId >> 16) & 0xFF);
        lMessage.data9 = (byte)((hostId >> 24) & 0xFF);

        // After event 0x01/0x05 the handler follows with the passcode request. Any other event
        // repeats this request from lastAckedDataMessage.
        state = SmartLabBloodPressureState.SmartLabBloodPressureStateSendingAuthenticationPairingCommand;
        super.sendMessage(lMessage);
    }

    /**
     * Metoda sendRequestPasscodeCommandForMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     */
    void sendRequestPasscodeCommandForMessage(WFAntMessage pMessage){

        lastAckedDataMessage = pMessage;

        WFAntMessage lMessage = super.returnResponseForMessage(pMessage);

        // This request goes out as a burst, unlike the acknowledged link and authentication
        // requests. The state then goes straight to waiting for a beacon whose position-2 byte is
        // 2.
        lMessage.messageId = AntMessageTypes.AntMessageTypeDataBurst;
        lMessage.messageSize = 0x09;

        lMessage.data2 = SmartLabBloodPressureCommandAntFS; /* Command for FS */
        lMessage.data3 = 4;
        lMessage.data4 = 0; /* Authenticate Type : Passcode */
        lMessage.data5 = 0; /* String Length, and authentication data string (Not used in this authentication) */
        lMessage.data6 = (byte)((hostId >> 0) & 0xFF);
        lMessage.data7 = (byte)((hostId >> 8) & 0xFF);
        lMessage.data8 = (byte)((hostId >> 16) & 0xFF);
        lMessage.data9 = (byte)((hostId >> 24) & 0xFF);

        state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingAuthenticationPairingResponse;

        super.sendMessage(lMessage);

    }

    /**
     * Metoda sendRequestCommandForMessageHB
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     */
    void sendRequestCommandForMessageHB(WFAntMessage pMessage){

        // Cas
        GregorianCalendar lDate = new GregorianCalendar();

        // Info o bateriích
        batteryInfo = new BatteryMeta.BatteryInfo(new GregorianCalendar().getTimeInMillis(), deviceId, getBatteryStatus(pMessage.data8));

        // getTimeIntervalSinceYear counts seconds from midnight of 31 December 1989. Adding the
        // zone and DST offsets (milliseconds divided by 1000) shifts the count to local wall time,
        // and subtracting one day makes it count from 1 January 1990. For example, a zone one hour
        // ahead with no DST adds 3600 s.
        int lSystemTime = super.getTimeIntervalSinceYear(1989, lDate);
        lSystemTime += lDate.get(Calendar.ZONE_OFFSET)/1000;
        lSystemTime += lDate.get(Calendar.DST_OFFSET)/1000;
        lSystemTime -= 60*60*24;

        // The reply is written into pMessage itself and sent with its original messageId, so
        // sendMessage picks the send type from the way the beacon arrived.
        // returnResponseForMessage then returns this same rewritten object.
        pMessage.data2 = SmartLabBloodPressureCommandAntFS; /* Command for FS */
        pMessage.data3 = (byte)0x80;
        // The time is written lowest byte first into data4 to data7.
        pMessage.data4 = (byte)((lSystemTime >> 0) & 0xFF);
        pMessage.data5 = (byte)((lSystemTime >> 8) & 0xFF);
        pMessage.data6 = (byte)((lSystemTime >> 16) & 0xFF);
        pMessage.data7 = (byte)((lSystemTime >> 24) & 0xFF);

        // data8 is overwritten here, which is why its battery bits are read into batteryInfo
        // first. XOR on zero sets bits 0 and 1, so data8 ends as 0x03, and clearing 0x20 changes
        // nothing after the reset to zero.
        pMessage.data8 = 0;
        pMessage.data8 ^= 1;
        pMessage.data8 ^= 2;
        pMessage.data8 &= ~0x20;

        pMessage.data9 = 0;
        pMessage.data9 ^= 1;
        pMessage.data9 ^= 2;

        // data9 starts as 0x03. Profile 0 leaves it at 0x03, and any other profile sets bit 0x10,
        // giving 0x13.
        if (UserDeviceMeta.getUserProfile(deviceId) == 0) {
            pMessage.data9 &= ~0x10;
        } else {
            pMessage.data9 ^= 0x10;
        }

        super.sendMessage(pMessage);
    }

    /**
     * Metoda sendRequestDownload2CommandForMessage
     * @param pMessage
     *       Objekt pMessage typu WFAntMessage
     */
    void sendRequestDownload2CommandForMessage(WFAntMessage pMessage){
        lastAckedDataMessage = pMessage;

        WFAntMessage lMessage;
        // Two 8-byte pages are laid into one 16-byte buffer and sent as a single burst. lMessage
        // only serves as scratch space for filling the bytes and is never passed to sendMessage.
        byte[] lData = new byte[16];
        int lRet = 0;

        /* Data Page 1 : Burst Data */
        lMessage = super.returnResponseForMessage(pMessage);

        lMessage.messageId = AntMessageTypes.AntMessageTypeDataBurst;
        lMessage.messageSize = 0x09;

        lMessage.data2 = SmartLabBloodPressureCommandAntFS; /* Command for FS */
        lMessage.data3 = 9;
        lMessage.data4 = 0;
        lMessage.data5 = 0x00;
        lMessage.data6 = 0x00;
        lMessage.data7 = 0x00;
        lMessage.data8 = 0x00;
        lMessage.data9 = 0x00;

        /* Store Message to Data buffer */
        lData[0] = lMessage.data2;
        lData[1] = lMessage.data3;
        lData[2] = lMessage.data4;
        lData[3] = lMessage.data5;
        lData[4] = lMessage.data6;
        lData[5] = lMessage.data7;
        lData[6] = lMessage.data8;
        lData[7] = lMessage.data9;

        /* Data Page 2 : Download Request Data */
        lMessage.messageId = AntMessageTypes.AntMessageTypeDataBurst;
        lMessage.messageSize = 0x09;

        lMessage.data2 = 0;
        lMessage.data3 = 1;
        lMessage.data4 = 0;
        lMessage.data5 = 0;
        lMessage.data6 = (byte)0xff;
        lMessage.data7 = (byte)0xff;
        lMessage.data8 = 0;
        lMessage.data9 = 0;

        /* Store Message to Data buffer */
        lData[8] = lMessage.data2;
        lData[9] = lMessage.data3;
        lData[10] = lMessage.data4;
        lData[11] = lMessage.data5;
        lData[12] = lMessage.data6;
        lData[13] = lMessage.data7;
        lData[14] = lMessage.data8;
        lData[15] = lMessage.data9;

        // The state is set before the burst, so the machine waits for the transport response even
        // when ANTSendBurstTransfer throws; the exception is only printed and lRet stays 0.
        state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingTransportStateActivation;
        try {
            // data1 is passed as the channel argument, as sendMessage does.
            lRet = hwConnector.ANTSendBurstTransfer(lMessage.data1, lData);
        } catch (AntInterfaceException e) {
            e.printStackTrace();
        }
        Log.i("ANTApp", "Remain send " + lRet);
    }

    /**
     * Copies getBytes() indexes 3 to 10, which is eight bytes. This is the span the base class
     * helpers address as positions 0 to 7.
     */
    void appendDataFromMessage(WFAntMessage pMessage){
        byte[] pMsgByte = pMessage.getBytes();
        for(int i=3; i<11; i++){
            fileDataArray.add(pMsgByte[i]);
        }
    }

    /**
     * Hands fileLen and the collected list itself to a new parser, and passes this handler to
     * start.
     */
    void parseFSFile() {
        SmartLabFITParserBP parser = new SmartLabFITParserBP();
        parser.dataLen = fileLen;
        parser.dataBytes = fileDataArray;        /* Set ByteArray's data to parser's dataArray */
        parser.start(this);        /* Call parsing method */
    }

    /**
     * Advances the state machine for one incoming message and returns pMessage, or null once
     * denied. The channel-event branch reacts to how the host's own sends ended; the default
     * branch reacts to the device's beacons and replies.
     */
    public WFAntMessage returnResponseForMessage(WFAntMessage pMessage){

        // denied is cleared only by reset.
        if (this.denied) return null;

        switch (pMessage.messageId){

            case AntMessageTypes.AntMessageTypeChannelEvent:					/* Response */

                // Event 0x01/0x08 ends the session from any state. Reception is reported finished
                // and the machine waits for a new link beacon.
                if ((pMessage.data2 == 0x01) && (pMessage.data3 == 0x08)) {
                    // pokud je LastCommandID 0x01 a kod je 0x08 pravdepodobne dosly data
                    endPageReceived = true;
                    this.mInterface.smartLabDataReceptionFinishedForDevice(serialNo, this, this.deviceType);
                    state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingInitLinkBeacon;
                }
                else {

                    switch (state){

                        case SmartLabBloodPressureStateSendingLinkCommand:

                            if ((pMessage.data2 == 0x01) && pMessage.data3 == 0x05){
                                state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingAuthenticationBeacon;
                            }
                            else{
                                sendLinkRequestCommandForMessage(lastAckedDataMessage);
                            }
                            break;

                        case SmartLabBloodPressureStateSendingAuthenticationCommand:

                            if ((pMessage.data2 == 0x01) && pMessage.data3 == 0x05){
                                state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingAuthenticationResponse;
                            }
                            else{
                                sendAuthenticateRequestSerialCommandForMessage(lastAckedDataMessage);
                            }
                            break;

                        // In this state a channel event 0x01/0x04 repeats the serial request. The
                        // device's actual answer arrives in the default branch.
                        case SmartLabBloodPressureStateWaitingAuthenticationResponse:

                            if ((pMessage.data2 == 0x01) && pMessage.data3 == 0x04){
                                sendAuthenticateRequestSerialCommandForMessage(lastAckedDataMessage);
                            }

                            break;

                        case SmartLabBloodPressureStateSendingAuthenticationPairingCommand:

                            if ((pMessage.data2 == 0x01) && pMessage.data3 == 0x05){
                                sendRequestPasscodeCommandForMessage(pMessage);
                            }
                            else{
                                sendAuthenticateRequestPairingCommandForMessage(lastAckedDataMessage);
                            }
                            break;

                        case SmartLabBloodPressureStateSendingDownloadCommand:
                            if ((pMessage.data2 == 0x01) && pMessage.data3 == 0x05){
                                state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingTransportStateActivation;
                            }
                            else{
                                sendAuthenticateRequestPairingCommandForMessage(lastAckedDataMessage);
                            }
                            break;

                        // Event 0x01/0x06 falls back to WaitingAuthenticationPairingResponse,
                        // where the next beacon with position-2 byte 2 sends the download request
                        // again.
                        case SmartLabBloodPressureStateWaitingTransportStateActivation:

                            if ((pMessage.data2 == 0x01) && (pMessage.data3 == 0x06)){
                                state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingAuthenticationPairingResponse;
                            }

                            break;

                        default:
                            break;
                    }
                }
                break;


            default:

                switch (state){

                    case SmartLabBloodPressureStateWaitingAuthenticationResponse:

                        if ((pMessage.data2 == 0x44) && (super.getByteFromMessage(pMessage, 1) == 0x84)){
                            deviceIDLSB = pMessage.data6;
                            deviceIDMSB = pMessage.data7;
                            // The low byte comes from data6 and the high byte from data7. For
                            // example, 0x34 and 0x12 give 0x1234.
                            deviceId = ((deviceIDLSB) & 0xFF) | (((deviceIDMSB) & 0xFF) << 8);

                            // `denied` takes whatever lacksSN reports for this id. Once true,
                            // the device gets no further replies in this session.
                            this.denied = UserDeviceMeta.lacksSN(deviceId);

                            if (denied) {
                                // On refusal only a notification with the stored serial is raised.
                                // No request is sent and the state stays at
                                // WaitingAuthenticationResponse.
                                NotificationCenter.INSTANCE.addNotification(Note.NoteType.ANTDeviceRefused, "" + UserDeviceMeta.getDeviceSN(deviceId, deviceType), deviceType);
                            }
                            else {
                                // serialNo is set before reception is reported as begun, and the
                                // pairing request follows at once.
                                serialNo = UserDeviceMeta.getDeviceSN(deviceId);
                                mInterface.smartLabDataReceptionBeginForDevice(deviceType, serialNo);
                                sendAuthenticateRequestPairingCommandForMessage(pMessage);
                            }
                        }
                        break;

                    case SmartLabBloodPressureStateWaitingInitLinkBeacon:
                        // A beacon with command 0x43, a position-2 byte of 0 and data3 other than
                        // 0x33 starts the link. Every other message in this state gets the time
                        // reply instead.
                        if ( (pMessage.data2 == 0x43) && (super.getByteFromMessage(pMessage, 2) == 0) && (pMessage.data3 != 0x33)){
                            sendLinkRequestCommandForMessage(pMessage);
                        }
                        else
                        {
                            sendRequestCommandForMessageHB(pMessage);
                        }
                        break;

                    case SmartLabBloodPressureStateWaitingAuthenticationBeacon:

                        // Only a beacon whose position-2 byte is 1 triggers the serial request.
                        // Other messages are ignored until such a beacon arrives.
                        if ((pMessage.data2 == 0x43) && (super.getByteFromMessage(pMessage, 2)) == 1){
                            sendAuthenticateRequestSerialCommandForMessage(pMessage);
                        }

                        break;

                    case SmartLabBloodPressureStateWaitingAuthenticationPairingResponse:

                        if ((pMessage.data2 == 0x43) && (super.getByteFromMessage(pMessage, 2) == 2)){
                            sendRequestDownload2CommandForMessage(pMessage);
                        }
                        break;

                    case SmartLabBloodPressureStateWaitingTransportStateSecondPart:

                        // The first data message after the transport response only starts a fresh
                        // buffer; its own payload is not appended.
                        fileDataArray = new ArrayList<Byte>();

                        state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingData;

                        break;

                    case SmartLabBloodPressureStateWaitingTransportStateActivation:
                        // The 0x44/0x89 response carries the file length at position 4, read as
                        // four bytes lowest first.
                        if((pMessage.data2 == 0x44) && (super.getByteFromMessage(pMessage, 1) == 0x89)){
                            fileLen = super.getUIntFromMessage(pMessage, 4);
                            state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingTransportStateSecondPart;
                        }
                        else if((pMessage.data2 == SmartLabBloodPressureCommandBeaconRec) && (super.getByteFromMessage(pMessage, 2) == 0x03)){
                            /* Transfer Busy */
                            state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingAuthenticationPairingResponse;
                            // A beacon with a position-2 byte of 0x03 makes the download request
                            // go out again immediately.
                            sendRequestDownload2CommandForMessage(pMessage);
                        }
                        break;


                    case SmartLabBloodPressureStateWaitingData:

                        // Bit 7 of data1 marks the final packet. That packet's payload is not
                        // appended before parsing.
                        int LastStartSequenceActive = pMessage.data1 & 0xFF;

                        if ((LastStartSequenceActive & 0x80) > 0) {
                            dataOk = true;
                            parseFSFile();
                            int userProfile = UserDeviceMeta.getUserProfile(deviceId);
                            // The loop walks a snapshot array backwards while removing from the
                            // live map. Each measure whose profile index differs from the stored
                            // one is removed, and at most one wrong-user notification is raised
                            // per download.
                            Object[] temp = data.values().toArray();
                            boolean notified = false;
                            for (int i = data.size() - 1; i >= 0; i--) {
                                SmartLabBloodPressureDataOneMeasure m = (SmartLabBloodPressureDataOneMeasure) temp[i];
                                if (m.user_Profile_Index != userProfile) {
                                    data.values().remove(m);
                                    if (!notified) {
                                        NotificationCenter.INSTANCE.addNotification(Note.NoteType.BloodPressureWrongUser);
                                        notified = true;
                                    }
                                }
                            }
                            state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingCloseConnection;
                        } else {
                            appendDataFromMessage(pMessage);
                        }

                        break;

                    default:
                        break;

                }

                break;
        }

        // Returns the incoming object, which the time reply may have rewritten.
        return pMessage;
    }

    public void reset(){
        super.reset();
        // Beyond the base fields only the state is reset. hostId, deviceId, fileLen and the file
        // buffer keep their values until a later session overwrites them.
        state = SmartLabBloodPressureState.SmartLabBloodPressureStateWaitingInitLinkBeacon;
    }

}

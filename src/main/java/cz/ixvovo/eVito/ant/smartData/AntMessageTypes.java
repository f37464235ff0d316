/*
 * Byte constants for ANT message IDs and channel event codes, compared against fields of received
 * messages such as messageId and data3.
 */
package cz.ixvovo.eVito.ant.smartData;

/**
 * Constants of ANT-related data
 */
public class AntMessageTypes {
	public static final byte AntMessageTypeChannelEvent = 0x40;
	public static final byte AntMessageTypeChannelStatus = 0x52;
	public static final byte AntMessageTypeChannelID = 0x51;
	
	public static final byte AntMessageTypeDataBroadCast = 0x4e;
	public static final byte AntMessageTypeDataAck = 0x4f;
	public static final byte AntMessageTypeDataBurst = 0x50;
	
	/**
	 * The event codes describe channel events; AntConnector compares data3 with the drop-to-search
	 * code to discard a channel's handler.
	 */
	public static final byte AntMessageTypeEventMessageIdRF = 0x01;
	public static final byte AntMessageTypeEventMessageCodeNoError = 0x00;
	public static final byte AntMessageTypeEventMessageCodeTX = 0x02;
	public static final byte AntMessageTypeEventMessageCodeRxFailed = 0x04;
	public static final byte AntMessageTypeEventMessageCodeTransferError = 0x06;
	public static final byte AntMessageTypeEventMessageCodeTransferCompleted = 0x05;
	public static final byte AntMessageTypeEventMessageCodeDropToSearch = 0x08;
}

package cz.ixvovo.eVito.ant;

/**
 * Data holder unit for activity of a single ANT transmission channel
 */
public class ChannelConfiguration {
	public byte channelNum;
	public byte transmissionType;
	public byte channelType;
	public byte networkNumber;
	public byte proxSearch;
	public byte freq;
	public byte deviceType;
	public short period;
	public short deviceNumber;
	/**
	 * Both flags start false. deferToNextReset also defaults to false, and state to null.
	 */
	public boolean isInitializing = false;
	public boolean isDeinitializing = false;
	public boolean deferToNextReset;
	public AntPlusManager.ChannelStates state;
}

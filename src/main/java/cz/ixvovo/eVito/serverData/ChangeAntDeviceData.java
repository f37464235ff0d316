/*
 * Holds one changed ANT measurement for ChangeAntDeviceTask, turning the history filter type into
 * a numeric module id when it is constructed.
 */
package cz.ixvovo.eVito.serverData;

import cz.ixvovo.eVito.activity.FragHistory;

/**
 * Data for ant measurement change
 * Send to server using ChangeAntDeviceTask
 * 
 */
public class ChangeAntDeviceData {
	public int mId;
	public int mServerId;
	public int mModulId;
	public boolean mValidni;
	public int mOkolnostMereniId;
	
	public ChangeAntDeviceData(int id, int serverId, FragHistory.HistoryFilterType item, boolean validni, int okolnostMereniId)
	{
		this.mId=id;
		this.mServerId=serverId;
		this.mModulId=getModulId(item);
		this.mValidni=validni;
		this.mOkolnostMereniId=okolnostMereniId;		
	}
	
	/**
	 * Only weight, pedo, gluco and tono map to module ids (5, 3, 2, 4); any other filter type
	 * gives -1, and a null item throws.
	 */
	private int getModulId(FragHistory.HistoryFilterType item)
	{
		int modulId;
		switch(item)
		{
			case weight:
				modulId=5;
				break;
			case pedo:
				modulId=3;
				break;
			case gluco:
				modulId=2;
				break;
			case tono:
				modulId=4;
				break;
			default:
				modulId=-1;
				break;
		}
		return modulId;
	}
}

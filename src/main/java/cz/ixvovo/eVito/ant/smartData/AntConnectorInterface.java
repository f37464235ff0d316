/*
 * Callbacks through which device data handlers report to their connector: reception start, partial
 * completion with the latest measurement date, completion with the collected data, and heart rate
 * updates.
 */
package cz.ixvovo.eVito.ant.smartData;

import cz.ixvovo.eVito.ant.HRMData;

import java.util.GregorianCalendar;

/**
 * Interface to inform objects on data reception
 *
 */
public interface AntConnectorInterface {
	public void smartLabDataReceptionFinishedForDevice(int serialNo, SmartLabData smartLabData, int deviceType);
    public void smartLabDataReceptionBeginForDevice(int deviceType, int serialNo);
    public void smartLabDataReceptionPartialyFinishedForDevice(int serialNo, int deviceType, GregorianCalendar latestMeasurementDate);

	public void hrmDataReceived(HRMData hrmData);
}

/*
 * Adds a serial number field to SmartLabBloodPressureData and lets single measurements be stored
 * in the inherited data map, keyed by each measurement's timestamp.
 */
package cz.ixvovo.eVito.bluetooth.data;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.ant.smartData.AntConnectorInterface;
import cz.ixvovo.eVito.ant.smartData.SmartLabBloodPressureData;
import cz.ixvovo.eVito.ant.smartData.SmartLabBloodPressureDataOneMeasure;

/**
 * BTForaBloodPressureData
 * Containes list of all measurements and address of original device for specific data classes.
 *
 */
public class BTForaBloodPressureData extends SmartLabBloodPressureData {

    public String serialNo;

    public BTForaBloodPressureData(AntInterface aHardwareConnector,
                                   AntConnectorInterface aAntConnector) {
        super(aHardwareConnector, aAntConnector);
    }

    /**
     * Map put means a second measurement with the same timestamp replaces the first instead of
     * adding another entry.
     */
    public void addMeasure(SmartLabBloodPressureDataOneMeasure oneMeasure) {
        data.put(oneMeasure.timeStamp, oneMeasure);

    }

}

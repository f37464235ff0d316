package cz.ixvovo.eVito.bluetooth.data;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.ant.smartData.AntConnectorInterface;
import cz.ixvovo.eVito.ant.smartData.SmartLabGlucoseData;
import cz.ixvovo.eVito.ant.smartData.SmartLabGlucoseOneMeasure;

/**
 * BTForaBloodGlucoseData
 * Containes list of all measurements and address of original device for specific data classes.
 *
 */
public class BTForaBloodGlucoseData extends SmartLabGlucoseData {
    public String serialNo;

    public BTForaBloodGlucoseData(AntInterface aHardwareConnector,
                                  AntConnectorInterface aAntConnector) {
        super(aHardwareConnector, aAntConnector);
    }

    /**
     * Measures are keyed by timeStamp, so adding a second measure with the same timeStamp replaces
     * the earlier entry instead of adding another.
     */
    public void addMeasure(SmartLabGlucoseOneMeasure oneMeasure) {
        data.put(oneMeasure.timeStamp, oneMeasure);
    }
}

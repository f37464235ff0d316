/*
 * Weight-scale counterpart of the blood pressure data class: it carries a serial number and files
 * measurements in the inherited map under their timestamps.
 */
package cz.ixvovo.eVito.bluetooth.data;

import com.dsi.ant.AntInterface;

import cz.ixvovo.eVito.ant.smartData.AntConnectorInterface;
import cz.ixvovo.eVito.ant.smartData.SmartLabDataOneMeasure;
import cz.ixvovo.eVito.ant.smartData.SmartLabWeightScaleData;

public class BTForaWeightScaleData extends SmartLabWeightScaleData {

    public String serialNo;

    public BTForaWeightScaleData(AntInterface aHardwareConnector,
                                 AntConnectorInterface aAntConnector) {
        super(aHardwareConnector, aAntConnector);
    }

    /**
     * Any SmartLabDataOneMeasure is accepted; an equal timestamp overwrites the earlier entry.
     */
    public void addMeasure(SmartLabDataOneMeasure oneMeasure){

        data.put(oneMeasure.timeStamp, oneMeasure);

    }
}

package cz.ixvovo.eVito.bluetooth.data;

import cz.ixvovo.eVito.ant.smartData.SmartLabBloodPressureDataOneMeasure;

/**
 * BTForaBloodPressureOneMeasure
 * Encapsulates the data from one Blood pressure measurement
 *
 */
public class BTForaBloodPressureOneMeasure extends SmartLabBloodPressureDataOneMeasure {
    /**
     * Keep this value unchanged so earlier serialized measures still deserialize.
     */
    private static final long serialVersionUID = -5228755544483112869L;

    public int meanPressure;

}

package cz.ixvovo.eVito.bluetooth.data;

import cz.ixvovo.eVito.ant.smartData.SmartLabGlucoseOneMeasure;

/**
 * BTForaBloodGlucoseOneMeasure
 * Encapsulates the data from one Blood Glucose measurement
 *
 */
public class BTForaBloodGlucoseOneMeasure extends SmartLabGlucoseOneMeasure {
    /**
     * Keep this value fixed so previously serialized measures can still be deserialized.
     */
    private static final long serialVersionUID = 6143729678841639785L;

    public int code;
    public int temperature;
    public int type;
}

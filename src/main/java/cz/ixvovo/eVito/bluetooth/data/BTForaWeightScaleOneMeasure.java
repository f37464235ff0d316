/*
 * Weight measurement type that adds only its own serialization version ID.
 */
package cz.ixvovo.eVito.bluetooth.data;

import cz.ixvovo.eVito.ant.smartData.SmartLabWeightScaleDataUserSpecific;

public class BTForaWeightScaleOneMeasure extends SmartLabWeightScaleDataUserSpecific {

    private static final long serialVersionUID = -3565827056421775968L;

}

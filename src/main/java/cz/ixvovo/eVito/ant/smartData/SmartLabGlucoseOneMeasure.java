/*
 * Measure record adding a glucose reading to the inherited timestamp and serial fields.
 */
package cz.ixvovo.eVito.ant.smartData;

public class SmartLabGlucoseOneMeasure extends SmartLabDataOneMeasure {

	private static final long serialVersionUID = 1L;

	public int glucose;

}

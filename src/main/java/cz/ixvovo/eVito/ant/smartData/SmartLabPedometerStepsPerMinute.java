/*
 * Step count from one pedometer page 1, keyed by its decoded timestamp.
 */
package cz.ixvovo.eVito.ant.smartData;

public class SmartLabPedometerStepsPerMinute extends SmartLabDataOneMeasure {
	private static final long serialVersionUID = 1L;
	public int steps;
}

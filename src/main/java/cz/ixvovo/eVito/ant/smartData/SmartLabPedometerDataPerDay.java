/*
 * One day's pedometer totals, filled field by field from pages 2 to 4.
 */
package cz.ixvovo.eVito.ant.smartData;

public class SmartLabPedometerDataPerDay extends SmartLabDataOneMeasure {
	private static final long serialVersionUID = 1L;
	public int steps;
	public int distance;
	public int callories;
}

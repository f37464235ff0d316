/*
 * One weight-scale profile's readings in decoded units. Any page that is missing or invalid leaves
 * its fields at their default zero.
 */
package cz.ixvovo.eVito.ant.smartData;

public class SmartLabWeightScaleDataUserSpecific extends SmartLabDataOneMeasure{
	private static final long serialVersionUID = 1L;
	public int userProfile;
	public double weight;
	public double hydration;
	public double bodyFat;
	public double muscleMass;
	public double boneMass;
	public double basalMetabolic;
	public double activeMetabolic;
	public int sex;
	public int age;
	public int height;
	public int metaKoef;
}

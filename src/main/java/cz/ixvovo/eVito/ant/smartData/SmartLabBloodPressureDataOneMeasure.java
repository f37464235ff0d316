/*
 * Holds one blood pressure reading; the handler discards readings whose profile index differs from
 * the device's stored profile.
 */
package cz.ixvovo.eVito.ant.smartData;

public class SmartLabBloodPressureDataOneMeasure extends SmartLabDataOneMeasure {

    private static final long serialVersionUID = 1L;

    public int systolicPressure;
    public int diastolicPressure;
    public int pulseRate;
    public int user_Profile_Index;
    public int age;

}

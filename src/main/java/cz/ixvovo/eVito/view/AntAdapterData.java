/*
 * Plain mutable holder for one device reading, filled field by field; value starts at -1 rather
 * than 0 until assigned.
 */
package cz.ixvovo.eVito.view;

import cz.ixvovo.eVito.activity.FragLog;

import java.util.GregorianCalendar;

public class AntAdapterData {
    public int deviceId;
    public GregorianCalendar saved;
    public int value3;
    public int value2;
    public double value = -1;
    public int profileId;
    public FragLog.DeviceType type;
}

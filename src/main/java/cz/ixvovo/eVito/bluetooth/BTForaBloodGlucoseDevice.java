package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import cz.ixvovo.eVito.ant.smartData.HandlerConnector;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.bluetooth.data.BTForaBloodGlucoseData;
import cz.ixvovo.eVito.bluetooth.data.BTForaBloodGlucoseOneMeasure;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BTForaBloodGlucoseDevice extends BTHealthDevice {
	
	private BTForaBloodGlucoseData glucoseData = new BTForaBloodGlucoseData(null, null);

	public BTForaBloodGlucoseDevice(BluetoothDevice device, int _type, BTManager manager) {
		super(device, _type, manager);
		glucoseData.deviceType = 19;
		glucoseData.serialNo = device.getAddress().replaceAll(":", "");
	}

	@Override
	public void OnDataReceived(byte[] data) {
		if (data == null || data.length < 2) return;
		switch (data[1]&0xFF) {
		case 0x25: // time
			if (data.length < 6) break;
			actualMeasure = new BTForaBloodGlucoseOneMeasure();
			
			int d = ((data[2] >> 0)&0x1f)&0xFF;
			int m = ((data[2] >> 5)&0x07)&0xFF;
			m += ((data[3] >> 0)&0x01)<<3;
			int y = (((data[3] >> 1)&0x3F)&0xFF) + 2000;
			int min = (data[4])&0x3f;
			int hour = (data[5])&0x1F;

            GregorianCalendar date = new GregorianCalendar();
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            date.set(GregorianCalendar.YEAR, y);
            date.set(GregorianCalendar.MONTH, m-1);
            date.set(GregorianCalendar.DAY_OF_MONTH, d);
            date.set(GregorianCalendar.HOUR_OF_DAY, hour);
            date.set(GregorianCalendar.MINUTE, min);
            date.set(GregorianCalendar.SECOND, 0);
            date.set(GregorianCalendar.MILLISECOND, 0);
			
			actualMeasure.timeStamp = date;
            actualMeasure.timeStampInteger = (int) (date.getTimeInMillis()/1000);

            actualMeasure.serialNo = glucoseData.serialNo;
            actualMeasure.deviceType = glucoseData.deviceType;
            
            glucoseData.addMeasure(actualMeasure);
			sendData(frame(0x26, actualRecord));
			break;
		case 0x26: // data
			if (data.length < 6 || actualMeasure == null) break;
            actualMeasure.glucose = (data[2]&0xFF) | ((data[3]&0xFF)<<8);
            Log.e(null, "Glucose "+actualMeasure.glucose);
            actualMeasure.temperature = (data[4])&0xFF;
            actualMeasure.code = ((data[5] >> 0)&0x3F)&0xFF;
            actualMeasure.type = ((data[5] >> 6)&3)&0xFF;
			actualRecord++;
			if (actualRecord == recordCount) {
				sendData(frame(0x50, 0));
				shutdown();
                HandlerConnector.INSTANCE.sendData(glucoseData, true);
			} else {
				sendData(frame(0x25, actualRecord));
			}
			break;
		case 0x2B:
			if (data.length < 3) break;
			recordCount = data[2]&0xFF;
			actualRecord = 0;
			sendData(frame(0x25, actualRecord));
			break;
		}
        Log.e(null, SmartLabData.getHexString(data));
	}
	
	private BTForaBloodGlucoseOneMeasure actualMeasure;
	private int recordCount;
	private int actualRecord;
	
	@Override
	public void startCommunication(BluetoothSocket socket) {
		super.startCommunication(socket);
		sendData(frame(0x2B, 0));
	}

	@Override
	public SmartLabData getData() {
		return glucoseData;
	}
}

package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import cz.ixvovo.eVito.ant.smartData.HandlerConnector;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.bluetooth.data.BTForaBloodPressureData;
import cz.ixvovo.eVito.bluetooth.data.BTForaBloodPressureOneMeasure;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BTForaBloodPressureDevice extends BTHealthDevice {

	private BTForaBloodPressureData pressureData = new BTForaBloodPressureData(null, null);
	
	public BTForaBloodPressureDevice(BluetoothDevice device, int _type, BTManager manager) {
		super(device, _type, manager);
		pressureData.deviceType = 21;
		pressureData.serialNo = device.getAddress().replaceAll(":", "");
	}

	@Override
	public void OnDataReceived(byte[] data) {
		if (data == null || data.length < 2) return;
		Log.e(null, SmartLabData.getHexString(data));
		switch (data[1]&0xFF) {
		case 0x25: // time
			if (data.length < 6) break;
			actualMeasure = new BTForaBloodPressureOneMeasure();
			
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
            
            actualMeasure.serialNo = pressureData.serialNo;
            actualMeasure.deviceType = pressureData.deviceType;
            
            pressureData.addMeasure(actualMeasure);
			sendData(frame(0x26, actualRecord));
			break;
		case 0x50:
			shutdown();
            HandlerConnector.INSTANCE.sendData(pressureData, true);
			break;
		case 0x26: // data
			if (data.length < 6 || actualMeasure == null) break;
			actualMeasure.systolicPressure = data[2]&0xFF;
			actualMeasure.meanPressure = data[3]&0xFF;
			actualMeasure.diastolicPressure = data[4]&0xFF;
			actualMeasure.pulseRate = data[5]&0xFF;
			actualMeasure.user_Profile_Index = -1;
			actualRecord++;
			if (actualRecord == recordCount) {
				sendData(frame(0x50, 0));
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
		case 0x54:
			sendData(frame(0x2B, 0));
			break;
		}
	}
	
	private BTForaBloodPressureOneMeasure actualMeasure;
	private int recordCount;
	private int actualRecord;
	
	@Override
	public void startCommunication(BluetoothSocket socket) {
		super.startCommunication(socket);
		sendData(frame(0x2B, 0));
	}

	@Override
	public SmartLabData getData() {
		return pressureData;
	}
}

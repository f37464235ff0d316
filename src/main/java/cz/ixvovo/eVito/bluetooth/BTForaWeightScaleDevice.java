package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import cz.ixvovo.eVito.ant.smartData.HandlerConnector;
import cz.ixvovo.eVito.ant.smartData.SmartLabData;
import cz.ixvovo.eVito.bluetooth.data.BTForaWeightScaleData;
import cz.ixvovo.eVito.bluetooth.data.BTForaWeightScaleOneMeasure;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class BTForaWeightScaleDevice extends BTHealthDevice {
	
	private BTForaWeightScaleData weightData = new BTForaWeightScaleData(null, null);
	
	public BTForaWeightScaleDevice(BluetoothDevice device, int _type, BTManager manager) {
		super(device, _type, manager);
		weightData.deviceType = 20;
		weightData.serialNo = device.getAddress().replaceAll(":", "");
	}

	@Override
	public void OnDataReceived(byte[] data) {
		if (data == null || data.length < 2) return;
		Log.e(null, SmartLabData.getHexString(data));
		try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();
		}
		switch (data[1]&0xFF) {
		case 0x23: // time
			if (data.length < 6) break;
			int d = ((data[2] >> 0)&0x1f)&0xFF;
			int m = ((data[2] >> 5)&0x07)&0xFF;
			m += ((data[3] >> 0)&0x01)<<3;
			int y = (((data[3] >> 1)&0x3F)&0xFF) + 2000;
			int min = (data[4])&0x3f;
			int hour = (data[5])&0x1F;
			
			GregorianCalendar date = new GregorianCalendar();
			date.set(GregorianCalendar.YEAR, y);
			date.set(GregorianCalendar.MONTH, m-1);
			date.set(GregorianCalendar.DAY_OF_MONTH, d);
			date.set(GregorianCalendar.HOUR_OF_DAY, hour);
			date.set(GregorianCalendar.MINUTE, min);
			
			GregorianCalendar now = new GregorianCalendar();
			if ((now.get(GregorianCalendar.YEAR) == date.get(GregorianCalendar.YEAR))&&
				(now.get(GregorianCalendar.MONTH) == date.get(GregorianCalendar.MONTH))&&
				(now.get(GregorianCalendar.DAY_OF_MONTH) == date.get(GregorianCalendar.DAY_OF_MONTH))&&
				(now.get(GregorianCalendar.HOUR_OF_DAY) == date.get(GregorianCalendar.HOUR_OF_DAY))&&
				(now.get(GregorianCalendar.MINUTE) == date.get(GregorianCalendar.MINUTE))
				) {
                sendData(frame(0x2B, 0));
			} else {
				sendNewDate(now);
			}
			break;
        case 0x33:
        	sendData(frame(0x2B, 0));
        	break;
        case 0x2B: // history count
        	if (data.length < 3) break;
        	recordCount = data[2]&0xFF;
			actualRecord = 0;
			sendData(frame(0x71, actualRecord));
        	break;
        case 0x71: // history item
        	if (data.length < 32) break;
        	
        	y = (data[4]&0xFF) + 2000;
        	m = data[5]&0xFF;
        	d = data[6]&0xFF;
        	hour = data[7]&0xFF;
        	min = data[8]&0xFF;

        	date = new GregorianCalendar();
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            date.set(GregorianCalendar.YEAR, y);
            date.set(GregorianCalendar.MONTH, m-1);
            date.set(GregorianCalendar.DAY_OF_MONTH, d);
            date.set(GregorianCalendar.HOUR_OF_DAY, hour);
            date.set(GregorianCalendar.MINUTE, min);
            date.set(GregorianCalendar.SECOND, 0);
            date.set(GregorianCalendar.MILLISECOND, 0);
			
        	BTForaWeightScaleOneMeasure actualMeasure = new BTForaWeightScaleOneMeasure();
			
			actualMeasure.timeStamp = date;
            actualMeasure.timeStampInteger = (int) (date.getTimeInMillis()/1000);

			actualMeasure.serialNo = weightData.serialNo;
            actualMeasure.deviceType = weightData.deviceType;
            actualMeasure.userProfile = -1;
            
        	actualMeasure.sex = data[10]&0xFF;
        	actualMeasure.height = data[11]&0xFF;
        	actualMeasure.age = data[14]&0xFF;
        	actualMeasure.weight = (((data[16]<<8)&0xFF00)|(data[17]&0xFF))/10.0;
        	actualMeasure.activeMetabolic = (((data[20]<<8)&0xFF00)|(data[21]&0xFF))/10.0;
        	actualMeasure.basalMetabolic = (((data[22]<<8)&0xFF00)|(data[23]&0xFF))/10.0;
        	actualMeasure.bodyFat = (((data[24]<<8)&0xFF00)|(data[25]&0xFF))/10.0;
        	actualMeasure.boneMass = (data[28]&0xFF)/10.0;
        	actualMeasure.muscleMass = (((data[26]<<8)&0xFF00)|(data[27]&0xFF))/10.0;
        	actualMeasure.hydration = (((data[29]<<8)&0xFF00)|(data[30]&0xFF))/10.0;
        	actualMeasure.metaKoef = data[31]&0xFF;
        	
        	weightData.addMeasure(actualMeasure);
        	
        	if (actualRecord == recordCount - 1) {
				sendData(frame(0x50, 0));
				shutdown();
                HandlerConnector.INSTANCE.sendData(weightData, true);
			} else {
				actualRecord++;
				sendData(frame(0x71, actualRecord));
			}
        	break;
        case 0x54:	// total count
        	sendData(frame(0x23, 0));
        	break;
		}
	}
	
	private int recordCount;
	private int actualRecord;

	@Override
	public void startCommunication(BluetoothSocket socket) {
		super.startCommunication(socket);
	}

	@Override
	public SmartLabData getData() {
		return weightData;
	}
	
	private void sendNewDate (GregorianCalendar now) {
		byte d = (byte) (now.get(GregorianCalendar.DAY_OF_MONTH));
    	byte m = (byte) (now.get(GregorianCalendar.MONTH)+1);
    	byte y = (byte) (now.get(GregorianCalendar.YEAR) - 2000);
    	byte min = (byte) (now.get(GregorianCalendar.MINUTE));
    	byte hour = (byte) (now.get(GregorianCalendar.HOUR_OF_DAY));
    	sendData(new byte[]{
	                    	0x51,	// start byte
	                    	0x33,	// command
	                    	(byte) (((d << 0)&0xFF)|  (((m << 5)&0x0FF))),			// day, month low bits
	                    	(byte) (((m >> 3)&0xFF)|  (((y << 1)&0xFF))),		// month high bit, year
	                    	(byte) (min&0xFF),	// time
	                    	(byte) (hour&0xFF),
	                    	(byte) 0xA3, // unknown
	                    	0x00, // empty
	                    });
	}
}

package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import cz.ixvovo.eVito.ant.smartData.SmartLabData;

public abstract class BTHealthDevice implements BTInterface.BTDataInterface {

	BluetoothDevice btDevice;
	int type;
	private BTManager mManager;
	
	public BTHealthDevice(BluetoothDevice device, int _type, BTManager manager) {
		btDevice = device;
		type = _type;
		mManager = manager;
	}
	
	BTThreadProcess network;
	
	public void startCommunication(BluetoothSocket socket) {
		network = new BTThreadProcess(socket, this);
		network.start();
	}
	
	public void sendData(byte[] data) {
		if (network != null) network.write(getByteMessage(data));
	}
	
	public void shutdown() {
		if (network != null) network.cancel();
		mManager.OnCommunicationFinished(this, getData());
	}
	
	/** The frame [0x51, command, index low, index high, 0, 0, 0xA3, checksum] (sendData sums it). */
	static byte[] frame(int command, int index) {
		return new byte[]{0x51, (byte) command, (byte) index, (byte) (index >> 8), 0, 0, (byte) 0xA3, 0};
	}
	
	private byte[] getByteMessage (byte[] data) {
        byte sumByte = 0;
        for (byte b:data) {
            sumByte += b;
        }
        data[data.length-1] = sumByte;
        return data;
    }
	
	public abstract SmartLabData getData();
}

package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothSocket;

import cz.ixvovo.eVito.ant.smartData.SmartLabData;

public interface BTInterface {

	/**
	 * init data transfer
	 * @param device
	 * @param socket
	 */
	public void OnCommunicationReady(BTHealthDevice device, BluetoothSocket socket);
	
	public void OnCommunicationFailed(BTHealthDevice device);
	
	public void OnCommunicationFinished(BTHealthDevice device, SmartLabData data);
	
	public interface BTDataInterface {
		public void OnDataReceived(byte[] data);
	}
}

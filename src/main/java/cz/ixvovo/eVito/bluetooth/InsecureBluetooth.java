/*
 * Creates an RFCOMM client socket to the device's service record for uuid, always through the
 * platform's standard createRfcommSocketToServiceRecord.
 */
package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM sockets below API 10, which has no insecure variant: the plain (encrypted) RFCOMM socket
 * stands in for it.
 */
public class InsecureBluetooth {

	public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid,
			boolean encrypt) throws IOException {
		return device.createRfcommSocketToServiceRecord(uuid);
	}
}

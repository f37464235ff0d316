/*
 * Wraps one connected Bluetooth socket. run loops on its input on this thread, write sends on the
 * caller's thread, and cancel closes the socket to end the loop.
 */
package cz.ixvovo.eVito.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The connected thread of a Bluetooth meter: reads the socket and hands each frame read to the
 * device, and writes the device's frames.
 */
public class BTThreadProcess extends Thread {

	private final BluetoothSocket mmSocket;
	private final BTInterface.BTDataInterface mReceiver;
	private volatile boolean cancelled;

	public BTThreadProcess(BluetoothSocket socket, BTInterface.BTDataInterface receiver) {
		mmSocket = socket;
		mReceiver = receiver;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = mmSocket.getInputStream();
			int count;
			// read blocks until data arrives and returns -1 at end of stream, which ends the loop.
			// The flag is only checked between reads, so cancel relies on closing the socket to
			// break a blocked read.
			while (!cancelled && (count = in.read(buffer)) >= 0) {
				// Each chunk is copied because the next read reuses buffer.
				if (count > 0) mReceiver.OnDataReceived(Arrays.copyOf(buffer, count));
			}
		} catch (IOException e) {
			// the socket was closed
		}
	}

	public void write(byte[] data) {
		try {
			OutputStream out = mmSocket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the socket, which ends the read loop. */
	public void cancel() {
		cancelled = true;
		try {
			mmSocket.close();
		} catch (IOException e) { }
	}
}

package hr.briterel.tennis;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects to the racket device over an RFCOMM socket and hands everything it reads to the
 * handler: MESSAGE_CONNECTED once connected, MESSAGE_READ for every read (arg1 the byte count,
 * obj the bytes) and MESSAGE_CONNECTION_FAILED when connecting fails or the connection is lost.
 */
public class BluetoothChatService {

	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_CONNECTION_FAILED = 5;
	public static final int MESSAGE_CONNECTED = 6;

	// serial port profile, spoken by the racket devices
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private ConnectionThread mConnectionThread;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * Gets ready for a new connection, closing any old one.
	 */
	public synchronized void start() {
		stop();
	}

	/**
	 * Opens the connection off the main thread.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		stop();
		mConnectionThread = new ConnectionThread(device, secure);
		mConnectionThread.start();
	}

	public synchronized void stop() {
		if (mConnectionThread != null) {
			mConnectionThread.cancel();
			mConnectionThread = null;
		}
	}

	private class ConnectionThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		private volatile BluetoothSocket mSocket;
		private volatile boolean mCanceled = false;

		ConnectionThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
		}

		@Override
		public void run() {
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();

				InputStream in = mSocket.getInputStream();
				byte[] buffer = new byte[1024];
				int bytes;
				while ((bytes = in.read(buffer)) != -1) {
					// a copy, so the next read cannot change what the handler is reading
					mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.d(Common.TAG, "Bluetooth connection: " + e.getMessage());
			}
			if (!mCanceled) {
				mHandler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
			}
			close();
		}

		void cancel() {
			mCanceled = true;
			close();
		}

		private void close() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				Log.d(Common.TAG, "Bluetooth socket close failed");
			}
		}
	}
}

/*
 * Keeps at most one live connection attempt: connect closes the old socket, then a new thread
 * opens the socket, reports the device name and state 3, and relays every read to the handler.
 * mThread marks the live attempt, and close clears it, so a replaced thread drops its socket and
 * reports nothing. Shared fields are only touched under the object's lock, and write uses the
 * connected socket from the caller's thread.
 */
package com.beldevik.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldevik.hl6626_RGB_ISSC.Public;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The lamp's data channel: an RFCOMM socket to the serial-port service. States: 0 none, 1
 * listen, 2 connecting, 3 connected; each change is sent to the handler as MESSAGE_STATE_CHANGE
 * with the state in arg1.
 */
public class BluetoothChatService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private int mState = 0;
	private BluetoothDevice mDevice;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private Thread mThread;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state; arg2 is always -1.
		mHandler.obtainMessage(Public.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized BluetoothDevice getDevice() {
		return mDevice;
	}

	public synchronized void start() {
		close();
		setState(1);
	}

	/**
	 * Connects on a thread of its own, with a secure or an insecure socket; b_reconnect is kept
	 * for the caller's form and changes nothing.
	 */
	public synchronized void connect(final BluetoothDevice device, final boolean secure, boolean b_reconnect) {
		// Closing first clears mThread, so an earlier connection thread finds itself replaced and
		// ends silently.
		close();
		mDevice = device;
		setState(2);
		mThread = new Thread() {
			public void run() {
				run_connection(this, device, secure);
			}
		};
		mThread.start();
	}

	/**
	 * A thread that stop or a newer connect has replaced ends without a word.
	 */
	private void run_connection(Thread self, BluetoothDevice device, boolean secure) {
		BluetoothSocket socket = null;
		InputStream in;
		try {
			// Discovery running during a connect slows it, so it is stopped first.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks this thread until the link is up or fails with IOException.
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				// Checked under the lock: if stop or a newer connect ran during the blocking
				// connect, this socket is thrown away.
				if (mThread != self) {
					socket.close();
					return;
				}
				mSocket = socket;
				mOutStream = socket.getOutputStream();
			}
		} catch (IOException e) {
			synchronized (this) {
				if (mThread != self)
					return;
				mHandler.sendEmptyMessage(Public.MESSAGE_CONNECT_FAILED);
				setState(1);
			}
			return;
		}

		Message msg = mHandler.obtainMessage(Public.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Public.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(3);

		byte[] buffer = new byte[1024];
		try {
			int n;
			while ((n = in.read(buffer)) >= 0) {
				// Each message gets its own copy of the n bytes read, since the next read refills
				// the buffer; for example, a 4-byte read sends arg1 4 and a 4-byte array.
				mHandler.obtainMessage(Public.MESSAGE_READ, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
			}
		} catch (IOException e) {
		}
		// Reached when the stream ends or the read fails, which is also how close ends a live
		// read.
		synchronized (this) {
			if (mThread != self)
				return;
			close();
			mHandler.sendEmptyMessage(Public.MESSAGE_CONNECT_LOST);
			setState(1);
		}
	}

	/**
	 * Writes the whole buffer before it returns, so the caller may reuse it.
	 */
	public synchronized void write(byte[] buf) {
		// Before a connection is up, or after close, bytes are dropped without notice.
		if (mOutStream == null)
			return;
		try {
			mOutStream.write(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
		close();
		setState(0);
	}

	private synchronized void close() {
		mThread = null;
		mOutStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
	}
}

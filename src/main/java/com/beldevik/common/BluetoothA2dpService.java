/*
 * Asks once for the A2DP proxy, which arrives later on a callback, and listens for bond and A2DP
 * broadcasts from construction on. start picks the single device whose broadcasts reach the
 * handler, and a2dp_state reads that device's state from the proxy. Until the proxy arrives, every
 * query reports disconnected.
 */
package com.beldevik.common;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * The speaker's media channel, through the phone's A2DP profile. It tells the handler of the
 * started device's bond and A2DP states: 16 bonding, 17 bonded, 18 not bonded, 19 A2DP
 * connecting, 20 A2DP connected.
 */
public class BluetoothA2dpService {
	private final Handler mHandler;
	private BluetoothA2dp mA2dp;
	private BluetoothDevice mDevice;

	public BluetoothA2dpService(Context context, Handler handler) {
		mHandler = handler;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the proxy never arrives, and mA2dp stays null.
		if (adapter != null) adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				mA2dp = (BluetoothA2dp) proxy;
			}

			public void onServiceDisconnected(int profile) {
				mA2dp = null;
			}
		}, BluetoothProfile.A2DP);
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Instance initializers run before the constructor body, so this field is already set when the
	 * constructor registers it.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Drops broadcasts that come before start and those about other devices, which are
			// compared by address.
			if (mDevice == null || device == null || !device.getAddress().equals(mDevice.getAddress()))
				return;
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
				// A missing extra counts as not bonded, which sends 18.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				if (state == BluetoothDevice.BOND_BONDING)
					mHandler.sendEmptyMessage(16);
				else if (state == BluetoothDevice.BOND_BONDED)
					mHandler.sendEmptyMessage(17);
				else
					mHandler.sendEmptyMessage(18);
			} else {
				// Disconnecting and disconnected states send nothing.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if (state == BluetoothProfile.STATE_CONNECTING)
					mHandler.sendEmptyMessage(19);
				else if (state == BluetoothProfile.STATE_CONNECTED)
					mHandler.sendEmptyMessage(20);
			}
		}
	};

	public void start(BluetoothDevice device) {
		mDevice = device;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public boolean pair(BluetoothDevice device) {
		// Only starts bonding; the outcome comes later as 16, 17 or 18, and only for the device
		// given to start.
		return device.createBond();
	}

	private int a2dp_state() {
		if (mA2dp == null || mDevice == null)
			return BluetoothProfile.STATE_DISCONNECTED;
		return mA2dp.getConnectionState(mDevice);
	}

	public boolean is_a2dp_connected() {
		return a2dp_state() == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean is_a2dp_connecting() {
		return a2dp_state() == BluetoothProfile.STATE_CONNECTING;
	}

	/**
	 * BluetoothA2dp.connect is hidden in the public SDK, so it is called by reflection; false
	 * when the phone refuses or lacks it.
	 */
	public boolean connect(BluetoothDevice device) {
		// Before the proxy arrives mA2dp is null, so the reflective call throws and false is
		// returned.
		try {
			return (Boolean) BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class).invoke(mA2dp, device);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

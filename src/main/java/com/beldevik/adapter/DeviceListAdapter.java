/*
 * Turns a caller-owned list of device entries into list rows, reusing recycled row views; in
 * getView each entry's state code picks one status string and one of three icons. The adapter
 * keeps the list by reference, so the caller edits it and then calls notifyDataSetChanged to
 * redraw.
 */
package com.beldevik.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldevik.hl6626_RGB_ISSC.R;

import java.util.List;

/**
 * Rows of the Bluetooth page: each device's name (its address when it has none), its state in
 * words and an icon for the state.
 */
public class DeviceListAdapter extends BaseAdapter {
	/**
	 * Pairs a device with the numeric state code that getView maps to text and icon; both fields
	 * are public and may be changed in place.
	 */
	public static class DeviceEntry {
		public BluetoothDevice device;
		public int state;

		public DeviceEntry(BluetoothDevice device, int state) {
			this.device = device;
			this.state = state;
		}
	}

	private Context context;
	private List<DeviceEntry> entries;

	public DeviceListAdapter(Context context, List<DeviceEntry> entries) {
		this.context = context;
		this.entries = entries;
	}

	public int getCount() {
		return entries.size();
	}

	public Object getItem(int position) {
		return entries.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row arrives filled in for an earlier device, so every field below is set
		// again on each call.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.device_list_item_tmp, parent, false);
		DeviceEntry entry = entries.get(position);
		String name = entry.device.getName();
		((TextView) view.findViewById(R.id.deviceName)).setText(name != null ? name : entry.device.getAddress());

		// The icon starts as the disconnected one, and only codes 81, 82 and 85 replace it; for
		// example, 83 shows the cannot-connect text beside the disconnected icon.
		int text, icon = R.drawable.ic_device_disconnected;
		switch (entry.state) {
		case 81: text = R.string.notice_device_connected; icon = R.drawable.ic_device_connected; break;
		case 82: text = R.string.notice_device_data_connecting; icon = R.drawable.ic_device_media_connected; break;
		case 83: text = R.string.notice_device_cannot_connect; break;
		case 84: text = R.string.notice_device_media_connecting; break;
		case 85: text = R.string.notice_device_media_connected; icon = R.drawable.ic_device_media_connected; break;
		case 88: text = R.string.notice_device_media_pairing; break;
		// Any code not listed above, 0 or 86 alike, lands here.
		default: text = R.string.notice_device_disconnected; break;
		}
		((TextView) view.findViewById(R.id.deviceState)).setText(text);
		((ImageView) view.findViewById(R.id.connectionStateImage)).setImageResource(icon);
		return view;
	}
}

/*
 * Scans for Bluetooth LE devices while the screen is open and lists each newly seen one as its
 * name above its address, with an empty name when the device gives none. The scan callback adds to
 * mAddresses and mDevices together, so a tapped row's position is also its index into mAddresses.
 * A tap stops the scan and returns RESULT_OK with the address and the caller's device_id passed
 * back. Scanning starts only when a default adapter exists and is enabled.
 */
package com.obsanor.lib.device.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melbevio.keylink.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth LE devices in range while it is open. Picking one finishes with RESULT_OK
 * and the device's address in EXTRA_DEVICE_ADDRESS, next to the "device_id" it was started with.
 */
@SuppressLint("MissingPermission")
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_ID = "device_id";

	private final List<String> mAddresses = new ArrayList<String>();
	private ArrayAdapter<String> mDevices;
	private BluetoothLeScanner mScanner;

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			String address = device.getAddress();
			// A device advertises over and over, so an address already in the list is skipped;
			// without this check each advertisement would add another row.
			if (mAddresses.contains(address)) {
				return;
			}
			mAddresses.add(address);
			String name = device.getName();
			mDevices.add((name == null ? "" : name) + "\n" + address);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obsanor_device_list);
		// Set before anything else so that leaving without a pick reports a cancel.
		setResult(Activity.RESULT_CANCELED);

		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.obsanor_device_list);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				stopScan();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				// The id the caller started with is passed back unchanged, or 0 when it was not
				// given.
				intent.putExtra(EXTRA_DEVICE_ID, getIntent().getIntExtra(EXTRA_DEVICE_ID, 0));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			mScanner = adapter.getBluetoothLeScanner();
		}
		// mScanner stays null when there is no adapter or Bluetooth is off, and the list then
		// stays empty.
		if (mScanner != null) {
			mScanner.startScan(mScanCallback);
		}
	}

	@Override
	protected void onDestroy() {
		stopScan();
		super.onDestroy();
	}

	private void stopScan() {
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
			// Cleared so that the call from onDestroy after a tap does not stop the scan a second
			// time.
			mScanner = null;
		}
	}
}

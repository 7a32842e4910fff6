package com.obsanor.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obsanor.lib.device.dialog.DeviceListActivity;
import com.obsanor.lib.diagnostics.ATLog;

/**
 * Holds the application context and the one reader, and connects the reader over Bluetooth LE to
 * the address DeviceListActivity returns or to the last address connected, which is kept in
 * preferences.
 */
public class ATRfidManager {
	private static final String TAG = ATRfidManager.class.getSimpleName();

	private static final String PREFS_NAME = "ATRfidManager";
	private static final String KEY_LAST_DEVICE_ADDRESS = "last_device_address";

	private static Context mContext;
	private static ATRfidReader mReader;

	public static Context getContext() {
		return mContext;
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	public static synchronized ATRfidReader getInstance() {
		if (mReader == null) {
			mReader = new ATRfidReader(0);
		}
		return mReader;
	}

	/**
	 * Asks the user to switch Bluetooth on when it is off.
	 */
	public static void checkEnableBluetooth(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Opens the device list from a context that is no activity; the pick is not returned.
	 */
	public static void openDeviceListActivity(Context context) {
		context.startActivity(new Intent(context, DeviceListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Connects the address saved by the last connection, or else the one given to the reader's
	 * setAddress. Returns false when there is none, or it is no Bluetooth address.
	 */
	public static boolean connectMostRecentDevice() {
		String address = getPreferences().getString(KEY_LAST_DEVICE_ADDRESS, getInstance().getAddress());
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			ATLog.e(TAG, "ERROR. connectMostRecentDevice() - Failed to invalid address [%s]", address);
			return false;
		}
		connect(address);
		return true;
	}

	/**
	 * Takes the result of DeviceListActivity. A cancelled pick connects nothing.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			ATLog.i(TAG, "INFO. onActivityResult(%d, %d) - No device chosen", requestCode, resultCode);
			return;
		}
		String address = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		if (address == null) {
			return;
		}
		connect(address);
	}

	private static void connect(String address) {
		getPreferences().edit().putString(KEY_LAST_DEVICE_ADDRESS, address).apply();
		getInstance().connectBleDevice(address);
		ATLog.i(TAG, "INFO. connect([%s])", address);
	}

	private static SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}

/*
 * Runs a Bluetooth LE scan that reports only devices advertising the Comper custom service UUID,
 * and handles the location permission the scan needs. startScanning stores the consumer, schedules
 * an automatic stop on the handler, sets the scanning flag and starts the scan. scanCallback
 * forwards each result to the consumer while that flag is set, and setScanning tells the consumer
 * each time the flag changes. stopScanning depends on the scanner object and consumer that only
 * startScanning assigns, so it must come after a start. requestLocationPermission asks the
 * activity for coarse location, and onRequestPermissionsResult records whether it was granted.
 */
package com.melbevio.keylink.externaldevices.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.melbevio.keylink.externaldevices.ComperThermometerService;

import java.util.ArrayList;
import java.util.List;

public class BleScanner implements ActivityCompat.OnRequestPermissionsResultCallback {

    private String TAG = BleScanner.class.getSimpleName();
    private Context context;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner = null;
    /**
     * The no-argument constructor binds to the looper of the thread that builds this object, so
     * the timed stop from startScanning runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by startScanning and read by scanCallback and setScanning, which both call into it
     * without a null check.
     */
    private ScanResultsConsumer scan_results_consumer;

    /**
     * Blocks a second start while a scan runs, and gates scan results in the callback.
     */
    private boolean scanning = false;

    // ******************************************************************************
    // Permission request section
    // ******************************************************************************
    // Permission Code
    private static final int REQUEST_LOCATION = 100;
    private boolean bPermissionsGranted = false;

    // ----------------------------------------------------------------------------------------

    public BleScanner(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth, which checkEnableBluetooth allows
        // for.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    // ----------------------------------------------------------------------------------------

    public boolean checkEnableBluetooth() {
        // The enable request runs asynchronously in a system activity, so the check below usually
        // still sees Bluetooth off, and the caller must check again once the user has answered.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {  // Bluetooth is not enabled
            Log.d(TAG, "Bluetooth is NOT switched on");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The new-task flag is needed because the stored context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is switched on");
            return true;
        }

        return false;
    }

    // ----------------------------------------------------------------------------------------

    public void startScanning(ScanResultsConsumer scan_results_consumer, final long SCAN_PERIOD) {
        // A repeat call is ignored, so the first consumer and scan period stay in effect.
        if (isScanning()) {
            Log.d(TAG, "Already scanning so ignoring startScanning request");
            return;
        }

        Log.d(TAG, "Scanning...");

        // Create bleScanner if it has not yet been created
        if (bleScanner == null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            Log.d(TAG, "Created BluetoothScanner object");
        }

        // Set timer to stop scan, after SCAN_PERIOD milliseconds
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isScanning()) {
                    Log.d(TAG, "Stopping scanning");
                    bleScanner.stopScan(scanCallback);
                    setScanning(false);
                }
            }
        }, SCAN_PERIOD);

        // Must be assigned before setScanning(true), because setScanning notifies this consumer at
        // once.
        this.scan_results_consumer = scan_results_consumer;

        // Build scan filter - We are interested in services where the UUID is COMPER_CUSTOM_SERVICE

        List<ScanFilter> filters = new ArrayList<>();

        // Advertisements that lack this service UUID are filtered out by the platform and never
        // reach onScanResult.
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(ComperThermometerService.COMPER_CUSTOM_SERVICE))
                .build();
        filters.add(scanFilter);

        // Build scan settings - balanced
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        // Initiate BLE scan
        setScanning(true);
        // The flag was set just before this call, so results that arrive straight away pass the
        // isScanning check in onScanResult.
        bleScanner.startScan(filters, scanSettings, scanCallback);
    }

    // ----------------------------------------------------------------------------------------

    public void stopScanning() {
        // Drop the pending timed stop so it cannot end a later scan early
        handler.removeCallbacksAndMessages(null);
        // Initiate stop scan
        setScanning(false);

        // The consumer gets scanningStopped even if no scan was running, because setScanning
        // notifies on every call.
        Log.d(TAG, "Stopping scanning");
        bleScanner.stopScan(scanCallback);
    }

    // ----------------------------------------------------------------------------------------

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
             // Results that come after the flag is cleared are dropped, so the consumer gets none
             // after scanningStopped.
             if (!isScanning()) {
                return;
            }
            // The consumer receives the raw advertisement bytes and the signal strength in dBm.
            scan_results_consumer.candidateBleDevice(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
        }
    };

    // ----------------------------------------------------------------------------------------

    public boolean isScanning() {
        return scanning;
    }

    // ----------------------------------------------------------------------------------------

    void setScanning(boolean scanning) {
        this.scanning = scanning;
        // The consumer is notified whether or not the value changed, so calling stopScanning twice
        // reports scanningStopped twice.
        if (scanning == false) {
            scan_results_consumer.scanningStopped();
        } else {
            scan_results_consumer.scanningStarted();
        }
    }

    public boolean isPermissionsGranted() {
        return bPermissionsGranted;
    }

    public void setbPermissionsGranted(boolean bPermissionsGranted) {
        this.bPermissionsGranted = bPermissionsGranted;
    }

    /**
     * Clients can call this to request permission
     * @param activity
     */
    public void requestLocationPermission(final Activity activity) {
        Log.i(TAG, "Location permission has NOT yet been granted. Requesting permission.");

        // When this is false, for example on a first request, the system dialog is shown at once
        // with no explanation.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the request has been denied previously.
            Log.i(TAG, "Displaying location permission rationale to provide additional context.");

            // Show alert to explain permission

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle("Permission Required");
            builder.setMessage("Please grant Location access so this application can perform Bluetooth scanning");
            // The OK button has no listener of its own and only dismisses the dialog, so the
            // request is made in the dismiss listener.
            builder.setPositiveButton(android.R.string.ok, null);
            // A dismiss listener fires however the dialog closes, whether by OK, back or a tap
            // outside, so the permission request always follows the explanation.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d(TAG, "Requesting permissions after explanation");
                    ActivityCompat.requestPermissions(activity,
                            new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION);
                }
            });
            builder.show();
        } else {
            // Location permission has not been granted yet, request it.
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request goes through the given activity, so its own result callback must forward the
        // result here; results for other request codes are ignored.
        if (requestCode == REQUEST_LOCATION) {
            // Received permission result for location permission.
            Log.i(TAG, "Received response for location permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted
                Log.i(TAG, "Location permission has now been granted. Scanning.....");
                // The flag is set only when exactly one result comes back and it is a grant; a
                // cancelled request gives an empty array and leaves the flag unchanged.
                bPermissionsGranted = true;
            } else {
                // A denial does not clear a grant recorded earlier.
                Log.i(TAG, "Location permission was NOT granted.");
            }
        }
    }

}

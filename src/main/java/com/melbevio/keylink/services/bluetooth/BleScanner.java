/*
 * Wraps Android Bluetooth LE scanning for one service UUID and the permission and enabling prompts
 * it depends on. startScanning starts a filtered scan, and each result, plus each start and stop,
 * is reported to the ScanResultsConsumer given to that call. A Handler ends the scan after 20000
 * ms unless stopScanning cancels it first. The remaining methods check or request Bluetooth,
 * location providers and the location permission, and record the permission answer in a flag.
 */
package com.melbevio.keylink.services.bluetooth;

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
import android.location.LocationManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.melbevio.keylink.utils.Global;

import java.util.ArrayList;
import java.util.List;

public class BleScanner implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private String TAG = "BleScanner";
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created lazily on the first startScanning call and reused after that.
     */
    private BluetoothLeScanner bleScanner = null;
    /**
     * Created with no looper argument, so the timeout runs on the looper of the thread that built
     * this object.
     */
    private Handler handler = new Handler();
    private boolean scanning = false;
    /**
     * Set only by onRequestPermissionsResult or setbPermissionsGranted; startScanning does not
     * check it.
     */
    private boolean bPermissionsGranted = false;
    private boolean bBluetoothOn = false;
    private boolean bLocationOn = false;
    private static final int REQUEST_LOCATION = 100;


    private ScanResultsConsumer scan_results_consumer;

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after scanning was cleared, for example just after the timeout,
            // are dropped.
            if (!scanning)
            {
                return;
            }

            // Passes the device, the raw advertisement bytes and the signal strength.
            scan_results_consumer.candidateBleDevice(result.getDevice(),result.getScanRecord().getBytes(),result.getRssi());

        }
    };



    public BleScanner(Context c) {
        this.context = c;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // bBluetoothOn is a snapshot taken here and is not refreshed later.
        if(bluetoothAdapter.isEnabled()){bBluetoothOn = true;}
    }


    public boolean checkEnableBluetooth()
    {
        // The system prompt only starts here; the result below reflects the state at this moment,
        // so a call while Bluetooth is off returns false even if the user then agrees.
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            Log.d(TAG, "Bluetooth is NOT switched on");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is switched on");
            return true;
        }
        return false;
    }

    /**
     * Ignored while a scan runs; the scanDuration argument is not used, since the timeout is
     * always 20000 ms.
     */
    public void startScanning(ScanResultsConsumer consumer, String UUID, long scanDuration) {

        if(scanning)
        {
            Log.d(TAG,"Already scanning so ignoring startScanning request");
            return;
        }

        Log.d(TAG,"Scanning...");

        if (bleScanner == null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            Log.d(TAG,"Created BluetoothScanner object");
        }

        this.scan_results_consumer = consumer;
        List<ScanFilter> filter_list = new ArrayList<ScanFilter>();
        // Only devices advertising this service UUID are reported; ParcelUuid.fromString throws on
        // a string that is not a UUID.
        filter_list.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(UUID)).build());


        ScanSettings scan_settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        // Marking the scan started before startScan makes the consumer's scanningStarted arrive
        // before any result.
        setScanning(true);
        bleScanner.startScan(filter_list, scan_settings, scanCallback);

        //stop scanning after 20 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a manual stop the flag is false, so the timeout neither stops the scan
                // again nor sends a second stop notice.
                if(scanning) {
                    Log.d(TAG, "Stopping scanning");
                    bleScanner.stopScan(scanCallback);
                    setScanning(false);
                }
            }
        }, 20000);


    }


    public void stopScanning(){

        // Passing null removes every pending runnable on this handler, which cancels the timeout.
        handler.removeCallbacksAndMessages(null);
        setScanning(false);
        Log.d(TAG, "Stopping scanning");
        bleScanner.stopScan(scanCallback);
    }


    /**
     * Each call notifies the consumer, so it relies on the consumer set by startScanning.
     */
    void setScanning(boolean newBool) {
        scanning = newBool;

        if (!scanning) {
            scan_results_consumer.scanningStopped();
        } else {
            scan_results_consumer.scanningStarted();
        }
    }


    public void requestLocationPermission(final Activity activity){
        Log.i(TAG, "Location permission has NOT yet been granted. Requesting permission.");

        // When Android advises a rationale, the request is sent only after the dialog is
        // dismissed; the OK button has no listener of its own, so OK and back both lead to the
        // request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Displaying location permission rationale to provide additional context.");

            // Display a dialog with an explanation; dismissing it triggers the request.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Permission Required");
            builder.setMessage("Please grant Location access so this application can perform Bluetooth scanning");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d(TAG, "Requesting permissions after explanation");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                }

            });
            builder.show();
        } else {
            // Location permission has not been granted yet, request it.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }


    }

    /**
     * Returns true when either the GPS or the network provider is on. Otherwise, if bEnable is
     * set, it marks Global.g_bReturnFromActivity and opens location settings with request code 10,
     * still returning false.
     */
    public boolean requestEnableLocation(Activity activity, boolean bEnable)
    {
        LocationManager locMgr = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        boolean bGpsOrNetworkProvider = false;
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // A failing provider query is logged and counted as that provider being off.
        try{
            gpsEnabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex){ Log.e(TAG, "requestEnableLocation: ", ex);}

        try{
            networkEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex){ Log.e(TAG, "requestEnableLocation: ", ex);}

        if(!gpsEnabled&&!networkEnabled) {
            if(bEnable)
            {
                Global.g_bReturnFromActivity=true;
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10);
            }
        } else{bGpsOrNetworkProvider = true;}

        return bGpsOrNetworkProvider;
    }

    /**
     * Returns whether Bluetooth is on right now; when it is off and bEnable is set, the enable
     * prompt starts with request code 1 and the result is still false.
     */
    public boolean requestEnableBluetooth(Activity activity, boolean bEnable){
        boolean bEnabled = false;

        if(!bluetoothAdapter.isEnabled())
        {
            if(bEnable) {
                Global.g_bReturnFromActivity=true;
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        }

        else {bEnabled=true;}
        return bEnabled;
    }


    // Callback for location permission requests.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only replies carrying REQUEST_LOCATION are handled, and a refusal never clears an
        // earlier grant.
        if (requestCode == REQUEST_LOCATION) {
            Log.i(TAG, "Received response for location permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                // Location permission has been granted.
                Log.i(TAG, "Location permission has now been granted. Scanning.....");
                bPermissionsGranted=true;
            }
            else {
                Log.i(TAG, "Location permission was NOT granted.");
            }
        }
    }

    public boolean isPermissionsGranted(){return bPermissionsGranted;}

    public boolean isScanning(){return scanning;}

    /**
     * Lets a caller record a permission state found by its own check.
     */
    public void setbPermissionsGranted(boolean bGranted) {this.bPermissionsGranted=bGranted;}
}

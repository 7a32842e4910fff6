/*
 * Chooses, records and starts the app's Android services for RFID readers, barcode scanners and
 * external devices, driven by values in the shared preferences passed in. setRFIDService maps the
 * stored "device" and "rfid" ids to a service key under KEY_SET_SERVICE. openRFID later reads that
 * key and starts the matching service unless KEY_CURRENT_SERVICE names one still running;
 * ForceOpenRFID resets that marker first so the running check is bypassed. The spinner helpers
 * supply device and reader choices and the index to preselect, and the other open methods start
 * barcode and external-device services.
 */
package com.melbevio.keylink.utils.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.keylink.R;
import com.melbevio.keylink.services.XPIK100M356SIMPLEPROTOCOLService;
import com.melbevio.keylink.services.XPIRXPPService;
import com.melbevio.keylink.services.XPITXPPService;
import com.melbevio.keylink.services.ZEBRAMC3300RService;
import com.melbevio.keylink.services.bluetooth.ComperThermometerService;
import com.melbevio.keylink.services.norvodor.NorvodorAutonomousIClassSEService;
import com.melbevio.keylink.services.pritanex.PritanexService;
import com.melbevio.keylink.services.rfblaster.RFBlasterService;
import com.melbevio.keylink.services.xpid.XPIDAND10R2000Service;
import com.melbevio.keylink.services.xpid.XPIDBarcodeService;
import com.melbevio.keylink.services.xpid.XPIDFarPointeService;
import com.melbevio.keylink.services.xpid.XPIDHWBarcodeService;
import com.melbevio.keylink.services.xpid.XPIDIClassSEService;
import com.melbevio.keylink.services.xpid.XPIDOmniKeyService;
import com.melbevio.keylink.services.xpid.XPIDXPressProxService;
import com.melbevio.keylink.utils.Global;
import com.melbevio.keylink.utils.Util;
import com.melbevio.keylink.utils.objects.BarcodeReader;
import com.melbevio.keylink.utils.objects.Device;
import com.melbevio.keylink.utils.objects.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceHelper {
    private static final String TAG = "DeviceHelper";

    /**
     * Overwrites KEY_CURRENT_SERVICE with KEY_SERVICE_CLOSED before calling openRFID. openRFID's
     * sentinel test then passes and a service is started even if the stored one is still reported
     * running; the previous value is only logged.
     */
    public static void ForceOpenRFID(SharedPreferences mSharedPref, Context mContext) {
        Log.e(TAG, "overrideOpenRFID: Previous Service = " + mSharedPref.getString("KEY_CURRENT_SERVICE", ""), null );
        mSharedPref.edit().putString("KEY_CURRENT_SERVICE", "KEY_SERVICE_CLOSED").apply();
        openRFID(mSharedPref, mContext);
    }

    /**
     * Shows a non-cancellable dialog titled with the device name, whose positive button sends the
     * user to the system settings for this app. The context has to be able to host a dialog and
     * start an activity, as an Activity can.
     */
    public static void showPermissionRationaleDialog(Context context, String deviceName, String message) {

        new AlertDialog.Builder(context)
                .setTitle(deviceName)
                .setMessage(message)
                .setPositiveButton("Go to Settings", (dialog, which) -> {
                    Intent intent = new Intent();

                    // Android 8.0 (API 26) and later have a per-app notification settings screen.
                    // Older versions fall back to the general app details page, addressed by a
                    // package: URI.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    } else {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    }

                    context.startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    /**
     * Starts the RFID service named by KEY_SET_SERVICE, but only when KEY_CURRENT_SERVICE does not
     * name a running service. Call setRFIDService first so that key is current. If the key holds a
     * value no case matches, including the empty default, nothing is started and no toast appears.
     */
    public static void openRFID(SharedPreferences mSharedPref, Context mContext)
    {

        // An empty default means no service has been recorded, which the test below treats as not
        // running.
        String mCurrentService = mSharedPref.getString("KEY_CURRENT_SERVICE", "");

        Log.d(TAG, "openRFID: KEY_CURRENT_SERVICE: Currently Running = " +mCurrentService );

        // A service is started if any one of these holds: Util reports the stored name as not
        // running, or the name is KEY_SERVICE_CLOSED, KEY_SERVICE_FAILED or empty. The Util call
        // is made first, so it also receives these sentinel values.
        if (!Util.isMyServiceRunning(mCurrentService, mContext) || mCurrentService.equals("KEY_SERVICE_CLOSED") || mCurrentService.equals("KEY_SERVICE_FAILED") || mCurrentService.equals(""))
        {
            Log.d(TAG, "openRFID: Service not running." );


            Intent mIntent = null;

            String mService = mSharedPref.getString("KEY_SET_SERVICE", "");


            Log.d(TAG, "openRFID: Service = " + mService );

            // Keys are the strings setRFIDService writes; each case shows a toast and builds an
            // explicit intent for one service class.
            switch(mService)
            {
                case "KEY_XPID_XPRESSPROX_SRV":
                    Toast.makeText(mContext, R.string.xpressprox_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIDXPressProxService.class);
                    // Only the XPID XPressProx service receives connection extras here: port 13 at
                    // 19200 baud.
                    mIntent.putExtra("port", 13);
                    mIntent.putExtra("baudRate", 19200);
                    break;
                case "KEY_ZEBRA_MC3300R_SRV":
                    Toast.makeText(mContext, R.string.zebra_mc3300r_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, ZEBRAMC3300RService.class);
                    break;
                case "KEY_XPIT_XPRESSPROX_SRV":
                    Toast.makeText(mContext, R.string.xpit_xpressprox_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPITXPPService.class);
                    break;
                case "KEY_XPIR_XPRESSPROX_SRV":
                    Toast.makeText(mContext, R.string.xpir_xpressprox_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIRXPPService.class);
                    break;
                case "KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV":
                    Toast.makeText(mContext, R.string.xpik100_m356simpleprotocol_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIK100M356SIMPLEPROTOCOLService.class);
                    break;
                case "KEY_XPID_OMNIKEY_SRV":
                    Toast.makeText(mContext, R.string.omnikey_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIDOmniKeyService.class);
                    break;
                case "KEY_XPID_ICLASSSE_SRV":
                    Toast.makeText(mContext, R.string.iclassse_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIDIClassSEService.class);
                    break;
                case "KEY_CPC_AUTOICLASSSE_SRV":
                    Toast.makeText(mContext, R.string.norvodor_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, NorvodorAutonomousIClassSEService.class);
                    break;
                case "KEY_XPID_AND10UHF_SRV":
                    Toast.makeText(mContext, R.string.and10uhf_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIDAND10R2000Service.class);
                    break;
                case "KEY_PRITANEX_SRV":
                    Toast.makeText(mContext, R.string.pritanex_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, PritanexService.class);
                    break;
                case "KEY_XPID_FARPOINTE_SRV":
                    Toast.makeText(mContext, R.string.farpointe_initiated, Toast.LENGTH_SHORT).show();
                    mIntent = new Intent(mContext, XPIDFarPointeService.class);
                    break;
            }
            // A null intent means the stored key matched no case.
            if(mIntent != null)
            {
                // From Android 8.0 a background app has to use startForegroundService, and the
                // started service must then call startForeground promptly or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(mIntent);
                } else {
                    mContext.startService(mIntent);
                }
            }
        }
    }



    /**
     * Lists the devices offered in the device spinner, in display order. ZEBRA_UHF and CUSTOM have
     * reader lists below and mappings in setRFIDService, but they are not offered here.
     */
    public static Device[] buildConfigurableDeviceSpinnerArray() {
        return new Device[]{
                Device.XPID,
                Device.NORVODOR,
                Device.XPIR,
                Device.XPIT,
                Device.XPIK100
        };
    }

    /**
     * Returns the reader choices for a device, and every array begins with Reader.NONE, so the
     * fallback index 0 of getRFIDSpinnerPosition selects NONE. A null or unlisted device gets only
     * NONE. For example, Device.XPIR yields NONE, XPRESSPROX, OMNIKEY, CUSTOM.
     */
    public static Reader[] buildRFIDSpinnerArray(Device d) {
        Reader[] deviceArray;

        if (d == null) {
            deviceArray = new Reader[]{
                    Reader.NONE,
            };
        } else if (d == Device.XPID) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.ICLASSSE,
                    Reader.OMNIKEY,
                    Reader.XPRESSPROX,
                    Reader.R2000UHF,
                    Reader.FARPOINTE,
                    Reader.CUSTOM
            };
        } else if (d == Device.NORVODOR) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.ICLASSSE,
                    Reader.CUSTOM
            };
        } else if (d == Device.ZEBRA_UHF) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.ZEBRAUHF
            };
        } else if (d == Device.XPIR) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.XPRESSPROX,
                    Reader.OMNIKEY,
                    Reader.CUSTOM
            };
        } else if (d == Device.XPIT) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.XPRESSPROX,
                    Reader.OMNIKEY,
                    Reader.CUSTOM
            };
        } else if (d == Device.XPIK100) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.M356SIMPLEPROTOCOL,
                    Reader.CUSTOM
            };
        } else if (d == Device.CUSTOM) {
            deviceArray = new Reader[]{
                    Reader.NONE,
                    Reader.PRITANEX,
                    Reader.CUSTOM
            };
        } else {
            deviceArray = new Reader[]{
                    Reader.NONE,
            };
        }
        return deviceArray;
    }

    /**
     * Finds the index of reader in readers by identity. It returns 0 when either argument is null
     * or the reader is absent: with the XPIR array above, OMNIKEY gives 2 and ZEBRAUHF gives 0.
     */
    public static int getRFIDSpinnerPosition(Reader[] readers, Reader reader){

        // Default to first entry
        int position = 0;
        if (readers  != null && reader != null){
            for (int i = 0; i < readers.length; i++) {
                if (readers[i] == reader){
                    position = i;
                    break;
                }
            }
        }
        return position;

    }

    /**
     * Starts a barcode service only when the stored device is XPID. "barcodeDevices" selects the
     * Newland or Honeywell service; any other value, including the default -1, starts nothing.
     */
    public static void openBarcode(SharedPreferences mSharedPref, Context mContext)
    {

        Log.d(TAG, "openBarcode");
        int deviceId = mSharedPref.getInt("device", -1);
        int barcodeDeviceId = mSharedPref.getInt("barcodeDevices", -1);
        if (Device.XPID.getValue() == deviceId) {
            if (BarcodeReader.XPIDNEWLAND.getValue() == barcodeDeviceId) {
                Toast.makeText(mContext, R.string.newland_barcode_initiated, Toast.LENGTH_SHORT).show();
                Intent mNlandIntent = new Intent(mContext, XPIDBarcodeService.class);
                mNlandIntent.addFlags(1693);
                mContext.startService(mNlandIntent);
            } else if (BarcodeReader.XPIDHONEYWELL.getValue() == barcodeDeviceId) {
                Toast.makeText(mContext, R.string.honeywell_barcode_initiated, Toast.LENGTH_SHORT).show();
                Intent mHoneyIntent = new Intent(mContext, XPIDHWBarcodeService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(mHoneyIntent);
                }
            }
        }
    }


    /**
     *
     * Open the external devices listed in the preferences.
     *
     */
    public static void openExternalDevices(SharedPreferences mSharedPref, Context mContext) {

        // Reads a comma-separated list of device names. An empty preference splits into a single
        // empty entry, so nothing starts.
        String externalDevices = mSharedPref.getString("external_devices", "");
        Log.d(TAG, "openExternalDevices: " + externalDevices);
        // Entries are not trimmed, so names must match exactly, including case and spaces:
        // "RFBlaster, Comper Thermometer" would start only RFBlaster.
        String[] externalDevicesArray = externalDevices.split(",");
        List<String> externalDevicesList = new ArrayList<>(Arrays.asList(externalDevicesArray));


        // The Global running flags stop a second instance from being started for a device whose
        // service is already marked running.
        if (externalDevicesList.contains("RFBlaster") && !Global.g_rfBlasterServiceRunning) {
            Intent intent = new Intent(mContext, RFBlasterService.class);
            intent.putExtra("extra_new_conn", RFBlasterService.StartType.StartBoot);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }
        if (externalDevicesList.contains("Comper Thermometer") && !Global.g_comperServiceRunning) {
            Intent intent = new Intent(mContext, ComperThermometerService.class);
            // Passes the last saved Comper device name and address, or empty strings when none was
            // saved, with test_connect set to false.
            intent.putExtra("name", mSharedPref.getString("comper_last_device_name", ""));
            intent.putExtra("id", mSharedPref.getString("comper_last_device_addr", ""));
            intent.putExtra("test_connect", false);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }
    }

    /**
     * Translates the stored "device" and "rfid" ids into the service key openRFID switches on and
     * saves it as KEY_SET_SERVICE. Only the listed pairs write anything. For an unmatched pair,
     * such as XPID with CUSTOM, the previous KEY_SET_SERVICE value is left in place.
     */
    public static void setRFIDService(SharedPreferences mSharedPref)
    {
        int deviceId = mSharedPref.getInt("device", -1);
        int rfidDeviceId = mSharedPref.getInt("rfid", -1);

        Log.d(TAG, "setRFIDService: Device = " + deviceId + "), RFID = " + rfidDeviceId);



        // Norvodor maps only to the autonomous iCLASS SE service.
        if (Device.NORVODOR.getValue() == deviceId && Reader.ICLASSSE.getValue() == rfidDeviceId)
        {
            // Save selected RFID Service to be started.
            mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_CPC_AUTOICLASSSE_SRV").apply();
        }
        else if (Device.XPID.getValue() == deviceId)
        {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an openRFID call made right after sees the new key.
            if (Reader.ICLASSSE.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPID_ICLASSSE_SRV").apply();
            }
            else if (Reader.XPRESSPROX.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPID_XPRESSPROX_SRV").apply();
            }
            else if (Reader.OMNIKEY.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPID_OMNIKEY_SRV").apply();
            }
            else if (Reader.FARPOINTE.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPID_FARPOINTE_SRV").apply();
            }
            else if (Reader.R2000UHF.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPID_AND10UHF_SRV").apply();
            }
        }
        else if (Device.ZEBRA_UHF.getValue() == deviceId)
        {
            // ZEBRAUHF is the only reader for this device that maps to a service.
            if (Reader.ZEBRAUHF.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_ZEBRA_MC3300R_SRV").apply();
            }
        }
        else if (Device.XPIR.getValue() == deviceId)
        {
            // XPIR and XPIT map only XPRESSPROX to a service, although their reader lists also
            // offer OMNIKEY and CUSTOM.
            if (Reader.XPRESSPROX.getValue()  == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPIR_XPRESSPROX_SRV").apply();
            }
        }
        else if (Device.XPIT.getValue() == deviceId)
        {

            if (Reader.XPRESSPROX.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPIT_XPRESSPROX_SRV").apply();
            }
        }
        else if (Device.CUSTOM.getValue() == deviceId)
        {
            // CUSTOM maps only PRITANEX; choosing its CUSTOM reader writes nothing.
            if (Reader.PRITANEX.getValue() == rfidDeviceId)
            {
                // Save selected RFID Service to be started.
                mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_PRITANEX_SRV").apply();
            }
        }
        else if (Device.XPIK100.getValue() == deviceId && Reader.M356SIMPLEPROTOCOL.getValue() == rfidDeviceId)
        {
            mSharedPref.edit().putString("KEY_SET_SERVICE", "KEY_XPIK100_M356_SIMPLE_PROTOCOL_SRV").apply();
        }
    }
}

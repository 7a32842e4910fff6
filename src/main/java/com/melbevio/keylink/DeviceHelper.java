/*
 * Static helpers that start reader services from saved preferences. openRFID and openBarcode act
 * only while their Global status string is null, empty, "close" or "failure", so a service that is
 * already running is not started again. They choose the service class from the "device" value
 * combined with the "rfid" or "barcodeDevices" value. openExternalDevices reads a comma-separated
 * list and starts each named external service whose Global running flag is false.
 */
package com.melbevio.keylink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.melbevio.keylink.externaldevices.ComperThermometerService;
import com.melbevio.keylink.externaldevices.RFBlasterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceHelper {

    private static final String TAG = "DeviceHelper";

    public static void openRFID(SharedPreferences prefs, Context context) {
        // Services set g_sService to their own name on success, which blocks further starts here
        // until it becomes "close" or "failure".
        if (Global.g_sService == null || Global.g_sService.equals("close") || Global.g_sService.equals("failure") || Global.g_sService.equals("")) {
            int deviceType = prefs.getInt("device", -1);
            int rfidType = prefs.getInt("rfid", -1);

            // A Norvodor device starts a service only when paired with iClassSE; other reader
            // codes for it start nothing.
            if(Device.NORVODOR.getValue() == deviceType && Reader.ICLASSSE.getValue() == rfidType) {
                Toast.makeText(context, "iClassSE Initiated", Toast.LENGTH_SHORT).show();
                Intent iicls = new Intent(context, NorvodorAutonomousIClassSEService.class);
                // From API 26 the service is started with startForegroundService, which requires
                // it to call startForeground soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(iicls);
                } else {
                    context.startService(iicls);
                }
            }
            else if (Device.XPID.getValue() == deviceType) {

                if (Reader.ICLASSSE.getValue() == rfidType) {
                    Toast.makeText(context, "iClassSE Initiated", Toast.LENGTH_SHORT).show();
                    Intent iIClassSE = new Intent(context, XPIDIClassSEService.class);
                    context.startService(iIClassSE);
                } else if (Reader.XPRESSPROX.getValue() == rfidType) {
                    Toast.makeText(context, "XPressProx Initiated", Toast.LENGTH_SHORT).show();
                    Intent iXPressProx = new Intent(context, XPIDXPressProxService.class);
                    // XPressProx always gets port 13 and 19200 baud as extras.
                    iXPressProx.putExtra("port", 13);
                    iXPressProx.putExtra("baudRate", 19200);
                    context.startService(iXPressProx);
                } else if (Reader.OMNIKEY.getValue() == rfidType) {
                    Toast.makeText(context, "OmniKey Initiated", Toast.LENGTH_SHORT).show();
                    Intent iomnikey =  new Intent(context, XPIDOmniKeyService.class);
                    context.startService(iomnikey);
                } else if (Reader.UHF.getValue() == rfidType) {
                    Toast.makeText(context, "UHF Initiated", Toast.LENGTH_SHORT).show();

                    Intent iuhfRFID =  new Intent(context, XPIDUHFR2000Service.class);
                    context.startService(iuhfRFID);
                }
            } else if (Device.CUSTOM.getValue() == deviceType && Reader.PRITANEX.getValue() == rfidType) {
                Toast.makeText(context, "Pritanex Initiated", Toast.LENGTH_SHORT).show();
                Intent in = new Intent(context, PritanexService.class);
                context.startService(in);
            }
        }
    }

    public static void openBarcode(SharedPreferences prefs, Context context) {
        if (Global.g_BarcodeService == null || Global.g_BarcodeService.equals("close") || Global.g_BarcodeService.equals("failure") || Global.g_BarcodeService.equals("")) {
            int deviceType = prefs.getInt("device", -1);
            int barcodeDevices = prefs.getInt("barcodeDevices", -1);

            // Unset preferences return at once. Other combinations that match no branch also start
            // nothing.
            if(deviceType == -1 || barcodeDevices == -1) {
                return;
            }

            if(Device.XPID.getValue() == deviceType) {
                if (BarcodeReader.XPIDNEWLAND.getValue() == barcodeDevices) {
                    Toast.makeText(context, "Newland Barcode Initiated", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, XPIDBarcodeService.class);
                    intent.addFlags(1693);
                    context.startService(intent);
                }
            }
        }
    }

    public static void openExternalDevices(SharedPreferences prefs, Context context) {

        String altText = prefs.getString("external_devices","");
        Log.d(TAG, "openExternalDevices: " + altText);
        // Entries are not trimmed, so they must match "RFBlaster" or "Comper Thermometer" exactly.
        // For example, "RFBlaster, Comper Thermometer" yields " Comper Thermometer", which does
        // not match. An empty preference gives [""], which matches neither.
        String[] strArr = altText.split(",");

        List<String> arrList = new ArrayList<>(Arrays.asList(strArr));
        if(arrList.contains("RFBlaster") && !Global.g_rfBlasterServiceRunning) {

            Intent in = new Intent(context, RFBlasterService.class);
            in.putExtra("extra_new_conn", false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(in);
            } else {
                context.startService(in);
            }
        }

        if(arrList.contains("Comper Thermometer") && !Global.g_comperServiceRunning) {

            Intent in = new Intent(context, ComperThermometerService.class);
            // The last saved device name and address are passed on, or empty strings if none was
            // saved.
            in.putExtra("name", prefs.getString("comper_last_device_name", ""));
            in.putExtra("id", prefs.getString("comper_last_device_addr", ""));
            in.putExtra("test_connect", false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(in);
            } else {
                context.startService(in);
            }
        }
    }
}

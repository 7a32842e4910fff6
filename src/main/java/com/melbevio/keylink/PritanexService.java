/*
 * Service that opens a Pritanex reader through a static cPritanex, closing any earlier instance
 * first. On success it broadcasts pritanex_success, sets g_sService to "pritanex" and saves the
 * device and reader preferences. On failure it broadcasts pritanex_failure, sets "failure" and
 * stops itself. Scan events are passed to the base class's onDataReceived, alert messages are
 * shown as toasts, and onDestroy closes the reader and broadcasts by status.
 */
package com.melbevio.keylink;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritanex.Pritanex;

public class PritanexService extends BaseKeyLinkReaderService {

    public static cPritanex pritanex;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean success = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        // The static field outlives one service instance, so the previous reader is closed before
        // a new one opens. Errors on close are only printed.
        if (pritanex != null) {
            try {
                pritanex.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            pritanex = new cPritanex();
            pritanex.open(getApplicationContext());
            Pritanex.getInstance().acquirePritanex();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        if (success) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_success"));
            Global.g_sService = "pritanex";

            // These values match DeviceHelper.openRFID's custom-plus-Pritanex branch, so the same
            // service is chosen the next time the reader is opened.
            prefs.edit().putInt("device", Device.CUSTOM.getValue()).apply();
            prefs.edit().putInt("rfid", Reader.PRITANEX.getValue()).apply();
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_failure"));
            Global.g_sService = "failure";
            stopService(new Intent(this, PritanexService.class));
        }

        // The listener is attached on both the success and failure paths, after the outcome is
        // broadcast.
        pritanex.setmPritanexScanListener(new cPritanex.PritanexScanListener() {
            @Override
            public void pritanexScanEvent(final String scanData) {
                // For example, scan data "ab12" becomes "0xAB12". A null buffer and size -1 are
                // passed because the text is already in sRawOutputData.
                sRawOutputData = "0x" + scanData.toUpperCase();
                onDataReceived(null, -1, "Pritanex");

            }

            @Override
            public void pritanexAlertMessage(final String sMsg) {
                // The toast is posted to the main looper, so it shows whichever thread delivers
                // the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
                    }
                });

            }
        });

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        pritanex.close();

        if (Global.g_sService.equals("failure"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_failure"));
        else if (Global.g_sService.equals("close"))
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melbevio.keylink.action.pritanex_close"));
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}

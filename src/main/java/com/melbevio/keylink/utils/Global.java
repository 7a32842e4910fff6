/*
 * Application class holding process-wide static state shared by services and helpers. This
 * includes the reader and barcode status strings that DeviceHelper checks, the shutdown flag that
 * ends scan loops, and running flags for external device services. Static values start over when
 * the process restarts. onCreate gives CrashReport the app's files directory.
 */
package com.melbevio.keylink.utils;

import android.app.Application;

import com.melbevio.keylink.readerconfig.iclass.cIClassSequenceLine;

import java.util.ArrayList;
import java.util.List;

public class Global extends Application {

    public static boolean initiated = false;
    public static boolean g_bShutdownReceived = false;
    public static boolean g_bUseIClassSequence = false;
    public static String g_sIClassSESequenceFile = "";
    public static List<cIClassSequenceLine> g_lstIClassSequenceLines = new ArrayList<>();
    /**
     * Set to a service's name on success, or to "close" or "failure". The initial empty value lets
     * openRFID start a reader.
     */
    public static String g_sService = "";
    public static String g_BarcodeService = "";
    public static String g_sExtService = "";
    public static boolean g_Booting = false;
    public static boolean g_bReturnFromActivity = false;
    public static boolean g_rfBlasterServiceRunning = false;
    public static boolean g_comperServiceRunning = false;
    public static boolean g_BLEXPPServiceRunning = false;
    public static boolean g_bResumeTracerMode = false;
    public static final String MODEL_XPIT = "XPIT";

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.filesDir = getFilesDir();
    }
}

/*
 * Stand-in for the crash reporting library com.balsikandar.crashreporter (no registry serves
 * it). logException appends the time, the exception and its stack trace to
 * crashReports/crash_reporter_log.txt in the files dir of the running application; the callers
 * hand it no Context, so it asks the process for its application.
 */
package com.balsikandar.crashreporter;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashReporter {
    private static final String TAG = "CrashReporter";

    public static void logException(Exception exception) {
        Log.e(TAG, "logException: ", exception);
        Application application = ActivityThread.currentApplication();
        if (application == null) return;
        File dir = new File(application.getFilesDir(), "crashReports");
        dir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_reporter_log.txt"), true))) {
            writer.println(new Date());
            exception.printStackTrace(writer);
        } catch (IOException e) {
            Log.e(TAG, "logException: ", e);
        }
    }
}

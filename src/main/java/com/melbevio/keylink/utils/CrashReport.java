/*
 * Each report goes to logcat and, with a timestamp, to the end of the log file; getStackTrace
 * turns an exception into the text that writeToFile takes.
 */
package com.melbevio.keylink.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Appends error reports to crash_log.txt in the app's files dir, which Global sets when the app
 * starts.
 */
public class CrashReport {

    private static final String TAG = "CrashReport";
    private static final String FILE_NAME = "crash_log.txt";

    /**
     * Package-private so that code in this package can set it; writeToFile resolves the file name
     * against it.
     */
    static File filesDir;

    public static void writeToFile(String sReport) {
        Log.e(TAG, sReport);
        // The append flag keeps earlier reports, and a write failure is only logged, so
        // writeToFile never throws to its caller.
        try (FileWriter writer = new FileWriter(new File(filesDir, FILE_NAME), true)) {
            writer.write(new Date() + " " + sReport + "\n");
        } catch (IOException e) {
            Log.e(TAG, "writeToFile: ", e);
        }
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        // printStackTrace also prints the chained causes, so the returned text is the full trace.
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
